/*
 * Holds static constants for the SDK: logging settings, sync page sizes and interval, FinalBitmap
 * cache limits, input length limits, and the keys used in the user and global preference stores.
 * Two helpers build per-user file names from a user id. Derived values work out as follows: the
 * sync interval is 300000 ms, the disk cache is 104857600 bytes, and a single image file is 524288
 * bytes. Keys prefixed g_key_ are global and u_key_ are per user, as the key comments state.
 */
package com.sellelor.tasksdk.common.config;

/** 本地配置信息 */
public class LocalConfig {
    private final static String TAG = LocalConfig.class.getSimpleName();

    /** 用户数据库及配置文件名后缀（userId_ts） */
    public static final String USER_PREF_SUFFIX = "_ts";

    /**
     * 获取用户数据库名称
     *
     * @param userId 用户id
     * @return 数据库完整名称
     */
    public static final String getUserDBName(long userId) {
        // For userId 42 this gives "42_ts.db". The long is written in decimal, and a negative id
        // keeps its minus sign.
        return userId + USER_PREF_SUFFIX + ".db";
    }

    /**
     * 获取用户配置文件名称
     *
     * @param userId 用户id
     * @return 用户配置文件名称（userId_ts）
     */
    public static final String getUserPrefName(long userId) {
        // Uses the same base as the database name without the extension, e.g. "42_ts" for userId
        // 42, so one user's preference file and database share a prefix.
        return userId + USER_PREF_SUFFIX;
    }

    /** 日志等级 */
    public static final int LOG_LEVEL = 3;
    /** 日志区分标识 */
    public static final String LOG_PREFIX = "TS->";
    /** 日志文件前缀 */
    public static final String LOG_FILE_PREFIX = "TASK_";
    /** 日志文件保存天数 */
    public static final int LOG_FILE_SAVE_DAYS = 3;
    /** 待办同步广播 */
    public static final String ACTION_SYNC_DATA = "com.sellelor.task.action.sync";
    /** 最大分页加载数 */
    public static final int SYNC_DOWN_PAGE_COUNT = 200;
    public static final int SYNC_UP_PAGE_COUNT = 20;
    /**
     * SYNC_UP_PAGE_COUNT and this value are item counts, much smaller than the 200 used for
     * downloading.
     */
    public static final int SYNC_MSG_PAGE_COUNT = 10;

    /** 同步数据时间间隔(ms) */
    public static final int SYNC_DATA_INTERVAL = 5 * 60 * 1000;
    /** 好友头像列表最大加载个数 */
    public static final int LOAD_ATTEN_BAR_PAGE_COUNT = 4;
    /** 单次加载标签任务的最大数 */
    public static final int LOAD_TAG_PAGE_COUNT = 1000;

    // final bitmap框架显示相关配置
    /** 磁盘最大内存空间（bytes） 100M */
    public static final int BITMAP_DISKCACHE_SIZE = 100 * 1024 * 1024;
    /** 头像图片最大高度 */
    public static final int BITMAP_AVATAR_IMAGE_MAX_HEIGHT = 80;
    /** 头像图片最大宽度 */
    public static final int BITMAP_AVATAR_IMAGE_MAX_WIDTH = 80;
    /** 内存缓存比例值(0-1) */
    public static final float BITMAP_MEMORYCACHE_PERCENT = 0.15f;
    /** 单个图片最大存储空间 */
    public static final int BITMAP_SINGLE_FILE_MAX_SIZE = 512 * 1024;
    /** 标题字数最大输入数 */
    public static final int TASK_NAME_MAX_LENGTH = 100;
    /** 任务描述字数最大输入数 */
    public static final int TASK_DESC_MAX_LENGTH = 500;
    /** 快速点击检查时间 */
    public static final int FAST_CLICK_CHECK_TIME = 1000;

    /** 子任务标题最大输入字数 */
    public static final int SUBTASK_NAME_MAX_LENGTH = 100;

    /** 评论内容最大输入字数 */
    public static final int COMMENT_CONTENT_MAX_LENGTH = 500;

    /** sharepreference 表中存储最后活动的用户ID和session id的KEY */
    public static final String PREF_G_KEY_LAST_USER_ID = "g_key_last_user_id";

    /**
     * Global key stored alongside PREF_G_KEY_LAST_USER_ID, so both survive a switch of the
     * per-user store.
     */
    public static final String PREF_G_KEY_LAST_USER_SESSIONID = "g_key_last_user_sessionid";

    /** 搜索导航引导是否已经提示过（u=user,g=global） */
    public static final String PREF_U_KEY_ALREADY_GUIDE_SEARCH = "u_key_already_guide_search";

    /** 用户是否加入过组织或者添加过联系人,true:标识加入或添加过 */
    public static final String PREF_U_KEY_ALREAD_USE_ORGANIZATION_ADD = "u_key_already_use_orgnization_add";

    /** 用户是否进行了首次使用引导 */
    public static final String PREF_U_KEY_ALREADY_GUIDE_FIRSTUSE = "u_key_already_guide_first_use";

    /** 收件箱导航提示是否已经指出过 */
    public static final String PREF_U_KEY_ALREADY_GUIDE_INBOX = "u_key_already_guide_inbox";

    /** 用户是否已经提示过创建任务中关联终端引导提示 */
    public static final String PREF_U_KEY_ALREADY_GUIDE_RELEVANCE = "u_key_already_guide_relevance";

    /**
     * A per-user flag key in the same u_key_already_guide_ family as the other guide flags.
     */
    public static final String PREF_U_KEY_ALREADY_GUIDE_TAG_USE = "u_key_already_guide_tag_use";

    /** 子任务引导是否已经提示过 */
    public static final String PREF_U_KEY_ALREADY_GUIDE_SUBTASK = "u_key_already_guide_subtask";

    /**
     * A per-user key, so each user's preference file keeps its own last sync time.
     */
    public static final String PREF_U_KEY_LAST_SYNC_TIME = "u_key_last_sync_time";

    /**
     * Read by SystemInit.needReInitData as a long and compared with a millisecond time, so values
     * stored under this key are expected in milliseconds.
     */
    public static final String PREF_U_KEY_LAST_LOGIN_TIME = "u_key_last_login_time";

    /** 用户第一次或者重大迭代引导 **/
    public static final String PREF_U_KEY_LAST_GUIDE_VERSION = "u_key_last_guide_version";

    /** 终端任务附件名称最大长度 */
    public static final int ATTACH_NAME_MAX_LENGTH = 50;

    /** 任务标签名称最大长度 */
    public static final int MF_NAME_MAX_LENGTH = 40;

    /** 文件夹名称最大长度 */
    public static final int FOLDER_NAME_MAX_LENGTH = 40;
}
