/*
 * Sends the multipart calls. Each method checks its required fields with assertParameterNotNull,
 * builds a RequestMessage and hands it to doOperation with the matching parser. Initiate, complete
 * and abort go through jsonRequest with PUT. uploadPart sends the raw part bytes, with uploadId
 * and partNumber as parameters. Every call after initiate requires the uploadId.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.common.utils.CodingUtils;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.AbortMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadRequest;
import com.fenvitor.transport.model.CompleteMultipartUploadResult;
import com.fenvitor.transport.model.GenericResult;
import com.fenvitor.transport.model.HttpMethod;
import com.fenvitor.transport.model.InitiateMultipartUploadRequest;
import com.fenvitor.transport.model.InitiateMultipartUploadResult;
import com.fenvitor.transport.model.UploadPartRequest;
import com.fenvitor.transport.model.UploadPartResult;
import com.fenvitor.transport.model.VoidResult;

/**
 * Multipart upload: initiate, send the parts, then complete or abort.
 */
public class MultipartOperation extends Operation {

    public MultipartOperation(ServiceClient client, CredentialsProvider credsProvider) {
        super(client, credsProvider);
    }

    public GenericResult<InitiateMultipartUploadResult> initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        // Checks fail with IllegalArgumentException before any request is built.
        CodingUtils.assertParameterNotNull(request, "initiateMultipartUploadRequest");
        CodingUtils.assertParameterNotNull(request.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(request.getPath(), "path");
        // Only initiate checks path; the later calls check uploadId instead.
        return doOperation(jsonRequest(request, HttpMethod.PUT), ResponseParsers.initiateMultipartUploadResponseParser, false);
    }

    public GenericResult<UploadPartResult> uploadPart(UploadPartRequest request) {
        CodingUtils.assertParameterNotNull(request, "uploadPartRequest");
        CodingUtils.assertParameterNotNull(request.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(request.getUploadId(), "uploadId");
        CodingUtils.assertParameterNotNull(request.getInputStream(), "inputStream");
        // The original request rides along so DefaultServiceClient can take its progress listener
        // for request byte events. A retried part is resent from its start only if the stream
        // supports mark, as RepeatableFileInputStream does.
        RequestMessage message = new RequestMessageBuilder(getInnerClient())
                .setEndpoint(getEndpoint(request))
                .setResourcePath(request.getResourcePath())
                .setMethod(HttpMethod.PUT)
                .addParameter("uploadId", request.getUploadId())
                .addParameter("partNumber", String.valueOf(request.getPartNumber()))
                .setInputStream(request.getInputStream())
                .setInputSize(request.getPartSize())
                .setOriginalRequest(request).build();
        return doOperation(message, ResponseParsers.uploadPartResponseParser, false);
    }

    public GenericResult<CompleteMultipartUploadResult> completeMultipartUpload(CompleteMultipartUploadRequest request) {
        CodingUtils.assertParameterNotNull(request, "completeMultipartUploadRequest");
        CodingUtils.assertParameterNotNull(request.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(request.getUploadId(), "uploadId");
        return doOperation(jsonRequest(request, HttpMethod.PUT), ResponseParsers.completeMultipartUploadResponseParser, false);
    }

    public VoidResult abortMultipartUpload(AbortMultipartUploadRequest request) {
        CodingUtils.assertParameterNotNull(request, "abortMultipartUploadRequest");
        CodingUtils.assertParameterNotNull(request.getEndpoint(), "Endpoint");
        CodingUtils.assertParameterNotNull(request.getUploadId(), "uploadId");
        // Abort also uses PUT; it differs from complete only in the request given to jsonRequest
        // and in the parser.
        return doOperation(jsonRequest(request, HttpMethod.PUT), ResponseParsers.voidResponseParser, false);
    }
}
