/*
 * Column-name, table-name, content-URI and status-code constants for the app's SQLite tables and
 * its content provider, grouped into nested interfaces by data area: transfers, accounts,
 * contacts, chat and compare/sync data. NetColumns and AccountColumns combine an interface with
 * Android's BaseColumns, so they also expose _ID and _COUNT, and each adds the provider URI and
 * MIME types for its table. NetColumns also holds the integer codes written to the transfer
 * columns, plus small helpers that classify a status value. CompareColumns only exposes ICompare's
 * constants under a class name, and SyncStatus is a plain enum of sync states.
 */
package com.velvovik.cloud.database;

import android.net.Uri;
import android.provider.BaseColumns;

import com.velvovik.cloud.Constants;

/**
 * Has no state or methods of its own and only namespaces the nested types, which callers reach as
 * DatabaseColumns.NetColumns and so on.
 */
public class DatabaseColumns {

    /**
     * The string values are the SQL identifiers themselves, so changing a value changes the column
     * every query built from it refers to, while renaming only the Java constant does not.
     */
    public interface INet
    {
        /**
         * the link of on net resource
         * <P>Type: TEXT</P>
         */
        public static final String C_URI ="uri";//网络资源的链接

        /**
         * Spelled "mount_id" with an underscore, unlike the "mountid" strings in IContact, IChat
         * and ICompare, so a constant from those interfaces won't match this column.
         */
        public static final String C_MOUNTID = "mount_id";

        public static final String C_FILE_VERSION = "file_version";
        /**
         * the local path of the downloaded resource
         * <P>Type: TEXT</P>
         */
        public static final String C_DATA = "_data";//下载资源的本地保存位置

        /**
         * how the resource is fetched: by path, by filehash or as preview
         * <P>Type: integer</P>
         */
        public static final String C_DATA_TYPE = "data_type";

        /**
         * the type of the transfer, download or upload
         * <P>Type: integer</P>
         */
        public static final String C_TYPE = "type";

        /**
         * the operation to perform once the transfer is done
         */
        public static final String C_OPERATION = "operation";

        public static final String C_ERROR_DESCRIPTION = "error_description";

        /**
         * the total file size
         * <P>Type: integer</P>
         */
        public static final String C_TOTALBYTES  = "total";

        /**
         * the total current size of the file
         * <P>Type: integer</P>
         */
        public static final String C_CURRENTBYTES = "current";

        /**
         * the status of the transfer, pending, compressing, running, success, error or canceled
         * <P>Type: integer</P>
         */

        public static final String C_STATUS = "status";
        /**
         * The ID of the account this download belongs to
         * <P>Type: int</P>
         */
        public static final String C_ACCOUNT_ID = "account";

        /**
         * The MIME type of the file
         * <P>Type: TEXT</P>
         */
        public static final String C_MIMETYPE = "mimetype";

        /**
         * Holds NetColumns.VISIBLE_YES (0) or VISIBLE_NO (1), so 0 is the visible value here.
         */
        public static final String C_VISIBLE = "visible";
        /**
         * "dialogid" and "createdateline" are the same strings as IChat.C_DIALOG_DIALOG_ID and
         * C_DIALOG_CREATE_DATELINE, and "title" matches IContact.C_MEMBER_TITLE.
         */
        public static final String C_DIALOG_ID = "dialogid";
        public static final String C_CREATE_DATELINE = "createdateline";
        public static final String C_LASTMODIFY = "lastmodify";
        public static final String C_TITLE = "title";

        public static final String C_UPLOAD_SERVER = "upload_server";
        public static final String C_SERVER_PATH = "server_path";
        public static final String C_UPLOAD_SESSION = "upload_session";
        /**
         * "filehash" is the same string as ICompare.C_SYNC_FILEHASH.
         */
        public static final String C_FILEHASH = "filehash";
        /**
         * Holds NetColumns.SYNC_YES (1) or SYNC_NO (0).
         */
        public static final String C_SYNC = "sync";

    }

