/*
 * Local file to send, target path, size, modify time, hash and hash type, channel, num, and the
 * transfer engine.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class UploadFileRequest extends GenericRequest {

    private String uploadFile;

    private String path;

    private long size;

    private long modifyTime;

    private String hash;

    private String hashType;

    private String channel;

    private String num;

    private TransmitEngine transmitEngine;
}
