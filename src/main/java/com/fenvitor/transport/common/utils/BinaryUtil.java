/*
 * MD5 digest and Base64 helpers for raw bytes.
 */
package com.fenvitor.transport.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class BinaryUtil {

    public static byte[] calculateMd5(byte[] binaryData) {
        try {
            return MessageDigest.getInstance("MD5").digest(binaryData);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this unchecked wrap covers a case not
            // expected to happen.
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * Uses standard padded Base64 with no line breaks.
     */
    public static String toBase64String(byte[] binaryData) {
        return Base64.getEncoder().encodeToString(binaryData);
    }
}
