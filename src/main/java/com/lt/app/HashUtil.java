/*
 * Returns the MD5 digest of the text's UTF-8 bytes as lowercase hex, two digits per byte, so 32
 * characters for any input.
 */
package com.lt.app;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception as unchecked, so callers need not handle it.
            throw new IllegalStateException(e);
        }
    }
}
