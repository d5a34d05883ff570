/*
 * Wraps android.util.Base64; encoding uses NO_WRAP, so the output has no line breaks, and decoding
 * uses DEFAULT flags.
 */
package com.velvovik.library.util;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
