/*
 * Derives the account type, the auth token type and the content provider authority from the host
 * package name. It then rebuilds the download table's content URI on that authority and loads the
 * server settings through YKConfig.init. For a package p, the authority becomes p.yunku.download.
 */
package com.velvovik.cloud;

import android.content.Context;
import android.net.Uri;

import com.velvovik.cloud.database.DatabaseColumns;

/**
 * 按宿主应用的包名设置库的帐号类型、数据库 authority，并读取服务器设置
 */
public class ConfigHelper {

    public static void init(Context context) {
        String packageName = context.getPackageName();
        Constants.APPLICATION_PACKAGE_NAME = packageName;
        Constants.ACCOUNT_TYPE = packageName + ".yunku";
        Constants.AUTHTOKEN_TYPE = packageName + ".yunku";
        Constants.DATA_BASE_AUTHORITY = packageName + ".yunku.download";
        // Must come after the authority assignment, because the URI is built from the authority.
        DatabaseColumns.NetColumns.CONTENT_URI = Uri.parse("content://" + Constants.DATA_BASE_AUTHORITY + "/"
                + DatabaseColumns.NetColumns.TABLE_NAME);
        YKConfig.init(context);
    }
}
