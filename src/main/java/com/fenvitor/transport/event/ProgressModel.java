package com.fenvitor.transport.event;

import lombok.Data;

@Data
public class ProgressModel {

    /**
     * Done and total size, such as "1.50MB/3.00MB".
     */
    private String text;

    /**
     * Percentage done.
     */
    private int progress;

    /**
     * Bytes per second.
     */
    private long speed;
}
