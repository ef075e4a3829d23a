/*
 * Outcome of a download, held as a single success flag.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class DownloadFileResult {

    private boolean successful;
}
