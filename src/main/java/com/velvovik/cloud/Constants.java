/*
 * Holds the app's shared constants in one class: Intent and Bundle extra keys, activity request
 * codes, mode and type codes, length and size limits, and a few lookup tables. Every member is
 * static, so callers read values as Constants.X without making an instance. Most members are
 * static final primitives or strings set from constant expressions; javac copies these into each
 * class that reads them, so changing a value means recompiling those readers. The non-final
 * strings and the tables filled in static blocks are read at run time instead. The static blocks
 * run once, in textual order, during class initialization, so the tables are filled before that
 * initialization completes.
 */
package com.velvovik.cloud;

import android.util.SparseArray;

import com.velvovik.library.IConstant;

import java.util.ArrayList;
import java.util.HashMap;

public class Constants implements IConstant {

    /**
     * Unlike the final keys below, this field and the other non-final statics
     * (APPLICATION_PACKAGE_NAME, AUTHTOKEN_TYPE, ACCOUNT_TYPE, PROTOCOL_SCHEME) are read at run
     * time rather than inlined. An assignment made anywhere is therefore seen by later readers,
     * and nothing here synchronizes those writes and reads.
     */
    public static String DATA_BASE_AUTHORITY = "";

    /**
     * Has no initializer, so it starts as null by Java default, as does AUTHTOKEN_TYPE on the next
     * line; any read before something assigns it gets null.
     */
    public static String APPLICATION_PACKAGE_NAME;
    public static String AUTHTOKEN_TYPE;

    public static final String ACCOUNT_KEY = "key"; // 保存在Account数据


    /**是否完成验证的flag*/
    public static final String AUTH_SUCCESS = "auth_success";
    /**
     * Extra keys are plain strings matched by value. A sender and a receiver must use the same
     * constant, and two keys with the same text address the same Bundle entry.
     */
    public static final String EXTRA_IS_REDIRECT = "is_redirect";
    public static final String EXTRA_USERNAME = "key_username";
    public static final String EXTRA_PASSWORD = "key_password";
    public static final String EXTRA_REGISTER_LOGIN = "register_login";
    public static final String EXTRA_IS_LOGIN = "is_login";// 是否是打开后第一次登陆
    public static final String EXTRA_IS_EXIST_USER = "is_exist_user";

    public static final String CHANNEL_ID = "com_sellelor_bee_channel_id";
    public static final String CHANNEL_NAME = "com_sellelor_bee_channel_name";
    public static final int NOTIFICATION_ID = 666;

    public static final String INTENT_ACTION_KEEP_SERVICE_ALIVE = "com.velvovik.library.action.KEEP_ALIVE";

    /** 图片处理Intent */
    public static final int REQUESTCODE_PICK_FROM_CAMERA = 1;
    /**
     * These three image request codes are 1 to 3, far below the 1008 to 1220 block further down. A
     * result handler can tell requests apart only by these ints.
     */
    public static final int REQUESTCODE_CROP_FROM_CAMERA = 2;
    public static final int REQUESTCODE_PICK_FROM_FILE = 3;

    public static final String EXTRA_IS_OTHER_METHOD_LOGIN = "is_othermethod_login";
    public static final String EXTRA_YKPACTION = "ykp_action";

    public static final String EXTRA_ENT_DATA = "ent_data";
    public static final String EXTRA_ENT_ID = "ent_id";
    public static final String EXTRA_ORG_ID = "org_id";

    public static final String EXTRA_GROUP_DATA = "group_data";
    public static final String EXTRA_GROUP_DATAS = "group_datas";
    public static final String EXTRA_GROUPIDS = "groupids";
    public static final String EXTRA_ADD_GROUP_MEMBER_GROUP_ID = "add_group_member_group_id";
    public static final String EXTRA_MEMBER_IDS = "member_ids";//邀请进文件夹成员的ID
    public static final int CONTACT_ROOT_GROUP_ID = 0;

    public static final String EXTRA_MOUNT_ID = "mount_id";
    public static final String EXTRA_MOUNT_DATA = "mount_data";