    /**
     * Binds INet's columns to the "netinfo" table and adds BaseColumns' _ID and _COUNT, the
     * provider URI and MIME types, and the integer codes written to the INet columns.
     */
    public final static class NetColumns implements INet, BaseColumns{
        public static final String TABLE_NAME = "netinfo";

        public static Uri CONTENT_URI = Uri.parse("content://"+ Constants.DATA_BASE_AUTHORITY +"/" + TABLE_NAME);
        /**
         * These follow Android's convention: vnd.android.cursor.dir/ describes a set of rows and
         * vnd.android.cursor.item/ describes a single row, as returned by a provider's getType().
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.netease.netinfo";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.netease.netinfo";

        public static final int TYPE_DOWNLOAD = 1;
        public static final int TYPE_UPLOAD = 2;

        /**
         * Codes for C_DATA_TYPE; they start at 0, unlike the TYPE_* codes for C_TYPE, which start
         * at 1.
         */
        public static final int DATA_TYPE_DOWNLOAD_WITH_PATH = 0;
        public static final int DATA_TYPE_DOWNLOAD_WITH_FILEHASH = 1;
        public static final int DATA_TYPE_PREVIEW_FILE = 2;

        /**
         * 0 means visible and 1 means hidden, the reverse of SYNC_YES/SYNC_NO, where 1 means yes.
         */
        public static final int VISIBLE_YES = 0;
        public static final int VISIBLE_NO = 1;

        /**
         * The values are 0, 1, 2 and 4; 3 is not assigned, so a stored 3 matches none of these
         * constants.
         */
        public static final int OPERATION_NORMAL = 0;
        public static final int OPERATION_OPEN = 1;
        public static final int OPERATION_SHARE = 2;
        public static final int OPERATION_VERSION_VIEW = 4;

        public static final int SYNC_YES = 1;
        public static final int SYNC_NO = 0;

        /**
         * Returns whether the status is STATUS_SUCCESS or between 200 and 299 (inclusive).
         */
        public static boolean isStatusSuccess(int status) {
            // For example, 4 and 250 return true, while 5 and 300 return false because the upper
            // bound is exclusive.
            return (status == STATUS_SUCCESS || (status >= 200 && status < 300));
        }

        /**
         * Only STATUS_PENDING (1) counts. STATUS_COMPRESSING (2) and STATUS_RUNNING (3) return
         * false, and unlike the success and error checks, no numeric range is accepted.
         */
        public static boolean isStatusSuspended(int status) {
            return (status == STATUS_PENDING);
        }

        /**
         * Returns whether the status is STATUS_ERROR or between 400 and 599 (inclusive).
         */
        public static boolean isStatusError(int status) {
            // 5, 400 and 599 return true; 6 (STATUS_CANCELED) and 600 return false, so a canceled
            // transfer counts as neither success nor error.
            return (status == STATUS_ERROR || (status >= 400 && status < 600));
        }

        public static boolean isStatusCompleted(int status){
            return false;

        }

        /**
         * The values are 1 and 2, so 0 matches neither.
         */
        public static final int RUNNUNG_YES = 1;
        public static final int RUNNUNG_NO = 2;

        /**
         * Codes 1 to 6 all lie below 200, so they never overlap the ranges that isStatusSuccess
         * and isStatusError also accept; a new code at 200 or above would fall into those ranges.
         */
        public static final int STATUS_PENDING = 1;
        public static final int STATUS_COMPRESSING = 2;
        public static final int STATUS_RUNNING = 3;
        public static final int STATUS_SUCCESS = 4;
        public static final int STATUS_ERROR = 5;
        public static final int STATUS_CANCELED = 6;

    }

    /**
     * AccountColumns combines these with BaseColumns' _ID; "name" also appears as a column string
     * in IContact and IChat.
     */
    public interface IAccount
    {
        public static final String C_DOMAIN = "domain";
        public static final String C_NAME = "name";
    }


