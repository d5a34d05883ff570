/*
 * Defines the shared names for broadcasts between the network layer and the UI. They cover error
 * codes, Intent extra keys, action strings prefixed with the app's package name, and progress
 * limits. Each factory method builds an Intent for one action that carries the item id under
 * EXTRA_ID, and createErrorIntent also adds a code, a description and a type.
 */
package com.velvovik.cloud.net;

import android.content.Intent;

import com.velvovik.library.CustomApplication;

public class UIConstant {
    /**
     * 无网络
     */
    public final static int ERROR_NET_NO = -1;
    /**
     * 连接超时
     */
    public final static int ERROR_NET_TIMEOUT = -2;
    /**
     * 流错误
     */
    public final static int ERROR_STREAM = -3;

    /**
     * Extra keys written by the factory methods below; receivers must read the values with these
     * same strings.
     */
    public final static String EXTRA_ID = "extra.id";
    public final static String EXTRA_ERROR_DES = "extra.error_des";
    public final static String EXTRA_ERROR_CODE = "extra.error_code";
    public final static String EXTRA_TYPE = "extra.type";

    /**
     * Read once during class initialisation, so CustomApplication's instance must exist before any
     * field of this class is first touched. Each action below is this name plus a suffix; for
     * example, package a.b gives a.b.open.
     */
    static final String PACKAGE_NAME = CustomApplication.getInstance().getPackageName();
    public final static String ACTION_OPEN = PACKAGE_NAME + ".open";
    public final static String ACTION_SHARE = PACKAGE_NAME + ".share";
    public final static String ACTION_DOWNLOAD = PACKAGE_NAME + ".download";
    public final static String ACTION_UPLOAD_COMPLETE = PACKAGE_NAME + ".upload";
    public final static String ACTION_VERSION_VIEW = PACKAGE_NAME + ".version_view";
    /**
     * 登录成功操作
     */
    public final static String ACTION_AUTHENTICATE_COMPLETE = PACKAGE_NAME + ".authenticate_complete";
    /**
     * 触发公共对话框刷新
     */
    public final static String ACTION_REFRESH_DIALOG = PACKAGE_NAME + ".refresh_dialog";
    /**
     * 触发公共联系人刷新
     */
    public final static String ACTION_REFRESH_CONTACT = PACKAGE_NAME + ".refresh_contact";
    /**
     * 触发库更新
     */
    public final static String ACTION_REFRESH_LIBRARY = PACKAGE_NAME + ".refresh_library";
    public final static String ACTION_REFRESH_LIBRARY_BY_MOUNTID = PACKAGE_NAME + ".refresh_library_by_mount_id";
    public final static String ACTION_FINISH_LIBRARY_BY_MOUNTID = PACKAGE_NAME + ".finish_library_by_mount_id";
    /**
     * 触发Settings更新
     */
    public final static String ACTION_REFRESH_SETTING = PACKAGE_NAME + ".refresh_setting";
    public final static String ACTION_REFRESH_COMMON_MEMBER = PACKAGE_NAME + ".refresh_common";
    public final static String ACTION_REFRESH_LIBRARY_SETTING = PACKAGE_NAME + ".refresh_library_setting";
    public final static String ACTION_REFRESH_LIBRARY_MEMBERS_OR_GROUPS = PACKAGE_NAME + ".refresh_library_members_or_groups";
    public final static String ACTION_REFRESH_LIBRARY_MEMBERS = PACKAGE_NAME + ".refresh_library_members";
    public final static String ACTION_REFRESH_LIBRARY_FILE_STYLE = PACKAGE_NAME + ".refresh_library_file_style";
    public final static String ACTION_FINISH_MEMBER_SELECT = PACKAGE_NAME + ".finish_member_select";
    public final static String ACTION_REFRESH_ENT_CONTACT = PACKAGE_NAME + ".refresh_ent_contact";
    /**
     * 最小的进度步长
     */
    public final static int MIN_PROGRESS_STEP = 4096;
    /**
     * 最小的进度时间
     */
    public final static long MIN_PROGRESS_TIME = 1500;
    /**
     * Action used by createErrorIntent for error broadcasts.
     */
    public final static String ACTION_ERROR = PACKAGE_NAME + ".error";
    
    /**
     * Stores id as a long and code and type as ints, so receivers must use the matching typed
     * getters, such as getLongExtra for EXTRA_ID.
     */
    public final static Intent createErrorIntent(long id, String description,int code,int type) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_ERROR_CODE, code);
        intent.putExtra(EXTRA_ERROR_DES, description);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * Carries only info.mId under EXTRA_ID; no other field of the item travels with the Intent,
     * and info must be non-null since mId is read directly.
     */
    public final static Intent createDownload(FileSyncDBItemInfo info) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_ID, info.mId);

        return intent;
    }

    /**
     * Same shape as createDownload but with the upload-complete action, so receivers tell the two
     * apart by action alone.
     */
    public final static Intent createUploadComplete(FileSyncDBItemInfo info) {
        Intent intent = new Intent(ACTION_UPLOAD_COMPLETE);
        intent.putExtra(EXTRA_ID, info.mId);

        return intent;
    }

    /**
     * The open, share and version-view factories differ only in their action string; each carries
     * just the item id.
     */
    public final static Intent createOpenAfter(FileSyncDBItemInfo info) {
        Intent intent = new Intent(ACTION_OPEN);
        intent.putExtra(EXTRA_ID, info.mId);

        return intent;
    }

    public final static Intent createShareAfter(FileSyncDBItemInfo info) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_ID, info.mId);

        return intent;
    }

    public final static Intent createVersionViewAfter(FileSyncDBItemInfo info) {
        Intent intent = new Intent(ACTION_VERSION_VIEW);
        intent.putExtra(EXTRA_ID, info.mId);

        return intent;
    }
}