    public static final String EXTRA_DIALOG_DATA = "dialog_data";
    public static final String EXTRA_DIALOG_TOPIC = "dialog_topic";
    public static final String EXTRA_DIALOG_ID = "dialogId";
    public static final String EXTRA_MEMBER_NAME = "member_name";
    public static final String EXTRA_MEMBER_PHONE = "member_phone";
    public static final String EXTRA_MEMBER_EMAIL = "member_email";
    public static final String EXTRA_MEMBER_DATAS = "member_datas";
    public static final String EXTRA_EXIST_MEMBER = "member_in_dialog";
    public static final String EXTRA_ROLE_DATAS = "role_datas";
    public static final String EXTRA_CREATE_DIALOG_TYPE = "create_dialog_type";
    public static final String EXTRA_WILL_CREATE_IF_NOT_EXIST = "will_create_if_not_exist";
    public static final String EXTRA_CREATE_LIBRARY_ADDED_MEMBERS = "selected_members";
    public static final String EXTRA_LOCAL_FILE_PATH = "localFilePath";
    public static final String EXTRA_NOTICE_IS_MODIFY = "notice_is_modify";

    public static final String EXTRA_NAME_ORIGINPATH = "originPath";
    public static final String EXTRA_FULLPATH = "fullpath";
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_UPLOAD_PATH = "upload_fullpath";
    public static final String EXTRA_UPLOAD_LIST = "upload_list";
    public static final String EXTRA_FILEDATA = "filedata";
    public static final String EXTRA_FILEDATAS = "filedatas";
    public static final String EXTRA_FILEDATA_JSON_STRING = "file_data_jsonstring";
    public static final String EXTRA_GALLERY_FILEDATA_ARRAYLIST = "file_array_list";
    public static final String EXTRA_GALLERY_PIC_ARRAYLIST = "pic_array_list";
    /**
     * The pattern and number lock modes differ only in sign, -1 against 1, so a stored mode of 0
     * matches neither.
     */
    public static final int LOCK_MODE_PATTERN = -1;
    public static final int LOCK_MODE_NUMBER = 1;
    public static final int ENT_PHONE_RIGHT_LENGTH = 11;

    public static final String EXTRA_MESSAGE_METEDATA = "message_metedata";
    public static final String EXTRA_REDIRECT_FILE_PATH = "redirect_file_path";

    public static final String EXTRA_DIALOG_SELECT_TYPE = "dialog_select_type";
    public static final String EXTRA_FOLDER_ACTION = "folder_action";
    public static final String EXTRA_FOLDER_ACTION_UPLOAD_BUNDLE_PARAMS = "bundle_params";
    public static final String EXTRA_FOLDER_ACTION_UPLOAD_LINK = "link";
    public static final String EXTRA_FOLDER_ACTION_UPLOAD_URIS = "upload_uris";
    public static final String EXTRA_FOLDER_ACTION_SELECT_MULTIPLE = "select_multiple";
    public static final String EXTRA_FOLDER_ACTION_FILENAME = "filename";
    public static final String EXTRA_FOLDER_ACTION_FILESIZE = "filesize";
    public static final String EXTRA_FOLDER_ACTION_FILEHASH = "filehash";

    public static final String EXTRA_ROLE_NAME = "role_name";
    public static final String EXTRA_ROLE_NAMES = "role_names";
    public static final String EXTRA_PERMISSION_DATA = "permission_data";
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DATELINE = "dateline";

    public static final int USER_PASSWORD_LEAST_LENGTH = 6;


    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_GROUP_PARENT_NAME = "group_parent_name";

    public static final String EXTRA_MEMBER_DETAIL_VIEW_FROM_DIALOG = "member_detail_view_from_dialog";
    public static final String EXTRA_MEMBER_DETAIL_VIEW_FROM_LIBRARY = "member_detail_view_from_library";

    public static final String EXTRA_COLLECT_TYPE = "collect_type";
    public static final String EXTRA_COLLECT_NAME = "collect_name";

    public static final String EXTRA_DIALOG_MESSAGE_DATA = "dialog_message_data";
    public static final String EXTRA_DIALOG_MESSAGE_IS_COMPRESS_UPLOAD = "is_compress_upload";
    public static final String EXTRA_DIALOG_MESSAGE_UPLOAD_LOCALPATH = "dialog_message_upload_localpath";
    public static final String EXTRA_DIALOG_MESSAGE_UPLOAD_LOCALPATHS = "dialog_message_upload_localpaths";
    public static final String EXTRA_DIALOG_MESSAGE_FILE_PERMISSIONS_MODE_SAVE = "dialog_message_file_permissions_mode_save";
    public static final String EXTRA_DIALOG_MESSAGE_NEED_CLEAR_TOP_WHEN_FINISH = "need_clear_when_finish";

