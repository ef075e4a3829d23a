/*
 * Outcome of an upload: the new object's id, a state byte and an error message.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class UploadFileResult {

    private Long id;

    private byte state;

    private String errorMessage;
}
