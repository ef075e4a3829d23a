package com.fenvitor.transport.common.comm;

import com.fenvitor.transport.model.GenericRequest;
import com.fenvitor.transport.model.HttpMethod;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * An HTTP request as the service client sends it.
 */
@Data
public class RequestMessage {

    private HttpMethod method;

    private URI endpoint;

    private String resourcePath;

    private Map<String, String> headers = new HashMap<String, String>();

    private Map<String, String> parameters = new HashMap<String, String>();

    private InputStream content;

    private long contentLength = -1;

    private GenericRequest originalRequest;

    /**
     * A URL-signature request goes to absoluteUrl as it is and carries no credential headers.
     */
    private boolean useUrlSignature;

    private String absoluteUrl;

    /**
     * Bypasses the configured proxy.
     */
    private boolean noProxy;
}
