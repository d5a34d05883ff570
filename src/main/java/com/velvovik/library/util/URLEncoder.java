/*
 * Wraps the JDK form encoder to give percent-encoding that suits URLs.
 */
package com.velvovik.library.util;

import java.io.UnsupportedEncodingException;

public class URLEncoder {

    /**
     * UTF-8 编码，空格编为 %20
     */
    public static String encodeUTF8(String str) {
        if (str == null) {
            return "";
        }
        try {
            // The JDK encoder writes a space as "+", so "a b" becomes "a%20b". A literal plus is
            // already "%2B", so the replace leaves it alone.
            return java.net.URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
