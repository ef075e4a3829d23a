package com.fenvitor.transport.internal.support;

import java.util.Map;

public class TransportUtils {

    /**
     * Adds the response-header overrides to the query parameters.
     */
    public static void populateResponseHeaderParameters(Map<String, String> params, Map<String, String> responseHeaders) {
        // A null map means no overrides. Keys already in params are replaced.
        if (responseHeaders != null) {
            params.putAll(responseHeaders);
        }
    }
}