    public static final String DIALOG_MESSAGE_PREFERENCE_TYPE = "dialog_message_preference_type";
    public static final int DIALOG_MESSAGE_PREFERENCE_TYPE_COLLECT = 0;
    public static final int DIALOG_MESSAGE_PREFERENCE_TYPE_REMIND = 1;
    public static final int DIALOG_MESSAGE_IMAGE_UPLOAD_LIMIT = 9;

    public static final String EXTRA_CONTACT_NO_SETTING = "no_setting";
    public static final String EXTRA_HAS_NEWS = "has_news";
    public static final String EXTRA_HAS_CHATS = "has_chats";
    public static final String EXTRA_DIALOG_MEMBER_ADD_MODE = "dialog_member_add_mode";

    public static final String EXTRA_SELECT_TYPE = "select_type";

    public static final String EXTRA_IS_FRIST_LOGIN_EDIT_PASSWORD = "frist_login_edit_passworg";

    public static final String EXTRA_ACTION_CHECK_FOR_COMPLETE = "check_for_complete";
    public static final String EXTRA_CHECK_MODE = "check_mode";
    public static final String EXTRA_ACTION_TYPE = "action_type";

    public static final String EXTRA_REMIND_IS_ALL = "remind_is_all";
    public static final String EXTRA_REMIND_RESULT = "remind_persons";
    public static final String EXTRA_REMIND_MEMBER_TYPE = "remind_member_type";

    public static final String EXTRA_LIB_SPACE = "lib_space";
    public static final String EXTRA_LIB_LOGOS = "lib_logos";
    public static final String EXTRA_LIB_LOGO_URL = "lib_logo_URL";
    public static final String EXTRA_LIB_LOGO_VALUE = "lib_logo_values";

    public static final String EXTRA_CLOUD_LIB_NAME = "name";
    public static final String EXTRA_CLOUD_LIB_DESCRIBE = "describe";
    public static final String EXTRA_CLOUD_LIB_ROLE = "role";
    public static final String EXTRA_CLOUD_LIB_ROLE_PERMISSION = "role_permission";

    public static final String EXTRA_ROLE_SELECTED_ITEM = "role_selected_item";
    public static final String EXTRA_KEY_MEMBER_ID = "member_id";
    public static final String EXTRA_KEY_GROUP_DATA = "group_data";
    public static final String EXTRA_KEY_MEMBER_DATA = "member_data";
    public static final String EXTRA_KEY_MOUNT_PROPERTY_DATA = "mount_property_data";

    public static final String EXTRA_KEY_SEARCH_TYPE = "search_type";
    public static final String EXTRA_BACK_MESSAGE_VIEW = "back_message_view";

    public static final String EXTRA_LOCAL_PAGE_REFRESH = "extra_local_page_refresh";

    public static final String EXTRA_KEY_REFRESH_VIEW = "refresh_view";

    public static final String EXTRA_FORWARD_MESSAGE_SUCCESSFUL = "forward_message_successful";

    public static final String EXTRA_KEY_FILE_READ = "file_read";

    public static final String EXTRA_KEY_VIEW_FILE_TYPE = "preview_type";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE_GKNOTE = "gknote";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE = "preview_file_type";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE_TXT = "txt";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE_IMAGE = "image";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE_VIDEO = "video";
    public static final String EXTRA_KEY_PREVIEW_FILE_TYPE_DOC = "doc";
    public static final String EXTRA_KEY_PREVIEW_FILE_UNSUPPORT_FORMAT = "unsupport_format";
    public static final String EXTRA_IS_DUMP = "is_dump";

    public static final String EXTRA_GALLERY_MODE = "gallery_mode";

    public static final String EXTRA_SLIDE_TITLE = "slide_title";
    public static final String EXTRA_SLIDE_KEY = "slide_key";
    public static final String EXTRA_SLIDE_URL = "slide_url";

