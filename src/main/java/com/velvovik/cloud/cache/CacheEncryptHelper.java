/*
 * Converts files to and from an encrypted cache format: a 32-byte header (a fixed 16-byte marker,
 * the source size and reserved zeros) followed by the RC4-encrypted content. isEncryptedFile
 * recognises the format by the marker alone, and getHeaderBytes builds the header. encrypt and
 * decrypt stream the body in 8192-byte buffers. All cipher work shares one key, which getKey
 * derives lazily and caches under a lock until resetKey clears it.
 */
package com.velvovik.cloud.cache;

import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.util.RC4;
import com.velvovik.library.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * @description：用于缓存加密解密
 */

public class CacheEncryptHelper {
    private static final String TAG = CacheEncryptHelper.class.getSimpleName();
    /**
     * Marker written as the first 16 bytes of every encrypted file; isEncryptedFile compares
     * against it byte for byte.
     */
    private static final byte[] HEADER_GUID = new byte[]{0x60, 0x36, (byte) 0xb6, 0x48, (byte) 0xdf, (byte) 0x8d, 0x4e, 0x13,
            (byte) 0x9a, (byte) 0xf7, (byte) 0xfe, (byte) 0xb1, (byte) 0xd6, (byte) 0xeb, 0x4e, (byte) 0x81};

    // Seed for the cache key; replace with the real 16-byte value
    public static final byte[] KEY_GUID = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private static final byte[] RESERVED = new byte[8];
    private static final short GUID_LENGTH = 16;
    public static final short HEAD_LENGTH = 32;
    public static final short KEY_LENGTH = 40;

    private final Object mLock = new Object();
    private byte[] mKey;

    /**
     * Holder idiom: INSTANCE is created when getInstance first loads this class, with thread
     * safety coming from class initialisation.
     */
    private static class SingletonHolder {
        private static final CacheEncryptHelper INSTANCE = new CacheEncryptHelper();
    }

    private CacheEncryptHelper() {
    }

    public static CacheEncryptHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reads up to HEAD_LENGTH bytes and compares only the first 16 with HEADER_GUID. A missing,
     * unreadable or empty file leaves guid all zeros, which cannot match the marker, so the result
     * is false rather than an exception.
     */
    public boolean isEncryptedFile(String pathname) {
        byte[] guid = new byte[GUID_LENGTH];
        try {
            File file = new File(pathname);
            byte[] srcGuid = new byte[HEAD_LENGTH];
            FileInputStream fis = new FileInputStream(file);
            try {
                if (fis.read(srcGuid, 0, HEAD_LENGTH) != -1)
                    System.arraycopy(srcGuid, 0, guid, 0, GUID_LENGTH);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Arrays.equals(guid, HEADER_GUID);
    }

    /**
     * Lays out the header as the marker, then the bytes of fileSize from Util.longToByteArray,
     * then RESERVED; with an 8-byte size this fills HEAD_LENGTH exactly, 16 + 8 + 8 = 32.
     */
    public byte[] getHeaderBytes(long fileSize) {
        byte[] newHeadGuid = new byte[HEAD_LENGTH];

        byte[] guidBytes = HEADER_GUID;
        byte[] filesizeBytes = Util.longToByteArray(fileSize);

        System.arraycopy(guidBytes, 0, newHeadGuid, 0, guidBytes.length);
        System.arraycopy(filesizeBytes, 0, newHeadGuid, guidBytes.length, filesizeBytes.length);
        System.arraycopy(RESERVED, 0, newHeadGuid, guidBytes.length + filesizeBytes.length, RESERVED.length);

        return newHeadGuid;
    }

    /**
     * Derives the key from KEY_GUID with length KEY_LENGTH on first use and returns the cached
     * array afterwards, so every caller shares the same array.
     */
    public byte[] getKey() {
        synchronized (mLock) {
            if (mKey == null) {
                mKey = YKUtil.generateCachePwd(KEY_GUID, KEY_LENGTH);
            }
            return mKey;
        }

    }

    public void resetKey() {
        synchronized (mLock) {
            mKey = null;
        }
    }

    /**
     * Returns false without writing anything when the source cannot be opened; otherwise the
     * stream overload does the work and closes the stream.
     */
    public boolean encrypt(File srcFile, File targetFile) {
        boolean result = false;
        FileInputStream isSrcFile = null;
        try {
            isSrcFile = new FileInputStream(srcFile);
            result = encrypt(isSrcFile, targetFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean encrypt(InputStream iSrcFile, File targetFile) {
        OutputStream osTargetFile = null;
        try {
            if (!targetFile.getParentFile().isDirectory()) {
                targetFile.getParentFile().mkdirs();
            }
            if (!targetFile.exists()) {
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            osTargetFile = new FileOutputStream(targetFile);

            BufferedInputStream bis = new BufferedInputStream(iSrcFile);
            BufferedOutputStream bos = new BufferedOutputStream(osTargetFile);

            // available() is taken before any byte is read, so the recorded size is the stream's
            // own estimate of its remaining bytes.
            byte[] headGuid = getHeaderBytes(iSrcFile.available());
            bos.write(headGuid, 0, headGuid.length);

            byte[] bt = new byte[8192];
            int length = bis.read(bt);
            while (length != -1) {
                // A new RC4 is built from getKey() for every buffer, as in decrypt, so the cipher
                // state restarts at each read; only the first length bytes of the output are
                // written.
                RC4 rc4 = new RC4(getKey());
                final byte[] data = rc4.encrypt(bt);
                bos.write(data, 0, length);
                length = bis.read(bt);
            }

            if (iSrcFile != null) {
                iSrcFile.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        } catch (Exception e) {
            // Any failure closes both raw streams and reports false; the partly written target
            // stays on disk.
            closeQuietly(iSrcFile);
            closeQuietly(osTargetFile);
            return false;
        }

        return true;
    }

    /**
     * Writes the decrypted body of srcFile to targetFile and returns true only when the whole copy
     * finished. The header is not checked here; isEncryptedFile is the separate test for it.
     */
    public boolean decrypt(File srcFile, File targetFile) {
        boolean result = false;
        InputStream srcFileInput = null;
        OutputStream targetFileOutput = null;
        try {
            if (!targetFile.getParentFile().isDirectory()) {
                targetFile.getParentFile().mkdirs();
            }
            if (!targetFile.exists()) {
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    return false;
                }
            }

            srcFileInput = new FileInputStream(srcFile);
            targetFileOutput = new FileOutputStream(targetFile);

            BufferedInputStream bis = new BufferedInputStream(srcFileInput);
            BufferedOutputStream bos = new BufferedOutputStream(targetFileOutput);

            // Skips the 32-byte header so that only the encrypted body reaches the cipher loop.
            bis.skip(HEAD_LENGTH);

            byte[] bt = new byte[8192];
            int length = bis.read(bt);
            while (length != -1) {
                RC4 rc4 = new RC4(getKey());
                final byte[] data = rc4.decrypt(bt);
                bos.write(data, 0, length);
                length = bis.read(bt);
            }
            if (srcFileInput != null) {
                srcFileInput.close();
            }
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(srcFileInput);
            closeQuietly(targetFileOutput);
        }
        return result;
    }

    /**
     * Closes c if it is not null and prints any IOException instead of throwing it, so cleanup in
     * the catch blocks cannot raise a second error.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
