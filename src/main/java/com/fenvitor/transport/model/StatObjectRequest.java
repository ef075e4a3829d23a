/*
 * Looks up one object at /object/stat by id, parent and type, such as file or folder.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class StatObjectRequest extends GenericRequest {

    private Long id;

    private Long parent;

    private String type;

    @Override
    public String getResourcePath() {
        return "/object/stat";
    }
}
