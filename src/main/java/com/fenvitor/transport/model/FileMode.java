/*
 * One listing entry: id, parent id, name, type and size.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class FileMode {

    private Long id;

    private Long parent;

    private String name;

    private String type;

    private long size;
}
