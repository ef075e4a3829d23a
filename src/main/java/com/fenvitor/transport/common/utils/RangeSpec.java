package com.fenvitor.transport.common.utils;

import lombok.AllArgsConstructor;

/**
 * A byte range, first and last byte included, rendered as the value of a Range header.
 */
@AllArgsConstructor
public class RangeSpec {

    private final long start;

    private final long end;

    /**
     * Uses range[0] and range[1]; a shorter array throws. For example, {0, 99} gives bytes=0-99,
     * the first 100 bytes.
     */
    public static RangeSpec parse(long[] range) {
        return new RangeSpec(range[0], range[1]);
    }

    @Override
    public String toString() {
        return "bytes=" + start + "-" + end;
    }
}
