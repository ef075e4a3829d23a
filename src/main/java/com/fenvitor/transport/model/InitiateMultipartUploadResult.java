/*
 * Reply data of an initiate call: the uploadId that later calls carry.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class InitiateMultipartUploadResult {

    private String uploadId;
}
