/*
 * Implements Client by forwarding each request to one of several operation objects, all built
 * around a single ServiceClient and a shared CredentialsProvider. Almost every public method first
 * overwrites the request's endpoint with the configured one. It then delegates to ObjectOperation,
 * MultipartOperation, UploadOperation, DownloadOperation or UserOperation. putObject chooses
 * between an AsperaUtils transfer followed by a registration call and a direct upload that carries
 * its metadata in headers. refreshCredentials swaps credentials and logs in again, throttled by
 * the lastLoginTime timestamp that canLogin guards with compare-and-set.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.aspera.AsperaUtils;
import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.comm.DefaultServiceClient;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.TimeoutServiceClient;
import com.fenvitor.transport.common.utils.Base64Utils;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.DownloadOperation;
import com.fenvitor.transport.internal.MultipartOperation;
import com.fenvitor.transport.internal.ObjectOperation;
import com.fenvitor.transport.internal.UploadOperation;
import com.fenvitor.transport.internal.UserOperation;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.DeleteObjectsRequest;
import com.fenvitor.transport.model.DeleteObjectsResult;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.ExistsObjectsRequest;
import com.fenvitor.transport.model.ExistsObjectsResult;
import com.fenvitor.transport.model.FileMode;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.GetObjectRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.ListObjectsRequest;
import com.fenvitor.transport.model.LoginRequest;
import com.fenvitor.transport.model.LoginResult;
import com.fenvitor.transport.model.MkdirRequest;
import com.fenvitor.transport.model.MkdirResult;
import com.fenvitor.transport.model.PutObjectByAsperaRequest;
import com.fenvitor.transport.model.PutObjectRequest;
import com.fenvitor.transport.model.PutObjectResult;
import com.fenvitor.transport.model.RenameObjectRequest;
import com.fenvitor.transport.model.StatMultipartRequest;
import com.fenvitor.transport.model.StatMultipartResult;
import com.fenvitor.transport.model.StatObjectRequest;
import com.fenvitor.transport.model.StatObjectResult;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultClient implements Client {

    private final static Logger log = LoggerFactory.getLogger(DefaultClient.class);

    /**
     * The same instance is passed to the object, multipart and user operations, so
     * switchCredentials changes the provider they all hold rather than one per operation.
     */
    private CredentialsProvider credentialsProvider;

    /**
     * Either a TimeoutServiceClient or a DefaultServiceClient, chosen once in the constructor,
     * shared by every operation and closed by shutdown.
     */
    private ServiceClient serviceClient;

    private ObjectOperation objectOperation;

    private MultipartOperation multipartOperation;

    private UploadOperation uploadOperation;

    private DownloadOperation downloadOperation;

    private UserOperation userOperation;

    /**
     * Never null after construction; its endpoint is stamped on outgoing requests by the
     * delegating methods.
     */
    private ClientConfiguration config;
    /**
     * Holds the System.nanoTime value of the last login that canLogin allowed; it starts at 0 and
     * canLogin replaces it only through compareAndSet.
     */
    AtomicLong lastLoginTime = new AtomicLong(0L);

    public DefaultClient(CredentialsProvider credentialsProvider, ClientConfiguration config) {
        this.credentialsProvider = credentialsProvider;
        // A null config falls back to a default ClientConfiguration, so the later calls to
        // isRequestTimeoutEnabled and getEndpoint never see null.
        config = config == null ? new ClientConfiguration() : config;
        this.config = config;

        // The timeout choice is fixed for the client's lifetime; changing the configuration flag
        // afterwards does not swap the ServiceClient.
        if (config.isRequestTimeoutEnabled()) {
            this.serviceClient = new TimeoutServiceClient(config, null);
        } else {
            this.serviceClient = new DefaultServiceClient(config, null);
        }
        // Runs last because the operations capture serviceClient, credentialsProvider and config
        // when they are built; calling it earlier would hand them nulls.
        this.initOperations();
    }

    private void initOperations() {
        this.objectOperation = new ObjectOperation(this.serviceClient, credentialsProvider);
        this.multipartOperation = new MultipartOperation(serviceClient, credentialsProvider);
        // Order matters here: uploadOperation wraps multipartOperation and downloadOperation wraps
        // objectOperation, so each wrapped operation must exist before the one built on it.
        this.uploadOperation = new UploadOperation(this.multipartOperation, this.config);
        this.downloadOperation = new DownloadOperation(this.objectOperation);
        this.userOperation = new UserOperation(this.serviceClient, credentialsProvider);
    }

    @Override
    public void switchCredentials(Credentials credentials) {
        // Rejects null before it reaches the shared provider.
        if (credentials == null) {
            throw new IllegalArgumentException("credentials should not be null.");
        }
        credentialsProvider.setCredentials(credentials);
    }

    @Override
    public GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest) {
        // Any endpoint the caller set on the request is replaced by the configured one; the
        // delegating methods below do the same overwrite.
        listObjectsRequest.setEndpoint(config.getEndpoint());
        return objectOperation.listObjects(listObjectsRequest);
    }

    @Override
    public GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest) {
        statObjectRequest.setEndpoint(config.getEndpoint());
        return objectOperation.statObject(statObjectRequest);
    }

    @Override
    public GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest) {
        statMultipartRequest.setEndpoint(config.getEndpoint());
        return objectOperation.statMultipart(statMultipartRequest);
    }

    @Override
    public GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest) {
        existsObjectsRequest.setEndpoint(config.getEndpoint());
        return objectOperation.existsObjects(existsObjectsRequest);
    }

    @Override
    public UploadFileResult putObject(UploadFileRequest request) throws TransportException {
        request.setEndpoint(config.getEndpoint());
        // Announces the declared size to the listener before either transfer starts, so the
        // progress events that follow can be measured against it.
        ProgressPublisher.publishRequestContentLength(request.getProgressListener(), request.getSize());
        GenericResult<PutObjectResult> putObjectGenericResult = null;
        // ASPERA takes the two-step path; any other engine value, including null, uploads
        // directly.
        if (request.getTransmitEngine() == TransmitEngine.ASPERA) {
            // The channel is stored on the request itself, which lets asperaPutObject copy it into
            // the registration request.
            request.setChannel("A2");
            putObjectGenericResult = asperaPutObject(request);
        } else {
            putObjectGenericResult = nativePutObject(request);
        }

        // ExceptionFactory turns an unsuccessful call into an exception, so only a successful call
        // reaches the state mapping below.
        if (!putObjectGenericResult.isSuccessful()) {
            throw ExceptionFactory.createException(putObjectGenericResult, false);
        }

        PutObjectResult putObjectResult = putObjectGenericResult.getData();
        UploadFileResult uploadFileResult = new UploadFileResult();
        uploadFileResult.setId(putObjectResult.getId());
        // The Boolean is null-checked before unboxing. True gives state 10, while null or false
        // give state 19 together with the server's error message.
        if (putObjectResult.getSuccess() != null && putObjectResult.getSuccess()) {
            uploadFileResult.setState((byte) 10);
        } else {
            uploadFileResult.setState((byte) 19);
            uploadFileResult.setErrorMessage(putObjectResult.getErrorMessage());
        }

        return uploadFileResult;
    }

    GenericResult<PutObjectResult> asperaPutObject(UploadFileRequest request) {
        Path source = Paths.get(request.getUploadFile());
        // The target is a relative path under upload_tmp named by a random UUID with its hyphens
        // removed, e.g. upload_tmp/ followed by 32 hex characters and .aspera, so each upload gets
        // its own temporary name.
        Path target = Paths.get("upload_tmp", UUID.randomUUID().toString().replace("-", "") + ".aspera");
        AsperaConfig asperaConfig = this.config.getAsperaConfig();
        ProgressListener progressListener = request.getProgressListener();
        boolean result = AsperaUtils.upload(source, target, asperaConfig, false, request.getSize(), progressListener);
        // Completion is published whether or not the transfer succeeded, and before the
        // registration call is made.
        ProgressPublisher.publishProgress(progressListener, ProgressEventType.TRANSFER_COMPLETED_EVENT);
        GenericResult<PutObjectResult> putObjectGenericResult = null;
        if (result) {
            PutObjectByAsperaRequest putObjectByAsperaRequest = new PutObjectByAsperaRequest();
            putObjectByAsperaRequest.setEndpoint(request.getEndpoint());
            putObjectByAsperaRequest.setPath(request.getPath());
            // Backslashes from a Windows Path become forward slashes, so the temporary path sent
            // to the server has the same form on every platform.
            String tmpPath = target.toString().replace("\\", "/");
            putObjectByAsperaRequest.setTmpPath(tmpPath);
            putObjectByAsperaRequest.setHash(request.getHash());
            putObjectByAsperaRequest.setHashType(request.getHashType());
            putObjectByAsperaRequest.setChannel(request.getChannel());
            putObjectByAsperaRequest.setModifyTimeMillis(request.getModifyTime());
            putObjectByAsperaRequest.setSize(request.getSize());
            // Once the bytes are transferred, this call tells the server where the temporary file
            // lies and which path, hash, size and modify time it belongs to.
            putObjectGenericResult = objectOperation.putObjectByAspera(putObjectByAsperaRequest);
        } else {
            // On transfer failure no server call is made; instead a local result is built with
            // code -1, success false and a fixed message.
            PutObjectResult putObjectResult = new PutObjectResult();
            putObjectResult.setSuccess(false);
            putObjectResult.setErrorMessage("upload failed by aspera");
            putObjectGenericResult = new GenericResult<>();
            putObjectGenericResult.setMessage("upload failed by aspera");
            putObjectGenericResult.setData(putObjectResult);
            putObjectGenericResult.setCode(-1);
        }
        return putObjectGenericResult;
    }

    GenericResult<PutObjectResult> nativePutObject(UploadFileRequest request) throws TransportException {
        File file = new File(request.getUploadFile());
        PutObjectRequest putObjectRequest = new PutObjectRequest(file);
        putObjectRequest.setProgressListener(request.getProgressListener());
        putObjectRequest.setEndpoint(request.getEndpoint());
        // The target path is Base64 encoded before it goes into a header, so characters a header
        // value cannot carry survive the trip.
        putObjectRequest.addHeader("X-PATH", Base64Utils.encode(request.getPath()));
        // The modify time is sent as its decimal string, e.g. 1234 becomes "1234".
        putObjectRequest.addHeader("X-MODIFY-TIME", request.getModifyTime() + "");
        putObjectRequest.addHeader("X-HASH", request.getHash());
        putObjectRequest.addHeader("X-HASH-TYPE", request.getHashType());
        putObjectRequest.addHeader("X-CHANNEL", request.getChannel());
        // X-NUM is only sent when a number was supplied; the other headers are added
        // unconditionally.
        if (request.getNum() != null) {
            putObjectRequest.addHeader("X-NUM", request.getNum());
        }
        return objectOperation.putObject(putObjectRequest);
    }

    @Override
    public FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException {
        getObjectRequest.setEndpoint(config.getEndpoint());
        return objectOperation.getObject(getObjectRequest);
    }

    @Override
    public GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest) {
        deleteObjectsRequest.setEndpoint(config.getEndpoint());
        return objectOperation.deleteObjects(deleteObjectsRequest);
    }

    @Override
    public VoidResult abortMultipartUpload(AbortMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(config.getEndpoint());
        return this.multipartOperation.abortMultipartUpload(request);
    }

    @Override
    public GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(CompleteMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(config.getEndpoint());
        return this.multipartOperation.completeMultipartUpload(request);
    }

    @Override
    public GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(InitiateMultipartUploadRequest request) throws TransportException {
        request.setEndpoint(config.getEndpoint());
        return this.multipartOperation.initiateMultipartUpload(request);
    }

    @Override
    public GenericResult<UploadPartResult> uploadPart(UploadPartRequest request) throws TransportException {
        request.setEndpoint(config.getEndpoint());
        return this.multipartOperation.uploadPart(request);
    }

    @Override
    public UploadFileResult uploadFile(UploadFileRequest request) throws Throwable {
        request.setEndpoint(config.getEndpoint());
        // After the endpoint is set, UploadOperation does the work through the MultipartOperation
        // it was given in initOperations.
        return uploadOperation.uploadFile(request);
    }

    @Override
    public DownloadFileResult downloadFile(DownloadFileRequest downloadFileRequest) throws Throwable {

        // A zero-length download never contacts the server. It only writes an empty local file,
        // replacing any file there, and reports success only when that write worked.
        long totalSize = downloadFileRequest.getTotalSize();
        if (totalSize == 0) {
            Path target = Paths.get(downloadFileRequest.getDownloadFile());
            DownloadFileResult downloadFileResult = new DownloadFileResult();
            // An IOException is caught and dropped, which leaves the result's successful flag
            // unset.
            try {
                Files.write(target, new byte[0]);
                downloadFileResult.setSuccessful(true);
            } catch (IOException e) {
            }
            return downloadFileResult;
        } else {
            // The endpoint is stamped only on this branch, because only this branch sends a
            // request.
            downloadFileRequest.setEndpoint(config.getEndpoint());
            return downloadOperation.downloadFile(downloadFileRequest);
        }
    }

    @Override
    public GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest) {
        mkdirRequest.setEndpoint(config.getEndpoint());
        return objectOperation.mkdir(mkdirRequest);
    }

    @Override
    public VoidResult renameObject(RenameObjectRequest renameObjectRequest) throws TransportException {
        renameObjectRequest.setEndpoint(config.getEndpoint());
        return objectOperation.renameObject(renameObjectRequest);
    }

    @Override
    public void shutdown() {
        // An Exception while closing is logged rather than rethrown to the caller.
        try {
            this.serviceClient.shutdown();
        } catch (Exception e) {
            log.error("shutdown throw exception: ", e);
        }
    }


    @Override
    public String getConnectionPoolStats() {
        // Any Exception yields an empty string, so callers cannot tell a failure from empty stats.
        try {
            return this.serviceClient.getConnectionPoolStats();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public GenericResult<LoginResult> login(LoginRequest request) {
        request.setEndpoint(config.getEndpoint());
        // Unlike refreshCredentials, this login is not throttled by canLogin.
        return this.userOperation.login(request);
    }

    // Allows at most one login per 60 seconds across threads.
    boolean canLogin() {
        long nanoTime = System.nanoTime();
        long time = this.lastLoginTime.get();
        // Worked example: with the last allowed login at 100,000,000,000 ns and now at
        // 130,000,000,000, the gap is 30 s, under the 60,000,000,000 limit, so the method returns
        // false. At 161,000,000,000 the gap is 61 s and the swap is tried.
        if (nanoTime - time > 60000000000L) {
            // If two threads read the same time, only one compareAndSet succeeds. The loser
            // returns false even though the window had passed.
            if (this.lastLoginTime.compareAndSet(time, nanoTime)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void refreshCredentials(TokenCredentials credentials) {
        // On a throttled call the given credentials are neither stored nor used.
        if (canLogin()) {
            log.warn("refresh Credentials");
            this.switchCredentials(credentials);
            LoginRequest request = new LoginRequest();
            request.setEndpoint(this.config.getEndpoint());
            // login sets the endpoint again. The result is only logged, so a failed login is not
            // reported to the caller.
            GenericResult<LoginResult> result = this.login(request);
            log.info("login result :{}", result);
        } else {
            log.warn("refresh Credentials failure, sleep 5s");
            try {
                // The throttled path blocks the calling thread for 5 s. An interrupt ends the wait
                // early, and the interrupt flag is restored for code further up the stack.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the live configuration, which is the default instance when null was passed to the
     * constructor.
     */
    public ClientConfiguration getConfig() {
        return config;
    }
}