    public static final String EXTRA_SEND_FILE_TYPE = "send_file_type";
    public static final String EXTRA_THUMBNAIL_URL = "localFilePath";

    /**
     * Send-file types run 0 to 3 without gaps, so a value can index a four-element array directly;
     * for example SEND_FILE_TYPE_PREVIEW is 3, the last index.
     */
    public static final int SEND_FILE_TYPE_NORMAL = 0;
    public static final int SEND_FILE_TYPE_COLLECT = 1;
    public static final int SEND_FILE_TYPE_GALLERY = 2;
    public static final int SEND_FILE_TYPE_PREVIEW = 3;

    /** 图像预览模式 */
    public static final int EXTRA_GALLERY_MODE_SINGLE = 0;
    /** 文件列表界面批量图像预览模式 */
    public static final int EXTRA_GALLERY_MODE_LIST = 1;
    /** 文件列表界面批量本地图像预览模式 */
    public static final int EXTRA_GALLERY_MODE_LOCAL = 2;
    /** 搜索界面批量预览模式 */
    public static final int EXTRA_GALLERY_MODE_SEARCH = 3;
    /** 点击详情预览 */
    public static final int EXTRA_GALLERY_MODE_PREVIEW= 4;

    /**
     * 正常的消息预览
     */
    public static final int VIEW_FILE_TYPE_LIBRARY_FILE = 0;
    /**
     * 发送消息预览
     */
    public static final int VIEW_FILE_TYPE_SEND_FILE = 1;

    /**
     * Socket message types run contiguously from 2 to 7; 0 and 1 are not part of this set.
     */
    public static final int SOCKET_TYPE_SEND_MESSAGE = 2;
    public static final int SOCKET_TYPE_SEND_NOTICE = 3;
    public static final int SOCKET_TYPE_DELETE_MESSAGE = 4;
    public static final int SOCKET_TYPE_GET_FAVOURITE_LIST = 5;
    public static final int SOCKET_TYPE_ADD_FAVOURITE = 6;
    public static final int SOCKET_TYPE_DELETE_FAVOURITE = 7;

    /**
     * 聊天界面常量
     */
    public static final int MAX_CHAT_CONTENT_LENGTH = 800;
    /**
     * Fetch sizes for chat messages: 50 for a normal load and 200 for a get-all load, a ratio of
     * four to one.
     */
    public static final int CHAT_MESSAGE_LIST_NORMAL_SIZE = 50;
    public static final int CHAT_MESSAGE_LIST_GET_ALL_SIZE = 200;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final int PRE_UPLOAD_LIMIT_COUNT = 50;//分享文件时用来限定预先上传的限制数

    /**
     * Used as a format string, it needs six arguments, consumed in this order: link target, link
     * text, two strings separated by four non-breaking spaces in small grey text, a lighter grey
     * line, and a final string in parentheses. String.format throws MissingFormatArgumentException
     * if fewer are given; extra arguments are ignored.
     */
    public static final String EMAIL_LINK_CONTENT_FORMAT = "<a href=\"%s\">%s</a><p><font size=\"2\" color=\"#7f8999\">%s&nbsp;&nbsp;&nbsp;&nbsp;%s</font></p><small><p><font color=\"#bbbbbb\">%s</font></p></small><p>(%s)</p>";

    public static final int REQUESTCODE_TAKE_AUDIO = 1008;
    public static final int REQUESTCODE_TAKE_PIC = 1009;

    /**
     * The multi-check modes use 1 to 5 and the single-check modes use 14 and 15. Because the two
     * ranges do not overlap, one int can carry a mode from either group without ambiguity.
     */
    public static final int MULTI_CHECK_MODE_ADD_LIB_MEMBER = 1;
    public static final int MULTI_CHECK_MODE_ADD_GROUP_MEMBER = 2;
    public static final int MULTI_CHECK_MODE_SEND_FILE_TO_COLLEAGUES = 3;
    public static final int MULTI_CHECK_MODE_PUBLISH_NOTICE_RANGE = 4;
    public static final int MULTI_CHECK_MODE_CHANGE_GROUP = 5;
    public static final int SINGLE_CHECK_MODE_ADD_LIB_DEPARTMENT = 14;
    public static final int SINGLE_CHECK_MODE_TRANSFER_MEMBER = 15;

