package com.fenvitor.transport.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Utils {

    /**
     * Base64 of the UTF-8 bytes of the text.
     */
    public static String encode(String text) {
        // UTF-8 is fixed, so the result does not depend on the platform charset; null text throws
        // NullPointerException.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
