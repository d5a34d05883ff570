/*
 * Implements the RC4 key schedule and keystream over the stored key bytes. Both public methods
 * delegate to one private routine, because XOR with the same keystream both encrypts and decrypts.
 */
package com.velvovik.library.util;

/**
 * RC4 流加密；加密与解密为同一运算，每次调用都从密钥初始状态开始
 */
public class RC4 {

    private final byte[] mKey;

    public RC4(byte[] key) {
        mKey = key;
    }

    public byte[] encrypt(byte[] data) {
        return crypt(data);
    }

    public byte[] decrypt(byte[] data) {
        return crypt(data);
    }

    private byte[] crypt(byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Key bytes are masked with 0xff so they read as 0..255, and they repeat through i %
            // mKey.length. An empty key throws ArithmeticException here.
            j = (j + s[i] + (mKey[i % mKey.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            // Each output byte is the input byte XOR the next keystream byte, so the output length
            // always equals data.length.
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
