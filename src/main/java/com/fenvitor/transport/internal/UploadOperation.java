/*
 * Uploads a local file as a multipart upload in three phases. First an initiate call sends the
 * path, size, modify time and hash and gets back an uploadId. Then the file goes up as consecutive
 * parts of at most the configured part size, and a complete call finishes the upload. Each phase's
 * GenericResult is checked, and one that is not successful becomes an exception. Once an uploadId
 * exists, any failure publishes a failed event, aborts that upload, logs the abort reply and
 * rethrows. The request's listener gets the content length and a start event, the bytes of each
 * accepted part, and a completed event.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.event.ProgressEventType;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.event.ProgressPublisher;
import com.fenvitor.transport.exception.ExceptionFactory;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.UploadFileRequest;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;

import lombok.extern.slf4j.Slf4j;

/**
 * Uploads a whole file as a multipart upload, one part per partSize slice; aborts the upload
 * when a step fails.
 */
@Slf4j
public class UploadOperation {

    private final MultipartOperation multipartOperation;

    /**
     * Supplies the part size, read once per upload.
     */
    private final ClientConfiguration config;

    public UploadOperation(MultipartOperation multipartOperation, ClientConfiguration config) {
        this.multipartOperation = multipartOperation;
        this.config = config;
    }

    public UploadFileResult uploadFile(UploadFileRequest request) throws Throwable {
        ProgressListener listener = request.getProgressListener();
        InitiateMultipartUploadRequest initiateRequest = new InitiateMultipartUploadRequest();
        initiateRequest.setEndpoint(request.getEndpoint());
        initiateRequest.setPath(request.getPath());
        initiateRequest.setSize(request.getSize());
        initiateRequest.setModifyTime(request.getModifyTime());
        initiateRequest.setHash(request.getHash());
        initiateRequest.setHashType(request.getHashType());
        GenericResult<InitiateMultipartUploadResult> initiated = multipartOperation.initiateMultipartUpload(initiateRequest);
        // A refused initiate throws before the try. There is no uploadId yet, so nothing is
        // aborted and no failed event is published.
        if (!initiated.isSuccessful()) {
            throw ExceptionFactory.createException(initiated, false);
        }
        String uploadId = initiated.getData().getUploadId();
        GenericResult<CompleteMultipartUploadResult> completed;
        // Try-with-resources closes the file before the catch runs. A missing file fails here and
        // is handled by aborting the upload that was already initiated.
        try (RandomAccessFile file = new RandomAccessFile(request.getUploadFile(), "r")) {
            ProgressPublisher.publishRequestContentLength(listener, file.length());
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_STARTED_EVENT);
            long partSize = config.getPartSize();
            // Part numbers start at 1, and the loop ends when the file pointer reaches the end. A
            // 10-byte file with part size 4 goes as part 1 of 4 bytes, part 2 of 4 and part 3 of
            // 2. An empty file sends no parts and goes straight to completion.
            for (int partNumber = 1; file.getFilePointer() < file.length(); partNumber++) {
                byte[] part = new byte[(int) Math.min(partSize, file.length() - file.getFilePointer())];
                // readFully fills the whole buffer or throws EOFException, for example when the
                // file shrinks during the upload.
                file.readFully(part);
                UploadPartRequest partRequest = new UploadPartRequest();
                partRequest.setEndpoint(request.getEndpoint());
                partRequest.setUploadId(uploadId);
                partRequest.setPartNumber(partNumber);
                // Each part is sent from its own in-memory copy, so one part-sized buffer is held
                // per iteration.
                partRequest.setInputStream(new ByteArrayInputStream(part));
                partRequest.setPartSize(part.length);
                partRequest.setProgressListener(listener);
                GenericResult<UploadPartResult> uploaded = multipartOperation.uploadPart(partRequest);
                if (!uploaded.isSuccessful()) {
                    throw ExceptionFactory.createException(uploaded, false);
                }
                // Progress is reported only after the server accepts a part, so the listener
                // counts confirmed bytes.
                ProgressPublisher.publishProgress(listener, ProgressEventType.REQUEST_COMPLETED_EVENT, part.length);
            }
            CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest();
            completeRequest.setEndpoint(request.getEndpoint());
            completeRequest.setUploadId(uploadId);
            completed = multipartOperation.completeMultipartUpload(completeRequest);
            if (!completed.isSuccessful()) {
                throw ExceptionFactory.createException(completed, false);
            }
        } catch (Throwable e) {
            ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_FAILED_EVENT);
            AbortMultipartUploadRequest abortRequest = new AbortMultipartUploadRequest();
            abortRequest.setEndpoint(request.getEndpoint());
            abortRequest.setUploadId(uploadId);
            log.warn("upload {} failed, abort: {}", uploadId, multipartOperation.abortMultipartUpload(abortRequest));
            throw e;
        }
        // Published only after the file is closed and the completion succeeded.
        ProgressPublisher.publishProgress(listener, ProgressEventType.TRANSFER_COMPLETED_EVENT);

        CompleteMultipartUploadResult data = completed.getData();
        UploadFileResult result = new UploadFileResult();
        result.setId(data.getId());
        // A null success counts as failure. The result gets state 10 when success is true, and
        // state 19 plus the server's error message otherwise.
        if (data.getSuccess() != null && data.getSuccess()) {
            result.setState((byte) 10);
        } else {
            result.setState((byte) 19);
            result.setErrorMessage(data.getErrorMessage());
        }
        return result;
    }
}
