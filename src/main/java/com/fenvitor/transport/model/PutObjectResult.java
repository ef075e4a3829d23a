/*
 * Outcome of a put: object id, a success flag that may be null, and an error message.
 */
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class PutObjectResult {

    private Long id;

    private Boolean success;

    private String errorMessage;
}
