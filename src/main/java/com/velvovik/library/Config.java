/*
 * The absolute paths are read once, when the class is first loaded, and are kept as constants.
 */
package com.velvovik.library;

import android.os.Environment;

/**
 * 设备上的公共目录
 */
public class Config {

    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .getAbsolutePath();
}
