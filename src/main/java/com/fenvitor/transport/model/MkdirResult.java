/*
 * Reply data of mkdir: the id of the new folder.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class MkdirResult {

    private Long id;
}
