package com.ZalneTia.LogUploader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats used in log file names.
 */
public class DateUtil {

    /**
     * @param style 1 gives "yyyyMMddHHmmss" (for file names); any other value gives
     *              "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatDate(Date date, int style) {
        String pattern = style == 1 ? "yyyyMMddHHmmss" : "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
