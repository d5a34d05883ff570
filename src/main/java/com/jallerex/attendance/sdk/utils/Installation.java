/*
 * Provides a per-install identifier. The first call creates a file in the app's files directory
 * holding a random UUID, then reads it back and caches it in sID for the rest of the process.
 * WoquSdk.getContext() must be set before the first call.
 */
package com.jallerex.attendance.sdk.utils;

import com.jallerex.attendance.sdk.WoquSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 本次安装的唯一标识,首次使用时生成并保存在应用目录
 */
public class Installation {
    private static final String INSTALLATION = "WOQU_INSTALLATION";
    private static String sID = null;

    /**
     * synchronized, so concurrent first calls in one process cannot both create the file.
     */
    public static synchronized String id() {
        if (sID == null) {
            File installation = new File(WoquSdk.getContext().getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                // If the file cannot be written or read, a random UUID serves this process only
                // and is not saved, so the next process may get a different id.
                sID = UUID.randomUUID().toString();
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            f.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
