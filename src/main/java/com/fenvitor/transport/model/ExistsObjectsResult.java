/*
 * Reply data that maps each queried path to whether it exists.
 */
package com.fenvitor.transport.model;

import java.util.Map;

import lombok.Data;

@Data
public class ExistsObjectsResult {

    private Map<String, Boolean> exists;
}