    /**
     * Binds IAccount's columns to the "account" table and adds _ID, _COUNT, the provider URI and
     * the dir/item MIME types.
     */
    public final static class AccountColumns implements IAccount, BaseColumns{
        public static final String TABLE_NAME = "account";

        public static final Uri CONTENT_URI = Uri.parse("content://"+ Constants.DATA_BASE_AUTHORITY +"/" + TABLE_NAME);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.netease.account";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.netease.account";
    }

    /**
     * Has no body; it only lets callers write names such as CompareColumns.C_SYNC_PATH. It doesn't
     * implement BaseColumns, so it offers no _ID.
     */
    public final static class CompareColumns implements ICompare{}

    /**
     * The prefixes split the constants into sets (GROUP, MEMBER, GROUP_IN_LIBRARY, COMMON_CONTACT,
     * MEMBER_IN_LIBRARY, MEMBER_IN_GROUP) whose string values repeat across sets. For example,
     * "id" is the value of C_GROUP_ID, C_MEMBER_ID and C_MEMBER_IN_GROUP_GROUP_ID, so a value
     * alone doesn't say which set a constant came from.
     */
    public interface IContact {
        public final static String C_ENT_ID = "entid";

        /**
         * 对应group的id
         * <P>Type: TEXT</P>
         */
        public final static String C_GROUP_ID = "id";

        /**
         * 组名
         * <p>type:TEXT</p>
         */
        public final static String C_GROUP_NAME = "name";

        /**
         * 对应group的code
         * <P>Type: TEXT</P>
         */
        public final static String C_GROUP_CODE = "code";

        /**
         * 父Group ID
         * <p>type:TEXT</p>
         */
        public final static String C_GROUP_PARENT_ID = "parentid";

        /**
         * group的人员数
         * <p>type:TEXT</p>
         */
        public final static String C_GROUP_COUNT = "count";

        /**
         * "property" is the value here and of C_MEMBER_PROPERTY, C_GROUP_IN_LIBRARY_PROPERTY and
         * C_MEMBER_IN_LIBRARY_PROPERTY.
         */
        public final static String C_GROUP_CHILD = "child";

        public final static String C_GROUP_PROPERTY = "property";

        /**
         * 用户的id
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_ID = "id";

        /**
         * 用户姓名长字符串
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_NAME = "name";

        /**
         * 用户职位
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_TITLE = "title";

        /**
         * 用户email
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_EMAIL = "email";

        /**
         * 用户电话
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_PHONE = "phone";

        /**
         * 用户信息
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_PROPERTY = "property";

        /**
         * 用户名首字母
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_LETTER = "letter";

        /**
         * 用户外部id
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_OUT_ID = "outid";

        /**
         * 用户状态
         * <p>type:INTEGER</p>
         */
        public final static String C_MEMBER_STATE = "state";

        /**
         * 文件夹名字的长字符串
         * <p>type:TEXT</p>
         */
        public final static String C_GROUP_IN_LIBRARY_PATH = "path";

        /**
         * 文件夹的id （mid）
         * <p>type:INTEGER</p>
         */
        public final static String C_GROUP_IN_LIBRARY_MOUNT_ID = "mountid";

        /**
         * 对应的组员的ID
         * <p>type:INTEGER</p>
         */
        public final static String C_GROUP_IN_LIBRARY_GROUP_ID = "groupid";

        /**
         * 成员的角色ID
         * <p>type:INTEGER</p>
         */
        public final static String C_GROUP_IN_LIBRARY_ROLE_ID = "roleid";

        /**
         * 成员在库中的信息
         * <p>type:TEXT</p>
         */
        public final static String C_GROUP_IN_LIBRARY_PROPERTY = "property";

