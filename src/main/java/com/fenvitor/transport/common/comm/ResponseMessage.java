package com.fenvitor.transport.common.comm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ResponseMessage {

    private int statusCode;

    /**
     * The body, or null when there is none.
     */
    private InputStream content;

    private Closeable httpResponse;

    /**
     * Releases the connection; errors are ignored.
     */
    public void close() {
        try {
            httpResponse.close();
        } catch (IOException e) {
        }
    }
}
