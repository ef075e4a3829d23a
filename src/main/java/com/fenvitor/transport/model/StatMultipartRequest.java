/*
 * Asks /multipart/stat about several uploads at once, by their upload ids.
 */
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class StatMultipartRequest extends GenericRequest {

    private List<String> ids;

    @Override
    public String getResourcePath() {
        return "/multipart/stat";
    }
}
