/*
 * Names by uploadId the multipart upload whose parts are joined, at /multipart/complete.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class CompleteMultipartUploadRequest extends GenericRequest {

    private String uploadId;

    @Override
    public String getResourcePath() {
        return "/multipart/complete";
    }
}
