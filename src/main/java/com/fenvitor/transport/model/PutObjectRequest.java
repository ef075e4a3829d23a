package com.fenvitor.transport.model;

import java.io.File;

import lombok.Data;

/**
 * The whole file in one PUT; the target path and hash travel as headers.
 */
@Data
public class PutObjectRequest extends GenericRequest {

    private final File file;

    @Override
    public String getResourcePath() {
        return "/object";
    }
}
