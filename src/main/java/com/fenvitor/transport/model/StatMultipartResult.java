/*
 * Maps each upload id to the part numbers already received.
 */
package com.fenvitor.transport.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class StatMultipartResult {

    private Map<String, List<Integer>> parts;
}
