/*
 * Turns the chat list's message callbacks into actions. Taps open a viewer, player or document
 * screen chosen by the message's content type. A long press builds a list of menu string ids from
 * the message type, the chat kind and the user's permissions, and ChatMenuClickListener maps the
 * chosen id back to delete, copy, forward, save to cloud, revoke and similar actions. The
 * clickable flag gates most callbacks, vPlayer holds the voice clip last started from a tap, and
 * chatHistoryMode narrows both the menus and the document views. setParent and
 * setRevocationFinishListener must be called before a revocation starts for its progress popup and
 * result to be seen, and clear() detaches these when the screen goes away.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.AddExpressionTask;
import com.sellelor.uc.activity.chat.task.RevocationMsgTask;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.conf.ConferenceCalendarActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VideoUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.event.impl.GetUnreadUsersID;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.CalendarMessageType;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfShareMessageId;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息相关操作类
 */
public class ChatOperation implements MsgEventListener {

    private static final String TAG = "ChatOperation";

    /**
     * Host activity used for strings, dialogs and every startActivity call in this class.
     */
    private Activity instance = null;

    /**
     * Supplies the session title, conversation type, the bound discussion and the single, group,
     * conference and cloud chat checks that decide menus and views.
     */
    private ChatRoomSession chatSession = null;

    /**
     * Used to resend messages and to post the cancel command to the send handler in
     * onCancelSendClick.
     */
    private ChatTransceiver chatTran = null;

    /**
     * Backing list of the chat screen. delMessage removes rows from it, and its data set is cached
     * for the image viewer.
     */
    private ChatRoomAdapter adapter = null;

    /**
     * Gives the earphone bar to voice players and updates the title bar icon. playVoice calls it
     * without a null check, so it must be supplied whenever voice messages can be tapped.
     */
    private EarphoneModeController earModeController = null;

    /**
     * Player for the voice clip last started from a tap. Each new playVoice call replaces it, and
     * releaseVPlayer sets it back to null.
     */
    private VoicePlayer vPlayer = null;

    /**
     * When true, long press offers only copy, and document and cloud views open without the
     * comment option.
     */
    private boolean chatHistoryMode = false;

    /**
     * Anchor view for the revocation progress popup. While it is null, a revocation runs without
     * showing progress.
     */
    private View parent = null;
    /**
     * Progress popup of the latest revocation, handed to its task and dismissed in clear() if it
     * is still showing.
     */
    private PopupWindow pop = null;

    /**
     * Receives long presses on other users' avatars. While null, such presses are ignored.
     */
    private OnAvatarLongClickListener avatarLongClickListener = null;

    /**
     * Result callback handed to each RevocationMsgTask when that task is created.
     */
    private OnAsyncTaskFinishListener<ReturnMessage> revocationFinishListener = null;

    /**
     * Most recent revocation task, kept so clear() can detach its listener.
     */
    private RevocationMsgTask task;

    /**
     * Gate checked by every tap, long press, resend, cancel-send, avatar tap and unread callback.
     * Avatar long press ignores it.
     */
    private boolean clickable = true;

    final int msgClickId;

    /**
     * Stores only the collaborators. The voice player, parent view and listeners are filled in
     * later through setters or taps.
     */
    public ChatOperation(Activity instance, ChatRoomSession chatSession, ChatTransceiver chatTran, ChatRoomAdapter adapter, EarphoneModeController earModeController) {
        this.msgClickId = 0;
        this.instance = instance;
        this.chatSession = chatSession;
        this.chatTran = chatTran;
        this.adapter = adapter;
        this.earModeController = earModeController;
    }

    /**
     * Resend with confirmation. An image whose media_down_url is a local path no longer on disk
     * cannot be resent, so the user gets a toast instead of the dialog.
     */
    @Override
    public void onResendClick(final Message msg) {
        if (clickable)
        {
            // Only image media is checked. Other media, and non-media content, always reach the
            // confirmation dialog.
            if(msg.content instanceof MediaContent) {
                MediaContent mediaContent = (MediaContent) msg.content;
                int mediaType = mediaContent.media_type.getValue();
                if((mediaType == ChatMediaType.MediaTypeImage.getValue())
                        && FileUtil.isLocalPath(mediaContent.media_down_url)
                        && !FileUtil.fileExistsDICM(mediaContent.media_down_url)) {
                    LogUtil.w(TAG, " onResendClick -> mediaContent.media_down_url= %s ", mediaContent.media_down_url);
                    String desc = instance.getString(R.string.chat_image_resend_notexist_msg);
                    PromptUtil.showToastMessage(desc, instance, true);
                    return;
                }
            }
            // The positive button resends the same Message object through chatTran, and the
            // negative button does nothing.
            PromptUtil.showAlertMessage(instance.getString(R.string.chat_resendmsg_dialog_title), instance.getString(R.string.chat_resendmsg_dialog_msg),
                    instance, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chatTran.sendMsg(msg);
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, true);
        }
    }

