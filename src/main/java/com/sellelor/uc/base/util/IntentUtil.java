/*
 * Static helpers that build explicit Intents for the app's screens, fill them with named extras
 * and start them from the caller's Context. The extra keys are plain strings, so they have to
 * match the keys the receiving screens read, and nothing here checks that. Several overload
 * families lead into one core method that sets every extra, and the shorter forms supply fixed
 * defaults. Other helpers copy chat-session extras into a new Intent from a Bundle, an Intent or a
 * ChatRoomSession. Others show overflow-menu icons through reflection or pass a conference join on
 * to JoinConfUtil.
 */
package com.sellelor.uc.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.FileReceiveActivity;
import com.sellelor.uc.activity.chat.FileWebviewActivity;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.activity.conf.ConfSummaryInfoActivity;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.activity.conf.TangClientInstallActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.activity.msgmgr.DocReviewActivity;
import com.sellelor.uc.activity.msgmgr.MeetingRecordActivity;
import com.sellelor.uc.activity.search.SearchActivity;
import com.sellelor.uc.activity.search.SearchFrom;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.widget.CommonAlertDialog;
import com.sellelor.uc.base.widget.CommonAlertFrom;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.JoinConfUtil;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.APITextContent;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Intent util
 */
public class IntentUtil {
    private static final String TAG = "IntentUtil";

    /**
     * show contact card activity
     * 
     * @param context
     * @param userId userId
     * @param cardVersion cardVersion
     */
    public static void showContacterCard(Context context, int userId, long cardVersion) {
        Intent intent = new Intent(context, ContacterCardActivity.class);
        // The user id is put as an int and the card version as a long, so the receiver must read
        // them with the matching typed getters.
        intent.putExtra("extra_contacter_id", userId);
        intent.putExtra("extra_cardversion", cardVersion);
        // SINGLE_TOP reuses a card screen already at the top of the task instead of stacking
        // another copy; setFlags replaces any flags set before it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * show search activity
     * 
     * @param context
     * @param searchFrom search source
     */
    public static void showSearchUI(Context context, SearchFrom searchFrom) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("extra_search_from", searchFrom);
        context.startActivity(intent);
    }

    /**
     * show Search Activity for result
     *
     * @param context
     * @param searchFrom search source
     * @param requestCode start activity for result request code
     */
    public static void showSearchUIForResult(Activity context, SearchFrom searchFrom, int requestCode) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("extra_search_from", searchFrom);
        // The result comes back to this Activity's onActivityResult with requestCode, which is why
        // the context must be an Activity here.
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * show file receive activity
     * 
     * @param context
     * @param data serializable file info
     */
    public static void showFileReceiveUI(Context context, Serializable data) {
        Intent intent = new Intent(context, FileReceiveActivity.class);
        intent.putExtra("extra_data", data);
        context.startActivity(intent);
    }

    /**
     * show doc review activity
     * 
     * @param context
     * @param data providing file info
     * @param targetId groupID or id
     * @param sessionType chat session type
     */
    public static void showDocReviewUI(Context context, Serializable data, int targetId, int sessionType) {
        // Short form: turns comment mode on and uses file id 0, then goes through the 6-argument
        // overload, which sets the single-chat and post flags to false.
        showDocReviewUI(context, data, targetId, sessionType, true, 0);
    }

    /**
     * show doc review activity
     * 
     * @param context
     * @param data providing file info
     * @param targetId groupID or id
     * @param sessionType chat session type
     * @param isSingleChat
     */
    public static void showDocReviewUI(Context context, Serializable data, int targetId, int sessionType, boolean isComment,
            long fileId, boolean isSingleChat, boolean isPost) {
        Intent intent = new Intent(context, DocReviewActivity.class);
        // File type 1 goes with a full document in extra_document, while the fileID overload below
        // sets 3 and sends only the id.
        intent.putExtra("extra_comment_file_type", 1);
        intent.putExtra("extra_session_type", sessionType);
        intent.putExtra("extra_document", data);
        // targetId is stored under extra_group_id whatever the session type is.
        intent.putExtra("extra_group_id", targetId);
        intent.putExtra("extra_comment", isComment);
        intent.putExtra("extra_file_id", fileId);
        intent.putExtra("extra_single_chat_msg", isSingleChat);
        // isPost is stored under the history key; this is how the 7-argument overload passes its
        // isHistory value through.
        intent.putExtra("extra_is_history", isPost);
        context.startActivity(intent);
    }

