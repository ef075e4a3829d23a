/*
 * Lists as FileMode entries the objects to delete in one call to /object/delete.
 */
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class DeleteObjectsRequest extends GenericRequest {

    private List<FileMode> fileModeList;

    @Override
    public String getResourcePath() {
        return "/object/delete";
    }
}
