package com.sellelor.uc.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.biz.settings.BBSConfig;
import com.sellelor.uc.biz.settings.CustomURLInfo;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.VersionInfo;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfInviteMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfSummaryMessageId;

/**
 * 全局常量与服务器地址拼接
 * 服务器基地址来自当前环境（UC_CURRENT_ENV_SERVER，保存在uc_current_env_key）和登录返回的集群地址
 */
public class Constants {

    // 会话类型: 高16位为消息的应用id(AppId), 低16位区分同一应用下的会话
    public static final int SESSION_TYPE_SINGLECHAT = 0x00010001;
    public static final int SESSION_TYPE_GRPCHAT = 0x00010002;
    public static final int SESSION_TYPE_CLUCHAT = 0x00010003;
    public static final int SESSION_TYPE_CONFERENCE = 0x000B0001;
    public static final int SESSION_TYPE_SYSTEM = 0x00050001;
    public static final int SESSION_TYPE_ORGANIZE = 0x00060001;
    public static final int SESSION_TYPE_AUDIOCHAT = 0x000C0001;
    public static final int SESSION_TYPE_APPLY = 0x000E0001;
    public static final int SESSION_TYPE_CONF_SHARE = 0x000A0001;
    public static final int SESSION_TYPE_REMIND = 0x00050002;
    public static final int SESSION_TYPE_CLOUDCHAT = 0x00010004;
    public static final int SESSION_TYPE_TODO_TASK = 0x00100001;
    public static final int SESSION_TYPE_ROOM_MANAGER = 0x00120001;

    // 联系人在线状态
    public static final int CONTACTER_STATE_OFFLINE = 0;
    public static final int CONTACTER_STATE_ONLINE = 1;

    // 首次同步状态：未更新
    public static final int DATA_UPDATE_NOT = 0;

    public static final String EXTRA_PATH = "extra_path";

    // 相册ID
    public static final int CAMERA_BUCKET_ID = getBucketId("/DCIM/Camera");
    public static final int MEDIA100_BUCKET_ID = getBucketId("/DCIM/100MEDIA");
    public static final int DOWNLOAD_BUCKET_ID = getBucketId("/Download");