    public static void showDocReviewUI(Context context, Serializable data, int targetId, int sessionType, boolean isComment,
            long fileId) {
        showDocReviewUI(context, data, targetId, sessionType, isComment, fileId, false, false);
    }

    public static void showDocReviewUI(Context context, Serializable data, int targetId, int sessionType, boolean isComment,
            long fileId, boolean isHistory) {
        // isSingleChat is fixed to false here; only the 8-argument form can set it.
        showDocReviewUI(context, data, targetId, sessionType, isComment, fileId, false, isHistory);
    }

    public static void showFileWebViewUI(Context context, Serializable data) {
        Intent intent = new Intent(context, FileWebviewActivity.class);
        intent.putExtra("extra_document", data);
        context.startActivity(intent);
    }

    /**
     * show doc review activity
     * 
     * @param context
     * @param targetId groupId or id
     * @param sessionType chat session type
     */
    public static void showDocReviewUI(Context context, long fileID, int targetId, int sessionType, boolean isComment) {
        Intent intent = new Intent(context, DocReviewActivity.class);
        // Type 3 is sent with no extra_document, so the receiver gets only the file id, as a long.
        intent.putExtra("extra_comment_file_type", 3);
        intent.putExtra("extra_session_type", sessionType);
        intent.putExtra("extra_file_id", fileID);
        intent.putExtra("extra_group_id", targetId);
        intent.putExtra("extra_comment", isComment);
        context.startActivity(intent);
    }

    /**
     * show conference info activity
     * 
     * @param context
     * @param data realize serializable class ConfSummary
     */
    public static void showConfSummaryUI(Context context, ConfSummary data) {
        // The type checks run in this order and the first match wins; if none match, no screen is
        // started.
        if (data.isConfSummaryType()) {
            Intent intent = new Intent(context, ConfSummaryInfoActivity.class);
            intent.putExtra("extra_conference_summary", data);
            context.startActivity(intent);
        } else if (data.isConfRecordType()) {
            // Recordings open the video screen without a message, so extra_message is left out.
            showConfVideoUI(context, data.confVideoInfo, null);
        } else if (data.isConfDocType()) {
            showFileReceiveUI(context, data.documentInfo);
        } else if (data.isCloudFileType()) {
            DocumentInfo doc = data.documentInfo;
            // Cloud files open in review mode with comments off, using summaryId as the file id
            // and the conference session type.
            showDocReviewUI(context, doc, data.groupId, Constants.SESSION_TYPE_CONFERENCE, false, data.summaryId);
        }
    }

    /**
     * show conference video activity
     * 
     * @param context
     * @param confVideoInfo realize serializable class ConfVideoInfo
     */
    public static void showConfVideoUI(Context context, ConfVideoInfo confVideoInfo, Message message) {
        Intent intent = new Intent(context, MeetingRecordActivity.class);
        intent.putExtra("extra_conf_video_info", confVideoInfo);
        // The message is added only when given, so the receiver sees a missing message as an
        // absent key.
        if (message != null) {
            intent.putExtra("extra_message", message);
        }
        context.startActivity(intent);
    }

    /**
     * show common alert dialog
     * 
     * @param context
     * @param alertFrom alert source
     */
    public static void showCommonDialog(Context context, CommonAlertFrom alertFrom) {
        Intent intent = new Intent(context, CommonAlertDialog.class);
        // NEW_TASK is always added, so this dialog can be launched from a non-Activity context
        // such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_alert_from", alertFrom);
        context.startActivity(intent);
    }

    /**
     * show tang client install activity
     * 
     * @param context
     * @param conf
     */
    public static void showTangClientInstallUI(Context context, Conference conf) {
        Intent intent = new Intent(context, TangClientInstallActivity.class);
        intent.putExtra("extra_conference", conf);
        context.startActivity(intent);
    }

