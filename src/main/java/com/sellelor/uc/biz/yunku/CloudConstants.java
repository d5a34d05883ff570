/*
 * Collects the string keys and values used to read the cloud SDK's notification JSON (mount, file
 * and member events), the numeric authorization and general error codes, and a lookup that turns a
 * code into a localized message from the app's string resources.
 */
package com.sellelor.uc.biz.yunku;

import android.content.Context;

import com.sellelor.uc.R;

public class CloudConstants {
    // mount的操作类型
    public static final String MOUNT_TYPE_ADD = "add";
    public static final String MOUNT_TYPE_DELETE = "delete";
    @SuppressWarnings("unused")
    @Deprecated
    public static final String MOUNT_TYPE_UPDATE = "update";
    public static final String MOUNT_TYPE_UPDATE_NAME = "update_name";//仅更新名称
    public static final String MOUNT_TYPE_UPDATE_AVATAR = "update_url";//仅更新头像

    // file的操作类型
    public static final String FILE_TYPE_ADD = "add";
    public static final String FILE_TYPE_DELETE = "delete";
    public static final String FILE_TYPE_UPDATE = "update";
    public static final String FILE_TYPE_RENAME = "rename";
    public static final String FILE_TYPE_MOVE = "move";

    // Notify中MountInfo的JSON字段名称
    public static final String NOTIFY_MOUNT_TYPE = "type";
    public static final String NOTIFY_MOUNT_ID = "mount_id";
    public static final String NOTIFY_MOUNT_NAME = "name";
    public static final String NOTIFY_MOUNT_NAMETO = "name_to";
    public static final String NOTIFY_MOUNT_URL = "url";

    // Notify中FileInfo的JSON字段名称
    public static final String NOTIFY_FILE_OPERATE_TYPE = "type";
    public static final String NOTIFY_FILE_NAME = "filename";
    public static final String NOTIFY_FILE_NAME_TO = "filename_to";
    public static final String NOTIFY_FILE_MOUNT_ID = "mount_id";
    public static final String NOTIFY_FILE_PERMISSION = "check_permission";
    public static final String NOTIFY_FILE_SIZE = "filesize";
    public static final String NOTIFY_FILE_ISDIR = "dir";
    public static final String NOTIFY_FILE_HASH = "hash";
    public static final String NOTIFY_FILE_FILEHASH = "filehash";

    // 文件信息中的一些字段
    public static final String FILEINFO_CREATE_USERID = "member_id";
    public static final String FILEINFO_CREATE_USERNAME = "create_member_name";
    public static final String FILEINFO_LAST_DATELINE = "last_dateline";

    // MountInfo返回的Ret
    public static final String RESULT_ERRORCODE = "error";
    public static final String RESULT_ERRORMESSAGE = "message";

    /**
     * Notify中 库成员接口的参数名(add/del member)
     */
    public static final String NOTIFY_MEMBER_OPERATE_TYPE = "type";
    public static final String NOTIFY_MEMBER_MOUNT_ID = "mount_id";
    public static final String NOTIFY_MEMBER_MOUNT_NAME = "mount_name";
    public static final String NOTIFY_MEMBER_MOUNT_AVATAR = "url";
    public static final String NOTIFY_MEMBER_COUNT = "count";
    public static final String NOTIFY_MEMBER_LIST = "list";
    public static final String NOTIFY_MEMBER_ITEM_ID = "member_id";
    public static final String NOTIFY_MEMBER_ITEM_NAME = "member_name";
    public static final String NOTIFY_MEMBER_ITEM_PERMISSION = "permissions";

    /**
     * Notify中 参数MEMBER_OPERATE的类型
     */
    public static final String MEMBER_OPERATE_ADD = "add";
    public static final String MEMBER_OPERATE_DEL = "delete";

    /**
     * Notify中 ItemPermission的类型
     */
    public static final String MEMBER_PERMISSIONS_ADMIN = "ent_org";

    /**
     * AUTH_SUCCESS is the code CloudAuthenticatorListener checks for success. It is also the error
     * code recorded on logout, and CloudFileManager.hasPermission treats it, like 401144, as
     * permitted.
     */
    public static final int AUTH_SUCCESS = 0;//授权成功
    /**
     * The four 4011xx codes are the ones CloudAuthenticatorListener.processAuthError switches on;
     * only 401144 triggers a token re-check there, and the other three are ignored.
     */
    public static final int AUTH_ERRORCODE_401141 = 401141;
    public static final int AUTH_ERRORCODE_401142 = 401142;
    public static final int AUTH_ERRORCODE_401143 = 401143;
    public static final int AUTH_ERRORCODE_401144 = 401144;//授权过期

    public static final int ERROR_40000 = 40000;
    public static final int ERROR_40003 = 40003;
    public static final int ERROR_40310 = 40310;
    public static final int ERROR_40311 = 40311;
    public static final int ERROR_40402 = 40402;

    /**
     * Returns the localized text for a known authorization or general error code; any other value,
     * for example 0 or 500, yields the generic operation-failure string. Every branch assigns msg,
     * so the empty start value is never returned, and context must be non-null because every
     * branch calls getString.
     */
    public static String getErrorMessage(Context context, int errorcode) {
        String msg = "";
        switch (errorcode) {
            case CloudConstants.AUTH_ERRORCODE_401141:
                msg = context.getString(R.string.yunku_auth_error_401141);
                break;
            case CloudConstants.AUTH_ERRORCODE_401142:
                msg = context.getString(R.string.yunku_auth_error_401142);
                break;
            case CloudConstants.AUTH_ERRORCODE_401143:
                msg = context.getString(R.string.yunku_auth_error_401143);
                break;
            case AUTH_ERRORCODE_401144:
                msg = context.getString(R.string.yunku_auth_error_401144);
                break;
            case CloudConstants.ERROR_40000:
                msg = context.getString(R.string.yunku_common_error_40000);
                break;
            case CloudConstants.ERROR_40003:
                msg = context.getString(R.string.yunku_common_error_40003);
                break;
            case CloudConstants.ERROR_40310:
                msg = context.getString(R.string.yunku_common_error_40310);
                break;
            case CloudConstants.ERROR_40402:
                msg = context.getString(R.string.yunku_common_error_40402);
                break;
            default:
                msg = context.getString(R.string.common_operate_failure_msg);
                break;
        }
        return msg;
    }

}
