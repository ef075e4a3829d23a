/*
 * Paths to check in one call to /object/exists, given in metaList.
 */
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class ExistsObjectsRequest extends GenericRequest {

    private List<String> metaList;

    @Override
    public String getResourcePath() {
        return "/object/exists";
    }
}
