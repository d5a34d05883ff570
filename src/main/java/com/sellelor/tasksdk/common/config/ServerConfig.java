/*
 * Chooses server addresses and holds the request, response, path and header constants for the task
 * gateway. The task server URL comes from an explicit override when one is set, and otherwise from
 * the current environment, which starts as ENV_DEV. getTaskUrl appends an action path to that
 * base. The file transfer URL prefers the cached user's fserverUrl and otherwise picks a fixed
 * test or online host by environment. env and taskServerUrl are static state shared by every
 * caller.
 */
package com.sellelor.tasksdk.common.config;

import android.text.TextUtils;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.User;

/**
 * Title: 服务器配置
 * <p>
 */
public class ServerConfig {
    private static final String TAG = ServerConfig.class.getSimpleName();

    /**
     * Starts as ENV_DEV, so until setEnv is called the task URL is the dev host.
     */
    private static ServerEnv env = ServerEnv.ENV_DEV;
    /**
     * An override that takes precedence over env in getTaskServerUrl. TextUtils.isEmpty treats an
     * empty string the same as null.
     */
    private static String taskServerUrl = null;

    /**
     * 任务服务器域名
     */
    public static final String SERVER_URL_TEST = "https://testtodo.example/taskserver";
    public static final String SERVER_URL_ONLINE = "https://todo.example/taskserver";
    /**
     * 开发环境域名
     */
    public static final String SERVER_URL_DEV = "https://devcloud.example/taskserver";

    /**
     * 获取任务服务器地址
     *
     * @return
     */
    public static String getTaskServerUrl() {
        // The override is checked first, so once a non-empty override is set, changing env no
        // longer changes the task URL. isDevEnv and the related checks still follow env.
        if (!TextUtils.isEmpty(taskServerUrl)) {
            return taskServerUrl;
        }

        if (ServerEnv.ENV_DEV.equals(env)) {
            return SERVER_URL_DEV;
        } else if (ServerEnv.ENV_TEST.equals(env)) {
            return SERVER_URL_TEST;
        } else if (ServerEnv.ENV_ONLINE.equals(env)) {
            return SERVER_URL_ONLINE;
        }
        // Reached for ENV_BETA, which has no URL constant, and for a null env. The caller then
        // receives null.
        LogUtil.e(TAG, "unknown env: %s", env);
        return null;
    }

    /**
     * 获取CAS服务器地址
     *
     * @return
     */
    public static String getCasServerUrl() {
        return null;
    }

    /**
     * 获取当前系统环境
     *
     * @return
     */
    public static ServerEnv getEnv() {
        return env;
    }

    /**
     * 设置当前系统环境
     *
     * @param e         任务服务器环境
     */
    public static void setEnv(ServerEnv e, String taskServerUrl) {
        // env is always replaced, but the override is replaced only by a non-empty URL, so passing
        // null keeps an earlier override in force. setTaskServerUrl(null) clears it.
        env = e;
        if (!TextUtils.isEmpty(taskServerUrl)) {
            ServerConfig.taskServerUrl = taskServerUrl;
        }
    }

    /**
     * 设置任务服务器地址
     *
     * @param taskServerUrl
     */
    public static void setTaskServerUrl(String taskServerUrl) {
        // Unlike setEnv, this accepts null or empty, which clears the override so that env decides
        // again.
        ServerConfig.taskServerUrl = taskServerUrl;
    }

    /**
     * 是否为测试环境
     *
     * @return
     */
    public static boolean isTestEnv() {
        return ServerEnv.ENV_TEST.equals(env);
    }

    /**
     * 是否为开发环境
     *
     * @return
     */
    public static boolean isDevEnv() {
        return ServerEnv.ENV_DEV.equals(env);
    }

    /**
     * 是否为线上环境
     *
     * @return
     */
    public static boolean isOnlineEnv() {
        return ServerEnv.ENV_ONLINE.equals(env);
    }

    /**
     * 根据接口路径拼接任务服务器url
     *
     * @param serverPath 接口路径
     * @return
     */
    public static String getTaskUrl(String serverPath) {
        return getTaskServerUrl() + serverPath;
    }

    /**
     * 获取文件转传服务器地址
     *
     * @return
     */
    public static String getFSServerUrl() {
        // The cached user may be null. In that case, or when fserverUrl is empty, the host is
        // chosen by environment below.
        User user = CacheManager.instance().getUser();
        String serverUrl;
        if (user != null && !TextUtils.isEmpty(user.fserverUrl)) {
            // 使用用户信息中的文件转传服务器地址
            return user.fserverUrl;
        }

        // 内网测试环境
        if (isDevEnv() || isTestEnv()) {
            // Dev and test share this single host.
            serverUrl = "http://testcloud.example:80/ucfserver";
        } else {
            // Reached for ENV_ONLINE and also for ENV_BETA or a null env, since only dev and test
            // are checked above.
            serverUrl = "http://oncloud.example:80/ucfserver";
        }
        return serverUrl;
    }