    /**
     * Request codes share one int space inside any handler that receives them. When two codes hold
     * the same value, that handler cannot tell the two requests apart from the code alone.
     */
    public static final int REQUESTCODE_FOLDER_REDIRECT = 1010;
    public static final int REQUESTCODE_END_EDIT_MODE = 1013;
    public static final int REQUESTCODE_GET_SELECTED_PERSON = 1013;
    public static final int REQUESTCODE_GET_SELECTED_FILE = 1014;
    public static final int REQUESTCODE_GET_LIB_SETTING_CHANGED = 1015;
    public static final int REQUESTCODE_ROLE_SELECTED_RESULT = 1016;
    public static final int REQUESTCODE_REFRESH_DIALOG = 1017;

    public static final int REQUESTCODE_SELECTED_GROUP_DATAS = 1018;
    public static final int REQUESTCODE_SELECTED_MEMBER_DATAS = 1019;
    public static final int REQUESTCODE_GET_MEMBER_LIST = 1208;
    public static final int REQUESTCODE_LIB_GROUP_CHANGE = 1200;

    public static final int REQUESTCODE_LIB_MEMBER_CHANGE = 1201;
    public static final int REQUESTCODE_REFRESH_USERINFO = 1011;
    public static final int REQUESTCODE_REFRESH_USERINFO_PHONE = 1202;
    public static final int REQUESTCODE_REFRESH_CONTACT_MEMBER_INFO = 1206;

    public static final int REQUESTCODE_REFRESH_FOLDER_PERMISSION = 1207;
    public static final int REQUESTCODE_SELECTED_EXIST_DIALOGS = 1205;
    public static final int REQUESTCODE_DEVICE_INFO_CHANGE = 1203;
    public static final int REQUESTCODE_REFRESH_FILE_LIST = 1204;

    public static final int REQUESTCODE_ENT_NOTICE = 1209;
    public static final int REQUESTCODE_ENT_NOTICE_ITEM_READ = 1208;
    public static final int REQUESTCODE_ENT_NOTICE_PUBLISH = 1210;
    public static final int REQUESTCODE_GET_ADDED_MEMBER = 1211;

    public static final int REQUESTCODE_DIALOG_SETTING_CHANGE = 1213;
    public static final int REQUESTCODE_DIALOG_FORWARD_MESSAGE = 1214;
    public static final int REQUESTCODE_DIALOG_MESSAGE_PREFERENCE_CHANGE = 1215;
    public static final int REQUESTCODE_DIALOG_MEMBER_REFRESH = 1216;


    public static final int REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE = 1217;

    public static final int REQUESTCODE_PERMISSION_NEED_REQUEST = 1219; //需要请求多个权限

    public static final int REQUESTCODE_PERMISSION_REQUEST_CAMERA = 1220;//request camera
    /**
     * This read-permission code is 121, outside both the 1008 to 1017 block and the 1200 to 1220
     * block used by the other request codes.
     */
    public static final int REQUESTCODE_PERMISSION_REQUEST_READ = 121;


    /**
     * Transform modes are 0, 1 and 2, with 0 as the normal mode.
     */
    public static final int TRANSFORM_MODE_NORMAL = 0;
    public static final int TRANSFORM_MODE_SEND = 1;
    public static final int TRANSFORM_MODE_EDIT = 2;

    /**
     * This string is a key, while the three ints below it are values for that key. A value of 0
     * matches none of the file, discuss or contact limits.
     */
    public static final String SEARCH_LIMITS = "search_limits";
    public static final int SEARCH_LIMITS_FILE = 1;
    public static final int SEARCH_LIMITS_DISCUSS = 2;
    public static final int SEARCH_LIMITS_CONTACT = 3;

    public static final int USER_PHONE_MAX_LENGTH = 20;
    public static final int USER_NAME_MAX_LENGTH = 32;
    public static final int USER_NAME_LEAST_LENGTH = 2;

    public static final String LINK_SHARE_ACTION = "shareAction";
    public static final String LINK_SHARE_TITLE = "shareTitle";

