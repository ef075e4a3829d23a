/*
 * Unchecked, so callers need not declare it even where Client methods list it.
 */
package com.fenvitor.transport.exception;

public class TransportException extends RuntimeException {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
