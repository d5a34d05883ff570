package com.sellelor.base.local;

import android.net.Uri;

/**
 * 基础库常量
 */
public class Constants {

    /** 当前首选APN */
    public static final Uri DEFAULT_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
}
