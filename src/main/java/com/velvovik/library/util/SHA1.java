/*
 * Produces lowercase hex SHA-1 digests of UTF-8 strings, and converts any byte array to hex.
 * UtilFile reuses toHex for file hashes.
 */
package com.velvovik.library.util;

import java.security.MessageDigest;

public class SHA1 {

    public static String hex_sha1(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return toHex(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            DebugFlag.logException("SHA1", "hex_sha1:" + e.getMessage());
            // Any failure is logged and turned into an empty string instead of being thrown.
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first, so 0xA5 becomes "a5".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