    /**
     * set Overflow Icon Visible
     * 
     * @param menu
     */
    public static void setOverflowIconVisible(final Menu menu) {
        if (menu == null) {
            return;
        }
        // The class-name check limits the reflective call to menus whose class is named
        // MenuBuilder; other menu types are left as they are.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                // The method is not public, so it must be made accessible before invoke; passing
                // true shows item icons in the overflow list.
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                // no need to set
            }
        }
    }

    /**
     * 加入会议
     * 
     * @param context
     * @param conf
     * @param callBack
     */
    public static void joinConference(Context context, Conference conf, OnTaskFinishListener<ReturnMessage> callBack) {
        // Only passes the call on; the outcome arrives through callBack as a ReturnMessage.
        JoinConfUtil.joinTangConference(context, conf, callBack);
    }

    /**
     * 显示会议通知Activity
     * 
     * @param context
     */
    public static void showConfMsgUI(Context context, long miid, long confStartTime, int shareId, String fromUri, Conference conf) {

        Intent intent = new Intent(context, ConferenceMsgActivity.class);

        // Starting an Activity from a non-Activity context needs NEW_TASK; when the caller is an
        // Activity, the new screen joins the caller's task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("extra_event_id", miid);
        intent.putExtra("extra_conference_start_time", confStartTime);
        intent.putExtra("extra_share_id", shareId);
        // fromUri travels under the extra_conference_icanlender key.
        intent.putExtra("extra_conference_icanlender", fromUri);
        intent.putExtra("extra_conference", conf);
        context.startActivity(intent);
        LogUtil.i(TAG, "showConfMsgUI->use eventId = %d, startTime = %d", miid, confStartTime);
    }

    /**
     * 从给定的bundle中获取CHAT SEESSION 信息，并设置到新的Intent的bundle中
     * 
     * @param newIntent
     * @param oriBundle
     */
    public static void setIntentSession(Intent newIntent, Bundle oriBundle) {
        if (null == oriBundle) {
            LogUtil.w(TAG, "setIntentSession->Invalid param of oriIntent null");
            return;
        }
        // Missing values fall back to these defaults: session id 0, media type 1, conversation 0,
        // a null title and to-JID, and no_send_msg false.
        newIntent.putExtra("extra_session_id", oriBundle.getLong("extra_session_id", 0));
        newIntent.putExtra("extra_media_type", oriBundle.getInt("extra_media_type",
            1));
        newIntent.putExtra("extra_session_title", oriBundle.getString("extra_session_title"));
        newIntent.putExtra("extra_conversation", oriBundle.getInt("extra_conversation",
            0));
        newIntent.putExtra("extra_chat_tojid", oriBundle.getSerializable("extra_chat_tojid"));
        // no_send_msg is copied only by this Bundle-based path; the ChatRoomSession overload does
        // not write it.
        newIntent.putExtra("no_send_msg", oriBundle.getBoolean("no_send_msg"));
    }

    /**
     * 从给定的的intent中获取CHAT SEESSION 信息，并设置到新的Intent的bundle中
     * 
     * @param newIntent
     * @param oriIntent
     */
    public static void setIntentSession(Intent newIntent, Intent oriIntent) {
        if (null == oriIntent) {
            LogUtil.w(TAG, "setIntentSession->Invalid param of oriIntent null");
            return;
        }

        // getExtras can be null when the source Intent had no extras; the Bundle overload then
        // logs and returns without touching newIntent.
        setIntentSession(newIntent, oriIntent.getExtras());
    }

    /**
     * set Intent Session from ChatRoomSession
     * 
     * @param newIntent
     * @param session ChatRoomSession
     * @param mediaType unused
     */
    public static void setIntentSession(Intent newIntent, ChatRoomSession session, int mediaType) {
        if (null == session) {
            LogUtil.w(TAG, "setIntentSession->Invalid param of oriIntent null");
            return;
        }
        newIntent.putExtra("extra_session_id", session.chatSessionID);
        // The media type is written as 1 whatever value mediaType holds.
        newIntent.putExtra("extra_media_type", 1);
        newIntent.putExtra("extra_session_title", session.sessionTitle);
        newIntent.putExtra("extra_conversation", session.conversation);
        newIntent.putExtra("extra_chat_tojid", session.toJID);
    }

    /**
     * 如果context是Activity，则关闭它
     * 
     * @param context Context
     */
    public static void showMainUI(Context context, int checkId, boolean isShow, Bundle bundle) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public static void showAppMsgDetailUI(Context context, Message message, String appName) {
        // The message content must be an APITextContent, and the cast runs before the null check.
        APITextContent apiTextContent = (APITextContent) message.content;
        // Without detail content there is nothing to show, so no screen opens.
        if (null == apiTextContent || TextUtils.isEmpty(apiTextContent.detailContent)) {
            LogUtil.e(TAG, "onItemClick-> detail content of app msg is empty");
            return;
        }

        Intent intent = new Intent(context, WebViewUi.class);
        // extra_start_from is false on this message-based path and true in the overloads that take
        // explicit detail fields.
        intent.putExtra("extra_start_from", false);
        intent.putExtra("extra_app_name", appName);
        intent.putExtra("extra_detail_type", apiTextContent.detailType);
        // The app id comes from ComplexViewEngine's lookup on the message rather than from a
        // parameter.
        intent.putExtra("extra_app_id", ComplexViewEngine.getAppIdByMsg(message));
        intent.putExtra("extra_detail_content", apiTextContent.detailContent);
        intent.putExtra("extra_detail_auth", apiTextContent.detailAuth);
        context.startActivity(intent);
    }

    public static void showAppMsgDetailUI(Context context, String title, byte detailType, String detailContent, byte detailAuth, int msgId,
            String appName, String category, int group_id) {
        Intent intent = new Intent(context, WebViewUi.class);
        intent.putExtra("extra_start_from", true);
        intent.putExtra("extra_app_name", appName);
        // msgId is stored under the app id key.
        intent.putExtra("extra_app_id", msgId);
        intent.putExtra("extra_detail_type", detailType);
        intent.putExtra("extra_detail_content", detailContent);
        intent.putExtra("extra_detail_auth", detailAuth);
        intent.putExtra("extra_category", category);
        // This key has no extra_ prefix, unlike the other keys set here.
        intent.putExtra("group_id", group_id);
        context.startActivity(intent);
    }

    public static void showAppMsgDetailUI(Context context, String title, byte detailType, String detailContent, byte detailAuth, int msgId,
            String appName, String category, int group_id, boolean isAuth) {
        Intent intent = new Intent(context, WebViewUi.class);
        intent.putExtra("extra_start_from", true);
        intent.putExtra("extra_app_name", appName);
        intent.putExtra("extra_app_id", msgId);
        intent.putExtra("extra_detail_type", detailType);
        intent.putExtra("extra_detail_content", detailContent);
        intent.putExtra("extra_detail_auth", detailAuth);
        intent.putExtra("extra_category", category);
        intent.putExtra("group_id", group_id);
        // Same extras as the 9-argument overload, plus the extra_is_auth flag.
        intent.putExtra("extra_is_auth", isAuth);
        context.startActivity(intent);
    }

    public static void showBBSDetailUI(Context context, String title, byte detailType, String detailContent, byte detailAuth, int msgId,
            String appName, String category, int group_id, boolean isPreview) {
        Intent intent = new Intent(context, WebViewUi.class);
        intent.putExtra("extra_start_from", true);
        intent.putExtra("extra_app_name", appName);
        intent.putExtra("extra_app_id", msgId);
        intent.putExtra("extra_detail_type", detailType);
        intent.putExtra("extra_detail_content", detailContent);
        intent.putExtra("extra_detail_auth", detailAuth);
        intent.putExtra("extra_category", category);
        intent.putExtra("group_id", group_id);
        // Same extras as the 9-argument overload, plus extra_bbs_is_preview in place of an auth
        // flag.
        intent.putExtra("extra_bbs_is_preview", isPreview);
        context.startActivity(intent);
    }

    public static void showAppMsgDetailUI(Context context, String title, byte detailType, String detailContent, byte detailAuth, int appId,
            String appName) {
        // Fills category with null and the group id with 0, then goes through the 9-argument
        // overload.
        showAppMsgDetailUI(context, title, detailType, detailContent, detailAuth, appId, appName, null, 0);
    }


}
