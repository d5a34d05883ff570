/*
 * Turns chat UI actions on a single message into work: sending or resending it, copying it, making
 * a task from it, and opening the image or video viewer. sendLocalMessage either uploads a file
 * through startUpload or delivers the message through the shared message queue. Both paths report
 * to the tool chain's send handler by the message's local key, marking it started or failed.
 * copyMessage and the viewer methods hand media to the IM library's activities, and the image
 * viewer gets the chat's data set through the shared memory cache. All methods are static and keep
 * no state.
 */
package com.sellelor.tasksdk.ui.chat;

import android.content.Context;
import android.content.Intent;

import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.file.UploadCallBack;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MemoryCache;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.media.VideoPlayActivity;
import com.sellelor.library.im.media.ViewImageActivity;
import com.sellelor.library.im.ui.ChatSendHandler;
import com.sellelor.library.im.ui.IChatDataCache;
import com.sellelor.library.im.ui.IChatFileNotExistListener;
import com.sellelor.library.im.ui.IChatToolChain;
import com.sellelor.library.im.util.ChatFileUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.util.ImDataUtil;

public class TaskChatHelper {

    private static final String TAG = TaskChatHelper.class.getSimpleName();

    /**
     * 处理本地消息
     *
     * @param context   应用程序上下文
     * @param uiData    界面消息数据
     * @param toolChain 消息界面工具链
     */
    public static void sendLocalMessage(Context context, BaseData uiData,
                                        IChatToolChain toolChain) {
        ChatSendHandler sendHandler = toolChain.getSendHandler();
        // Messages that ImDataUtil says need an upload go through startUpload, with their content
        // URL used as the local file path; start or failure is then reported there.
        if (ImDataUtil.needUpload(uiData)) {
            startUpload(context, uiData.getLocalKey(), uiData.getDataContentUrl(), toolChain);
        } else {
            // The local key must be a String or this cast throws; the message is handed to the
            // queue first and only then marked as started.
            ServiceFactory.instance().getMsgQueue().deliverMessage((String) uiData.getLocalKey());
            sendHandler.sendStartMsg(uiData.getLocalKey());
        }
    }

    /**
     * 启动本地文件上传
     *
     * @param context       应用程序上下文
     * @param localId       消息本地ID
     * @param localSavePath 本地文件路径
     * @param toolChain     消息界面工具链
     */
    public static void startUpload(Context context, Object localId, String localSavePath,
                                   IChatToolChain toolChain) {
        ChatSendHandler sendHandler = toolChain.getSendHandler();
        UploadCallBack uploadCallBack = toolChain.getUploadCallBack();
        // There are three outcomes, each ending in exactly one send-handler call: no network gives
        // a toast plus failure, a missing file gives a silent failure, and otherwise the upload
        // result decides.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            // 无网络时，直接提示发送失败
            ToastUtil.showToast(context, context.getString(R.string.common_nonetwork_msg2), false);
            sendHandler.sendFailedMsg(localId);
        } else {
            if (!FileUtil.fileExists(localSavePath)) {
                sendHandler.sendFailedMsg(localId);
                return;
            }

            // fsUpload is given localId and the tool chain's upload callback; only a return of 0
            // counts as accepted, so any other code, positive or negative, marks the message
            // failed.
            int result = FileTransportManager.instance().fsUpload(localSavePath, localId,
                    uploadCallBack);
            if (result == 0) {
                sendHandler.sendStartMsg(localId);
            } else {
                sendHandler.sendFailedMsg(localId);
            }
        }
    }

    /**
     * 复制消息
     *
     * @param instance  应用程序上下文
     * @param msg  要复制的消息
     * @param toolChain 消息界面工具链
     * @see IChatToolChain
     */
    public static void copyMessage(Context instance, final BaseData msg, final IChatToolChain toolChain) {
        // Only text, image and video messages are handled; any other type falls through and
        // nothing is copied.
        if (msg instanceof TextData) {
            TextData content = (TextData) msg;
            // Concatenating with an empty string turns a null msgContent into the text "null"
            // instead of throwing; HTML tags are then stripped so the clipboard gets plain text.
            String text = TxtUtil.filterHtmlTags("" + content.msgContent);
            DeviceUtil.copyTextToClipboard(instance, text);
        } else if (msg instanceof ImageData) {
            ImageData mediaContent = (ImageData) msg;
            // The tool chain is passed as the trailing argument to copyMediaFile, and the listener
            // below reads it back as args[0] to reach the data cache.
            ChatFileUtil.copyMediaFile(instance, mediaContent.mediaDownUrl, mediaContent.mediaFileName,
                    new IChatFileNotExistListener() {
                        @Override
                        public void onChatFileDownload(Context instance, String mediaDownUrl, String mediaFileNamel,
                                                       Object... args) {
                            // When the listener fires, the image viewer opens at child index 0
                            // with the auto-copy flag set to true.
                            showImageView(instance, msg, 0, true, ((IChatToolChain) args[0]).getDataCache());
                        }
                    }, toolChain);
        } else if (msg instanceof VideoData) {
            VideoData mediaContent = (VideoData) msg;
            // No tool chain is passed here, and the listener opens the video player with only the
            // context and the message.
            ChatFileUtil.copyMediaFile(instance, mediaContent.mediaDownUrl, mediaContent.mediaFileName,
                    new IChatFileNotExistListener() {
                        @Override
                        public void onChatFileDownload(Context instance, String mediaDownUrl, String mediaFileName,
                                                       Object... args) {
                            showVideoView(instance, (VideoData) msg);
                        }
                    });
        }
    }

    /**
     * 创建tudou任务
     *
     * @param instance     应用程序上下文
     * @param msg          目标消息
     * @param taskUid 会话ID
     */
    public static void createMsgTask(Context instance, BaseData msg, String taskUid) {
        // Only text messages become tasks; the text is flattened the same way as in copyMessage
        // and sent with the session ID as the task UID, while other message types are ignored.
        if (msg instanceof TextData) {
            TextData content = (TextData) msg;
            String text = TxtUtil.filterHtmlTags("" + content.msgContent);
            TaskAPI.getInstance().createTask(instance, taskUid, text);
        }
    }

    /**
     * 进入视频预览界面
     *
     * @param instance 应用程序上下文
     * @param msg      视频数据
     */
    public static void showVideoView(Context instance, VideoData msg) {
        Intent intent = new Intent(instance, VideoPlayActivity.class);
        intent.putExtra("extra_media_data", msg);
        instance.startActivity(intent);
    }


    /**
     * 进入图片预览界面
     *
     * @param instance 应用程序上下文
     * @param msg      图片数据
     */
    public static void showImageView(Context instance, BaseData msg, int childIndex, boolean clipMsgFlag, IChatDataCache dataCache) {
        // The full chat data set goes into the shared memory cache under a fixed key rather than
        // into the Intent; only the tapped item, its child index and the auto-copy flag travel as
        // extras.
        MemoryCache.instance().push("extra_media_data_list", dataCache.getDataSet());

        Intent intent = new Intent(instance, ViewImageActivity.class);
        intent.putExtra("extra_data_item", msg);
        // Passing a boxed Integer makes Java pick the Serializable overload of putExtra rather
        // than the int one.
        intent.putExtra("extra_child_index", Integer.valueOf(childIndex));
        intent.putExtra("extra_auto_copy", clipMsgFlag);
        instance.startActivity(intent);
    }
}
