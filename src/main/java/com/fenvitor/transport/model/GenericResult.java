package com.fenvitor.transport.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * A JSON reply of the back end: {"code":200,"message":"...","data":...}.
 */
@Data
public class GenericResult<T> {

    private int code;

    private String message;

    private T data;

    @JsonIgnore
    public boolean isSuccessful() {
        return code == 200;
    }
}
