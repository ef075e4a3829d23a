/*
 * One part of a multipart upload at /multipart/part: upload id, part number starting at 1, content
 * stream and its byte count.
 */
package com.fenvitor.transport.model;

import java.io.InputStream;

import lombok.Data;

@Data
public class UploadPartRequest extends GenericRequest {

    private String uploadId;

    private int partNumber;

    private InputStream inputStream;

    private long partSize;

    @Override
    public String getResourcePath() {
        return "/multipart/part";
    }
}
