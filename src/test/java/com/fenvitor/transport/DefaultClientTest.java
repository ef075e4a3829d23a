/*
 * Exercises each client job end to end through DefaultClient against a local BackendServer, whose
 * docroot comes from the ASPERA_DOCROOT environment variable. Two shared clients are built once
 * for the class: one with the default configuration and one with a part size of 4 bytes. With that
 * part size, a 10-byte file goes up as parts of 4, 4 and 2 bytes. Tests write their files into a
 * per-test temporary folder and mostly check results by reading stored objects back by id. Some
 * tests build extra clients from altered configurations, and the shared clients and the server are
 * stopped after all tests.
 */
package com.fenvitor.transport;

import backend.BackendServer;
import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.comm.DefaultRetryStrategy;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.comm.RetryStrategy;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.*;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

/**
 * One test a job, through DefaultClient against the back-end stand-in.
 */
public class DefaultClientTest {

    private static BackendServer server;

    private static DefaultClient client;

    /**
     * Sends files in parts of 4 bytes.
     */
    private static DefaultClient partsClient;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws IOException {
        // client() reads the listening port through getPort, so endpoints follow whatever port the
        // server took.
        server = new BackendServer(0, Paths.get(System.getenv("ASPERA_DOCROOT")));
        client = client(new ClientConfiguration());
        ClientConfiguration config = new ClientConfiguration();
        // Small enough that short test contents are split into several parts.
        config.setPartSize(4);
        partsClient = client(config);
    }

    @AfterClass
    public static void stop() {
        client.shutdown();
        partsClient.shutdown();
        server.stop();
    }

    /**
     * Points the client at the local server with fixed token credentials. A test may still change
     * the endpoint later through getConfig.
     */
    private static DefaultClient client(ClientConfiguration config) {
        config.setEndpoint("http://127.0.0.1:" + server.getPort());
        return new DefaultClient(new CredentialsProvider(new TokenCredentials("alice", "secret")), config);
    }