    public static final String GKNOTE_URI = "gknote_uri";
    public static final String MDNOTE_URI = "mdnote_uri";
    public static final String GKNOTE_EDIT = "gknote_edit";
    public static final String FILEMODIFY_URI = "filemodify_uri";
    public static final int MEMBERS_LIMIT_SIZE = 500;
    /**
     * Defined from MEMBERS_LIMIT_SIZE, so both limits stay at 500 together, and changing the
     * member limit also changes the group limit.
     */
    public static final int GROUPS_LIMIT_SIZE = MEMBERS_LIMIT_SIZE;

    //创建网盘限制名字长度
    public static final int LIB_NAME_MAX_LENGTH = 20;
    /**
     * These three limits are all defined from LIB_NAME_MAX_LENGTH, so each currently equals 20 and
     * follows any change made to the library name limit.
     */
    public static final int COLLECT_NAME_MAX_LENGTH = LIB_NAME_MAX_LENGTH;
    public static final int GROUP_NAME_MAX_LENGTH = LIB_NAME_MAX_LENGTH;
    public static final int DIALOG_TOPIC_MAX_LENGTH = LIB_NAME_MAX_LENGTH;

    /**
     * The products are evaluated in int and then widened to long. For example, 1024 * 1024 * 20 is
     * 20,971,520 bytes, or 20 MiB. The largest value, 100 MiB, is 104,857,600, still well under
     * the int maximum, so none of the three products overflows.
     */
    public static final long PREVIEW_FILE_TYPE_IMAGE_SIZE_LIMIT = 1024 * 1024 * 20;
    public static final long PREVIEW_FILE_TYPE_TXT_SIZE_LIMIT = 1024 * 1024 * 10;
    public static final long PREVIEW_FILE_TYPE_DOC_SIZE_LIMIT = 1024 * 1024 * 100;

    /**
     * Like APPLICATION_PACKAGE_NAME, this field has no initializer and holds null until some code
     * assigns it.
     */
    public static String ACCOUNT_TYPE;

    public static final int ORG_TYPE_ENT_PERSONAL = 20;
    public static final int YUNKU_PRODUCT_TYPE = 100;
    public static final int DIALOG_MESSAGE_INVING_MEMBERS_LIMIT = 1000;

    public static final int CONTACT_MEMBERS_SEARCH_LIMIT_SIZE = 100;

    /**
     * The declaration order here differs from the value order. Each value matches a position in
     * FUNCTION_IMAGE_RES: remind 0, file 1, gallery 2, photos 3.
     */
    public static final int CHAT_FUNCTION_REMIND = 0;
    public static final int CHAT_FUNCTION_FILE = 1;
    public static final int CHAT_FUNCTION_DRAWING = 4;
    public static final int CHAT_FUNCTION_GALLERY = 2;
    public static final int CHAT_FUNCTION_PHOTOS = 3;


    /**
     * Drawable resource ids listed in index order remind, file, gallery, photos. Final fixes only
     * the array reference, so any code can still overwrite an element.
     */
    public static final int[] FUNCTION_IMAGE_RES = {R.drawable.chat_add_function_item_remind_btn,
            R.drawable.chat_add_function_item_file_btn,
            R.drawable.chat_add_function_item_gallery_btn, R.drawable.chat_add_function_item_photos_btn};

    /**
     * Lock handling values are strings compared by content; a caller must use these constants
     * exactly, since any difference in case or spelling fails to match.
     */
    public static final String LOCK_HANDLE_CHANGE = "lockchange";
    public static final String LOCK_HANDLE_CLOSE = "lockclose";
    public static final String LOCK_HANDLE_PATTERN_TO_NUMBER = "pattern_to_number";

    public static final String STATUS_NUMBER_PWD = "number_pwd_status";
    public static final String SCREEN_PSW_SHUT_DOWN = "screen_psw_close";
    public static final String LOCK_MODE = "lockmode";
    public static final String LOCK_PATTERN_NO_TITLE = "lock_pattern_no_title";
    /**
     * Pattern steps are numbered 1 to 4, covering create and compare, each in a plain form and a
     * change form.
     */
    public static final int MY_CREATE_PATTERN = 1;
    public static final int MY_COMPARE_PATTERN = 2;
    public static final int MY_CHANGE_COMPARE_PATTERN = 3;
    public static final int MY_CHANGE_CREATE_PATTERN = 4;