    // 会议消息类型（protocoltype << 16 | protocolid）
    public static final int[] CONFMSG_TYPE_INVITE_ALERT_CANCEL = {
            confMsgType(ConfMessageType.ConfInviteMsg.getValue(), ConfInviteMessageId.IQInvite.getValue()),
            confMsgType(ConfMessageType.ConfAlertMsg.getValue(), ConfInviteMessageId.IQInvite.getValue()),
            confMsgType(ConfMessageType.ConfCancelMsg.getValue(), ConfInviteMessageId.IQInvite.getValue())};
    public static final int[] CONFMSG_TYPE_RECEIVE_REJECT = {
            confMsgType(ConfMessageType.ConfInviteMsg.getValue(), ConfInviteMessageId.IQReceive.getValue()),
            confMsgType(ConfMessageType.ConfInviteMsg.getValue(), ConfInviteMessageId.IQReject.getValue())};
    public static final int[] CONFMSG_TYPE_CONF_SUMMARY = {
            confMsgType(ConfMessageType.ConfSummaryMsg.getValue(), ConfSummaryMessageId.SummaryCreate.getValue()),
            confMsgType(ConfMessageType.ConfSummaryMsg.getValue(), ConfSummaryMessageId.SummaryUpdate.getValue())};
    public static final int[] CONFMSG_DOC = {
            confMsgType(ConfMessageType.ConfUploadMsg.getValue(), 1),
            confMsgType(ConfMessageType.ConfDelDocMsg.getValue(), 1)};
    public static final int[] CONFMSG_TYPE_CHAT = {
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.TextType.getValue()),
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.MediaType.getValue()),
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.EmojiMsg.getValue()),
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.LinkShareMsg.getValue()),
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.MessageForward.getValue()),
            confMsgType(ConfMessageType.ConfChatMsg.getValue(), ConfChatMessageId.CloudFileCreate.getValue())};

    // 消息提示音
    public static final int[] sound_res_id = {R.raw.msg_sound_1, R.raw.msg_sound_2, R.raw.msg_sound_3, R.raw.msg_sound_4};

    // 运行期设置
    public static boolean CHATVOICE_EARPHONE_SWITCH = false;
    public static boolean CHATNOTICE_SOUND_SWITCH = true;
    public static boolean CHATNOTICE_VIBRATE_SWITCH = true;
    public static int CHATNOTICE_SOUND_RESID = sound_res_id[0];
    public static int CHAT_TEXTSIZE_RESID = R.dimen.ChatMiddleTextSize;

    // 0：未登录，1：登录中，2：已登录
    public static int USER_LOGIN_STATE = 0;

    public static VersionInfo vInfo;

    // 当前环境的服务器域名
    public static String UC_CURRENT_ENV_SERVER = "uc-cloud.example";
    // 集群地址不可用时的备用地址
    public static String UC_CURRENT_SERVER_IP;

    private static String clusterServerUrl;
    private static CustomURLInfo urlInfo;

    private static final String UCC_PATH = "/uccserver/uccapi";
    private static final String EXTAPI_PATH = "/extapi";
    private static final String UNIFORM_PATH = "/uniform/rs";
    private static final String UNIFORM_EXCHANGE_PATH = "/uniform/rs/exchange";
    private static final String UNIFORM_ROOM_PATH = "/uniform/rs/room";
    private static final String UNIFORM_ADIN_PATH = "/uniform/rs/adin";
    private static final String BBS_PATH = "/bbsapp";
    private static final String UPGRADE_PATH = "/upgrade";

    private static int confMsgType(int protocolType, int protocolId) {
        return (protocolType << 16) | protocolId;
    }

    private static int getBucketId(String dir) {
        return (android.os.Environment.getExternalStorageDirectory().toString() + dir).toLowerCase().hashCode();
    }

    public static int getVoiceResId(int index) {
        if (index < 0 || index >= sound_res_id.length) {
            return sound_res_id[0];
        }
        return sound_res_id[index];
    }

    /**
     * 从本地设置加载聊天、提醒相关的全局开关
     */
    public static void initStaticSettingsInfo(Context context) {
        CHATVOICE_EARPHONE_SWITCH = AppFactory.getSettingDAO().getValue("chat_earphone_switch", false);
        CHATNOTICE_SOUND_SWITCH = AppFactory.getSettingDAO().getValue("msgnotice_sound_switch", true);
        CHATNOTICE_VIBRATE_SWITCH = AppFactory.getSettingDAO().getValue("msgnotice_vibrate_switch", true);
        Integer voice = AppFactory.getSettingDAO().getVoiceValue("msgnotice_sound", false);
        CHATNOTICE_SOUND_RESID = getVoiceResId(voice == null ? 0 : voice - 1);
        String fontSize = AppFactory.getSettingDAO().getStringValue("chat_fontsize");
        if ("0".equals(fontSize)) {
            CHAT_TEXTSIZE_RESID = R.dimen.ChatLargeTextSize;
        } else if ("2".equals(fontSize)) {
            CHAT_TEXTSIZE_RESID = R.dimen.ChatSmallTextSize;
        } else {
            CHAT_TEXTSIZE_RESID = R.dimen.ChatMiddleTextSize;
        }
    }

    public static void clearCache() {
        urlInfo = null;
    }

    public static boolean isOnlineEnv() {
        return "bee.example".equalsIgnoreCase(UC_CURRENT_ENV_SERVER);
    }

    public static boolean isTestEnv() {
        return "testcloud.example".equalsIgnoreCase(UC_CURRENT_ENV_SERVER);
    }

    public static void setUrlInfo(CustomURLInfo info) {
        urlInfo = info;
    }

    public static CustomURLInfo getUrlInfo() {
        return urlInfo;
    }

    public static void setClusterServerUrl(String url) {
        clusterServerUrl = url;
    }

    /**
     * 集群地址：登录返回的集群地址，没有时取当前环境的服务器
     */
    public static String getClusterServerUrl() {
        if (!TextUtils.isEmpty(clusterServerUrl)) {
            return clusterServerUrl;
        }
        return "https://" + UC_CURRENT_ENV_SERVER;
    }

    public static String getClusterHost() {
        String host = Uri.parse(getClusterServerUrl()).getHost();
        return host == null ? UC_CURRENT_ENV_SERVER : host;
    }

    public static String getNginxClusterHost() {
        return UC_CURRENT_ENV_SERVER;
    }

    /**
     * 去掉地址中的路径，只保留协议、主机和端口
     */
    public static String correctURLNotContainPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String fullUrl = url.contains("://") ? url : "https://" + url;
        Uri uri = Uri.parse(fullUrl);
        if (uri.getHost() == null) {
            return fullUrl;
        }
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
    }

    private static String getBaseUrl(boolean isHttps) {
        if (!TextUtils.isEmpty(clusterServerUrl)) {
            return clusterServerUrl;
        }
        return (isHttps ? "https://" : "http://") + UC_CURRENT_ENV_SERVER;
    }

    private static String withScheme(String domain, boolean isHttps) {
        if (domain.contains("://")) {
            return domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        }
        return (isHttps ? "https://" : "http://") + domain;
    }

    public static String getUccServerUrl(String path, boolean isHttps) {
        return getBaseUrl(isHttps) + UCC_PATH + path;
    }

    /**
     * 登录前按帐号取已保存的集群地址
     */
    public static String getUccServerUrl(String userAccount, String path, boolean isHttps) {
        if (TextUtils.isEmpty(clusterServerUrl) && !TextUtils.isEmpty(userAccount)) {
            ReturnMessage rm = AppFactory.getDeviceDBHelper().queryHistoryAccount(userAccount);
            if (rm != null && rm.isSuccessFul() && rm.body instanceof HistoryAccount) {
                String serverUrl = ((HistoryAccount) rm.body).serverUrl;
                if (!TextUtils.isEmpty(serverUrl)) {
                    return correctURLNotContainPath(serverUrl) + UCC_PATH + path;
                }
            }
        }
        return getUccServerUrl(path, isHttps);
    }

    public static String getNginxServerUrl(String path, boolean isHttps) {
        return (isHttps ? "https://" : "http://") + getNginxClusterHost() + path;
    }

    public static String getSdkServerUrl(String path) {
        return getNginxServerUrl(path, true);
    }

    public static String getExtApiServerUrl(String path, boolean isHttps) {
        return getBaseUrl(isHttps) + EXTAPI_PATH + path;
    }

    public static String getPresenceServerUrl(String path) {
        return getBaseUrl(true) + UCC_PATH + path;
    }

    public static String getUniformUrl(String path, boolean isHttps) {
        return getBaseUrl(isHttps) + UNIFORM_PATH + path;
    }

    public static String getUniformExchangeUrl(String path, boolean isHttps) {
        return getBaseUrl(isHttps) + UNIFORM_EXCHANGE_PATH + path;
    }

    public static String getUniformRoomUrl(String path) {
        return getBaseUrl(true) + UNIFORM_ROOM_PATH + path;
    }

    public static String getUniformAdinUrl(String path) {
        return getBaseUrl(true) + UNIFORM_ADIN_PATH + path;
    }

    /**
     * 广播站地址：优先使用登录返回的bbs_config
     */
    public static String getBBSUrl(String path) {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        BBSConfig config = user == null ? null : user.bbsConfig;
        if (config != null && !TextUtils.isEmpty(config.httpsDomain)) {
            return withScheme(config.httpsDomain, true) + path;
        }
        if (config != null && !TextUtils.isEmpty(config.httpDomain)) {
            return withScheme(config.httpDomain, false) + path;
        }
        return getBaseUrl(true) + BBS_PATH + path;
    }

    /**
     * 文件服务器地址：登录返回的fs地址
     */
    public static String getFSServerUrl(String path, boolean isHttps) {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (user != null && !TextUtils.isEmpty(user.fsAddress)) {
            return withScheme(user.fsAddress, isHttps) + path;
        }
        return getBaseUrl(isHttps) + path;
    }

    public static String getP2PForwardServerUrls(Context context) {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        if (user == null || user.relayAddress == null) {
            return "";
        }
        return user.relayAddress;
    }

    public static String getUpgradeVersionUrl() {
        if (urlInfo != null && !TextUtils.isEmpty(urlInfo.upgradeVersionURL)) {
            return withScheme(urlInfo.upgradeVersionURL, true);
        }
        return getBaseUrl(true) + UPGRADE_PATH + "/check";
    }

    public static String getUpgradePackInfoUrl() {
        if (urlInfo != null && !TextUtils.isEmpty(urlInfo.upgradePackageURL)) {
            return withScheme(urlInfo.upgradePackageURL, true);
        }
        return getBaseUrl(true) + UPGRADE_PATH + "/packinfo";
    }

    public static String getUpgradeDownloadPath(String path, boolean isHttps) {
        if (path != null && path.contains("://")) {
            return path;
        }
        String base;
        if (urlInfo != null && !TextUtils.isEmpty(urlInfo.upgradeDownloadURL)) {
            base = withScheme(urlInfo.upgradeDownloadURL, isHttps);
        } else {
            base = getBaseUrl(isHttps);
        }
        if (path == null) {
            return base;
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * 应用页面地址，需要认证时附带帐号和会话
     */
    public static String getAppPageUrl(String url, String userAccount, String sessionId, boolean noAuth) {
        if (TextUtils.isEmpty(url) || noAuth) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? "&" : "?");
        sb.append("user_account=").append(Uri.encode(userAccount));
        sb.append("&session_id=").append(Uri.encode(sessionId));
        return sb.toString();
    }

    public static String getAppPageUrl(String url, String userAccount, String sessionId, boolean noAuth, int groupId,
            boolean isAuth) {
        String result = getAppPageUrl(url, userAccount, sessionId, noAuth);
        if (TextUtils.isEmpty(result)) {
            return result;
        }
        return result + (result.contains("?") ? "&" : "?") + "group_id=" + groupId + "&is_auth=" + (isAuth ? 1 : 0);
    }
}
