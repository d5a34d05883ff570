// Stands in for the Base64 library (it.sauronsoftware.base64); decodes text with Android's Base64.
package it.sauronsoftware.base64;

import java.io.UnsupportedEncodingException;

public class Base64 {

    public static String decode(String str, String charset) throws RuntimeException {
        byte[] bytes = android.util.Base64.decode(str, android.util.Base64.DEFAULT);
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported charset: " + charset, e);
        }
    }
}