    /** 任务网关请求参数 */
    // 请求参数key
    public static final String REQUEST_LAST_SYNC_TIME = "last_sync_time";
    public static final String REQUEST_START_TIME = "start_time";
    public static final String REQUEST_END_TIME = "end_time";
    public static final String REQUEST_IS_COMPLETE = "is_complete";
    /**
     * RETURN_DATA_TYPE further down uses the same "data_type" string on the response side.
     */
    public static final String REQUEST_DATA_TYPE = "data_type";
    public static final String REQUEST_DATA_ID = "data_id";
    public static final String REQUEST_COUNT = "count";
    public static final String REQUEST_LAST_TASK_ID = "last_task_id";
    public static final String REQUEST_TASK_ID = "task_id";
    public static final String REQUEST_MF_ID = "mf_id";
    public static final String REQUEST_USER_IDS = "user_ids";
    public static final String REQUEST_PAGE = "page";
    public static final String REQUEST_TAG_KEYWORD = "key_word";
    /**
     * Holds the same "task_id" string as REQUEST_TASK_ID, so both constants name one request
     * parameter.
     */
    public static final String REQUEST_TAG_LAST_TASK_ID = "task_id";
    public static final String REQUEST_CONTACTER_ID = "contacter_id";
    public static final String REQUEST_CONTACTER_IDS = "contacter_ids";

    /** 任务消息相关请求 */
    public static final String REQUEST_MF_NAME = "mf_name";
    public static final String REQUEST_MF_MEM_IDS = "member_ids";
    public static final String REQUEST_MF_MANAGER_ID = "manager_id";
    public static final String REQUEST_MF_IS_COPY_MEM = "is_copy_member";
    public static final String REQUEST_MF_TASK_IDS = "task_ids";
    public static final String REQUEST_MF_THIRD_TYPE = "third_type";
    public static final String REQUEST_MF_THIRD_ID = "third_id";

    // 任务返回相关key
    public static final String RETURN_SUCCESS_DATA = "success_data";
    public static final String RETURN_FAILED_DATA = "failed_data";
    public static final String RETURN_TOTAL_COUNT = "total_count";
    public static final String RETURN_TOTAL = "total";
    public static final String RETURN_DATA_LIST = "data_list";
    public static final String RETURN_TASK_LIST = "task_list";
    public static final String RETURN_DATA_TYPE = "data_type";
    public static final String RETURN_DATA = "data";
    public static final String RETURN_EVENT_LIST = "event_list";
    public static final String RETURN_MSG = "msg";

    /** 任务消息相关返回 */
    public static final String RETURN_SEND_SCOPE = "send_scope";
    public static final String RETURN_MF_MEM_LIST = "mf_mem_list";
    public static final String RETURN_MANIFEST = "manifest";
    public static final String RETURN_CONTACTER_LIST = "contacter_list";
    public static final String RETURN_UPDATA_TYPES = "update_types";

    public static final String RETURN_MF_THIRD = "mf_third";

    // 任务SDK返回码key
    public static final String RETURN_CODE = "code";
    /**
     * Along with RETURN_CODE above, these key strings share names with ReturnData's requestId and
     * timestamp fields.
     */
    public static final String RETURN_REQUEST_ID = "request_id";
    public static final String RETURN_TIMESTAMP = "timestamp";
    public static final String RETURN_ACTION_LIST = "action_list";

    // 搜索
    public static final int SEARCH_IS_NOT_COMPLETE = 0;
    public static final int SEARCH_IS_COMPLETE = 1;
    /**
     * The three search values are 0 for not complete, 1 for complete and -1 for all. -1 lies
     * outside the 0/1 pair, so it cannot be confused with either.
     */
    public static final int SEARCH_IS_ALL = -1;

    public static final int SEND_SCOPE_TASK = 0;
    /**
     * The send scope values are 0 for a task and 1 for a manifest.
     */
    public static final int SEND_SCOPE_MANIFEST = 1;

    // 接口版本号
    public static final int SMARTMF_INTERFACE_VERSION = 2;
    /**
     * Interface versions are plain ints, separate from the ServerEnv codes.
     */
    public static final int TASK_INTERFACE_VERSION = 4;

    /** 服务端接口路径 */
    // 个人登录
    public static final String ACTION_USER_LOGIN = "/user/authorize";
    public static final String ACTION_USER_PERMISSIONS = "/user/permission";
    // 个人登出
    public static final String ACTION_USER_LOGOUT = "/user/logout";

