/*
 * Turns a ResponseMessage into a typed result and may throw IOException while reading the body.
 */
package com.fenvitor.transport.common.parser;

import com.fenvitor.transport.common.comm.ResponseMessage;

import java.io.IOException;

public interface ResponseParser<T> {

    T parse(ResponseMessage response) throws IOException;
}
