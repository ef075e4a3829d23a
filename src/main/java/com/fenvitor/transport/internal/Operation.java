/*
 * Sends a RequestMessage through the shared ServiceClient and turns the reply into a typed result
 * with a ResponseParser. Subclasses build the message with jsonRequest, which takes the endpoint
 * and resource path from the request and uses its toBody JSON as the body, then pass it to
 * doOperation. doOperation adds credential headers unless the message uses a URL signature, sends
 * it, parses the reply and closes it. The caller can ask for the reply to stay open when the
 * result still reads from it.
 */
package com.fenvitor.transport.internal;

import com.fenvitor.transport.common.auth.Credentials;
import com.fenvitor.transport.common.auth.CredentialsProvider;
import com.fenvitor.transport.common.comm.RequestMessage;
import com.fenvitor.transport.common.comm.ResponseMessage;
import com.fenvitor.transport.common.comm.ServiceClient;
import com.fenvitor.transport.common.comm.io.FixedLengthInputStream;
import com.fenvitor.transport.common.parser.ResponseParser;
import com.fenvitor.transport.exception.TransportException;
import com.fenvitor.transport.internal.support.RequestMessageBuilder;
import com.fenvitor.transport.model.GenericRequest;
import com.fenvitor.transport.model.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Base of the operations: sends a request with the client's credentials and parses the reply.
 */
public abstract class Operation {

    protected ServiceClient client;

    /**
     * Asked for credentials again on each doOperation call, so the next request uses whatever the
     * provider returns at that moment.
     */
    protected CredentialsProvider credsProvider;

    protected Operation(ServiceClient client, CredentialsProvider credsProvider) {
        this.client = client;
        this.credsProvider = credsProvider;
    }

    public ServiceClient getInnerClient() {
        return client;
    }

    protected URI getEndpoint(GenericRequest request) {
        // A malformed endpoint string fails here with IllegalArgumentException, before any message
        // is built.
        return URI.create(request.getEndpoint());
    }

    /**
     * @param keepResponseOpen whether the parsed result still reads from the response, which
     *                         the caller then closes
     */
    protected <T> T doOperation(RequestMessage request, ResponseParser<T> parser, boolean keepResponseOpen) {
        // Messages marked for URL signature get no X-USER or X-TOKEN header. Every other message
        // gets the provider's current user and token, which replace any headers with the same
        // names.
        if (!request.isUseUrlSignature()) {
            Credentials credentials = credsProvider.getCredentials();
            request.getHeaders().put("X-USER", credentials.getUser());
            request.getHeaders().put("X-TOKEN", credentials.getToken());
        }
        // Sending happens outside the try, so a failure here leaves no response to close and
        // passes through without the TransportException wrapper.
        ResponseMessage response = client.sendRequest(request);
        try {
            T result = parser.parse(response);
            // With keepResponseOpen the caller owns the open response once parsing succeeds.
            if (!keepResponseOpen) {
                response.close();
            }
            return result;
        } catch (IOException | RuntimeException e) {
            response.close();
            throw new TransportException("Cannot read the response: ", e);
        }
    }

    /**
     * The length counts UTF-8 bytes, not characters: "héllo" is 5 characters but 6 bytes, because
     * é takes two.
     */
    protected FixedLengthInputStream bodyStream(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return new FixedLengthInputStream(new ByteArrayInputStream(bytes), bytes.length);
    }

    /**
     * A request whose body is the JSON of the given request.
     */
    protected RequestMessage jsonRequest(GenericRequest request, HttpMethod method) {
        // The content-type header goes in before build, so a header with exactly the same key on
        // the original request replaces it when build merges the request's headers.
        return new RequestMessageBuilder(client).setEndpoint(getEndpoint(request))
                .setResourcePath(request.getResourcePath()).setMethod(method)
                .setInputStreamWithLength(bodyStream(request.toBody())).setOriginalRequest(request)
                .addHeader("content-type", "application/json").build();
    }
}
