/*
 * Runs the client's main calls once against the endpoint given as the first argument, printing
 * each result. It creates a folder under parent 0, writes a temp file, uploads it twice
 * (putObject, then uploadFile), lists the folder, downloads the first upload and prints the
 * downloaded text. Later steps depend on earlier ones: the listing uses the id that mkdir returns,
 * and the download uses the id that putObject returns.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.common.utils.BinaryUtil;
import com.fenvitor.transport.model.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the main calls against a back end: Example http://127.0.0.1:8080
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        ClientConfiguration config = new ClientConfiguration();
        config.setEndpoint(args[0]);
        // A small part size lets the short content span several parts in uploadFile. The content
        // is about 48 bytes: a 35-character prefix plus a 13-digit millisecond time.
        config.setPartSize(16);
        DefaultClient client = new DefaultClient(new CredentialsProvider(new TokenCredentials("example", "secret")), config);

        MkdirRequest mkdir = new MkdirRequest();
        mkdir.setParent(0L);
        mkdir.setName("example");
        GenericResult<MkdirResult> folder = client.mkdir(mkdir);
        System.out.println("mkdir: " + folder);

        File file = File.createTempFile("example", ".txt");
        byte[] content = ("Hello from the example, written at " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), content);
        UploadFileRequest upload = new UploadFileRequest();
        upload.setUploadFile(file.getPath());
        upload.setPath("/example/hello.txt");
        upload.setSize(content.length);
        upload.setModifyTime(file.lastModified());
        // The hash is taken from the same bytes that were written to the file, so it and the size
        // both describe the uploaded content.
        upload.setHash(BinaryUtil.toBase64String(BinaryUtil.calculateMd5(content)));
        upload.setHashType("MD5");
        UploadFileResult put = client.putObject(upload);
        System.out.println("putObject: " + put);

        // The request object is reused, so only the path changes; file, size, time and hash carry
        // over.
        upload.setPath("/example/hello-multipart.txt");
        System.out.println("uploadFile, parts of 16 bytes: " + client.uploadFile(upload));

        ListObjectsRequest list = new ListObjectsRequest();
        // This throws if mkdir returned no data.
        list.setId(folder.getData().getId());
        System.out.println("listObjects: " + client.listObjects(list));

        DownloadFileRequest download = new DownloadFileRequest();
        // The download fetches the object stored by putObject, not the one written by uploadFile.
        download.setId(put.getId());
        download.setTotalSize(content.length);
        // The target sits beside the temp file, and the next statement reads it back to show the
        // round trip.
        download.setDownloadFile(file.getPath() + ".download");
        DownloadFileResult downloaded = client.downloadFile(download);
        System.out.println("downloadFile: " + downloaded + ", content: "
                + new String(Files.readAllBytes(new File(download.getDownloadFile()).toPath()), StandardCharsets.UTF_8));
        client.shutdown();
    }
}
