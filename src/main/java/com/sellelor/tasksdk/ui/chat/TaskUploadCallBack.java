package com.sellelor.tasksdk.ui.chat;

import com.sellelor.base.file.UploadCallBack;
import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.ui.ChatSendHandler;
import com.sellelor.tasksdk.core.ServiceFactory;

/**
 * 任务聊天中文件消息的上传回调：上传成功后更新消息的下载地址，由消息更新事件继续发送；失败则标记发送失败
 */
public class TaskUploadCallBack implements UploadCallBack {
    private static final String TAG = TaskUploadCallBack.class.getSimpleName();

    private ChatSendHandler sendHandler;

    public TaskUploadCallBack(ChatSendHandler sendHandler) {
        this.sendHandler = sendHandler;
    }

    @Override
    public void onResultCallBack(Object localKey, String localSavePath, int result, String downURL,
                                 String cvtDownloadURL, String fid) {
        LogUtil.i(TAG, "onResultCallBack->localKey = %s, result = %d, downURL = %s", localKey, result, downURL);
        if (result == 0) {
            // 更新消息内容中的文件地址，更新成功后消息被投递发送
            ServiceFactory.instance().getNotifyService().updateContentUrl((String) localKey, downURL, cvtDownloadURL, fid);
        } else {
            sendHandler.sendFailedMsg(localKey);
        }
    }

    @Override
    public void onPercentCallBack(Object localKey, int percent) {
        sendHandler.sendProgressMsg(localKey, percent);
    }
}
