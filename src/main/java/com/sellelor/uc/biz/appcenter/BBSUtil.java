/*
 * Helpers for forum messages from one fixed sender app ID. They recognise such messages and read
 * forum fields (feed, forum and board IDs, the preview flag, any named property) out of the JSON
 * strings carried by three content kinds. They also build OA-type Message and SessionInfo objects
 * from forum data and append query parameters to detail URLs. Lookups go through
 * JSONUtil.getValueByKey, mostly via getPropertyByMsg, and the ID readers parse numbers through
 * StringUtil. Every method is static and the only field is the log tag;
 * updateSessionInfoByLastInfo and both buildCommentEnableValue overloads change the objects passed
 * in.
 */
package com.sellelor.uc.biz.appcenter;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.thrift.APICustomizedContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Map;

import org.json.JSONObject;

/**
 * Static helper holder with no instance state; the only field is the logging tag.
 */
@NBSInstrumented
public class BBSUtil
{
    private static final String TAG = "BBSUtil";

    /**
     * Forum messages are recognised by this sender app ID alone. The same literal is the sender
     * JID in both buildBBSMessage overloads and in buildBBSSessionInfo, and it is an input to
     * getBBSChatSessionID, so any change must be made in all of these places.
     */
    public static boolean isBBSAPPID(int appID) {
        return appID == 10488557;
    }

