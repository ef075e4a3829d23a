/*
 * Fetches one object by id. Its resource path is /object/ plus the id, so 42 gives /object/42 and
 * a null id gives /object/null.
 */
package com.fenvitor.transport.model;

import java.util.Map;

import lombok.Data;

@Data
public class GetObjectRequest extends GenericRequest {

    private Long id;

    private long[] range;

    private int trafficLimit;

    private Map<String, String> responseHeaders;

    private String absoluteUrl;

    @Override
    public String getResourcePath() {
        return "/object/" + id;
    }
}
