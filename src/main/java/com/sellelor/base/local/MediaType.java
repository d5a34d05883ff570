/*
 * Maps file extensions to a media category (audio, video or image) and a MIME type, using a static
 * table filled once when the class loads. getFileType takes the text after the last dot,
 * upper-cases it with a locale-independent rule and looks it up. The isXxxFileType helpers compare
 * the category of that result. Unknown or missing extensions give null or false.
 */
package com.sellelor.base.local;

import java.util.HashMap;
import java.util.Locale;

/**
 * 媒体文件类型，按扩展名判断
 */
public class MediaType {

    /**
     * Category codes stored in MediaFileType.fileType and compared by value in isFileType.
     */
    public static final int FILE_TYPE_AUDIO = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_IMAGE = 3;

    /**
     * Immutable pair of category and MIME type, with one instance per registered extension.
     */
    public static class MediaFileType {

        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keys are upper-case extensions without the dot. The map is written only from the static
     * block and only read afterwards.
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

    static {
        // Keys must be upper case to match the lookup in getFileType.
        addFileType("MP3", FILE_TYPE_AUDIO, "audio/mpeg");
        addFileType("M4A", FILE_TYPE_AUDIO, "audio/mp4");
        addFileType("WAV", FILE_TYPE_AUDIO, "audio/x-wav");
        addFileType("AMR", FILE_TYPE_AUDIO, "audio/amr");
        addFileType("AWB", FILE_TYPE_AUDIO, "audio/amr-wb");
        addFileType("WMA", FILE_TYPE_AUDIO, "audio/x-ms-wma");
        addFileType("OGG", FILE_TYPE_AUDIO, "audio/ogg");
        addFileType("AAC", FILE_TYPE_AUDIO, "audio/aac");
        addFileType("FLAC", FILE_TYPE_AUDIO, "audio/flac");
        addFileType("MID", FILE_TYPE_AUDIO, "audio/midi");

        addFileType("MP4", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("M4V", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("3GP", FILE_TYPE_VIDEO, "video/3gpp");
        addFileType("3GPP", FILE_TYPE_VIDEO, "video/3gpp");
        addFileType("3G2", FILE_TYPE_VIDEO, "video/3gpp2");
        addFileType("WMV", FILE_TYPE_VIDEO, "video/x-ms-wmv");
        addFileType("ASF", FILE_TYPE_VIDEO, "video/x-ms-asf");
        addFileType("AVI", FILE_TYPE_VIDEO, "video/avi");
        addFileType("MKV", FILE_TYPE_VIDEO, "video/x-matroska");
        addFileType("MOV", FILE_TYPE_VIDEO, "video/quicktime");
        addFileType("FLV", FILE_TYPE_VIDEO, "video/x-flv");
        addFileType("WEBM", FILE_TYPE_VIDEO, "video/webm");
        addFileType("TS", FILE_TYPE_VIDEO, "video/mp2ts");

        addFileType("JPG", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("JPEG", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("GIF", FILE_TYPE_IMAGE, "image/gif");
        addFileType("PNG", FILE_TYPE_IMAGE, "image/png");
        addFileType("BMP", FILE_TYPE_IMAGE, "image/x-ms-bmp");
        addFileType("WBMP", FILE_TYPE_IMAGE, "image/vnd.wap.wbmp");
        addFileType("WEBP", FILE_TYPE_IMAGE, "image/webp");
    }

    private static void addFileType(String extension, int fileType, String mimeType) {
        // A repeated extension would replace the earlier entry.
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    /**
     * 根据文件名(或路径)的扩展名取得媒体类型，未知类型返回null
     */
    public static MediaFileType getFileType(String path) {
        if (path == null) {
            return null;
        }
        // Example: /sdcard/a.b/photo.JPG yields JPG and matches. /sdcard/a.b/photo yields B/PHOTO,
        // which is not found, so the result is null.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return null;
        }
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotless i, that could
        // make a lower-case extension miss its key.
        return sFileTypeMap.get(path.substring(lastDot + 1).toUpperCase(Locale.ROOT));
    }

    private static boolean isFileType(String path, int fileType) {
        MediaFileType type = getFileType(path);
        // A null type means an unknown extension, which belongs to no category.
        return type != null && type.fileType == fileType;
    }

    public static boolean isImageFileType(String path) {
        return isFileType(path, FILE_TYPE_IMAGE);
    }

    public static boolean isVideoFileType(String path) {
        return isFileType(path, FILE_TYPE_VIDEO);
    }

    public static boolean isAudioFileType(String path) {
        return isFileType(path, FILE_TYPE_AUDIO);
    }
}
