/*
 * Starts a multipart upload at /multipart/initiate. UploadOperation fills the target path, size,
 * modify time, hash and hash type from the UploadFileRequest.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class InitiateMultipartUploadRequest extends GenericRequest {

    private String path;

    private long size;

    private long modifyTime;

    private String hash;

    private String hashType;

    @Override
    public String getResourcePath() {
        return "/multipart/initiate";
    }
}