    /**
     * The request's size and Base64 MD5 match the file it writes, so any mismatch a test wants
     * comes from changing the hash afterwards.
     */
    private UploadFileRequest upload(String content, String path) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes(UTF_8));
        UploadFileRequest request = new UploadFileRequest();
        request.setUploadFile(file.getPath());
        request.setPath(path);
        request.setSize(file.length());
        request.setHash(md5(content));
        request.setHashType("MD5");
        return request;
    }

    private static String md5(String content) {
        return BinaryUtil.toBase64String(BinaryUtil.calculateMd5(content.getBytes(UTF_8)));
    }

    /**
     * Stores the content with the default client and returns the new object's id.
     */
    private long put(String content, String path) throws IOException {
        return client.putObject(upload(content, path)).getId();
    }

    private static String get(long id) throws IOException {
        GetObjectRequest request = new GetObjectRequest();
        request.setId(id);
        return read(client.getObject(request));
    }

    private static String read(FileObject object) throws IOException {
        // Try-with-resources closes the content stream even when reading fails.
        try (InputStream content = object.getObjectContent()) {
            return new String(ByteStreams.toByteArray(content), UTF_8);
        }
    }

    @Test
    public void putObjectStoresTheFileOrReportsTheRefusedHash() throws IOException {
        UploadFileResult result = client.putObject(upload("hello", "/put/a.txt"));
        assertEquals(10, result.getState());
        assertEquals("hello", get(result.getId()));

        UploadFileRequest request = upload("hello", "/put/b.txt");
        request.setHash(md5("other"));
        result = client.putObject(request);
        assertEquals(19, result.getState());
        assertTrue(result.getErrorMessage(), result.getErrorMessage().startsWith("hash mismatch"));
    }

    @Test
    public void putObjectByAsperaHandsTheTransferredFileToTheServer() throws IOException {
        AsperaConfig aspera = new AsperaConfig();
        // An executable from the stubs folder performs the transfer.
        aspera.setExe(new File("stubs/ascp").getAbsolutePath());
        ClientConfiguration config = new ClientConfiguration();
        config.setAsperaConfig(aspera);
        DefaultClient asperaClient = client(config);
        UploadFileRequest request = upload("by aspera", "/aspera/a.txt");
        request.setTransmitEngine(TransmitEngine.ASPERA);
        assertEquals("by aspera", get(asperaClient.putObject(request).getId()));

        // The exe path is changed on the config object already given to the client, and the next
        // put is expected to throw with the transfer's failure message.
        aspera.setExe("stubs/no-such-ascp");
        try {
            asperaClient.putObject(request);
            fail("a failed transfer must throw");
        } catch (TransportException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("upload failed by aspera"));
        }
        asperaClient.shutdown();
    }

    @Test
    public void getObjectReadsWholeOrRangeAndAnAbsoluteUrlBypassesTheProxy() throws IOException {
        long id = put("0123456789", "/get/a.txt");
        GetObjectRequest request = new GetObjectRequest();
        request.setId(id);
        request.setRange(new long[]{2, 4});
        assertEquals("234", read(client.getObject(request)));
        request.setId(999999L);
        FileObject missing = client.getObject(request);
        assertFalse(missing.isSuccessful());
        missing.getObjectContent().close();

        ClientConfiguration config = new ClientConfiguration();
        config.setProxyHost("127.0.0.1");
        // The socket is bound and then closed, so its port is free and nothing listens there,
        // which makes the configured proxy unreachable.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.setProxyPort(closed.getLocalPort());
        }
        // With no retries, the proxied request fails on its first refused connection.
        config.setMaxErrorRetry(0);
        DefaultClient proxied = client(config);
        GetObjectRequest byUrl = new GetObjectRequest();
        byUrl.setAbsoluteUrl("http://127.0.0.1:" + server.getPort() + "/object/" + id);
        // Download proxying is off here, so the absolute URL is fetched directly despite the
        // unreachable proxy.
        assertEquals("0123456789", read(proxied.getObject(byUrl)));
        // Enabling the flag on the same config is expected to route the next download through the
        // unreachable proxy and fail.
        config.setEnableDownloadProxy(true);
        try {
            proxied.getObject(byUrl);
            fail("the download must go through the proxy, which is down");
        } catch (TransportException expected) {
        }
        proxied.shutdown();
    }

    @Test
    public void downloadFileWritesTheObject() throws Throwable {
        DownloadFileRequest request = new DownloadFileRequest();
        request.setId(put("download me", "/download/a.txt"));
        request.setTotalSize(11);
        request.setDownloadFile(new File(folder.getRoot(), "a.txt").getPath());
        assertTrue(client.downloadFile(request).isSuccessful());
        assertEquals("download me", new String(Files.readAllBytes(Paths.get(request.getDownloadFile())), UTF_8));

        request.setId(999999L);
        request.setDownloadFile(new File(folder.getRoot(), "b.txt").getPath());
        assertFalse(client.downloadFile(request).isSuccessful());
        request.setTotalSize(0);
        assertTrue(client.downloadFile(request).isSuccessful());
        assertEquals(0, new File(request.getDownloadFile()).length());
    }

    @Test
    public void uploadFileSendsThePartsInOrder() throws Throwable {
        UploadFileRequest request = upload("0123456789", "/upload/a.txt");
        UploadFileResult result = partsClient.uploadFile(request);
        assertEquals(10, result.getState());
        assertEquals("0123456789", get(result.getId()));

        request.setHash(md5("other"));
        assertEquals(19, partsClient.uploadFile(request).getState());
    }

    private static String initiate(String path, String hash) {
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest();
        request.setPath(path);
        request.setHash(hash);
        return client.initiateMultipartUpload(request).getData().getUploadId();
    }

    private static GenericResult<UploadPartResult> uploadPart(String uploadId, int partNumber, String content) {
        UploadPartRequest request = new UploadPartRequest();
        request.setUploadId(uploadId);
        request.setPartNumber(partNumber);
        request.setInputStream(new ByteArrayInputStream(content.getBytes(UTF_8)));
        // String length equals the byte count only because these contents are ASCII.
        request.setPartSize(content.length());
        return client.uploadPart(request);
    }

    @Test
    public void multipartCallsOneByOne() throws IOException {
        String uploadId = initiate("/multipart/a.txt", md5("abcdef"));
        String other = initiate("/multipart/b.txt", md5("x"));
        assertEquals(3, uploadPart(uploadId, 2, "def").getData().getSize());
        uploadPart(uploadId, 1, "abc");
        StatMultipartRequest stat = new StatMultipartRequest();
        stat.setIds(Arrays.asList(uploadId, other));
        Map<String, List<Integer>> parts = client.statMultipart(stat).getData().getParts();
        assertEquals(Arrays.asList(1, 2), parts.get(uploadId));
        assertEquals(Collections.emptyList(), parts.get(other));

        CompleteMultipartUploadRequest complete = new CompleteMultipartUploadRequest();
        complete.setUploadId(uploadId);
        assertEquals("abcdef", get(client.completeMultipartUpload(complete).getData().getId()));
        AbortMultipartUploadRequest abort = new AbortMultipartUploadRequest();
        abort.setUploadId(other);
        assertTrue(client.abortMultipartUpload(abort).isSuccessful());
        assertEquals(404, client.abortMultipartUpload(abort).getCode());
    }

    @Test
    public void foldersListStatExistsAndDelete() throws IOException {
        MkdirRequest mkdir = new MkdirRequest();
        mkdir.setParent(0L);
        mkdir.setName("tree");
        long folderId = client.mkdir(mkdir).getData().getId();
        long fileId = put("x", "/tree/x.txt");
        ListObjectsRequest list = new ListObjectsRequest();
        list.setId(folderId);
        List<FileMode> children = client.listObjects(list).getData();
        assertEquals(1, children.size());
        assertEquals("x.txt", children.get(0).getName());

        StatObjectRequest stat = new StatObjectRequest();
        stat.setId(fileId);
        stat.setParent(folderId);
        stat.setType("file");
        assertEquals(1, client.statObject(stat).getData().getSize());
        stat.setType("folder");
        assertEquals(404, client.statObject(stat).getCode());

        ExistsObjectsRequest exists = new ExistsObjectsRequest();
        exists.setMetaList(Arrays.asList("/tree/x.txt", "/tree/y.txt"));
        assertEquals(Arrays.asList(true, false), list(client.existsObjects(exists).getData().getExists()));
        DeleteObjectsRequest delete = new DeleteObjectsRequest();
        delete.setFileModeList(children);
        assertEquals(1, client.deleteObjects(delete).getData().getDeleted());
        assertEquals(Arrays.asList(false, false), list(client.existsObjects(exists).getData().getExists()));
    }

    /**
     * Reads the two paths in fixed order so the map can be compared with a list.
     */
    private static List<Boolean> list(Map<String, Boolean> exists) {
        return Arrays.asList(exists.get("/tree/x.txt"), exists.get("/tree/y.txt"));
    }

    @Test
    public void renameObject() throws IOException {
        RenameObjectRequest rename = new RenameObjectRequest();
        rename.setId(put("r", "/rename/old.txt"));
        rename.setName("new.txt");
        assertTrue(client.renameObject(rename).isSuccessful());
        ExistsObjectsRequest exists = new ExistsObjectsRequest();
        exists.setMetaList(Arrays.asList("/rename/old.txt", "/rename/new.txt"));
        Map<String, Boolean> found = client.existsObjects(exists).getData().getExists();
        assertEquals(Arrays.asList(false, true), Arrays.asList(found.get("/rename/old.txt"), found.get("/rename/new.txt")));
        rename.setId(999999L);
        assertEquals(404, client.renameObject(rename).getCode());
    }

    @Test
    public void loginRefreshSwitchPoolStatsAndShutdown() {
        DefaultClient user = client(new ClientConfiguration());
        assertEquals("alice", user.login(new LoginRequest()).getData().getUser());
        assertEquals("a login keeps the credentials", 200, user.login(new LoginRequest()).getCode());
        user.switchCredentials(new TokenCredentials("", ""));
        assertEquals(401, user.login(new LoginRequest()).getCode());
        user.refreshCredentials(new TokenCredentials("bob", "secret"));
        assertFalse("refresh took the login slot", user.canLogin());
        assertTrue(user.getConnectionPoolStats(), user.getConnectionPoolStats().contains("available: 1"));

        user.shutdown();
        try {
            user.login(new LoginRequest());
            fail("a client that is shut down sends nothing");
        } catch (TransportException expected) {
        }
    }

    @Test
    public void progressReachesFullAndSpeedIsMeasured() throws Throwable {
        DefaultProgressListener listener = new DefaultProgressListener("put");
        listener.setSmallFile(true);
        UploadFileRequest request = upload("0123456789", "/progress/a.txt");
        request.setProgressListener(listener);
        client.putObject(request);
        assertEquals(100, listener.progress().getProgress());
        assertTrue(listener.isComplete());
        assertTrue(listener.speed() > 0);

        DefaultProgressListener parts = new DefaultProgressListener("parts");
        request.setProgressListener(parts);
        partsClient.uploadFile(request);
        assertEquals("10B/10B", parts.progress().getText());
        assertTrue(parts.isComplete());
    }

    @Test
    public void timeoutEndsAHangingRequestAndRetriesFollowTheStrategy() throws IOException {
        MkdirRequest mkdir = new MkdirRequest();
        mkdir.setParent(999999L);
        mkdir.setName("orphan");
        ClientConfiguration config = new ClientConfiguration();
        config.setRequestTimeoutEnabled(true);
        config.setRequestTimeout(300);
        try (ServerSocket silent = new ServerSocket(0)) {
            DefaultClient timed = client(config);
            timed.getConfig().setEndpoint("http://127.0.0.1:" + silent.getLocalPort());
            timed.mkdir(mkdir);
            fail("the request must time out");
        } catch (TransportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("300 ms"));
        }

        // The strategy counts how often it is asked and retries only on a 404 reply.
        AtomicInteger consulted = new AtomicInteger();
        config = new ClientConfiguration();
        config.setMaxErrorRetry(2);
        config.setRetryStrategy(new RetryStrategy() {
            @Override
            public boolean shouldRetry(Exception exception, RequestMessage request, ResponseMessage response, int retries) {
                consulted.incrementAndGet();
                return response.getStatusCode() == 404;
            }

            @Override
            public long getPauseDelay(int retriesAttempted) {
                return 0;
            }
        });
        // The missing parent gives 404 every time. With two allowed retries the strategy is asked
        // exactly twice, and the last 404 comes back as a result carrying the server's message.
        assertEquals("no object 999999", client(config).mkdir(mkdir).getMessage());
        assertEquals(2, consulted.get());

        // The default strategy retries an IOException and a 503 reply, but not a 404.
        RetryStrategy retry = new DefaultRetryStrategy();
        assertTrue(retry.shouldRetry(new IOException(), null, null, 0));
        assertTrue(retry.shouldRetry(null, null, new ResponseMessage(503, null, null), 0));
        assertFalse(retry.shouldRetry(null, null, new ResponseMessage(404, null, null), 0));
    }
}
