package com.fenvitor.transport.exception;

import com.fenvitor.transport.model.GenericResult;

public class ExceptionFactory {

    /**
     * An exception that carries the code and message of an unsuccessful result.
     *
     * @param serverError whether the server, rather than the client, failed
     */
    public static TransportException createException(GenericResult<?> result, boolean serverError) {
        // For example, code 404 with message "not found" as a client error gives "client error
        // 404: not found".
        return new TransportException((serverError ? "server" : "client") + " error " + result.getCode()
                + ": " + result.getMessage());
    }
}
