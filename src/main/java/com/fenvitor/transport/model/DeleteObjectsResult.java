/*
 * Data of a delete reply: how many objects were removed.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class DeleteObjectsResult {

    private int deleted;
}
