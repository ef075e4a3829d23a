/*
 * Names by uploadId the multipart upload to drop, sent to /multipart/abort.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class AbortMultipartUploadRequest extends GenericRequest {

    private String uploadId;

    @Override
    public String getResourcePath() {
        return "/multipart/abort";
    }
}
