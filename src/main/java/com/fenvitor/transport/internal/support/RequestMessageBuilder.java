/*
 * Fills a single RequestMessage through chained setters, and build returns that same instance.
 * build first merges in the headers and parameters of the GenericRequest set as the original.
 * Those merged entries are applied last, so they replace same-named entries added earlier with
 * addHeader or addParameter. Calling build a second time returns the same object and merges again.
 */
package com.fenvitor.transport.internal.support;

import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.model.GenericRequest;
import com.fenvitor.transport.model.HttpMethod;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public class RequestMessageBuilder {

    /**
     * One message per builder, created when the builder is created.
     */
    private final RequestMessage message = new RequestMessage();

    public RequestMessageBuilder(ServiceClient client) {
    }

    public RequestMessageBuilder setEndpoint(URI endpoint) {
        message.setEndpoint(endpoint);
        return this;
    }

    public RequestMessageBuilder setResourcePath(String resourcePath) {
        message.setResourcePath(resourcePath);
        return this;
    }

    public RequestMessageBuilder setMethod(HttpMethod method) {
        message.setMethod(method);
        return this;
    }

    public RequestMessageBuilder setHeaders(Map<String, String> headers) {
        message.setHeaders(headers);
        return this;
    }

    public RequestMessageBuilder addHeader(String name, String value) {
        message.getHeaders().put(name, value);
        return this;
    }

    public RequestMessageBuilder setParameters(Map<String, String> parameters) {
        message.setParameters(parameters);
        return this;
    }

    public RequestMessageBuilder addParameter(String name, String value) {
        message.getParameters().put(name, value);
        return this;
    }

    public RequestMessageBuilder setOriginalRequest(GenericRequest originalRequest) {
        message.setOriginalRequest(originalRequest);
        return this;
    }

    public RequestMessageBuilder setInputStream(InputStream content) {
        message.setContent(content);
        return this;
    }

    public RequestMessageBuilder setInputSize(long length) {
        message.setContentLength(length);
        return this;
    }

    public RequestMessageBuilder setInputStreamWithLength(FixedLengthInputStream content) {
        // The content length comes from the stream's declared length rather than from counting
        // data. For a body made by bodyStream from "héllo", that length is 6.
        return setInputStream(content).setInputSize(content.getLength());
    }

    /**
     * The message, with the original request's own headers and parameters added.
     */
    public RequestMessage build() {
        GenericRequest original = message.getOriginalRequest();
        // Without an original request, build adds nothing.
        if (original != null) {
            message.getHeaders().putAll(original.getHeaders());
            message.getParameters().putAll(original.getParameters());
        }
        return message;
    }
}
