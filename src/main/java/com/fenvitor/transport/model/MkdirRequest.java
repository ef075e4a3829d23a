/*
 * Creates a folder with this name under the parent id, via /folder.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class MkdirRequest extends GenericRequest {

    private Long parent;

    private String name;

    @Override
    public String getResourcePath() {
        return "/folder";
    }
}
