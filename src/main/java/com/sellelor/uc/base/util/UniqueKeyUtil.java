/*
 * Produces identifier strings: a hyphen-free random UUID, and lowercase 32-character MD5 hex
 * digests of a string, a byte array or a sampled part of a file. The three digest methods share
 * byteToHexString and return null instead of throwing when input is missing or hashing fails.
 * isSecondPack feeds the package signature bytes from DeviceUtil through the byte-array digest and
 * compares the result with a fixed digest.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.uc.base.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UniqueKeyUtil {
    private static final String TAG = UniqueKeyUtil.class.getSimpleName();
    private UniqueKeyUtil(){

    }

    /**
     * A UUID string is 36 characters with hyphens at indexes 8, 13, 18 and 23; the substrings skip
     * those four, leaving 32 hex characters.
     */
    public static String generateRandomUUID() {
        String randomUUID = UUID.randomUUID().toString();
        return randomUUID.substring(0, 8) + randomUUID.substring(9, 13)
                + randomUUID.substring(14, 18) + randomUUID.substring(19, 23) + randomUUID.substring(24);
    }

    /**
     * 字符串MD5加码 生成32位md5码
     * 
     * @param inStr
     * @return
     */
    public static String generateMD5(String inStr) {
        String md5Str = null;
        // Null or empty input returns null; getBytes uses the platform default charset, so the
        // same text can hash differently where that default differs.
        if (!TextUtils.isEmpty(inStr)) {
            byte[] inBytes = inStr.getBytes();
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(inBytes);
                byte[] digestBytes = md5.digest();
                md5Str = byteToHexString(digestBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return md5Str;
    }

    /**
     * 文件MD5加码 生成32位md5码
     * 
     * @param file
     * @return
     */
    public static String generateMD5FromFile(File file) {
        RandomAccessFile accessFile = null;
        String md5Str = null;
        try {
            byte[] digestBytes;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // 加入读取文件大小的限制，如果文件过大，只读取部分
            int filesize = (int) file.length();
            // Files up to 384 bytes are hashed whole; larger ones contribute three 128-byte
            // samples, so the digest covers only those bytes and files that differ elsewhere share
            // it.
            if (filesize <= 384) { // 128+128+128 = 384
                accessFile = new RandomAccessFile(file, "r");
                byte readbuffer[] = new byte[filesize];
                int readlen = accessFile.read(readbuffer);
                if (readlen != -1) {
                    md5.update(readbuffer, 0, readlen);
                }
            } else {
                // 读取首部
                byte[] buffer1 = new byte[128];
                accessFile = new RandomAccessFile(file, "r");
                // The first sample starts at byte 200, not 0. For a 1000-byte file the samples are
                // bytes 200 to 327, 436 to 563 (1000/2 - 64) and 872 to 999.
                accessFile.skipBytes(200); // 直接指定文件偏移量（跳过200个字节），从此处开始读
                int readlen = accessFile.read(buffer1);
                if (readlen != -1) {
                    md5.update(buffer1, 0, readlen);
                }
                // 读取中间
                int offset = filesize / 2 - 64;
                byte[] buffer3 = new byte[128];
                accessFile.seek(offset);
                LogUtil.i(TAG, "getFileMD5->seek to offset: %d", offset);
                readlen = accessFile.read(buffer3);
                if (readlen != -1) {
                    md5.update(buffer3, 0, readlen);
                }
                // 读取尾部
                byte[] buffer2 = new byte[128];
                offset = filesize - 128;
                accessFile.seek(offset);
                LogUtil.i(TAG, "getFileMD5->seek to offset: %d", offset);
                readlen = accessFile.read(buffer2);
                if (readlen != -1) {
                    md5.update(buffer2, 0, readlen);
                }
            }
            digestBytes = md5.digest();
            md5Str = byteToHexString(digestBytes);
        } catch (Exception ex) {
            // Any failure, including a missing file or a null argument, is logged and the method
            // returns null; the finally block closes the file whichever way the try ends.
            LogUtil.e(TAG, "generateFileMd5->exception msg = %s", ex.getMessage());
        } finally {
            if (accessFile != null) {
                try {
                    accessFile.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return md5Str;
    }

    /**
     * byte数组MD5加码 生成32位md5码
     * 
     * @param bs
     * @return
     */
    public static String generateMD5FromBytes(byte[] bs) {
        String md5Str = null;
        if(bs != null){
            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(bs);
                byte[] digestBytes = md5.digest();
                md5Str = byteToHexString(digestBytes);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return md5Str;
    }

    /**
     * Reads exactly 16 bytes, the MD5 digest length, so a shorter array throws and a longer one is
     * cut off. Each byte becomes two chars, high nibble first: 0x3C gives '3' then 'c'. The & 0xf
     * mask drops the sign bits that >>> brings in for negative bytes.
     */
    private static String byteToHexString(byte[] tmp) {
        char digit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        char str[] = new char[32]; // 每个byte用2个字符才能表示，所以字符串的长度是数组长度的2倍
        int k = 0;
        for (int i = 0; i < 16; i++) { // 从第一个字节开始，对MD5的每一个字节
            byte byte0 = tmp[i]; // 取第i个字符
            str[k++] = digit[byte0 >>> 4 & 0xf]; // 取字节中高4位的数字转换
            str[k++] = digit[byte0 & 0xf]; // 取字节中低4位的数字转换
        }
        String s = new String(str); // 换后的结果转换为字符串
        return s;
    }

    public static boolean isSecondPack(Context context) {
        boolean isManPack = false;
        try {
            // 包签名 MD5
            byte[] sign = DeviceUtil.getSignatureInfo(context);
            String s = generateMD5FromBytes(sign);

            String preSignMd5 = "AE5DAD8E3E06432C659E42A0380353E3";
            if (s != null) {
                // Returns true only when a digest was computed and differs from the fixed one,
                // ignoring letter case since byteToHexString emits lowercase; a null digest or any
                // exception leaves false.
                isManPack = !preSignMd5.equalsIgnoreCase(s);
            }
        } catch (Exception e) {
            LogUtil.i(TAG, "isSecondPack->exception: %s", e.getMessage());
        }
        return isManPack;
    }
}
