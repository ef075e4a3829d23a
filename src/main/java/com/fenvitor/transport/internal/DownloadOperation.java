/*
 * Builds a GetObjectRequest from the download request's endpoint, id and listener. It then
 * announces the expected total size and fetches the object. On success it streams the body into
 * the download file, replacing any existing file. The body stream is closed either way, and an
 * unsuccessful status comes back as a false result rather than an exception.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.model.DownloadFileRequest;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.transport.model.FileObject;
import com.fenvitor.transport.model.GetObjectRequest;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Writes an object to a local file.
 */
public class DownloadOperation {

    private final ObjectOperation objectOperation;

    public DownloadOperation(ObjectOperation objectOperation) {
        this.objectOperation = objectOperation;
    }

    public DownloadFileResult downloadFile(DownloadFileRequest request) throws Throwable {
        GetObjectRequest getObjectRequest = new GetObjectRequest();
        getObjectRequest.setEndpoint(request.getEndpoint());
        getObjectRequest.setId(request.getId());
        getObjectRequest.setProgressListener(request.getProgressListener());
        ProgressPublisher.publishProgress(request.getProgressListener(),
                ProgressEventType.RESPONSE_CONTENT_LENGTH_EVENT, request.getTotalSize());
        FileObject fileObject = objectOperation.getObject(getObjectRequest);
        // try-with-resources accepts a null stream, so a reply without a body does not fail here.
        try (InputStream content = fileObject.getObjectContent()) {
            if (fileObject.isSuccessful()) {
                // Files.copy fails if the parent directory of the target is missing.
                Files.copy(content, Paths.get(request.getDownloadFile()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        DownloadFileResult result = new DownloadFileResult();
        // On failure the local file is left untouched.
        result.setSuccessful(fileObject.isSuccessful());
        return result;
    }
}
