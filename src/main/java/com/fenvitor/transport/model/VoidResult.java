package com.fenvitor.transport.model;

/**
 * A reply without data.
 */
public class VoidResult extends GenericResult<Void> {
}
