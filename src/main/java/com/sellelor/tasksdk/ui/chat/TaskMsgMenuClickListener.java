/*
 * Carries out the action chosen from a chat message's long-press menu, where each menu entry is
 * identified by its title string resource ID. Deleting, revoking and resending go to the notify
 * service or to TaskChatHelper for the message bound at construction. Saving a file to the cloud
 * first checks, off the UI thread, that the file still exists. The dialog is dismissed after every
 * branch except the early return for a file whose extra field is not a Long.
 */
package com.sellelor.tasksdk.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.widget.DialogMenuAdapter;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.sellelor.library.im.ui.IChatToolChain;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;

/** 消息项菜单点击事件监听器类 */
public class TaskMsgMenuClickListener implements DialogMenuAdapter.OnMenuClickListener {

    private static final String TAG = TaskMsgMenuClickListener.class.getSimpleName();
    /**
     * The message, context and tool chain are set once in the constructor, so every menu action
     * applies to this same message.
     */
    private BaseData data;
    private Context context;
    private IChatToolChain toolChain;

    public TaskMsgMenuClickListener(Context context, BaseData data, IChatToolChain toolChain) {
        this.context = context;
        this.data = data;
        this.toolChain = toolChain;
    }

    @Override
    public void onClick(Dialog dialog, int menuId) {
        if (menuId == R.string.ts_msg_del_menu_title) {
            // The local ID is cast to String, so it must hold one or this throws.
            ServiceFactory.instance().getNotifyService().deleteMessage((String) data.localId);
        } else if (menuId == R.string.ts_msg_copy_menu_title) {
            TaskChatHelper.copyMessage(context, data, toolChain);
        } else if (menuId == R.string.ts_msg_forward_menu_title) {
        } else if (menuId == R.string.ts_msg_resend_menu_title) {
            // Resend reuses the normal send path, so a file message is uploaded again and any
            // other message is delivered from the queue again.
            TaskChatHelper.sendLocalMessage(context, data, toolChain);
        } else if (menuId == R.string.ts_msg_earphone_menu_title) { // 切换到耳机模式
            toolChain.updateEarphoneMode(true);
        } else if (menuId == R.string.ts_msg_loudspeaker_menu_title) { // 切换到扬声器模式
            toolChain.updateEarphoneMode(false);
        } else if (menuId == R.string.ts_msg_savetocloud_menu_title) {
            // 文件消息和云文件消息在转存时都需检测文件是否存在
            if ((data instanceof FileData) || (data instanceof CloudFileData)) {
                // The existence check needs a Long in extraField2; anything else, including null,
                // is logged, and the method returns before the dialog is dismissed.
                if (!(data.extraField2 instanceof Long)) {
                    LogUtil.w(TAG, "invalid file extra field2: %s", data.extraField2);
                    return;
                }

                // Saving runs only when the check result reports OK. The check task runs on the
                // common thread pool with the Long and the session ID and casts the context to
                // Activity, so file messages need an Activity context here.
                final OnTaskFinishListener<ReturnData> listener = new OnTaskFinishListener<ReturnData>() {
                    @Override
                    public void onFinish(ReturnData result) {
                        if (result.isOK()) {
                            UCExtAPI.instance().saveFileToCloud(context, data);
                        }
                    }
                };

                // 首先检查文件是否存在
                new FileExistCheckTask((Activity) context, listener).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, data.extraField2, toolChain.getChatSessionID());
            } else {
                // Other message types skip the existence check and are saved at once.
                UCExtAPI.instance().saveFileToCloud(context, data);
            }
        } else if (menuId == R.string.ts_msg_play_menu_title) {
        } else if (menuId == R.string.ts_msg_revocation_menu_title) {
            // Revocation needs both the chat session ID and the message's local ID, which must be
            // a String.
            ServiceFactory.instance().getNotifyService().revocationMsg(toolChain.getChatSessionID(), (String)data.localId);
        } else if (menuId == R.string.ts_msg_create_task_menu_title) {
            LogUtil.d(TAG, "longClickMenu->user create tudou task");
            // The chat session ID is used as the task UID.
            TaskChatHelper.createMsgTask(context, data, toolChain.getChatSessionID());
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