    /**
     * New-dialog types and dialog-select types are separate code sets that both start at 0. For
     * example, TYPE_NEW_DIALOG_FORWARD is 2 while TYPE_DIALOG_SELECT_FORWARD is 1, so compare a
     * value only against constants from its own set.
     */
    public static final int TYPE_NEW_DIALOG_NORMAL = 0;
    public static final int TYPE_NEW_DIALOG_PRIVATE = 1;
    public static final int TYPE_NEW_DIALOG_FORWARD = 2;
    public static final int TYPE_NEW_DIALOG_SHARE_FILE = 3;
    public static final int TYPE_DIALOG_SELECT_EXIST = 0;
    public static final int TYPE_DIALOG_SELECT_FORWARD = 1;
    public static final int TYPE_DIALOG_SELECT_SHARE_FILE = 2;

    /**
     * Remind member types are 0 for a dialog and 1 for a file remark; a caller would carry one of
     * them under the EXTRA_REMIND_MEMBER_TYPE key.
     */
    public static final int TYPE_REMIND_MEMBER_DIALOG = 0;
    public static final int TYPE_REMIND_MEMBER_FILE_REMARK = 1;

    /**
     * Folder actions are strings. Two of them, upload_file and upload_file_with_filehash, share a
     * prefix, so they must be matched with equals and not with startsWith.
     */
    public static final String FOLDER_ACTION_SELECT_FILE = "select_file";
    public static final String FOLDER_ACTION_COPY = "copy";
    public static final String FOLDER_ACTION_MOVE = "move";
    public static final String FOLDER_ACTION_UPLOAD_FILE = "upload_file";
    public static final String FOLDER_ACTION_UPLOAD_FILE_WITH_FILEHASH = "upload_file_with_filehash";

    /**
     * Sort types are 0 for file name, 1 for dateline and 2 for file size.
     */
    public static final int FILE_SORT_TYPE_FILENAME = 0;
    public static final int FILE_SORT_TYPE_DATELINE = 1;
    public static final int FILE_SORT_TYPE_FILESIZE = 2;

    public static final int SHORT_CUT_FILE_TYPE_FAVORITE = 1;
    public static final int SHORT_CUT_FILE_TYPE_LIB = 2;
    public static final int SHORT_CUT_FILE_TYPE_FOLDER = 3;

    /**
     * Top-level page indices run 0 to 3. The sub-page sets below restart at 0 within each set, so
     * PAGE_FILE_LIBRARY, PAGE_DEPARTMENT and PAGE_MESSAGE_REMIND all equal 1 and mean something
     * only within their own set.
     */
    public static final int PAGE_MESSAGE = 0;
    public static final int PAGE_FILE = 1;
    public static final int PAGE_CONTACT = 2;
    public static final int PAGE_SETTING = 3;
    public static final int PAGE_MESSAGE_COLLECT = 0;
    public static final int PAGE_MESSAGE_REMIND = 1;
    public static final int PAGE_FILE_RECENT = 0;
    public static final int PAGE_FILE_LIBRARY = 1;
    public static final int PAGE_DEPARTMENT = 1;
    public static final int PAGE_MEMBER = 0;

    //app引导页
    public static final int PAGE_APP_LEADER_FIRST = 0;
    /**
     * Guide pages run 0 to 3 in order, with the first page declared on the line above.
     */
    public static final int PAGE_APP_LEADER_SECOND = 1;
    public static final int PAGE_APP_LEADER_THIRD = 2;
    public static final int PAGE_APP_LEADER_FOURTH = 3;

    public static final int PAGE_CONTACT_COMMON = 0;
    public static final int PAGE_CONTACT_COMPANY = 1;
    public static final int PAGE_CONTACT_MEMBER = 2;

    public static final int HANDLE_TYPE_OPEN = 0;
    public static final int HANDLE_TYPE_OPEN_IGNORE_THIS_APP = 1;
    public static final int HANDLE_TYPE_SEND = 2;
    public static final int HANDLE_TYPE_CACHE = 3;
    public static final int HANDLE_TYPE_SAVE_TO_GALLERY = 5;

