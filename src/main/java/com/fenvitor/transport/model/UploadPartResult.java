/*
 * Reply data for one part: its number and the size recorded.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class UploadPartResult {

    private int partNumber;

    private long size;
}
