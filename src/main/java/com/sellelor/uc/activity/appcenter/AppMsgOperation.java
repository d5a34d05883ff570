/*
 * Handles user actions on messages in the app message list: taps, the long-press menu, resend,
 * cancelling an upload, delete, copy and forward. The activity, adapter and transceiver are passed
 * in at construction and shared by every handler. A long press builds a menu whose item ids are
 * string resource ids, and ChatMenuClickListener maps the chosen id back to an action on the same
 * message. Resend and cancel go through the transceiver's sender. Copy and image taps may open
 * ViewImageActivity with the adapter's message list. clear() drops every reference, so no handler
 * may run after it.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.adapter.AppMsgListAdapter;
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
import com.sellelor.uc.base.util.VideoUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.MessageJobHandler;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;

import java.util.ArrayList;
import java.util.List;

public class AppMsgOperation implements MsgEventListener {
    private static final String TAG = "AppMsgOperation";

    private ChatRoomSession chatSession;
    private AppMsgListAdapter adapter;
    private AppMsgTransceiver chatTran;
    private AppMsgListActivity instance;
    /**
     * Holds the title passed to the detail screen for incoming API text messages. It stays null
     * until setSessionTitle is called.
     */
    private String sessionTitle;

    public AppMsgOperation(AppMsgListActivity instance, ChatRoomSession chatSession, AppMsgTransceiver chatTran, AppMsgListAdapter adapter) {
        this.instance = instance;
        this.chatSession = chatSession;
        this.chatTran = chatTran;
        this.adapter = adapter;
    }

    @Override
    public void onResendClick(final Message msg) {
        // Only image media is checked before resending. A local image file that no longer exists
        // shows a toast and stops without the confirmation dialog. Audio, video and other content
        // go straight to the dialog.
        if (msg.content instanceof MediaContent) {
            final MediaContent mediaContent = (MediaContent) msg.content;
            int mediaType = mediaContent.media_type.getValue();
            if (mediaType == ChatMediaType.MediaTypeImage.getValue()) {
                String filePath = mediaContent.media_down_url;
                if (!FileUtil.fileExistsDICM(filePath)) {
                    LogUtil.w(TAG, " onResendClick -> mediaContent.media_down_url= %s ", filePath);
                    String desc = instance.getString(R.string.chat_image_resend_notexist_msg);
                    PromptUtil.showToastMessage(desc, instance, true);
                    return;
                }
            }
        }
        PromptUtil.showAlertMessage(instance.getString(R.string.chat_resendmsg_dialog_title),
                instance.getString(R.string.chat_resendmsg_dialog_msg), instance, new DialogInterface.OnClickListener() { // 重发消息
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming resends the same Message object through the transceiver. The
                        // negative button does nothing, so the message keeps its current state.
                        chatTran.sendMsg(msg);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, true);
    }

    @Override
    public void onMsgLongClick(Message msg) {
        // Menu items are string resource ids, and ChatMenuClickListener compares against the same
        // ids, so an item added here needs a matching branch there.
        List<Integer> menuIdList = new ArrayList<Integer>(5);
        if (msg.getChatContent() instanceof MediaContent) {
            MediaContent mc = (MediaContent) msg.getChatContent();
            int mediaType = mc.media_type.getValue();
            if (mediaType == ChatMediaType.MediaTypeImage.getValue() || mediaType == ChatMediaType.MediaTypeVideo.getValue()) {
                menuIdList.add(R.string.msg_copy_menu_title);
                menuIdList.add(R.string.msg_forward_menu_title);
            } else if (mediaType == ChatMediaType.MediaTypeAudio.getValue()) {
                // The audio item offers the mode that is not active: while the earphone switch is
                // false the earphone item is shown, otherwise the loudspeaker item.
                if (!Constants.CHATVOICE_EARPHONE_SWITCH) {
                    menuIdList.add(R.string.msg_earphone_menu_title);
                } else {
                    menuIdList.add(R.string.msg_loudspeaker_menu_title);
                }
            }
        } else if (msg.getChatContent() instanceof TextContent) {
            menuIdList.add(R.string.msg_copy_menu_title);
            menuIdList.add(R.string.msg_forward_menu_title);
        } else if (msg.getChatContent() instanceof APIFileContent) {
            if (((APIFileContent) msg.content).detailType == APIFileDetailType.FSType.getValue()) {
                menuIdList.add(R.string.msg_forward_menu_title);
            }
        } else if (msg.getChatContent() instanceof APIImageContent) {
            if (((APIImageContent) msg.content).detailType == APIFileDetailType.FSType.getValue()) {
                menuIdList.add(R.string.msg_copy_menu_title);
                menuIdList.add(R.string.msg_forward_menu_title);
            }
        }

        // Resend is offered only for a message whose state is 0 and that is not sending right now.
        // For example, a failed text message gets copy, forward, resend, delete and cancel in that
        // order.
        if (msg.state == 0 && !msg.isSending()) {
            menuIdList.add(R.string.msg_resend_menu_title);
        }
        // Delete and cancel are added for every message, so the menu is never empty.
        menuIdList.add(R.string.msg_del_menu_title);
        menuIdList.add(R.string.msg_cancel_menu_title);

        PromptUtil.showMsgMenu(null, menuIdList, null, instance, new ChatMenuClickListener(msg), false);
    }

    @Override
    public void onMsgClick(View v, Message msg) {
        if (msg.getChatContent() instanceof APIImageContent) {
            // The tag under chat_msg_content_area decides whether the activity refreshes later. A
            // missing or non-Boolean tag counts as false.
            Object obj = v.getTag(R.id.chat_msg_content_area);
            if (obj instanceof Boolean) {
                instance.needRefresh = (Boolean) obj;
            } else {
                instance.needRefresh = false;
            }
            // The viewer opens at index 0 with the clip flag off, because this is a plain view and
            // not a copy.
            showImageView(msg, 0, false);
        } else if (msg.getChatContent() instanceof APITextContent) {
            // Only messages from others open the detail screen; tapping one's own API text message
            // does nothing.
            if (!msg.isFromMe()) {
                IntentUtil.showAppMsgDetailUI(instance, msg, sessionTitle);
            }
        } else if (msg.getChatContent() instanceof APIFileContent) {
            IntentUtil.showFileReceiveUI(instance, msg);
        }
    }

    @Override
    public void onCancelSendClick(Message msg) {
        LogUtil.d(TAG, "onCancelSendClick->msg = %s", String.valueOf(msg));
        // Uses the message's local key for all three steps, so it must match the key used when the
        // upload and send task were registered.
        FileTransportManager.instance().cancelFSUpload(msg.getLocalKey());
        // The steps run in this order: stop the FS upload, post JOB_FAILED with the boxed local key
        // to the send handler, then drop the send task.
        chatTran.getSendHandler().obtainMessage(MessageJobHandler.JOB_FAILED, Long.valueOf(msg.getLocalKey())).sendToTarget();
        MessageSender.removeSendTask(msg.getLocalKey());
    }

    /**
     * Avatar taps and long presses are left empty, so they do nothing on this screen.
     */
    @Override
    public void onAvatarClick(int userId) {
    }

    @Override
    public void onAvatarLongClick(int userId) {
    }

    /**
     * Unread taps are also ignored here.
     */
    @Override
    public void onUnreadClick(Message msg){

    }

    /**
     * Remembers the long-pressed message so that the chosen menu action applies to it.
     */
    class ChatMenuClickListener implements OnMenuClickListener {
        private Message msg;

        private ChatMenuClickListener(Message msg) {
            this.msg = msg;
        }

        @Override
        public void onClick(Dialog dialog, int menuId) {
            LogUtil.d(TAG, "msgLongClick->menuId = %d", menuId);

            if (menuId == R.string.msg_del_menu_title) {
                delMessage(msg);
            } else if (menuId == R.string.msg_copy_menu_title) {
                copyMessage(msg);
            } else if (menuId == R.string.msg_forward_menu_title) {
                sendForwardMsg(msg);
            } else if (menuId == R.string.msg_resend_menu_title) {
                chatTran.sendMsg(msg);
            } else if (menuId == R.string.msg_earphone_menu_title) { // 切换到听筒模式
                // Earphone mode is stored as true and loudspeaker mode as false. The next long
                // press on audio reads the switch and offers the other mode.
                AppFactory.getSettingsMgr().updateEarphoneState(true);
            } else if (menuId == R.string.msg_loudspeaker_menu_title) { // 切换到扬声器模式
                AppFactory.getSettingsMgr().updateEarphoneState(false);
            } else if (menuId == R.string.msg_cancel_menu_title) {
                // Cancel only logs; the dialog is closed below like every other choice.
                LogUtil.d(TAG, "longClickMenu->user cancel menu");
            }

            // Every choice, including an id that matches no branch, dismisses the dialog when it
            // is not null.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    // delete message
    public void delMessage(Message msg) {
        if (msg == null) {
            LogUtil.e(TAG, "delMessage->msg null: %s", msg);
            return;
        }
        // The message is removed from the session store first. Only on success does it leave the
        // adapter, lose its pending send task and have its local file deleted. On failure the list
        // is left unchanged and a toast is shown.
        ReturnMessage rm = SessionMgr.getInstance().delMsg(msg);
        if (rm.isSuccessFul()) {
            if (msg != null) {
                adapter.remove(msg);
            }
            MessageSender.removeSendTask(msg.getLocalKey());

            // Only audio, image and video media have a local file at media_down_url to delete;
            // text and API content leave nothing behind.
            if (msg.getChatContent() instanceof MediaContent) {
                MediaContent mediaContent = (MediaContent) msg.getChatContent();
                if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeAudio.getValue()) {
                    VoiceUtil.delVoiceFile(mediaContent.media_down_url);
                } else if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                    ImageUtil.delImgFile(mediaContent.media_down_url);
                } else if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeVideo.getValue()) {
                    VideoUtil.delVideoFile(mediaContent.media_down_url);
                }
            }
        } else {
            LogUtil.w(TAG, "delMessage->msg: %s", msg);
            PromptUtil.showToastMessage(instance.getString(R.string.msg_delete_failure_msg), instance, false);
        }
    }

    /**
     * send forward message
     * 
     * @param msg
     */
    void sendForwardMsg(Message msg) {
        // Text and media content are forwarded as-is. FS-stored API images and files are forwarded
        // only when their URL lookup succeeds. Any other case returns without a prompt.
        Object content = null;
        String url = null;

        Object obj = msg.content;
        if (obj instanceof APIImageContent) {
            // A non-FS image leaves url null, so no content is built and nothing is forwarded.
            if (((APIImageContent) obj).detailType == APIFileDetailType.FSType.getValue()) {
                ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(((APIImageContent) obj).mediaId);
                if (rm.isSuccessFul()) {
                    url = (String) rm.body;
                }
            }
            if (url != null) {
                // The URL is wrapped as image media with id 0, and the API thumbnail is copied so
                // the forwarded message keeps its preview.
                content = new MediaContent(0, ChatMediaType.MediaTypeImage, url);
                ((MediaContent) content).media_thumb = ((APIImageContent) obj).mediaThumb;
            }
        } else if (obj instanceof APIFileContent) {
            if (((APIFileContent) obj).detailType == APIFileDetailType.FSType.getValue()) {
                ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(((APIFileContent) obj).mediaId);
                if (rm.isSuccessFul()) {
                    url = (String) rm.body;
                }
            }
            if (url != null) {
                // The size goes through an int cast, so a file size above 2147483647 would wrap to
                // a wrong value.
                content = new DocumentContent(0, ((APIFileContent) obj).fileName, url);
                ((DocumentContent) content).setSize((int) ((APIFileContent) obj).fileSize);
            }
        } else if (msg.getChatContent() instanceof TextContent || msg.getChatContent() instanceof MediaContent) {
            content = msg.getChatContent();
        }

        if (content != null) {
            ForwardMsgHelper.sendForwardMsg(instance, content);
        }
    }

    /**
     * copy message to clipboard
     * 
     * @param msg
     */
    void copyMessage(Message msg) {
        // Copy puts text or a local file path on the clipboard, never image bytes. The
        // content-type checks run in order and stop at the first match.
        if (msg.getChatContent() instanceof TextContent) {
            TextContent text = (TextContent) msg.getChatContent();
            String content = text.text;
            // Only plain-text content has its HTML tags removed; other text types are copied
            // unchanged.
            if (text.type == TextContentType.PlainText.getValue()) {
                content = MessageHelper.filterHtmlTags(content);
            }
            DeviceUtil.copyTextToClipboard(content);
        } else if (msg.content instanceof APITextContent) {
            APITextContent text = (APITextContent) msg.content;
            // The title and body are joined with no separator, then their tags are removed.
            String content = text.title + text.content;
            DeviceUtil.copyTextToClipboard(MessageHelper.filterHtmlTags(content));
        } else if (msg.getChatContent() instanceof MediaContent) {
            MediaContent mediaContent = (MediaContent) msg.getChatContent();
            // A leading "/" marks a local path, which is copied only if the file exists; otherwise
            // an alert is shown.
            if (mediaContent.media_down_url.startsWith("/")) {
                if (FileUtil.fileExists(mediaContent.media_down_url)) {
                    DeviceUtil.copyTextToClipboard(mediaContent.media_down_url);
                } else {
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title),
                            instance.getString(R.string.chat_file_notexist_msg), instance);
                }
            } else {
                // Remote media is copied only when it is an image; remote audio and video do
                // nothing here.
                if (mediaContent.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                    String imagePath = ImageUtil.getImageLocalPath(mediaContent.media_down_url);
                    if (FileUtil.fileExists(imagePath)) {
                        DeviceUtil.copyTextToClipboard(imagePath);
                    } else {
                        // When the image is not cached yet, the viewer opens with the clip flag
                        // on, so it can fetch the image and handle the copy.
                        showImageView(msg, 0, true);
                    }
                }
            }
        } else if (msg.content instanceof APIImageContent) {
            APIImageContent mediaContent = (APIImageContent) msg.content;
            if (mediaContent.mediaId.startsWith("/")) {
                if (FileUtil.fileExists(mediaContent.mediaId)) {
                    DeviceUtil.copyTextToClipboard(mediaContent.mediaId);
                } else {
                    PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title),
                            instance.getString(R.string.chat_file_notexist_msg), instance);
                }
            } else {
                // The raw mediaId is kept as the URL when the FS lookup fails or the type is not
                // FS. The cache path is then built from it.
                String url = mediaContent.mediaId;
                if (mediaContent.detailType == APIFileDetailType.FSType.getValue()) {
                    ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(mediaContent.mediaId);
                    if (rm.isSuccessFul()) {
                        url = (String) rm.body;
                    }
                }
                String imagePath = ImageUtil.getImageLocalPath(url);
                if (FileUtil.fileExists(imagePath)) {
                    DeviceUtil.copyTextToClipboard(imagePath);
                } else {
                    showImageView(msg, 0, true);
                }
            }
        }
    }

    /**
     * The clip flag tells the viewer whether it was opened for a copy (true) or a plain tap
     * (false). The custom index is 0 at every call here.
     */
    private void showImageView(Message msg, int customIndex, boolean clipMsgFlag) {
        Intent intent = new Intent(instance, ViewImageActivity.class);
        intent.putExtra("extra_message", msg);
        intent.putExtra("extra_custom_index", customIndex);
        intent.putExtra("extra_clip_Msg_Flag", clipMsgFlag);
        // the message list is handed over through the application cache
        MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getMessageDataSet());
        // The cache push must come before startActivity so that the viewer can read the list when
        // it starts.
        instance.startActivity(intent);
    }

    /**
     * After this call every handler that uses instance, adapter or chatTran would throw, so the
     * owner must stop sending events first.
     */
    public void clear() {
        LogUtil.d(TAG, "clear");
        chatSession = null;
        adapter = null;
        chatTran = null;
        instance = null;
        sessionTitle = null;
    }

    /**
     * Sets the title used later when an incoming API text message is tapped.
     */
    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

}
