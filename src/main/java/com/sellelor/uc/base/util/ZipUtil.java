/*
 * Zips a list of files and directories into one archive, and extracts an archive into a directory.
 * Zipping recurses through directories with one shared buffer and names each entry by its path
 * below the top-level item. Extraction resolves each entry's canonical target and rejects any that
 * would land outside the target directory before writing anything for it. Both methods close the
 * archive in a finally block, so an IOException still releases the file.
 */
package com.sellelor.uc.base.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 压缩与解压
 */
public class ZipUtil {

    /**
     * The 8 KB copy buffer is allocated once per call and reused for every entry.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * 把文件列表压缩到zipFile，目录连同其中的文件一起压缩
     */
    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (File file : files) {
                // Null elements are skipped. Each item's own name becomes its entry root, so two
                // items with the same name produce a duplicate entry name, which ZipOutputStream
                // rejects with a ZipException.
                if (file != null) {
                    addEntry(zos, file, file.getName(), buffer);
                }
            }
        } finally {
            zos.close();
        }
    }

    private static void addEntry(ZipOutputStream zos, File file, String name, byte[] buffer) throws IOException {
        if (file.isDirectory()) {
            // listFiles returns null on an I/O or permission error, and such a directory adds
            // nothing. Because only files get entries, empty directories are not stored.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(zos, child, name + "/" + child.getName(), buffer);
                }
            }
            return;
        }
        // A path that is neither a directory nor a regular file, for example one that no longer
        // exists, is skipped silently.
        if (!file.isFile()) {
            return;
        }
        zos.putNextEntry(new ZipEntry(name));
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        zos.closeEntry();
    }

    /**
     * 解压到目标目录，返回目标目录路径（以/结尾）
     */
    public static String unZipFile(File zip, String targetDir) throws ZipException, IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The canonical path resolves ".." and symlinks, so the prefix check below compares real
        // locations.
        String dirPath = dir.getCanonicalPath();
        ZipFile zipFile = new ZipFile(zip);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                String outPath = out.getCanonicalPath();
                // The trailing separator stops sibling names from matching. For example, with
                // target /data/out, entry "../out2/a" resolves to /data/out2/a, which starts with
                // /data/out but not with /data/out/, so it is rejected.
                String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                // An entry that resolves to the target directory itself, such as "./", is allowed.
                if (!outPath.equals(dirPath) && !outPath.startsWith(dirPrefix)) {
                    throw new ZipException("invalid entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parents are created here for archives that have no directory entries, or that
                // list a file before its directory.
                if (out.getParentFile() != null) {
                    out.getParentFile().mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
        // The returned path always ends with the separator, so callers can append file names
        // directly.
        return dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    }
}
