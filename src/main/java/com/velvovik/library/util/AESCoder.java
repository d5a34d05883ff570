/*
 * Decrypts AES in ECB mode with PKCS5 padding, using the key string's UTF-8 bytes directly; these
 * must be 16, 24 or 32 bytes long. A wrong key length or bad data throws.
 */
package com.velvovik.library.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCoder {

    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(data);
    }
}
