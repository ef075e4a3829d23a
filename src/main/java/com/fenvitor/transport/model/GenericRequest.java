package com.fenvitor.transport.model;

import com.fenvitor.transport.common.parser.ResponseParsers;
import com.fenvitor.transport.event.ProgressListener;
import com.fenvitor.transport.exception.TransportException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Base of the request models: where the request goes, its own headers and query parameters, and
 * its listener. None of these are part of the JSON body.
 */
@Data
@JsonIgnoreProperties({"endpoint", "headers", "parameters", "progressListener", "resourcePath"})
public abstract class GenericRequest {

    private String endpoint;

    // build() copies these into the request message, overriding builder entries with the same key.
    private Map<String, String> headers = new HashMap<String, String>();

    private Map<String, String> parameters = new HashMap<String, String>();

    private ProgressListener progressListener;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The path of the call under the endpoint; null for requests that several calls serve.
     */
    public String getResourcePath() {
        return null;
    }

    /**
     * The request's own fields as JSON.
     */
    public String toBody() {
        try {
            // Jackson also writes public getters, which is why getResourcePath is on the ignore
            // list. Any new getter that must stay out of the body needs the same treatment.
            return ResponseParsers.MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new TransportException("Cannot write the request body: ", e);
        }
    }
}
