/*
 * Reads GPS position and capture time from a photo's EXIF tags, returning sentinel values instead
 * of throwing when the tags are absent or the file cannot be read.
 */
package com.sellelor.uc.base.util;

import android.media.ExifInterface;

import com.sellelor.uc.base.log.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 读取照片的拍摄位置和时间
 */
public class ExifUtil {

    private static final String TAG = ExifUtil.class.getSimpleName();

    /**
     * 拍摄位置{纬度, 经度}，没有时返回{-1, -1}
     */
    public static Double[] getLatLng(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLng = new float[2];
            // getLatLong fills the array as {latitude, longitude} and returns false when the GPS
            // tags are missing, which leads to {-1, -1}.
            if (exif.getLatLong(latLng)) {
                return new Double[]{(double) latLng[0], (double) latLng[1]};
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getLatLng->exception: %s", e.getMessage());
        }
        return new Double[]{-1d, -1d};
    }

    /**
     * 拍摄时间（毫秒），没有时返回-1
     */
    public static long getDateTime(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                // EXIF stores DateTime with colons in the date part, hence this pattern. No zone
                // is set, so the value is read in the device's default time zone.
                Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).parse(dateTime);
                return date != null ? date.getTime() : -1;
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "getDateTime->exception: %s", e.getMessage());
        }
        return -1;
    }
}
