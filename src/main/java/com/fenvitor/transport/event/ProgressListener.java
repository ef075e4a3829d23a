package com.fenvitor.transport.event;

public interface ProgressListener {

    /**
     * Called synchronously on the thread that is moving the data.
     */
    void progressChanged(ProgressEvent progressEvent);

    /**
     * Bytes per second over the last moments.
     */
    long speed();

    ProgressModel progress();

    String taskId();

    boolean isComplete();
}
