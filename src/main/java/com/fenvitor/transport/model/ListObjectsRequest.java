/*
 * Lists the children of the folder with this id, via /folder/list.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class ListObjectsRequest extends GenericRequest {

    private Long id;

    @Override
    public String getResourcePath() {
        return "/folder/list";
    }
}
