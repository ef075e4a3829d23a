/*
 * Transfer engines that an UploadFileRequest can name.
 */
package com.fenvitor.transport.model;

public enum TransmitEngine {
    NATIVE, ASPERA
}
