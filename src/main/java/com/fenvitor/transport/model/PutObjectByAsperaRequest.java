/*
 * Request at /object/aspera naming the target path, a temporary path, hash, hash type, channel,
 * modify time in milliseconds and size, which toBody writes as JSON.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class PutObjectByAsperaRequest extends GenericRequest {

    private String path;

    private String tmpPath;

    private String hash;

    private String hashType;

    private String channel;

    private long modifyTimeMillis;

    private long size;

    @Override
    public String getResourcePath() {
        return "/object/aspera";
    }
}
