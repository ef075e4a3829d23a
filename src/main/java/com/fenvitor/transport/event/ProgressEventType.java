package com.fenvitor.transport.event;

public enum ProgressEventType {
    /**
     * REQUEST_ types concern bytes sent and RESPONSE_ types bytes received, as ProgressInputStream
     * chooses between them.
     */
    TRANSFER_STARTED_EVENT,
    TRANSFER_COMPLETED_EVENT,
    TRANSFER_FAILED_EVENT,
    REQUEST_CONTENT_LENGTH_EVENT,
    RESPONSE_CONTENT_LENGTH_EVENT,
    REQUEST_BYTE_TRANSFER_EVENT,
    RESPONSE_BYTE_TRANSFER_EVENT,
    REQUEST_BYTE_BREAKPOINT_EVENT,
    RESPONSE_BYTE_BREAKPOINT_EVENT,
    /**
     * A part of a multipart upload is stored; the bytes are the size of that part.
     */
    REQUEST_COMPLETED_EVENT
}