        /**
         * 用户ID共通表id
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_ID = "memberid";

        /**
         * 用户ID
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_USER_ID = "userid";

        /**
         * 用户邮箱
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_EMAIL = "memberemail";

        /**
         * 用户电话
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_PHONE = "memberphone";

        /**
         * 用户姓名首字母
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_LETTER = "memberletter";

        /**
         * 用户姓名
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_NAME = "membername";

        /**
         * 用户状态
         * <p>type:INT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_STATE = "state";

        /**
         * 用户职位
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_MEMBER_TITLE = "membertitle";

        /**
         * 用户外部id
         * <p>type:TEXT</p>
         */
        public final static String C_COMMON_CONTACT_OUT_ID = "outid";

        /**
         * 用户信息
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_PROPERTY = "property";

        /**
         * 用户id
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_MEMBER_ID = "memberid";

        /**
         * 用户所属的库的id
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_MOUNT_ID = "mountid";

        /**
         * 用户在所属库中的角色id
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_ROLE_ID = "roleid";

        /**
         * 多个用户角色字串
         * <p>type:TEXT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_ROLE_IDS = "roleids";

        /**
         * 用户所属的库的状态
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_STATE = "state";

        /**
         * 用户添加所属库的时间
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_ADDTIME = "addtime";

        /**
         * 用户类型
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_LIBRARY_MEMBERTYPE = "membertype";

        /**
         * 用户组id
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_GROUP_GROUP_ID = "id";

        /**
         * 用户成员id
         * <p>type:INT</p>
         */
        public final static String C_MEMBER_IN_GROUP_MEMBER_ID = "memberid";


    }

    /**
     * The prefixes C_DIALOG_MESSAGE_, C_DIALOG_MEMBER_ and C_DIALOG_MEMBER_RELATIVE_ mark subsets
     * of the constants, and plain C_DIALOG_ names cover the rest; as in IContact, several string
     * values repeat across these subsets.
     */
    public interface IChat{
        public final static String C_DIALOG_ENT_ID = "entid";

        public final static String C_DIALOG_SESSION_ID = "session_id";

        public final static String C_DIALOG_DIALOG_ID = "dialogid";

        public final static String C_DIALOG_MOUNT_ID = "mountid";

        public final static String C_DIALOG_NAME = "name";

        public final static String C_DIALOG_TYPE = "type";

        public final static String C_DIALOG_UNREAD_COUNT = "unreadcoount";

        public final static String C_DIALOG_IS_NO_DISTURB = "nodisturb";

        public final static String C_DIALOG_STICKY = "sticky";

        public final static String C_DIALOG_SETTING = "setting";

        public final static String C_DIALOG_GET_SETTING_DATELINE = "getsettingdateline";

        public final static String C_DIALOG_CREATE_DATELINE = "createdateline";

        public final static String C_DIALOG_LASTMSG = "lastmessage";

        /**
         * "dateline" is also the value of C_DIALOG_MESSAGE_DATELINE, and "file" is shared by
         * C_DIALOG_MESSAGE_FILE and C_DIALOG_FILE.
         */
        public final static String C_DIALOG_DATELINE = "dateline";

        public final static String C_DIALOG_CREATOR = "creator";

        //打开聊天界面会话最后阅读的那条消息的时间戳
        public final static String C_DIALOG_READ_MESSAGE_DATELINE = "readmessagedateline";


        /**
         * "memberid" is the value of this constant and of C_DIALOG_MEMBER_ID and
         * C_DIALOG_MEMBER_RELATIVE_MEMBER_ID.
         */
        public final static String C_DIALOG_MEMBER_TEMP_MEMBERIDS_MEMBERID = "memberid";


        public final static String C_DIALOG_MESSAGE_ID = "id";

        public final static String C_DIALOG_MESSAGE_DATELINE = "dateline";

        public final static String C_DIALOG_MESSAGE_SENDER = "sender";

        public final static String C_DIALOG_MESSAGE_CONTENT = "content";

        public final static String C_DIALOG_MESSAGE_FILE = "file";

        public final static String C_DIALOG_MESSAGE_STAT = "stat";

        public final static String C_DIALOG_MESSAGE_ACT = "act";