    public static final int PAGE_MESSAGE_ARRANGEMENT_FILE = 0;
    public static final int PAGE_MESSAGE_ARRANGEMENT_LINK = 1;
    public static final int PAGE_MESSAGE_ARRANGEMENT_COLLECT = 2;
    public static final int PAGE_MESSAGE_ARRANGEMENT_REMIND = 3;
    public static final String PROGRESS_DIALOG_STATUS_COMPLETE = "status_complete";

    /**
     * A normal member has state 1 and a disabled member has state 0; any other value matches
     * neither constant.
     */
    public static final int STATE_ENT_MEMBER_NORMAL = 1;
    public static final int STATE_ENT_MEMBER_DISABLE = 0;

    //注册企业审核模式（如果是7则为注册功能审核模式）
    public static final int CHECK_MODE_PUBLISH = 7;

    public static final int SHARE_FILE_MAX_SIZE = 30;
    public static final int CONTACT_ENABLE_MANAGE_ALL_MEMBERS = 0;

    /**
     * Non-final, so an assignment anywhere changes the scheme seen by every later reader of this
     * field.
     */
    public static String PROTOCOL_SCHEME = "ykp://";

    public static final int ACTION_TYPE_UPLOAD = 3;

    /**
     * Filled in the first static block below, this map links a permission key to a string resource
     * id. HashMap.get returns null for an unknown key, and unboxing that null into an int throws
     * NullPointerException.
     */
    public static final HashMap<String, Integer> PERMISSION_MAP = new HashMap<String, Integer>();

    /**
     * Gives each permission key a rank from 0 to 5, so a list of keys can be sorted by get(key).
     * It holds six keys while PERMISSION_MAP holds five, so file_sync has a rank but
     * PERMISSION_MAP.get of file_sync returns null.
     */
    public static final HashMap<String, Integer> PERMISSION_ORDER_MAP;

    /**
     * contains and indexOf on this list scan it linearly and compare with equals. An int argument
     * is therefore autoboxed and matched by value, not by identity.
     */
    public static final ArrayList<Integer> RESOURCE_INVALID_CODES;

    /**
     * SparseArray keyed by primitive int. get returns null for a key it does not hold, or returns
     * the fallback given to get(key, default).
     */
    public static final SparseArray<Integer> DOWNLOAD_TYPE_MAP;

    static{
        // Each put stores an R.string id under a permission key. Putting the same key a second
        // time would replace the earlier id.
        PERMISSION_MAP.put("file_preview", R.string.folder_permission_preview);
        PERMISSION_MAP.put("file_read", R.string.folder_permission_download);
        PERMISSION_MAP.put("file_write", R.string.folder_permission_editor);
        PERMISSION_MAP.put("file_delete", R.string.folder_permission_del);
        PERMISSION_MAP.put("file_link", R.string.folder_permission_link);
    }

    static{
        // A static final field may be assigned in a static initializer instead of at its
        // declaration, as long as it is assigned exactly once. RESOURCE_INVALID_CODES and
        // DOWNLOAD_TYPE_MAP follow the same rule in their own blocks.
        PERMISSION_ORDER_MAP = new HashMap<>();
        PERMISSION_ORDER_MAP.put("file_preview", 0);
        PERMISSION_ORDER_MAP.put("file_read", 1);
        PERMISSION_ORDER_MAP.put("file_write", 2);
        PERMISSION_ORDER_MAP.put("file_delete", 3);
        PERMISSION_ORDER_MAP.put("file_link", 4);
        PERMISSION_ORDER_MAP.put("file_sync", 5);
    }

    // 表示资源已无法访问的错误码
    static{
        // ArrayList keeps the insertion order, but lookups go by value, so the order of these
        // codes does not affect whether a code is found.
        RESOURCE_INVALID_CODES = new ArrayList<>();
        RESOURCE_INVALID_CODES.add(40323);
        RESOURCE_INVALID_CODES.add(403);
        RESOURCE_INVALID_CODES.add(404);
        RESOURCE_INVALID_CODES.add(40310);
        RESOURCE_INVALID_CODES.add(40310);
        RESOURCE_INVALID_CODES.add(40402);
    }

    static {
        // Each key maps to itself; for example, get(1) returns 1, while get(2) returns null.
        DOWNLOAD_TYPE_MAP = new SparseArray<>();
        DOWNLOAD_TYPE_MAP.put(0, 0);
        DOWNLOAD_TYPE_MAP.put(1, 1);
    }
}
