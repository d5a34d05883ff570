package com.sellelor.tasksdk.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.MsgEventListener;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.sellelor.library.im.ui.IChatToolChain;
import com.sellelor.library.im.util.MsgUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.ui.task.FileReceiveActivity;
import com.sellelor.tasksdk.util.ImDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息事件监听类
 */
public class TaskMsgEventListener implements MsgEventListener {

    private static final String TAG = TaskMsgEventListener.class.getSimpleName();
    private Context context;
    private IChatToolChain toolChain;

    /**
     * Gates the tap handlers for message, avatar, resend, cancel and unread. The long-click
     * handlers ignore it.
     */
    private boolean clickEnable = true;

    /**
     * The context is cast to Activity for file existence checks, so it must be an Activity when
     * file or cloud file messages are tapped.
     */
    public TaskMsgEventListener(Context context, IChatToolChain toolChain) {
        this.context = context;
        this.toolChain = toolChain;
    }

    @Override
    public void onMsgClick(View v, final int position) {
        LogUtil.i(TAG, "onMsgClick->position: %d", position);
        if (clickEnable) {
            // A null item matches none of the instanceof checks and ends at the final "unknown
            // data" warning.
            final BaseData data = toolChain.getDataCache().getItem(position);
            if (data instanceof TextData) {
                TextData textData = (TextData) data;
                // 这里针对文本消息中的链接进行打开处理
                MsgUtil.checkAndOpenUrl(v.getContext(), String.valueOf(textData.msgContent));
            } else if (data instanceof VoiceData) {
                VoiceData content = (VoiceData) data;
                // While something is playing, a tap toggles play or pause for this message.
                // Otherwise the player is loaded with the whole data cache and started from this
                // message.
                if (toolChain.getVoicePlayer().isPlaying()) {
                    toolChain.getVoicePlayer().playOrPauseMessage(content);
                } else {
                    toolChain.getVoicePlayer().setData(context, toolChain.getDataCache(), content);
                    toolChain.getVoicePlayer().start();
                }
            } else if (data instanceof ImageData) {
                TaskChatHelper.showImageView(context, data, 0, false, toolChain.getDataCache());
            } else if (data instanceof VideoData) {
                TaskChatHelper.showVideoView(context, (VideoData) data);
            } else if (data instanceof FileData) {
                // extraField2 is passed to the existence check together with the session ID and
                // must be a Long. Any other value drops the tap with a warning.
                if (!(data.extraField2 instanceof Long)) {
                    LogUtil.w(TAG, "invalid file extra field2: %s", data.extraField2);
                    return;
                }

                final FileData fileData = (FileData) data;
                final OnTaskFinishListener<ReturnData> listener = new OnTaskFinishListener<ReturnData>() {
                    @Override
                    public void onFinish(ReturnData result) {
                        // Image preview or the file receive screen is chosen only by the file
                        // name's type.
                        if (MediaType.isImageFileType(fileData.fileName)) { // 图片文件直接弹出图片预览
                            TaskChatHelper.showImageView(context, fileData, 0, false, toolChain.getDataCache());
                        } else { // 非图片文件直接进入文件接收界面
                            Intent intent = new Intent(context, FileReceiveActivity.class);
                            intent.putExtra("extra_attach", ImDataUtil.parseAttachFromFileData(fileData));
                            context.startActivity(intent);
                        }
                    }
                };

                // 首先检查文件是否存在
                new FileExistCheckTask((Activity) context, listener).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, data.extraField2, toolChain.getChatSessionID());
            } else if (data instanceof CloudFileData) {
                final CloudFileData cloudFileData = (CloudFileData) data;
                // Without cloud permission, the tap is ignored before any existence check runs.
                if (!toolChain.getUiConfig().isHasCloudPermission()) {
                    LogUtil.i(TAG, "user not have cloud permission: ", toolChain.getUiConfig());
                    return;
                }

                final OnTaskFinishListener<ReturnData> listener = new OnTaskFinishListener<ReturnData>() {
                    @Override
                    public void onFinish(ReturnData result) {
                        UCExtAPI.instance().previewCloudFile(context, cloudFileData.fileUrl);
                    }
                };

                // 首先检查文件是否存在，再进行预览
                new FileExistCheckTask((Activity) context, listener).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, data.extraField2, toolChain.getChatSessionID());
            } else if (data instanceof HybirdTextData && v instanceof ImageView) {
                // Reached only when the tapped view is an ImageView. Other taps on this message
                // type fall through to the final warning.
                // A missing or non-Integer position tag opens the first image (index 0).
                Object posIndexTag = v.getTag(R.id.common_item_pos_index_tag);
                int customIndex = 0;
                if (posIndexTag instanceof Integer) {
                    customIndex = (Integer) posIndexTag;
                }
                TaskChatHelper.showImageView(context, data, customIndex, false, toolChain.getDataCache());
            } else {
                LogUtil.w(TAG, "unknown data: %s", data);
            }
        }
    }

    @Override
    public void onMsgLongClick(View v, final int position) {
        LogUtil.i(TAG, "onMsgLongClick->position: %d", position);
        BaseData data = toolChain.getDataCache().getItem(position);
        // Entries are string resource IDs that also serve as menu IDs. TaskMsgMenuClickListener
        // matches on them, and the order of the checks below is the order shown.
        List<Integer> menuIdList = new ArrayList<Integer>(5);

        if (data.isSupportLongClickMenu(1)) {
            menuIdList.add(R.string.ts_msg_copy_menu_title);
        }

        if (data.isSupportLongClickMenu(9)) {
            menuIdList.add(R.string.ts_msg_create_task_menu_title);
        }

        if (data.isSupportLongClickMenu(2)) {
        }

        if (data.isSupportLongClickMenu(5)) {
            menuIdList.add(R.string.ts_msg_play_menu_title);
        }

        // Save to cloud needs both the message capability and the cloud feature flag.
        if (data.isSupportLongClickMenu(3) && toolChain.getFuncConfig().cloudFileAvailable) {
            menuIdList.add(R.string.ts_msg_savetocloud_menu_title);
        }

        if (data.isSupportLongClickMenu(4)) { // 如果是普通模式，则显示切换到耳机模式，反之亦然
            if (toolChain.isEarphoneMode()) {
                menuIdList.add(R.string.ts_msg_loudspeaker_menu_title);
            } else {
                menuIdList.add(R.string.ts_msg_earphone_menu_title);
            }
        }

        if (data.isSupportLongClickMenu(6)) {
            // 针对发送中的消息不显示重新发送选项
            if (!toolChain.getMsgShowListener().isMsgSending(data)) {
                menuIdList.add(R.string.ts_msg_resend_menu_title);
            }
        }

        if (data.isSupportLongClickMenu(7)) {
            int revocationTimeLimit = toolChain.getUiConfig().getMsgRevocationTimeLimit();
            // 只有可撤回时间设置大于0才显示
            if (revocationTimeLimit > 0) {
                // The elapsed time since data.timestamp is taken in milliseconds. For example, a
                // limit of 120000 offers revocation for two minutes, and a message exactly at the
                // limit still qualifies.
                long time = System.currentTimeMillis() - data.timestamp;
                if (time <= revocationTimeLimit) {
                    menuIdList.add(R.string.ts_msg_revocation_menu_title);
                }
            }
        }

        if (data.isSupportLongClickMenu(8)) {
            menuIdList.add(R.string.ts_msg_del_menu_title);
        }

        int len = menuIdList.size();
        final String[] menus = new String[len];
        for (int i = 0; i < len; i++) {
            menus[i] = context.getString(menuIdList.get(i));
        }

        // The chosen ID goes to a TaskMsgMenuClickListener bound to this message.
        DialogUtil.showMenuDialog(null, menuIdList, context, new TaskMsgMenuClickListener(context, data, toolChain));
    }

    @Override
    public void onAvatarClick(View v, int position) {
        LogUtil.i(TAG, "onAvatarClick->position: %d", position);
        if (clickEnable) {
            BaseData data = toolChain.getDataCache().getItem(position);
            if (data == null) {
                LogUtil.w(TAG, "not found item by position: %d", position);
                return;
            }
            UCExtAPI.instance().showUserCard(context, data.fromUserId);
        }
    }

    @Override
    public void onAvatarLongClick(View v, int position) {
        LogUtil.i(TAG, "onAvatarLongClick->position: %d", position);
        BaseData data = toolChain.getDataCache().getItem(position);
        if (data == null) {
            LogUtil.w(TAG, "not found item by position: %d", position);
        } else {
            toolChain.getMsgShowListener().onAtMsgFrom(data);
        }
    }

    @Override
    public void onResendClick(View v, final int position) {
        LogUtil.i(TAG, "onResendClick->position: %d", position);
        if (clickEnable) {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The position is resolved when the user confirms, not when the resend
                            // icon is tapped.
                            BaseData uiData = toolChain.getDataCache().getItem(position);
                            if (uiData == null) {
                                LogUtil.e(TAG, "not found data by position: %d", position);
                                return;
                            }
                            TaskChatHelper.sendLocalMessage(context, uiData, toolChain);
                            break;
                        }

                        default:
                            break;
                    }
                }
            };

            // The same listener serves both buttons. Only BUTTON_POSITIVE acts.
            DialogUtil.showAlertMessage(context.getString(R.string.ts_chat_resend_dialog_title),
                    context.getString(R.string.ts_chat_resend_dialog_msg), context,
                    dialogListener, dialogListener, false);
        }
    }

    @Override
    public void onCancelSendClick(View v, int position) {
        LogUtil.i(TAG, "onCancelSendClick->position: %d", position);
        if (clickEnable) {
            BaseData uiData = toolChain.getDataCache().getItem(position);
            if (uiData == null) {
                LogUtil.e(TAG, "not found data by position: %d", position);
                return;
            }

            // Both the upload and the queued delivery are cancelled, whichever path the message
            // took. The message then shows as failed and can be resent.
            FileTransportManager.instance().cancelFSUpload(uiData.getLocalKey());
            ServiceFactory.instance().getMsgQueue().cancelDeliver((String)uiData.getLocalKey());
            toolChain.getSendHandler().sendFailedMsg(uiData.getLocalKey());
        }
    }

    @Override
    public void onUnreadClick(View v, int position) {
        LogUtil.i(TAG, "onUnreadClick->position: %d", position);
        if (clickEnable) {
            BaseData item = toolChain.getDataCache().getItem(position);
            if (item == null) {
                LogUtil.i(TAG, "onUnreadClick->not found item at pos: %d", position);
                return;
            }

            // The list opens only when unreadNum is positive. seq identifies the message to
            // UserListActivity.
            if (item.unreadNum > 0) {
                Intent intent = new Intent(context, UserListActivity.class);
                intent.putExtra("extra_ui_title", context.getString(R.string.ts_msg_unread_title));
                intent.putExtra("extra_task_uid", toolChain.getChatSessionID());
                intent.putExtra("extra_internal_id", item.seq);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 释放内部对象
     */
    public void clear() {
        // Any event delivered after this would reach the nulled fields. Call it only once the
        // views no longer dispatch events.
        toolChain = null;
        context = null;
    }
}
