/*
 * Immutable pair of event type and byte count; the two-argument publisher sends 0.
 */
package com.fenvitor.transport.event;

import lombok.Value;

@Value
public class ProgressEvent {

    ProgressEventType eventType;

    long bytes;
}
