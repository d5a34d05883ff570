/*
 * Classifies files by extension for icons, type checks and server preview, and reads, writes,
 * copies and hashes files and content URIs. Every type check goes through getLowerExtension, so
 * matching ignores case. Preview checks use the public DOC_PREVIEW_FILES_TYPE_HASH_MAP, which this
 * class never assigns. While it is null, isPreviewFile uses a built-in list and
 * getPreviewFileTypeKey returns the bare extension. I/O failures are logged and reported as null,
 * "" or false.
 */
package com.velvovik.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.os.Build;
import android.text.TextUtils;

import com.velvovik.library.CustomApplication;
import com.velvovik.library.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UtilFile {

    /**
     * 服务器支持预览的文件类型：预览类型 -> 扩展名列表，取自帐号设置 preview_format
     */
    public static HashMap<String, String[]> DOC_PREVIEW_FILES_TYPE_HASH_MAP;

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "3gp", "mov", "avi", "mkv", "rmvb", "rm", "wmv", "flv", "m4v");
    private static final List<String> TEXT_EXTENSIONS = Arrays.asList(
            "txt", "md", "log", "xml", "json", "html", "htm", "css", "js", "java", "c", "cpp", "h",
            "py", "sh", "ini", "conf", "csv", "gknote");
    private static final List<String> DEFAULT_PREVIEW_EXTENSIONS = Arrays.asList(
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "odt", "ods", "odp", "rtf", "wps");
    private static final String GKNOTE_EXTENSION = "gknote";

    /**
     * filehash holds lowercase hex SHA-1, or "" after a failure. filesize counts the bytes
     * actually read.
     */
    public static class FileInfo {
        public String filehash;
        public long filesize;
    }

    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // The dot must come after the last slash. "dir.v1/file" gives "", "a.tar.gz" gives "gz",
        // and "name." gives "".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    private static String getLowerExtension(String fileName) {
        // Locale.US keeps lowercasing independent of the device language.
        return getExtension(fileName).toLowerCase(Locale.US);
    }

    public static boolean isImageFile(String fileName) {
        return IMAGE_EXTENSIONS.contains(getLowerExtension(fileName));
    }

    public static boolean isVideoFile(String fileName) {
        return VIDEO_EXTENSIONS.contains(getLowerExtension(fileName));
    }

    public static boolean isTextFile(String fileName) {
        return TEXT_EXTENSIONS.contains(getLowerExtension(fileName));
    }

    public static boolean isGknote(String fileName) {
        return GKNOTE_EXTENSION.equals(getLowerExtension(fileName));
    }

    public static boolean isPreviewFile(String fileName) {
        String ext = getLowerExtension(fileName);
        if (TextUtils.isEmpty(ext)) {
            return false;
        }
        if (DOC_PREVIEW_FILES_TYPE_HASH_MAP != null) {
            // Once the map is set, only its lists count. An extension in the built-in list but
            // missing from the map is not previewable.
            for (String[] exts : DOC_PREVIEW_FILES_TYPE_HASH_MAP.values()) {
                if (exts != null && Arrays.asList(exts).contains(ext)) {
                    return true;
                }
            }
            return false;
        }
        return DEFAULT_PREVIEW_EXTENSIONS.contains(ext);
    }

    /**
     * @return 该文件所属的预览类型；不在预览设置中时返回扩展名本身
     */
    public static String getPreviewFileTypeKey(String fileName) {
        String ext = getLowerExtension(fileName);
        if (DOC_PREVIEW_FILES_TYPE_HASH_MAP != null) {
            for (Map.Entry<String, String[]> entry : DOC_PREVIEW_FILES_TYPE_HASH_MAP.entrySet()) {
                // If an extension appears under several keys, the first key in HashMap iteration
                // order wins.
                if (entry.getValue() != null && Arrays.asList(entry.getValue()).contains(ext)) {
                    return entry.getKey();
                }
            }
        }
        return ext;
    }

    /**
     * 按扩展名取 ic_扩展名 图标，没有时用通用文件图标
     */
    public static int getExtensionIcon(Context context, String fileName) {
        String ext = getLowerExtension(fileName);
        int resId = 0;
        // All image types share one icon and skip the resource lookup.
        if (isImageFile(fileName)) {
            return R.drawable.ic_img;
        }
        if (!TextUtils.isEmpty(ext)) {
            // The drawable is looked up at runtime by the name "ic_" plus the extension, for
            // example "ic_pdf". The lookup gives 0 when there is no such drawable.
            resId = context.getResources().getIdentifier("ic_" + ext, "drawable", context.getPackageName());
        }
        if (resId == 0) {
            // Falls back to file_type_default. The result can still be 0 if that drawable is
            // missing too.
            resId = context.getResources().getIdentifier("file_type_default", "drawable", context.getPackageName());
        }
        return resId;
    }

    public static String getFileName(Context context, Uri uri) {
        String name = null;
        // Only content URIs are queried for a display name. Other schemes, failed queries and
        // empty names fall back to the last path segment.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (Exception e) {
                DebugFlag.logException("UtilFile", "getFileName:" + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * 计算文件的 sha1 与大小
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        InputStream is = null;
        try {
            // Content URIs open through the resolver. Any other URI is treated as a plain file
            // path.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                is = context.getContentResolver().openInputStream(uri);
            } else {
                is = new FileInputStream(uri.getPath());
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int len;
            long size = 0;
            // Reads in 8 KB chunks, so a large file is hashed without being loaded whole. The size
            // is the sum of the bytes read.
            while ((len = is.read(buffer)) != -1) {
                md.update(buffer, 0, len);
                size += len;
            }
            info.filehash = SHA1.toHex(md.digest());
            info.filesize = size;
        } catch (Exception e) {
            DebugFlag.logException("UtilFile", "getFileInfo:" + e.getMessage());
            // On failure filehash becomes "" and filesize stays 0.
            info.filehash = "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return info;
    }

    public static Uri getUri(File file) {
        Context context = CustomApplication.getInstance();
        // From API 24 on, a FileProvider content URI is returned, using the authority from the
        // file_provider_authorities string. Earlier versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
        }
        return Uri.fromFile(file);
    }

    public static String readFileData(String fileName, String encoding) {
        byte[] data = readFileData(fileName);
        // A null result means reading failed, and it is reported as "".
        if (data == null) {
            return "";
        }
        try {
            return new String(data, encoding);
        } catch (IOException e) {
            return "";
        }
    }

    public static byte[] readFileData(String fileName) {
        InputStream is = null;
        try {
            is = new FileInputStream(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            DebugFlag.logException("UtilFile", "readFileData:" + e.getMessage());
            // Returns null on any read failure, not an empty array.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean writeFileData(String fileName, String content, String encoding) {
        OutputStream os = null;
        try {
            File file = new File(fileName);
            // Missing parent directories are created. An existing file is overwritten.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            os = new FileOutputStream(file);
            os.write(content.getBytes(encoding));
            return true;
        } catch (IOException e) {
            DebugFlag.logException("UtilFile", "writeFileData:" + e.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean copyFile(File from, File to) {
        try {
            // The other overload always closes the stream. A source that cannot be opened is
            // caught here and gives false.
            return copyFile(new FileInputStream(from), to);
        } catch (IOException e) {
            DebugFlag.logException("UtilFile", "copyFile:" + e.getMessage());
            return false;
        }
    }

    public static boolean copyFile(InputStream in, File to) {
        OutputStream os = null;
        try {
            if (to.getParentFile() != null) {
                to.getParentFile().mkdirs();
            }
            os = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            DebugFlag.logException("UtilFile", "copyFile:" + e.getMessage());
            return false;
        } finally {
            try {
                // in is closed on success and on failure, so callers give up ownership of the
                // stream they pass in.
                in.close();
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
