/*
 * Static helpers: a fresh, unconfigured GsonBuilder for callers to set up, and an MD5 hex digest
 * of a string.
 */
package com.company.product.direct.util;

import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ExtDirectUtils {

    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder();
    }

    /**
     * @return the lower-case hex MD5 of the UTF-8 bytes of the value
     */
    public static String md5(String value) throws NoSuchAlgorithmException {
        // A null value throws NullPointerException from getBytes.
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros and maps a negative byte to its low eight bits: 10 gives
            // "0a" and -1 gives "ff", so the result is always 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