    /**
     * Builds the long-press menu as an ordered list of string resource ids. ChatMenuClickListener
     * compares the chosen id against these same ids, so the two lists must stay in step.
     */
    @Override
    public void onMsgLongClick(Message msg) {
        if (clickable)
        {
            String title = null;
            // Initial capacity only. The list grows as entries are added.
            List<Integer> menuIdList = new ArrayList<Integer>(5);

            Object content = msg.getChatContent();

            // Read once per long press, so all cloud-related entries in one menu agree.
            boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();

            // Cleared only for meeting recordings, which then get no delete entry.
            boolean shouldDel = true;

            UserInfo info = MyApplication.getInstance().getUserInfo();

            // With no user info, every permission is treated as false, which hides forward,
            // convert-to-conference and task entries.
            boolean canChat = ((info != null) && info.config.canChat());
            boolean canCalendar = (info != null) && info.config.canUseCalendar();
            boolean canUseTudou = (info != null) && info.config.canUseTudou();

            /*
             * 非历史记录模式下，按消息类型设置不同的长按菜单。
             */
            if (!chatHistoryMode) {
                // 多媒体消息
                if (msg.isMediaMsg()) {
                    // The cast holds because isMediaMsg() was checked just above. `content` comes
                    // from getChatContent(), not from msg.content.
                    MediaContent m = (MediaContent) content;
                    int mediaType = m.media_type.getValue();

                    // 图片消息或视频消息
                    if ((mediaType == ChatMediaType.MediaTypeImage.getValue()) || (mediaType == ChatMediaType.MediaTypeVideo.getValue())) {
                        // 图片查看
                        if (mediaType == ChatMediaType.MediaTypeImage.getValue()) {
                            // 复制
                            menuIdList.add(R.string.msg_copy_menu_title);

                            // 保存为表情图片
                            menuIdList.add(R.string.msg_save_emoji_menu_title);
                        }

                        // Forwarding images and videos depends only on the chat permission. Saving
                        // to cloud depends only on cloud availability.
                        if (canChat) {
                            // 转发
                            menuIdList.add(R.string.msg_forward_menu_title);
                        }

                        if (isCloudAvailable) {
                            // 保存到云盘
                            menuIdList.add(R.string.msg_savetocloud_menu_title);
                        }
                    }
                    // 语音消息
                    else if (mediaType == ChatMediaType.MediaTypeAudio.getValue()) {
                        // The entry offers the mode opposite to the current global switch. With
                        // CHATVOICE_EARPHONE_SWITCH false the earphone entry is shown, and with it
                        // true the loudspeaker entry.
                        if (!Constants.CHATVOICE_EARPHONE_SWITCH) {
                            // 听筒模式
                            menuIdList.add(R.string.msg_earphone_menu_title);
                        } else {
                            // 扬声器模式
                            menuIdList.add(R.string.msg_loudspeaker_menu_title);
                        }
                    }
                    // 会议录像消息
                    else if (mediaType == ChatMediaType.MediaTypeMeetingRecord.getValue()) {
                        // 播放
                        menuIdList.add(R.string.msg_play_menu_title);

                        if (canChat) {
                            // 转发
                            menuIdList.add(R.string.msg_forward_contacter_menu_title);
                        }

                        // Recordings use a separate forward entry and cannot be deleted. The
                        // URL-decoded file name becomes the menu title, and a non-null title also
                        // sets the last argument of showMsgMenu.
                        shouldDel = false;
                        title = (m.media_filename == null) ? null : StringUtil.urlDecode(m.media_filename);
                    }
                } else if (msg.isTextMsg()) {
                    // Hybrid text holds a JSON array, as decoded in the convert-to-conference
                    // branch, so copy and create-task are offered only for other text types.
                    if (((TextContent) msg.getChatContent()).getType() != TextContentType.HybridText.getValue()) {
                        // 复制
                        menuIdList.add(R.string.msg_copy_menu_title);
                    }
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }
                    if (((TextContent) msg.getChatContent()).getType() != TextContentType.HybridText.getValue()) {
                        if(canUseTudou) {
                            menuIdList.add(R.string.msg_text_menu_create_task);
                        }
                    }
                    if (canCalendar) {
                        // 转为会议
                        menuIdList.add(R.string.msg_text_change_to_conf);
                    }
                } else if (msg.isLinkShareMsg() || msg.isReportMsg()) {
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }
                } else if (msg.isEmojiMsg()) {
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }
                } else if (msg.isDocumentMsg()) {
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }

