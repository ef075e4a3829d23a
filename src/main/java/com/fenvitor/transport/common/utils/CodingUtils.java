/*
 * Throws IllegalArgumentException naming the missing parameter, such as "path should not be null."
 */
package com.fenvitor.transport.common.utils;

public class CodingUtils {

    public static void assertParameterNotNull(Object parameter, String name) {
        if (parameter == null) {
            throw new IllegalArgumentException(name + " should not be null.");
        }
    }
}
