/*
 * Result of a get: success flag and content stream, which callers close.
 */
package com.fenvitor.transport.model;

import java.io.InputStream;

import lombok.Data;

@Data
public class FileObject {

    private boolean successful;

    private InputStream objectContent;
}