    public static long getBBSChatSessionID() {
        // The session ID comes from fixed inputs (the apply session type and the forum app ID), so
        // every forum message maps to the same chat session.
        return Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, 10488557);
    }

    public static boolean isBBSMsg(Message msg) {
        return isBBSAPPID(msg.getIdentify());
    }

    /**
     * 从OA信息中获取feed ID
     *
     * @param msg 目标消息
     * @return 返回feed ID，如果解析失败返回0
     */
    public static long getFeedIDByMsg(Message msg) {
        // 0 is also the "not found" result, so a caller cannot tell a missing feed_id from an
        // unparseable one or a real zero.
        long feedId = 0;
        if (msg == null) {
            LogUtil.e(TAG, "getFeedIDByMsg->invalid param of msg null");
        } else if (msg.content instanceof APIOAContent) {
            APIOAContent content = (APIOAContent) msg.content;
            // OA content keeps the feed ID in customizedData, while customized content keeps it in
            // data1. For example, customizedData {"feed_id":"42"} yields 42; an empty or absent
            // value leaves 0 and logs a warning.
            String feedIdString = JSONUtil.getValueByKey(content.customizedData, "feed_id");
            if (TextUtils.isEmpty(feedIdString) == false) {
                // 0 is passed as the fallback for a value that does not parse as a long.
                feedId = StringUtil.parseStringToLong(feedIdString, 0);
            } else {
                LogUtil.w(TAG, "getFeedIDByMsg->not found bbsId in data: %s", content.customizedData);
            }
        } else if (msg.content instanceof APICustomizedContent) {
            APICustomizedContent content = (APICustomizedContent) msg.content;
            String feedIdString = JSONUtil.getValueByKey(content.data1, "feed_id");
            if (TextUtils.isEmpty(feedIdString) == false) {
                feedId = StringUtil.parseStringToLong(feedIdString, 0);
            } else {
                LogUtil.w(TAG, "getFeedIDByMsg->not found bbsId in data: %s", content.data1);
            }
        } else if (msg.content instanceof BBSInfo) {
            BBSInfo info = (BBSInfo) msg.content;
            // BBSInfo already holds the parsed feed_id, so no JSON lookup is done.
            feedId = info.feed_id;
        } else {
            LogUtil.w(TAG, "getFeedIDByMsg->invalid oa content: %s", msg.content);
        }
        return feedId;
    }

    /**
     * 从OA信息中获取论坛ID
     *
     * @param msg 目标消息
     * @return 返回论坛ID，如果解析失败则返回0
     */
    public static long getBBSIdByMsg(Message msg) {
        // Only customized content is searched, and only its data1 string. OA and BBSInfo content
        // return 0 even if their JSON holds a bbs_id.
        long bbsId = 0;
        if (msg == null) {
            LogUtil.e(TAG, "getBBSIdByMsg->invalid param of msg null");
        } else if (msg.content instanceof APICustomizedContent) {
            APICustomizedContent content = (APICustomizedContent) msg.content;
            String bbsIdString = JSONUtil.getValueByKey(content.data1, "bbs_id");
            if (TextUtils.isEmpty(bbsIdString) == false) {
                bbsId = StringUtil.parseStringToLong(bbsIdString, 0);
            } else {
                LogUtil.w(TAG, "getBBSIdByMsg->not found bbsId in data: %s", content.data1);
            }
        } else {
            LogUtil.w(TAG, "getBBSIdByMsg->not APICustomizedContent type content: %s", msg.content);
        }
        return bbsId;
    }

    public static boolean isPreviewByMsg(Message msg) {
        // True only when the JSON type value equals "preview". Customized content, other content
        // and a null message all give false. Calling equals on the literal keeps a null lookup
        // result from throwing.
        boolean res = false;
        if (msg == null) {
            LogUtil.e(TAG, "isPreviewByMsg->invalid param of msg null");
        } else if (msg.content instanceof BBSInfo) {
            BBSInfo content = (BBSInfo) msg.content;
            String type = JSONUtil.getValueByKey(content.customizedData, "type");
            if ("preview".equals(type)) {
                res = true;
            }
        } else if (msg.content instanceof APIOAContent) {
            APIOAContent content = (APIOAContent) msg.content;
            String type = JSONUtil.getValueByKey(content.customizedData, "type");
            if ("preview".equals(type)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * 从论坛信息中获取论坛板块ID
     *
     * @param msg 目标消息
     * @return 返回论坛板块Id，如果解析失败返回0
     */
    public static int getBBSBoardIDByMsg(Message msg) {
        int boardId = 0;
        // Goes through getPropertyByMsg, so for customized content board_id is read from data1
        // first and from data3 only when data1 gives nothing.
        String result = getPropertyByMsg(msg, "board_id");
        if (TextUtils.isEmpty(result) == false) {
            boardId = StringUtil.parseStringToInt(result);
        } else {
            LogUtil.w(TAG, "getBBSBoardIDByMsg->not found boardId in content: %s", msg.content);
        }
        return boardId;
    }

    /**
     * Wraps OA content in a savable Message that appears to come from the forum app to the current
     * user. Returns null when customizedData is empty or json2Map gives null. The parsed map must
     * hold created_at as a Long and bbs_id as an Integer, because both are cast directly.
     */
    public static Message buildBBSMessage(APIOAContent content) {
        Message msg = null;
        if (TextUtils.isEmpty(content.customizedData)) {
            LogUtil.e(TAG, "buildBBSMessage->invalid content.customizedData empty, oa content:%s", content);
        } else {
            Map<String, Object> customData = JSONUtil.json2Map(content.customizedData);
            if (customData == null) {
                LogUtil.e(TAG, "buildBBSMessage->invalid customData null, customizedData:%s", content.customizedData);
            } else {
                long createTime = (Long) customData.get("created_at");
                msg = new Message();
                msg.appid = (short) AppId.AppAPI.getValue();
                msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
                msg.protocolid = (short) APIMessageId.OA.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, false, false);
                msg.version = 256;
                // The sender is the forum app ID on the current site; the receiver is the current
                // user's JID.
                msg.from = new JID(10488557, MyApplication.getInstance().getCurSiteId(), 0);
                msg.to = MessageParserUtil.getCurrentUserJID();
                msg.timestamp = createTime;
                // created_at is used as both timestamp and sequence number, so messages built here
                // order by forum creation time.
                msg.seq = createTime;
                // The message id is taken from the forum's bbs_id.
                msg.id = (Integer) customData.get("bbs_id");
                msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.contentFieldId = UcMessageBody._Fields.API_OA.getThriftFieldId();
                msg.content = content;
                msg.canSave = true;
            }
        }
        return msg;
    }

    /**
     * Same construction as the OA overload, but the BBSInfo itself becomes the content and id
     * keeps its default value.
     */
    public static Message buildBBSMessage(BBSInfo info) {
        Message msg = null;
        if (TextUtils.isEmpty(info.customizedData)) {
            LogUtil.e(TAG, "buildBBSMessage->invalid content.customizedData empty, oa content:%s", info);
        } else {
            Map<String, Object> customData = JSONUtil.json2Map(info.customizedData);
            if (customData == null) {
                LogUtil.e(TAG, "buildBBSMessage->invalid customData null, customizedData:%s", info.customizedData);
            } else {
                long createTime = (Long) customData.get("created_at");
                msg = new Message();
                msg.appid = (short) AppId.AppAPI.getValue();
                msg.protocoltype = (byte) APIMessageType.AppMsg.getValue();
                msg.protocolid = (short) APIMessageId.OA.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, false, false);
                msg.version = 256;
                msg.from = new JID(10488557, MyApplication.getInstance().getCurSiteId(), 0);
                msg.to = MessageParserUtil.getCurrentUserJID();
                msg.timestamp = createTime;
                msg.seq = createTime;
                msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.contentFieldId = UcMessageBody._Fields.API_OA.getThriftFieldId();
                msg.content = info;
                msg.canSave = true;
            }
        }
        return msg;
    }

    /**
     * 获取论坛消息对应的论坛板块信息
     *
     * @param msg 论坛消息
     */
    public static BBSBoardMsg getBBSBoardByMessage(Message msg)
    {
        // Returns null for a null or non-forum message, for content that is neither OA nor
        // customized (BBSInfo included), for customized content without data3, and whenever a JSON
        // step throws.
        BBSBoardMsg board = null;
        if (msg == null || BBSUtil.isBBSMsg(msg) == false)
        {
            LogUtil.e(TAG, "getBBSBoardByMessage->invalid param of msg: %s", msg);
        }
        else
        {
            try
            {
                board = new BBSBoardMsg();
                if (msg.content instanceof APIOAContent) {
                    APIOAContent content = (APIOAContent) msg.content;
                    JSONObject jsonObj = NBSJSONObjectInstrumentation.init(content.customizedData);
                    // getInt throws when board_id is missing, and the catch turns that into a null
                    // result. The other fields use opt methods, which give "" or 0 for absent
                    // keys.
                    board.boardId = jsonObj.getInt("board_id");
                    board.boardName = jsonObj.optString("board_name");
                    board.category = jsonObj.optString("category");
                    board.avatar = jsonObj.optString("avatar");
                    board.bbsId = jsonObj.optLong("bbs_id");
                    board.bbsTitle = jsonObj.optString("title");
                    board.bbsCreateTime = jsonObj.optLong("created_at");
                    // Each board built here reports exactly one unread message.
                    board.unreadCount = 1;
                } else if (msg.content instanceof APICustomizedContent) {
                    APICustomizedContent content = (APICustomizedContent) msg.content;
                    if (!TextUtils.isEmpty(content.data3))
                    {
                        // For customized content the forum data is JSON in data3. Its
                        // customizedData field is itself a JSON string holding name, category,
                        // avatar, title and creation time. For example,
                        // {"board_id":5,"bbs_id":9,"customizedData":"{\"board_name\":\"N\"}"}
                        // gives boardId 5, bbsId 9 and boardName N.
                        JSONObject item = NBSJSONObjectInstrumentation.init(content.data3);
                        BBSInfo info = new BBSInfo();
                        info.board_id = item.optInt("board_id");
                        info.bbs_id = item.optInt("bbs_id");
                        info.feed_id = item.optInt("feed_id");
                        info.id = info.feed_id;
                        info.feed_type = item.optString("feed_type");
                        info.elements = item.optString("elements");
                        if (!TextUtils.isEmpty(info.elements))
                        {
                            // Wraps the HTML fragment in a page body with zero margin; empty
                            // elements are left as they are.
                            info.elements = "<html><body style='margin:0;'>" + info.elements + "</body></html>";
                        }
                        info.detailAuth = item.optInt("detailAuth");
                        info.detailURL = item.optString("detailURL");
                        info.customizedData = item.optString("customizedData");
                        // When data3 has no customizedData, optString gives "" and parsing it
                        // throws, so the whole method returns null.
                        JSONObject obj = NBSJSONObjectInstrumentation.init(info.customizedData);
                        board.boardId = info.board_id;
                        board.boardName = obj.optString("board_name");
                        board.category = obj.optString("category");
                        board.avatar = obj.optString("avatar");
                        board.bbsId = info.bbs_id;
                        board.bbsTitle = obj.optString("title");
                        board.bbsCreateTime = obj.optLong("created_at");
                        board.unreadCount = 1;
                    }
                    else
                    {
                        board = null;
                    }
                } else {
                    board = null;
                }
            }
            catch (Exception e)
            {
                board = null;
                // Only the exception message is logged; the caller just sees null.
                LogUtil.e(TAG, "getBBSBoardByMessage->exception: %s", e.getMessage());
            }
        }
        return board;
    }

    /**
     * 增加用户的账号和登录会话
     */
    public static String processDetailURL(String detailURL)
    {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Returns detailURL unchanged when no user info is available or the URL is empty.
        if (user == null || TextUtils.isEmpty(detailURL))
        {
            LogUtil.e(TAG, "processDetailURL->invalid data of detailURL = %s, user = %s", detailURL, user);
        }
        else
        {
            StringBuilder result = new StringBuilder(detailURL);
            result.append(detailURL.contains("?") ? '&' : '?').append("uc_account")
                    .append('=').append(user.userAccount)
                    .append('&').append("uc_token")
                    .append('=').append(user.loginSessionID);
            detailURL = result.toString();
        }
        return detailURL;
    }

    /**
     * 根据OA的最后一条消息更新Session信息
     *
     * @param sInfo    现有会话消息
     * @param lastInfo 新的会话消息
     */
    public static SessionInfo updateSessionInfoByLastInfo(SessionInfo sInfo, BBSLastMsgInfo lastInfo)
    {
        // Updates sInfo in place and returns the same object. Returns null when either argument is
        // null, when the last message is not a forum message, or when its content is neither OA
        // nor customized. In that last case the unread count and timestamp have already been
        // overwritten before null is returned.
        if (lastInfo == null || sInfo == null)
        {
            sInfo = null;
            LogUtil.w(TAG, "updateMessageByLastInfo->invalid param of lastInfo or sInfo null");
        }
        else if (isBBSMsg(sInfo.lastMsg) == false)
        {
            LogUtil.w(TAG, "updateMessageByLastInfo->not bbs msg: %s", sInfo.lastMsg);
            sInfo = null;
        }
        else
        {
            // The unread count and time come from the summary before the content type is checked.
            sInfo.newMsgNum = lastInfo.totalUnreadCount;
            sInfo.lastMsg.timestamp = lastInfo.bbsCreateTime;
            if (sInfo.lastMsg.content instanceof APIOAContent)
            {
                APIOAContent content = (APIOAContent) sInfo.lastMsg.content;
                content.title = lastInfo.bbsTitle;
                // A JSON failure is only logged. sInfo is still returned with its count, timestamp
                // and title updated, but customizedData is unchanged.
                try
                {
                    JSONObject customData;
                    if (TextUtils.isEmpty(content.customizedData))
                    {
                        customData = new JSONObject();
                    }
                    else
                    {
                        customData = NBSJSONObjectInstrumentation.init(content.customizedData);
                    }
                    // Existing keys are overwritten; any other keys already in customizedData are
                    // kept.
                    customData.put("board_id", lastInfo.boardId);
                    customData.put("bbs_id", lastInfo.bbsId);
                    customData.put("title", lastInfo.bbsTitle);
                    customData.put("created_at", lastInfo.bbsCreateTime);
                    customData.put("board_name",lastInfo.board_name);
                    content.customizedData = !(customData instanceof JSONObject) ? customData.toString()
                            : NBSJSONObjectInstrumentation.toString((JSONObject) customData);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "updateMessageByLastInfo->exception: %s", e.getMessage());
                }
            }
            else if(sInfo.lastMsg.content instanceof APICustomizedContent)
            {
                APICustomizedContent content = (APICustomizedContent) sInfo.lastMsg.content;
                try
                {
                    // Customized content nests the fields: board_id goes into data3 itself, and
                    // the rest into the JSON string stored under data3's customizedData. That
                    // inner string is re-serialised before data3 is. A missing customizedData key,
                    // or data3 that is not JSON, throws and leaves data3 as it was.
                    JSONObject data3Json = NBSJSONObjectInstrumentation.init(content.data3);
                    String customizedData = data3Json.getString("customizedData");
                    JSONObject customDataJson;
                    if(TextUtils.isEmpty(customizedData))
                    {
                        customDataJson = new JSONObject();
                    }
                    else
                    {
                        customDataJson = NBSJSONObjectInstrumentation.init(customizedData);
                    }
                    customDataJson.put("bbs_id", lastInfo.bbsId);
                    customDataJson.put("title", lastInfo.bbsTitle);
                    customDataJson.put("created_at", lastInfo.bbsCreateTime);
                    customDataJson.put("board_name", lastInfo.board_name);
                    data3Json.put("board_id", lastInfo.boardId);
                    data3Json.put("customizedData",!(customDataJson instanceof JSONObject) ? customDataJson.toString()
                            : NBSJSONObjectInstrumentation.toString((JSONObject) customDataJson));
                    content.data3 = !(data3Json instanceof JSONObject) ? data3Json.toString()
                            : NBSJSONObjectInstrumentation.toString((JSONObject) data3Json);
                }
                catch (Exception e)
                {
                    LogUtil.e(TAG, "updateMessageByLastInfo->exception: %s", e.getMessage());
                }
            }
            else
            {
                sInfo = null;
            }
        }
        return sInfo;
    }

    /**
     * 根据消息及属性名获取内容属性值
     *
     * @param msg      目标消息
     * @param propName 属性名称
     * @return 返回属性值，参数无效时返回null
     */
    public static String getPropertyByMsg(Message msg, String propName) {
        // Returns null for a null message, an empty property name or unsupported content. For
        // customized content data1 takes priority, and data3 is read only when data1 gives an
        // empty result.
        String result = null;
        if (msg == null || TextUtils.isEmpty(propName)) {
            LogUtil.e(TAG, "getPropertyByMsg->invalid param of msg %s, propName %s", msg, propName);
        } else if (msg.content instanceof APIOAContent) {
            APIOAContent content = (APIOAContent) msg.content;
            result = JSONUtil.getValueByKey(content.customizedData, propName);
        } else if (msg.content instanceof APICustomizedContent) {
            APICustomizedContent content = (APICustomizedContent) msg.content;
            result = JSONUtil.getValueByKey(content.data1, propName);
            if (TextUtils.isEmpty(result)) {
                result = JSONUtil.getValueByKey(content.data3, propName);
            }
        } else if (msg.content instanceof BBSInfo) {
            BBSInfo content = (BBSInfo) msg.content;
            result = JSONUtil.getValueByKey(content.customizedData, propName);
        } else {
            LogUtil.w(TAG, "getPropertyByMsg->invalid oa content: %s", msg.content);
        }
        return result;
    }

    /**
     * Reads the key comment_enabled, while the URL parameter written by buildCommentEnableValue is
     * named comment_enable.
     */
    public static int getCommentEnableValue(String customizedData) {
        int value = 0;
        String result = JSONUtil.getValueByKey(customizedData, "comment_enabled");
        value = StringUtil.parseStringToInt(result);
        return value;
    }

    /**
     * Appends comment_enable=<value> to detailURL in place, picking the separator from the URL.
     * "a" becomes "a?comment_enable=1", "a?x=1" becomes "a?x=1&comment_enable=1", and "a?x=1&"
     * gets no extra ampersand. Each call appends the parameter again.
     */
    public static void buildCommentEnableValue(APIOAContent content) {
        if (content != null && !TextUtils.isEmpty(content.detailURL)) {
            int commentEnable = BBSUtil.getCommentEnableValue(content.customizedData);
            String commentParam = "comment_enable=" + commentEnable;
            if (content.detailURL.contains("?")) {//已有其他的参数
                if (content.detailURL.endsWith("&")) {
                    content.detailURL += commentParam;
                } else {
                    content.detailURL += "&" + commentParam;
                }
            } else {
                content.detailURL += "?" + commentParam;
            }
        }
    }

    /**
     * Same URL rewrite for BBSInfo, reading the flag from its own customizedData.
     */
    public static void buildCommentEnableValue(BBSInfo content) {
        if (content != null && !TextUtils.isEmpty(content.detailURL)) {
            int commentEnable = BBSUtil.getCommentEnableValue(content.customizedData);
            String commentParam = "comment_enable=" + commentEnable;
            if (content.detailURL.contains("?")) {//已有其他的参数
                if (content.detailURL.endsWith("&")) {
                    content.detailURL += commentParam;
                } else {
                    content.detailURL += "&" + commentParam;
                }
            } else {
                content.detailURL += "?" + commentParam;
            }
        }
    }

    /**
     * Creates a new session whose last message is an OA message from the forum app to the current
     * user. The title and forum fields are copied from lastInfo into customizedData, and the
     * unread count comes from lastInfo.totalUnreadCount. lastInfo must not be null.
     */
    public static SessionInfo buildBBSSessionInfo(BBSLastMsgInfo lastInfo, long time) {
        APIOAContent content = new APIOAContent();
        content.title = lastInfo.bbsTitle;
        try {
            JSONObject customData;
            if (TextUtils.isEmpty(content.customizedData)) {
                customData = new JSONObject();
            } else {
                customData = NBSJSONObjectInstrumentation.init(content.customizedData);
            }
            customData.put("board_id", lastInfo.boardId);
            customData.put("bbs_id", lastInfo.bbsId);
            customData.put("title", lastInfo.bbsTitle);
            customData.put("created_at", lastInfo.bbsCreateTime);
            customData.put("board_name",lastInfo.board_name);
            content.customizedData = !(customData instanceof JSONObject) ? customData.toString() : NBSJSONObjectInstrumentation.toString((JSONObject) customData);
        } catch (Exception e) {
            LogUtil.e(TAG, "updateMessageByLastInfo->exception: %s", e.getMessage());
        }
        // A non-positive time is replaced by the current time in milliseconds. The constructor's
        // first argument then gets that value divided by 1000, e.g. 1700000000123 gives
        // 1700000000.
        if (time <= 0) {
            time = System.currentTimeMillis();
        }
        JID to = MessageParserUtil.getCurrentUserJID();
        // The sender's site comes from the current user's JID, whereas buildBBSMessage asks the
        // application for the current site ID.
        JID from = new JID(10488557, to.siteID, 0);

        Message msg = new Message((int) (time / 1000), (short) 256, MessageBuilder.getPri(true, false, false, false, false, false), (byte) APIMessageType.AppMsg.getValue(), (short) APIMessageId.OA.getValue()
                , (short) AppId.AppAPI.getValue(), content, time, 0, from, to, lastInfo.bbsCreateTime, 3, UcMessageBody._Fields.API_OA.getThriftFieldId()
                , MessageBuilder.getControlPri(true, true, true, true)
                , MessageBuilder.getChannelPri(true, false, false, false, false)
                , null);

        // Only lastMsg and newMsgNum are set; every other session field keeps its default.
        SessionInfo sInfo = new SessionInfo();
        sInfo.lastMsg = msg;
        sInfo.newMsgNum = lastInfo.totalUnreadCount;
        return sInfo;
    }
}
