/*
 * The three HTTP verbs a request message can carry.
 */
package com.fenvitor.transport.model;

public enum HttpMethod {
    GET, PUT, POST
}