        public final static String C_DIALOG_MESSAGE_PERMISSION = "permission";

        public final static String C_DIALOG_MESSAGE_PROPERTY = "property";

        public final static String C_DIALOG_MESSAGE_FILE_NAME = "file_name";

        public final static String C_DIALOG_MESSAGE_METADATA = "metadata";

        public final static String C_DIALOG_MEMBER_ENT_ID = "entid";

        public final static String C_DIALOG_MEMBER_ID = "memberid";

        public final static String C_DIALOG_MEMBER_NAME = "membername";

        public final static String C_DIALOG_FILE = "file";

        public final static String C_DIALOG_MEMBER_RELATIVE_MEMBER_ID = "memberid";

        public final static String C_DIALOG_MEMBER_RELATIVE_DIALOG_ID = "dialogid";

        public final static String C_DIALOG_MEMBER_RELATIVE_JOIN_DATELINE = "joindateline";

    }

    /**
     * ordinal() follows declaration order, so UPLOADING is 0 and CACHING_ERROR is 12; inserting or
     * reordering constants shifts the ordinals of all later ones.
     */
    public static enum SyncStatus{
        UPLOADING,
        ORG_FOLDER_CREATE,
        DOWNLOADING,
        NORMALLY,
        SYNCED,
        REMOTE,
        DELETED,
        DISKDELETE,
        ADDED_UPLOAD_QUEUE,
        UPLOAD_CANCELING,
        CACHING,
        UPLOADING_ERROR,
        CACHING_ERROR,
    }

    /**
     * The prefixes split the constants into sets: ENTS, MOUNTS (including MOUNTS_ORG and
     * MOUNTS_RELITIVE), SYNC, SHORT_CUTS, FOLDER_PERMISSION and VERSION. Values such as "entid",
     * "path", "version" and "adddateline" repeat across sets.
     */
    public interface ICompare{

        public final static String C_ENTS_ENTID = "entid";

        public final static String C_ENTS_ENTNAME = "entname";

        public final static String C_ENTS_PROPERTY = "property";

        public final static String C_ENTS_ROLES = "roles";

        public final static String C_ENTS_ENABLE_CREATE_ORG = "enablecreateorg";

        public final static String C_ENTS_ENABLE_PUBLISH_NOTICE = "enablepublishnotice";

        public final static String C_ENTS_ADDTIME = "addtime";

        public final static String C_ENTS_ENABLE_MANAGE_MEMBER = "enablemanagemember";

        public final static String C_ENTS_ENT_MEMBER_NAME = "membername";

        public final static String C_ENTS_ENT_ADMIN = "entadmin";

        public final static String C_ENTS_ENT_SUPER_ADMIN = "entsuperadmin";

        public final static String C_ENTS_ENT_MEMBER_COUNT = "membercount";

        public final static String C_ENTS_ADDDATELINE = "adddateline";

        public final static String C_ENTS_ENT_MEMBER_INIT_FLAG = "entmemberinitflag";

        public final static String C_MOUNTS_TOTAL = "total";

        public final static String C_MOUNTS_ENT_ID = "entid";

        public final static String C_MOUNTS_USE = "use";

        public final static String C_MOUNTS_MOUNTID = "mountid ";

        public final static String C_MOUNTS_STORAGE_POINT = "storagepoint";

        public final static String C_MOUNTS_ADD_DATELINE = "adddateline";

        public final static String C_MOUNTS_ROLE_IDS = "roleids";

        public final static String C_MOUNTS_MEMBER_COUNT = "membercount";

        public final static String C_MOUNTS_OWN_MEMBER_ID = "ownmemberid";

        public final static String C_MOUNTS_MEMBER_TYPE = "membertype";

        public final static String C_MOUNTS_GROUP_COUNT = "groupcount";

        public final static String C_MOUNTS_ALLOW_NOTIFY = "allownotify";

        public final static String C_MOUNTS_ORG_PROPERTY = "property";

