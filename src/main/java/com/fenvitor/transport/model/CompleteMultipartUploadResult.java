package com.fenvitor.transport.model;

/**
 * The object that the parts make up, as a put of the whole file would give it.
 */
public class CompleteMultipartUploadResult extends PutObjectResult {
}
