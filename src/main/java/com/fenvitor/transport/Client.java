/*
 * Declares the back-end operations a client offers: credential changes and login, listing, stat,
 * existence, delete, mkdir and rename of objects, single uploads and downloads, the separate steps
 * of a multipart upload, and pool statistics and shutdown. Most calls return a GenericResult or
 * VoidResult; a GenericResult carries the back end's code and message. TransportException is
 * unchecked, so the throws clauses that name it only document it.
 */
package com.fenvitor.transport;

import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.model.*;

import java.util.List;

/**
 * The calls of the file-transfer back end; {@link DefaultClient} is the implementation.
 */
public interface Client {

    void switchCredentials(Credentials credentials);

    GenericResult<List<FileMode>> listObjects(ListObjectsRequest listObjectsRequest);

    GenericResult<StatObjectResult> statObject(StatObjectRequest statObjectRequest);

    GenericResult<StatMultipartResult> statMultipart(StatMultipartRequest statMultipartRequest);

    GenericResult<ExistsObjectsResult> existsObjects(ExistsObjectsRequest existsObjectsRequest);

    UploadFileResult putObject(UploadFileRequest request) throws TransportException;

    FileObject getObject(GetObjectRequest getObjectRequest) throws TransportException;

    GenericResult<DeleteObjectsResult> deleteObjects(DeleteObjectsRequest deleteObjectsRequest);

    VoidResult abortMultipartUpload(AbortMultipartUploadRequest request) throws TransportException;

    GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(CompleteMultipartUploadRequest request) throws TransportException;

    /**
     * Multipart calls go in the order initiate, uploadPart for each part, then complete or abort.
     */
    GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(InitiateMultipartUploadRequest request) throws TransportException;

    GenericResult<UploadPartResult> uploadPart(UploadPartRequest request) throws TransportException;

    /**
     * Sends the file in slices of the configured partSize, one uploadPart each; it is declared to
     * throw Throwable, so callers must catch Throwable or rethrow it.
     */
    UploadFileResult uploadFile(UploadFileRequest request) throws Throwable;

    DownloadFileResult downloadFile(DownloadFileRequest downloadFileRequest) throws Throwable;

    GenericResult<MkdirResult> mkdir(MkdirRequest mkdirRequest);

    VoidResult renameObject(RenameObjectRequest renameObjectRequest) throws TransportException;

    void shutdown();

    String getConnectionPoolStats();

    GenericResult<LoginResult> login(LoginRequest request);

    void refreshCredentials(TokenCredentials credentials);
}
