/*
 * Wraps a type and byte count in a ProgressEvent and passes it straight to the listener, on the
 * caller's thread.
 */
package com.fenvitor.transport.event;

/**
 * Hands events to a listener; a null listener gets nothing.
 */
public class ProgressPublisher {

    public static void publishProgress(ProgressListener listener, ProgressEventType eventType) {
        // Events without a size carry 0 bytes.
        publishProgress(listener, eventType, 0);
    }

    public static void publishProgress(ProgressListener listener, ProgressEventType eventType, long bytes) {
        if (listener != null) {
            listener.progressChanged(new ProgressEvent(eventType, bytes));
        }
    }

    /**
     * Announces the total size of a request body as a content-length event.
     */
    public static void publishRequestContentLength(ProgressListener listener, long length) {
        publishProgress(listener, ProgressEventType.REQUEST_CONTENT_LENGTH_EVENT, length);
    }
}
