/*
 * Object id to download, local target path, and total size in bytes.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class DownloadFileRequest extends GenericRequest {

    private Long id;

    private String downloadFile;

    private long totalSize;
}
