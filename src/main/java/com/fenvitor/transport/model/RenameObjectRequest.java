/*
 * Gives the object with this id a new name, via /object/rename.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class RenameObjectRequest extends GenericRequest {

    private Long id;

    private String name;

    @Override
    public String getResourcePath() {
        return "/object/rename";
    }
}