    // 同步任务
    public static final String ACTION_BATCH_SYNC = "/batch/sync";
    // 获取任务详情
    public static final String ACTION_TASK_INFO = "/task/info";
    // 获取资料库文件列表
    public static final String ACTION_FILE_LIST = "/file/list";
    public static final String ACTION_TASK_RELEVANCE_INFO = "/task/releinfo";
    // 任务消息列表
    public static final String ACTION_MSG_LIST = "/msg/list";
    // 发送消息
    public static final String ACTION_MSG_SEND = "/msg/send";
    // 消息撤销
    public static final String ACTION_MSG_REVOCATION = "/msg/revocation";
    // 第三方创建
    public static final String ACTION_MF_THIRD_CREATE = "/third/create";
    public static final String ACTION_TAG_TASK_LIST = "/task/listbytag";
    // 获取任务消息相关
    public static final String ACTION_MSG_LAST = "/msg/last";
    public static final String ACTION_MF_THIRD_QUERY = "/third/query";

    // 根据任务id列表创建标签
    public static final String ACTION_MF_CREATE_BY_TASKS = "/mf/createbytasks";
    // 同步标签信息
    public static final String ACTION_MF_SYNC = "/mf/sync";
    // 修改消息播放状态
    public static final String ACTION_MSG_PLAY_STATE_CHANGE = "/msg/ackplay";
    public static final String ACTION_TASK_RECYCLE_CLEAN = "/task/recycle/clear";
    // 获取归档任务列表
    public static final String ACTION_TASK_ARCHIVE_LIST = "/task/archivelist";
    // 获取联系人的任务和关联标签列表
    public static final String ACTION_CONTACTER_TASK_LIST = "/task/listbycontacter";
    // 获取联系人的已完成任务列表
    public static final String ACTION_CONTACTER_COMPLETE_LIST = "/task/completelistbycontacter";
    // 获取已完成任务列表
    public static final String ACTION_MF_COMPLETE_LIST = "/task/completelist";
    // 标记消息已读请求
    public static final String ACTION_MSG_ACKREAD = "/msg/ackread";
    // 根据msg_id 查找任务消息
    public static final String ACTION_MSG_LISTBYID = "/msg/listbyid";
    // 根据task_id 查找任务消息
    public static final String ACTION_MSG_LIST_BY_TASKID = "/msg/listbytaskid";
    // 获取 with task_id 的任务列表
    public static final String ACTION_MSG_TASKLIST = "/msg/tasklistbyid";

    // 按时间查询任务列表
    public static final String ACTION_TASK_LIST_BY_TIME = "/task/listbytime";
    // 未读消息数
    public static final String ACTION_MSG_UNREAD_COUNTS = "/msg/unreadcount";
    // 获取未读消息人列表
    public static final String ACTION_MSG_UNREAD_USER_LIST = "/msg/unreaduserlist";
    //获取未读消息会话
    public static final String ACTION_MSG_UNREAD_SESSIONS = "/msg/unreadsessions";
    // 获取未读消息变更
    public static final String ACTION_MSG_UNREAD_CHANGE = "/msg/unreadchange";

    // 获取未读消息人数
    public static final String ACTION_MSG_UNREAD_USER_COUNT = "/msg/unreadusercount";

    // 获取联系人列表
    public static final String ACTION_CONTACT_LIST = "/contacter/list";
    // 搜索范围
    public static final int SEARCH_SCOPE_TASK = 9;
    /**
     * Search scope codes: 9 for tasks and 91 for contacters.
     */
    public static final int SEARCH_SCOPE_CONTACTER = 91;

    // @我的消息列表
    public static final String ACTION_MSG_ATMSG_LIST = "/msg/atmsglist";
    // 清除@我的消息
    public static final String ACTION_MSG_ATMSG_DEL = "/msg/atmsgdel";

    // 获取联系人信息
    public static final String ACTION_CONTACT_PROFILE = "/contacter/profile";

    // 获取日历事件列表
    public static final String ACTION_TASK_CALENDAR_LIST = "/event/list";

    // 全局搜索
    public static final String ACTION_SEARCH_LIST = "/search/list";

    public static final String ACTION_FILE_INFO = "/file/info";

    // 任务网关公共头部key
    public static final String HEADER_USER_ID = "User-Id";
    public static final String HEADER_SESSION_ID = "Session-Id";
    /**
     * A single-letter header name, kept exactly as the gateway key string.
     */
    public static final String HEADER_INTERFACE_VERSION = "v";

    // 删除文件
    public static final String ACTION_FILE_DEL = "/file/del";

    // 获取任务统计结果
    public static final String ACTION_STAT_TASK = "/stat/task";
}