                    if (isCloudAvailable) {
                        //保存到云盘
                        menuIdList.add(R.string.msg_savetocloud_menu_title);
                    }
                } else if (msg.isCodeMsg()) {
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }
                } else if (msg.isCloudFileMsg()) {
                    // A cloud directory gets no entries here. A cloud file needs cloud
                    // availability for both forward and save, and forward also needs the chat
                    // permission.
                    CloudFileContent cloudFileContent = (CloudFileContent) msg.getChatContent();
                    if (!CloudFileUtil.isDirMsg(cloudFileContent)) {
                        if (isCloudAvailable) {
                            if (canChat) {
                                // 转发
                                menuIdList.add(R.string.msg_forward_menu_title);
                            }

                            //保存到云盘
                            menuIdList.add(R.string.msg_savetocloud_menu_title);
                        }
                    }
                } else if (msg.isMessageForwardMsg()) {
                    if (canChat) {
                        // 转发
                        menuIdList.add(R.string.msg_forward_menu_title);
                    }
                }

                // 发送失败, 重新发送
                if (msg.state == 0 && !msg.isSending()) {
                    // A message with state 0 that is not still sending is treated as failed and
                    // gets resend. Resend and revocation are never offered together.
                    menuIdList.add(R.string.msg_resend_menu_title);
                } else { // 消息撤回
                    // 共享会议现在不支持消息撤回
                    if (msg.isFromMe() && (chatSession.isGroupChat() || chatSession.isSingleChat() || chatSession.isConfChat())) {
                        // Eligible types: emoji, text, link share, voice, image, video, forwarded
                        // bundles, and documents only outside cloud chats.
                        if (msg.isEmojiMsg() || msg.isTextMsg() || msg.isLinkShareMsg() || msg.isVoiceMsg() || msg.isImageMsg() || msg.isVideoMsg()
                                || msg.isMessageForwardMsg() || (msg.isDocumentMsg() && !chatSession.isCloudChat())) {
                            // A value of -1 means no server time is known.
                            long serverTime = MyApplication.getInstance().getServerTimeStamp();
                            if (serverTime != -1) {
                                // msg.seq is compared on the same scale as the server timestamp,
                                // with a window of 120 * 1000 = 120000. For example, a server time
                                // of 1000150000 against seq 1000000000 gives 150000, which is over
                                // the window, so no revocation entry is added.
                                if (serverTime - msg.seq <= 120 * 1000) {
                                    menuIdList.add(R.string.msg_revocation_title);
                                }
                            } else {
                                // Without server time, the entry is offered regardless of the
                                // message's age.
                                menuIdList.add(R.string.msg_revocation_title);
                            }
                        }
                    }
                }

                // Delete comes after resend or revocation, and multiselect is always appended
                // after it in normal mode.
                if (shouldDel) {
                    // 删除消息
                    menuIdList.add(R.string.msg_del_menu_title);
                }

                // 多选
                menuIdList.add(R.string.msg_multiselect_title);
            } else {
                // History mode offers copy only, for non-hybrid text and images. Every other
                // message ends with an empty list, so no menu appears.
                if (msg.isTextMsg()) {
                    if (((TextContent) msg.getChatContent()).getType() != TextContentType.HybridText.getValue()) {
                        // 复制
                        menuIdList.add(R.string.msg_copy_menu_title);
                    }
                } else if (msg.isMediaMsg()) {
                    MediaContent m = (MediaContent) content;
                    int mediaType = m.media_type.getValue();

                    // 图片消息
                    if (mediaType == ChatMediaType.MediaTypeImage.getValue()) {
                        // 复制
                        menuIdList.add(R.string.msg_copy_menu_title);
                    }
                }
            }

            // Cancel is appended last, and only when at least one real entry exists.
            if (menuIdList.size() > 0) {

                // 取消
                menuIdList.add(R.string.msg_cancel_menu_title);

                // Resolves each id to its localized text in list order.
                int len = menuIdList.size();
                String[] menus = new String[len];
                for (int i = 0; i < len; i++) {
                    menus[i] = instance.getString(menuIdList.get(i));
                }

                // The menu title falls back to the session title. Only recording messages set a
                // custom title and pass true as the last argument.
                PromptUtil.showMsgMenu((title == null) ? chatSession.sessionTitle : title, menuIdList, instance,
                        new ChatMenuClickListener(msg), title != null);
            }
        }
    }

    /**
     * Chooses an action from the runtime type of getChatContent(). Calendar and meeting app
     * messages whose content matches none of the listed types are routed by appid and protocol
     * type in the last branch.
     */
    @Override
    public void onMsgClick(View v, Message msg) {
        if (clickable) {
            Object obj = msg.getChatContent();
            if (obj instanceof MediaContent) {
                MediaContent content = (MediaContent) obj;
                if (content.media_type.getValue() == ChatMediaType.MediaTypeAudio.getValue()) {// 语音消息
                    // A playing player handles the tap itself through playOrPauseMessage.
                    // Otherwise a new player is bound to the first child of the tapped view, so v
                    // must be a ViewGroup for voice rows.
                    if ((vPlayer != null) && vPlayer.isPlaying()) {
                        vPlayer.playOrPauseMessage(msg);
                    } else {
                        ViewGroup clickedGroup = (ViewGroup) v;
                        playVoice(msg, clickedGroup.getChildAt(0));
                    }
                } else if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) { // 图片消息
                    showImageView(msg, 0, false);
                } else if (content.media_type.getValue() == ChatMediaType.MediaTypeVideo.getValue()) {
                    showVideoView(msg);
                } else if (content.media_type.getValue() == ChatMediaType.MediaTypeMeetingRecord.getValue()) {// 会议录像消息
                    playVideo(msg);
                }
            } else if (obj instanceof TextContent) {
                TextContent content = (TextContent) obj;
                // MimeText is treated as an emoji. The tapped ImageView's tag gives which image to
                // open and defaults to index 0 when the tag is missing.
                if (content.type == TextContentType.MimeText.getValue()) { // 表情消息
                    if (v instanceof ImageView) {
                        Integer index = (Integer) v.getTag(R.id.common_custom_view_index);
                        showImageView(msg, (index != null) ? index.intValue() : 0, false);
                    }
                } else if (content.type == TextContentType.HybridText.getValue()) { // 图文消息
                    // For hybrid text only the adapter's data set is cached under the media-list
                    // key, and no screen is started from here.
                    MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getDataSet());
                }
            } else if (obj instanceof LinkShareContent) {
                // The link is opened with ACTION_VIEW. A null or unhandled URL throws, and the
                // exception is only logged, so the tap does nothing visible.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(((LinkShareContent) obj).getLinkUrl());
                    intent.setData(content_url);
                    instance.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            } else if (obj instanceof ReportContent) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(((ReportContent) obj).getReportUrl());
                    intent.setData(content_url);
                    instance.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            } else if (obj instanceof FileTransmissionInviteContent) {
                IntentUtil.showFileReceiveUI(instance, msg);
            } else if ((obj instanceof SummaryCreateContent) || (obj instanceof DocumentContent)) {// 发给讨论组或会议室
                if (msg.isGroupMsg()) {
                    DocumentInfo doc = DocumentInfo.fromMessage(msg);
                    IntentUtil.showDocReviewUI(instance, doc, msg.to.userID, chatSession.conversationType, !chatHistoryMode, 0L, chatHistoryMode);
                } else if (msg.isSingleChatMsg()) {
                    DocumentInfo doc = DocumentInfo.fromMessage(msg);
                    IntentUtil.showDocReviewUI(instance, doc, 0, chatSession.conversationType, false, 0L, true, chatHistoryMode);
                } else {
                    IntentUtil.showFileReceiveUI(instance, msg);
                }
            } else if (obj instanceof CodeCreateContent) {
                // Group code snippets open the review screen, and all others open a web view of
                // the document.
                if (msg.isGroupMsg()) {
                    DocumentInfo doc = DocumentInfo.fromMessage(msg);
                    IntentUtil.showDocReviewUI(instance, doc, msg.to.userID, chatSession.conversationType);
                } else {
                    DocumentInfo doc = DocumentInfo.fromMessage(msg);
                    IntentUtil.showFileWebViewUI(instance, doc);
                }
            } else if (obj instanceof CloudFileContent) {
                onCloudFileClick(msg);
            } else if (obj instanceof CommentCreateContent) {
                CommentCreateContent content = (CommentCreateContent) msg.content;
                // Comment notifications open the document by contentId with the message's
                // recipient id as the group.
                IntentUtil.showDocReviewUI(instance, content.contentId, msg.to.userID, chatSession.conversationType, !chatHistoryMode);
            } else if (obj instanceof ConfSummaryContent) {
                LogUtil.i(TAG, "onMsgClick->view conf summary: %s", msg.toString());
                IntentUtil.showConfSummaryUI(this.instance, ConfSummary.fromMsg((ConfSummaryContent) msg.content));
            } else if (obj instanceof MessageForwardContent) {
                // The multi-message screen gets both the session and the bundle message as extras.
                Intent intent = new Intent(instance, ChatMultiMessageActivity.class);
                intent.putExtra("extra_data", chatSession);
                intent.putExtra("extra_msg_content", msg);
                instance.startActivity(intent);
            } else if (msg.appid == AppId.AppCalendar.getValue() || msg.appid == AppId.AppMeeting.getValue()) {
                // Only share-create messages from other users react. When the sharing relation
                // still exists, the shared calendar opens with CLEAR_TOP so any older calendar
                // screen above it in the task is dropped. Otherwise a toast names the sharer. The
                // user's own share messages do nothing.
                if (msg.protocoltype == CalendarMessageType.CalendarShareType.getValue()) {
                    if (!msg.isFromMe() && (msg.protocolid == ConfShareMessageId.ConfShareCreate.getValue())) {// 别人分享的
                        if (ConferenceMgrImpl.getInstance().isShareConfUser(msg.from.userID)) {
                            Bundle data = new Bundle();
                            data.putInt("extra_share_id", msg.from.userID);
                            Intent intent = new Intent(instance, ConferenceCalendarActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtras(data);
                            instance.startActivity(intent);
                        } else {
                            String desc = instance.getString(R.string.conf_grant_relation_not_exist, MessageHelper.getContacterNameById(msg.from.userID));
                            PromptUtil.showToastMessage(desc, instance, true);
                        }
                    }
                } else if (msg.protocoltype == ConfMessageType.ConfUploadMsg.getValue()) {
                    IntentUtil.showFileReceiveUI(instance, msg);
                }
            }
        }
    }

    /**
     * Menu callback bound to one message. Each menu id maps to one action, and the dialog is
     * dismissed afterwards in every case except the early return for null text.
     */
    @NBSInstrumented
    class ChatMenuClickListener implements OnMenuClickListener {
        private Message msg;

        private ChatMenuClickListener(Message msg) {
            this.msg = msg;
        }

        @Override
        public void onClick(Dialog dialog, int menuId) {
            // Ids are compared as string resource ids, matching the entries built in
            // onMsgLongClick.
            if (menuId == R.string.msg_del_menu_title) { // 删除消息
                delMessage(msg);
            } else if (menuId == R.string.msg_copy_menu_title) { // 复制
                copyMessage(msg);
            } else if ((menuId == R.string.msg_forward_menu_title) || (menuId == R.string.msg_forward_contacter_menu_title)) {// 转发
                // File-backed content is first checked on the server and forwarded only if it
                // still exists. Conference uploads and cloud files in conference chats use the
                // conference summary check, other file content the document check, and everything
                // else is forwarded at once.
                Object con = msg.getChatContent();
                if (con instanceof DocumentContent) {
                    checkFileExist(menuId, msg, ((DocumentContent) con).contentId);
                } else if (con instanceof SummaryCreateContent) {
                    checkFileExist(menuId, msg, ((SummaryCreateContent) con).contentId);
                } else if (con instanceof ConfUploadContent) {
                    checkConfFileExist(menuId, msg, ((ConfUploadContent) con).contentId);
                } else if (msg.isCloudFileMsg()) {
                    if (msg.isConfChatMsg()) {
                        checkConfFileExist(menuId, msg, ((CloudFileContent) con).contentId);
                    } else {
                        checkFileExist(menuId, msg, ((CloudFileContent) con).contentId);
                    }
                } else {
                    ForwardMsgHelper.sendForwardMsg(instance, msg);
                }
            } else if (menuId == R.string.msg_text_change_to_conf) {// 文本转发到会议卡片
                // Builds the conference question from the text. Each type-0 entry of a hybrid text
                // array has its Base64 value decoded with the platform charset and joined in
                // order, and other entries are skipped. For an array of [type 0, type 1, type 0],
                // the result is the first and third decoded parts joined. On a JSON error,
                // titleStr keeps the raw text.
                if (msg.getChatContent() instanceof TextContent) {
                    TextContent textContent = ((TextContent) msg.getChatContent());
                    if (textContent == null) {
                        return;
                    }
                    String titleStr = textContent.getText();
                    StringBuilder titleBuilder = new StringBuilder();
                    if (textContent.getType() == TextContentType.HybridText.getValue()) {
                        JSONArray array;
                        try {
                            array = NBSJSONArrayInstrumentation.init(textContent.getText());
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                // {"type" : 0, "value": "BASE64EncodeString"}
                                if (obj.getInt("type") == 0) {
                                    byte[] bs = Base64.decode((obj.getString("value")), Base64.DEFAULT);
                                    titleBuilder.append(new String(bs));
                                }
                            }
                            titleStr = titleBuilder.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Activity activity = ChatOperation.this.instance;
                    Intent intent = new Intent(activity, AddConferenceActivity.class);
                    intent.putExtra("extra_conf_add_from_type", 2);
                    intent.putExtra("extra_conf_cloud_question", titleStr);
                    instance.startActivity(intent);
                }
            } else if (menuId == R.string.msg_resend_menu_title) { // 重新发送
                // Unlike onResendClick, the menu resend skips the confirmation dialog.
                chatTran.sendMsg(msg);
            } else if (menuId == R.string.msg_earphone_menu_title) { // 切换到听筒模式
                // true selects earphone and false selects loudspeaker, matching the entry chosen
                // in onMsgLongClick.
                updateEarphoneMode(true);
            } else if (menuId == R.string.msg_loudspeaker_menu_title) { // 切换到扬声器模式
                updateEarphoneMode(false);
            } else if (menuId == R.string.msg_savetocloud_menu_title) { // 保存到我的云盘
                // Uses the same routing as forward. File-backed content is checked to still exist
                // before saving, and other messages are saved directly.
                Object con = msg.getChatContent();
                if (con instanceof DocumentContent) {
                    checkFileExist(menuId, msg, ((DocumentContent) con).contentId);
                } else if (con instanceof SummaryCreateContent) {
                    checkFileExist(menuId, msg, ((SummaryCreateContent) con).contentId);
                } else if (con instanceof ConfUploadContent) {
                    checkConfFileExist(menuId, msg, ((ConfUploadContent) con).contentId);
                } else if (msg.isCloudFileMsg()) {
                    if (msg.isConfChatMsg()) {
                        checkConfFileExist(menuId, msg, ((CloudFileContent) con).contentId);
                    } else {
                        checkFileExist(menuId, msg, ((CloudFileContent) con).contentId);
                    }
                } else {
                    CloudFileUtil.saveToCloud(instance, msg);
                }
            } else if (menuId == R.string.msg_play_menu_title) { //播放视频
                playVideo(msg);
            } else if (menuId == R.string.msg_revocation_title) { // 消息撤回
                // The progress popup is shown only when a parent view was set, and the popup is
                // handed to the task.
                if (parent != null) {
                    pop = PromptUtil.showProgressMsg(instance, parent, instance.getString(R.string.msg_revocation));
                }
                // The second argument is 0 for single chats and 1 for every other chat kind.
                task = new RevocationMsgTask(instance, msg, (chatSession.isSingleChat() ? 0 : 1));
                task.setPop(pop);
                // The listener is read at this moment, so setRevocationFinishListener must run
                // before the user picks revocation for the result to reach the caller.
                task.setListener(getRevocationFinishListener());
                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[]{});
            } else if (menuId == R.string.msg_save_emoji_menu_title) { // 保存表情图片
                // Only image media can become a custom emoji. On success, the emoji panel of a
                // ChatRoomActivity host is reloaded so the new image appears.
                if (msg.isMediaMsg()) {
                    MediaContent m = (MediaContent) msg.getChatContent();
                    if (m.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                        Activity activity = instance;
                        String media_filename = m.media_filename;
                        String media_down_url = m.media_down_url;
                        String media_thumb = m.media_thumb;
                        OnTaskFinishListener listener = new OnTaskFinishListener<ReturnMessage>() {
                            @Override
                            public void onFinish(ReturnMessage result) {
                                if (result.isSuccessFul()) {
                                    if(instance instanceof ChatRoomActivity) {
                                        ((ChatRoomActivity)instance).smileyPanel.reloadCustomEmoji(true);
                                    }
                                    PromptUtil.showToastMessage(instance.getString(R.string.common_contact_adding_success_msg), false);
                                } else
                                    PromptUtil.showToastMessage(instance.getString(R.string.common_contact_adding_fail_msg), false);
                            }
                        };
                        new AddExpressionTask(activity, media_filename, null, media_down_url, media_thumb, 0 , listener).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[] {});
                    }
                } else if (msg.isEmojiMsg()) {
                }
            } else if (menuId == R.string.msg_multiselect_title) { // 多选消息
                // Multiselect needs a ChatRoomActivity host. Other hosts ignore it.
                if (instance instanceof ChatRoomActivity) {
                    ((ChatRoomActivity) instance).showChooseMode(true);
                }
            } else if (menuId == R.string.msg_cancel_menu_title) {
                LogUtil.d(TAG, "longClickMenu->user cancel menu");
            } else if (menuId == R.string.msg_text_menu_create_task) {
                LogUtil.d(TAG, "longClickMenu->user create tudou task");
                // The task name is the raw text field. The entry is offered only for non-hybrid
                // text.
                TextContent content = (TextContent) this.msg.getChatContent();
                String name = content.text;
                TudouManager.getInstance().createChatTask(instance, this.msg.getIdentify(), chatSession.conversationType, name);
            }

            // Reached after every branch, so each choice, cancel included, closes the menu.
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * All three steps use the message's local key. The upload is cancelled, message code 4 is
     * posted to the send handler, and the pending send task is dropped.
     */
    @Override
    public void onCancelSendClick(Message msg) {
        if (clickable)
        {
            LogUtil.d(TAG, "onCancelSendClick->msg = %s", String.valueOf(msg));
            FileTransportManager.instance().cancelFSUpload(msg.getLocalKey()); // 取消上传
            chatTran.getSendHandler().obtainMessage(4, msg.getLocalKey()).sendToTarget();
            MessageSender.removeSendTask(msg.getLocalKey());
        }
    }

    @Override
    public void onAvatarClick(int userID) {
        if (clickable)
        {
            // Opens the tapped user's contact card by user id.
            Intent intent = new Intent(instance, ContacterCardActivity.class);
            intent.putExtra("extra_contacter_id", userID);
            instance.startActivity(intent);
        }
    }

    /**
     * Not gated by clickable. A long press on the current user's own avatar does nothing.
     */
    @Override
    public void onAvatarLongClick(int userID) {
        if (MyApplication.getInstance().getAppUserId() == userID) {
            // @自己, 功能待定
        } else if (avatarLongClickListener != null) {
            avatarLongClickListener.onAvatarLongClick(userID);
        }
    }

    @Override
    public void onUnreadClick(Message msg) {
        if (clickable)
        {
            // The unread list receives a GetUnreadUsersID callback built from the message to fetch
            // its user ids.
            Intent intent = new Intent(instance, UserListActivity.class);
            intent.putExtra("extra_title", instance.getString(R.string.msg_unread_title));
            intent.putExtra("extra_getuserids_callback", new GetUnreadUsersID(msg));
            instance.startActivity(intent);
        }
    }

    /**
     * 删除消息
     *
     * @param msg
     */
    public void delMessage(Message msg) {
        // A null message is only logged.
        if (msg == null) {
            LogUtil.e(TAG, "delMessage->msg null: %s", msg);
            return;
        }

        // The stored copy is deleted first. The list row, send task and local files are removed
        // only if that succeeds, so a failed delete leaves the UI unchanged.
        ReturnMessage rm = SessionMgr.getInstance().delMsg(msg);
        if (!rm.isSuccessFul()) {
            LogUtil.w(TAG, "delMessage->msg: %s", msg);
            PromptUtil.showToastMessage(instance.getString(R.string.msg_delete_failure_msg), instance, false);
        } else {
            adapter.remove(msg);

            // Drops any pending send for this message so a half-sent message cannot reappear.
            MessageSender.removeSendTask(msg.getLocalKey());

            // 删除消息，同时删除本地的文件
            if (msg.getChatContent() instanceof MediaContent) {
                MediaContent content = (MediaContent) msg.getChatContent();

                // 删除语音文件和索引文件
                if (content.media_type.getValue() == ChatMediaType.MediaTypeAudio.getValue())
                    VoiceUtil.delVoiceFile(content.media_down_url);
                // 删除图片文件和原图文件
                else if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue())
                    ImageUtil.delImgFile(content.media_down_url);
                else if (content.media_type.getValue() == ChatMediaType.MediaTypeVideo.getValue())
                    VideoUtil.delVideoFile(content.media_down_url);
            }
        }
    }

    /**
     * Chat-app messages carry MediaContent directly. Meeting-app messages wrap it in
     * ConfChatContent, which also supplies event id, conference id and start time. Messages from
     * any other app open nothing.
     */
    private void playVideo(Message msg) {
        MediaContent content = null;
        ConfChatContent cc = null;
        if (msg.appid == AppId.AppChat.getValue()) {
            content = (MediaContent) msg.content;
        } else if (msg.appid == AppId.AppMeeting.getValue()) {
            content = (MediaContent) msg.getChatContent();
            cc = (ConfChatContent) msg.content;
        }
        if (content != null) {
            ConfVideoInfo confVideoInfo = new ConfVideoInfo();
            confVideoInfo.videoURL = content.getMedia_down_url();
            // The file name is stored URL-encoded, so it is decoded for the player title.
            confVideoInfo.title = StringUtil.urlDecode(content.getMedia_filename());
            confVideoInfo.thumb = content.getMedia_thumb_url();
            confVideoInfo.videoLength = content.getMedia_duration();
            if (cc != null) {
                confVideoInfo.eventId = cc.eventId;
                confVideoInfo.conferenceId = cc.confId;
                confVideoInfo.startTime = cc.startTime;
            }
            IntentUtil.showConfVideoUI(instance, confVideoInfo, msg);
        }
    }

    /**
     * Copies to the clipboard. Plain text has its HTML tags stripped, while other text types are
     * copied as stored.
     */
    void copyMessage(Message msg) {
        if (msg.getChatContent() instanceof TextContent) {
            TextContent content = (TextContent) msg.getChatContent();
            String text = content.text;
            if (content.type == TextContentType.PlainText.getValue())
                text = MessageHelper.filterHtmlTags(text);
            DeviceUtil.copyTextToClipboard(text);
        } else if (msg.getChatContent() instanceof MediaContent) {
            MediaContent mediaContent = (MediaContent) msg.getChatContent();
            // A path starting with "/" is treated as a local file. Its own path is copied if the
            // file exists, and otherwise an alert says it is missing.
            if (mediaContent.media_down_url.startsWith("/")) { // 本地文件路径
                if (FileUtil.fileExists(mediaContent.media_down_url)) {
                    DeviceUtil.copyTextToClipboard(mediaContent.media_down_url);
                } else
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title), instance.getString(R.string.chat_file_notexist_msg), instance);
            } else {
                String localPath;
                // Remote media are looked up in the local cache. A cached image or video has its
                // local path copied, and otherwise the viewer opens (images with the clip flag
                // set). Other media types do nothing.
                if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                    localPath = ImageUtil.getImageLocalPath(mediaContent.media_down_url);
                    if (FileUtil.fileExists(localPath))
                        DeviceUtil.copyTextToClipboard(localPath);
                    else
                        showImageView(msg, 0, true);
                } else if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeVideo.getValue()) {
                    localPath = VideoUtil.getVideoLocalPath(mediaContent.media_down_url);
                    if (FileUtil.fileExists(localPath))
                        DeviceUtil.copyTextToClipboard(localPath);
                    else
                        showVideoView(msg);
                }
            }
        }
    }

    /**
     * Creates a fresh player for the tapped clip, using the current global earphone switch as its
     * output mode.
     */
    private void playVoice(Message msg, View view) {
        vPlayer = new VoicePlayer(instance, adapter, msg, view);
        // 设置听筒/扬声器模式
        vPlayer.setEarphoneMode(earModeController.getEarphoneBar(), Constants.CHATVOICE_EARPHONE_SWITCH);
        vPlayer.start();
    }

    /**
     * Stops and releases the player and clears the reference, so a second call does nothing.
     */
    public void releaseVPlayer() {
        if (vPlayer != null) {
            vPlayer.stop();
            vPlayer.release(null);
            vPlayer = null;
        }
    }

    private void showVideoView(Message msg) {
        Intent intent = new Intent(instance, VideoPlayActivity.class);
        intent.putExtra("extra_message", msg);
        instance.startActivity(intent);
    }

    /**
     * The whole adapter data set is cached under the media-list key so the viewer can page through
     * the chat's images. clipMsgFlag is true only when called from copyMessage.
     */
    private void showImageView(Message msg, int customIndex, boolean clipMsgFlag) {
        Intent intent = new Intent(instance, ViewImageActivity.class);
        intent.putExtra("extra_message", msg);
        intent.putExtra("extra_custom_index", customIndex);
        intent.putExtra("extra_clip_Msg_Flag", clipMsgFlag);
        MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getDataSet());
        instance.startActivity(intent);
    }

    /**
     * 更新听筒模式
     *
     * @param earphoneMode
     */
    private void updateEarphoneMode(final boolean earphoneMode) {
        new AsyncTask<Boolean, Void, ReturnMessage>() {

            @Override
            protected ReturnMessage doInBackground(Boolean... params) {
                ReturnMessage rm = AppFactory.getSettingsMgr().updateEarphoneState(params[0]);
                if (!rm.isSuccessFul()) {
                    rm = AppFactory.getSettingsMgr().updateEarphoneState(params[0]);
                }

                return rm;
            }

            @Override
            protected void onPostExecute(ReturnMessage result) {
                if (result.isSuccessFul()) {
                    if (earModeController != null) {
                        earModeController.updateTitleBarEarphone(true);
                    }
                } else {
                    LogUtil.w(TAG, "updateEarphoneMode->Invalid errorCode = %d", result.errorCode);
                }

                super.onPostExecute(result);
            }

        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, earphoneMode);

        // earModeController is used here without a null check, unlike in onPostExecute.
        if (vPlayer != null) {
            // 设置播放模式
            vPlayer.setEarphoneMode(earModeController.getEarphoneBar(), earphoneMode);
        }
    }

    /**
     * Called when the screen goes away. It releases the player, drops the parent so later
     * revocations show no popup, closes any open popup and detaches both revocation listeners so
     * no result reaches a dead screen.
     */
    public void clear() {
        LogUtil.d(TAG, "clear");
        if (vPlayer != null)
            vPlayer.release(null);
        setParent(null);
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
        if (task != null) {
            task.setListener(null);
        }
        revocationFinishListener = null;
    }

    /**
     * Checks that a document still exists before saving or forwarding it. Single chats query by
     * document id peer to peer, other chats ask the discussion manager, and each path has its own
     * not-found code (10470 or 10902). Any other result, errors included, goes on with the action.
     */
    private void checkFileExist(final int resId, final Message msg, final long fileId) {
        new AsyncTask<Void, Void, ReturnMessage>() {
            PopupWindow pop;

            @Override
            protected void onPreExecute() {
                // The progress popup is shown before the query and dismissed after it whatever the
                // result.
                pop = PromptUtil.showProgressMsg(instance, instance.getString(R.string.conf_video_room_checking));
            }

            @Override
            protected ReturnMessage doInBackground(Void... v) {
                return msg.isSingleChatMsg() ? UCClient.getInstance().queryDocumentInfoP2P(fileId)
                        : DiscussionMgr.getInstance().getFileInfo(fileId);
            }

            @Override
            protected void onPostExecute(ReturnMessage returnMessage) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                // 文件不存在时服务端返回的错误码
                int notExistCode = msg.isSingleChatMsg() ? 10470 : 10902;
                if (returnMessage.errorCode == notExistCode) {
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title), instance.getString(R.string.document_deleted_msg), instance,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }, null, false);
                } else {
                    // Only the save and the two forward ids continue. Any other resId does nothing
                    // after the check.
                    if (resId == R.string.msg_savetocloud_menu_title) {
                        CloudFileUtil.saveToCloud(instance, msg);
                    } else if (resId == R.string.msg_forward_menu_title || resId == R.string.msg_forward_contacter_menu_title) {
                        ForwardMsgHelper.sendForwardMsg(instance, msg);
                    }
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Same check through the conference summary query, with error code 4002 handled as the
     * not-found case. resId 0, passed by onCloudFileClick for conference chats, opens the file
     * without comments.
     */
    private void checkConfFileExist(final int resId, final Message msg, final long confSummaryId) {
        new AsyncTask<Void, Void, ReturnMessage>() {
            PopupWindow pop;

            @Override
            protected void onPreExecute() {
                pop = PromptUtil.showProgressMsg(instance, instance.getString(R.string.conf_video_room_checking));
            }

            @Override
            protected ReturnMessage doInBackground(Void... v) {
                return UCConfClient.getInstance().requestConfSummaryInfo(confSummaryId);
            }

            @Override
            protected void onPostExecute(ReturnMessage returnMessage) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (returnMessage.errorCode == 4002) {
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title), instance.getString(R.string.document_deleted_msg), instance,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }, null, false);
                } else {
                    if (resId == R.string.msg_savetocloud_menu_title) {
                        CloudFileUtil.saveToCloud(instance, msg);
                    } else if (resId == R.string.msg_forward_menu_title || resId == R.string.msg_forward_contacter_menu_title) {
                        ForwardMsgHelper.sendForwardMsg(instance, msg);
                    } else if (resId == 0) {
                        showCloudFile(msg, false);
                    }
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    public VoicePlayer getVoicePlayer() {
        return vPlayer;
    }

    /**
     * Ends silently when the bound cloud group is unavailable or when the user's config forbids
     * cloud use. Missing user info or config lets the tap through. Otherwise the view is chosen by
     * chat kind, and by protocol id for cloud-share chats.
     */
    public void onCloudFileClick(final Message msg) {
        Discussion discussion = chatSession.getChatToDiscussion();
        if (discussion != null && discussion.isCloudFileGroup()) {
            if (!CloudFileUtil.isCloudGroupAvailable(instance, discussion, true)) {
                return;
            }
        }

        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null && !user.config.canUseCloud()) {
            return;
        }
        // 查看
        if (msg.isSingleChatMsg()) {
            DocumentInfo doc = DocumentInfo.fromMessage(msg);
            // Group id 0 marks the document as belonging to a single chat.
            doc.groupId = 0; // 单聊
            IntentUtil.showDocReviewUI(instance, doc, 0, chatSession.conversationType, false, 0L, true);
        } else if (msg.isMultiChatMsg()) {
            // Comments are allowed only outside history mode.
            showCloudFile(msg, chatHistoryMode ? false : true);
        } else if (msg.isProjectTeamMsg()) {
            showCloudFile(msg, chatHistoryMode ? false : true);
        } else if (msg.isCloudChatMsg()) {
            // Create and update open the file, move locates it in the cloud drive, and other
            // protocol ids are only logged.
            if (msg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()) { // 云盘文件共享
                showCloudFile(msg, chatHistoryMode ? false : true);
            } else if (msg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()) { // 云盘文件更新
                showCloudFile(msg, chatHistoryMode ? false : true);
            } else if (msg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) { // 文件定位
                CloudFileUtil.locateCloudFile(instance, (CloudFileContent) msg.getChatContent());
            } else {
                LogUtil.d(TAG, "onCloudFileClick->no need to handle click event of [protocolId: %d]", msg.protocolid);
            }
        } else if (msg.isConfChatMsg()) {
            // Conference chats check that the summary still exists before opening the file.
            checkConfFileExist(0, msg, ((CloudFileContent) msg.getChatContent()).contentId);
        }
    }

    /**
     * 显示云盘文件
     *
     * @param msg
     */
    private void showCloudFile(Message msg, boolean canShowComment) {
        // Directories, and any file opened without comments, go to the cloud preview. Only files
        // with comments allowed open the review screen.
        DocumentInfo doc = DocumentInfo.fromMessage(msg);
        if (!doc.isDir() && canShowComment) {
            IntentUtil.showDocReviewUI(instance, doc, msg.to.userID, chatSession.conversationType, canShowComment, 0L);
        } else {
            CloudFileContent content = (CloudFileContent) msg.getChatContent();
            CloudFileUtil.previewCloudFileByMsgContent(instance, content);
        }
    }

    /**
     * Lets the host switch off message interaction, for example while another mode is active,
     * without detaching this listener.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Host hook for long presses on other users' avatars.
     */
    public static interface OnAvatarLongClickListener {

        void onAvatarLongClick(int userId);

    }

    public void setAvatarLongClickListener(OnAvatarLongClickListener avatarLongClickListener) {
        this.avatarLongClickListener = avatarLongClickListener;
    }

    /**
     * Read when a revocation starts, so a listener set afterwards applies only to later
     * revocations.
     */
    public OnAsyncTaskFinishListener<ReturnMessage> getRevocationFinishListener() {
        return revocationFinishListener;
    }

    public void setRevocationFinishListener(OnAsyncTaskFinishListener<ReturnMessage> revocationFinishListener) {
        this.revocationFinishListener = revocationFinishListener;
    }

    public View getParent() {
        return parent;
    }

    /**
     * Set to null by clear(), which stops later revocations from showing a progress popup.
     */
    public void setParent(View parent) {
        this.parent = parent;
    }

    public boolean isChatHistoryMode() {
        return chatHistoryMode;
    }

    /**
     * Read on each tap and long press, so switching modes needs no rebuild of this object.
     */
    public void setChatHistoryMode(boolean chatHistoryMode) {
        this.chatHistoryMode = chatHistoryMode;
    }
}