        public final static String C_MOUNTS_ORG_TOTAL = "orgtotal";

        public final static String C_MOUNTS_ORG_USE = "orguse";

        public final static String C_MOUNTS_ORGID = "orgid";

        public final static String C_MOUNTS_ORG_FIND = "orgfind";

        public final static String C_MOUNTS_ORG_DESCRIPTION = "orgdescription";

        public final static String C_MOUNTS_ORG_LOG_URL = "orglogurl";

        public final static String C_MOUNTS_ORGNAME = "orgname ";

        public final static String C_MOUNTS_ORG_TYPE = "orgtype";

        public final static String C_MOUNTS_NAME = "name";

        public final static String C_MOUNTS_MEMBER_DIFFERENT_DATELINE = "memberdifferdateline";

        public final static String C_MOUNTS_RELITIVE_SUB = "sub";

        public final static String C_MOUNTS_RELITIVE_PARENT = "parent";

        public final static String C_MOUNTS_MEMBER_INIT_FLAG = "memberinitflag";

        /**
         * "status" and "filehash" here are the same strings as INet.C_STATUS and C_FILEHASH,
         * though they belong to different interfaces.
         */
        public final static String C_SYNC_ISUPDATE = "isupdate";

        public final static String C_SYNC_DISKVERSION = "diskversion";

        public final static String C_SYNC_ACTLAST = "actlast";

        public final static String C_SYNC_FILENAME = "filename";

        public final static String C_SYNC_UUIDHASH = "uuidhash";

        public final static String C_SYNC_PATH = "path";

        public final static String C_SYNC_FILESIZE = "filesize";

        public final static String C_SYNC_CREATORID = "creatorid";

        public final static String C_SYNC_LASTMEMBERID = "lastid";

        public final static String C_SYNC_LOCK = "lock";

        public final static String C_SYNC_VERSION = "version";

        public final static String C_SYNC_PARENT = "parent";

        public final static String C_SYNC_TYPE = "type";

        public final static String C_SYNC_FILE_URL = "file_url";

        public final static String C_SYNC_PROPERTY = "property";

        public final static String C_SYNC_CREATORNAME = "creatorname";

        public final static String C_SYNC_CREATORTIME = "creatortime";

        public final static String C_SYNC_FILEHASH = "filehash";

        public final static String C_SYNC_LASTMEMBERNAME = "lastname";

        public final static String C_SYNC_LOCKMEMBERNAME = "lockname";

        public final static String C_SYNC_LASTTIME = "lasttime";

        public final static String C_SYNC_LOCKID = "lockid";

        public final static String C_SYNC_LOCKTIME = "locktime";

        public final static String C_SYNC_DIR = "dir";

        public final static String C_SYNC_STATUS = "status";

        public final static String C_SYNC_PHOTO_DATELINE = "photo_dateline";

        /**
         * The SHORT_CUTS set has just this one column.
         */
        public final static String C_SHORT_CUTS_LIST = "list";

        public final static String C_FOLDER_PERMISSION_FULLPATH = "fullpath";

        public final static String C_FOLDER_PERMISSION_MEMBER_ID = "memberid";

        public final static String C_FOLDER_PERMISSION_GROUP_ID = "groudid";

        public final static String C_FOLDER_PERMISSION_PERMISSION = "permission";

        public final static String C_FOLDER_PERMISSION_MOUNT_ID = "mountid";

        /**
         * "path" and "version" repeat the values of C_SYNC_PATH and C_SYNC_VERSION.
         */
        public final static String C_VERSION_DATELINE = "dateline";

        public final static String C_VERSION_ORG = "org";

        public final static String C_VERSION_CHANGEKEY = "changekey";

        public final static String C_VERSION_SYNCTYPE = "synctype";

        public final static String C_VERSION_VERSION = "version";

        public final static String C_VERSION_PATH = "path";

        public final static String C_VERSION_LOCAL = "local";

    }
}
