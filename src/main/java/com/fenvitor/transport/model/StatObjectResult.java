/*
 * Stat reply data, with the same fields as a listing entry.
 */
package com.fenvitor.transport.model;

public class StatObjectResult extends FileMode {
}
