/*
 * Receives the chat UI's send events for one session, turns each message type into a content
 * entity, and asks the notify service to create it under the chat session ID, used as the task
 * UID. Every call ID returned by createNotify is kept. isValidCreateCallId then uses these IDs to
 * tell whether a creation result came from a call made through this listener.
 */
package com.sellelor.tasksdk.ui.chat;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.sellelor.library.im.ui.IChatToolChain;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.content.IContent;
import com.sellelor.tasksdk.core.entity.content.ImageContent;
import com.sellelor.tasksdk.core.entity.content.TextContent;
import com.sellelor.tasksdk.core.entity.content.VideoContent;
import com.sellelor.tasksdk.core.entity.content.VoiceContent;

import java.util.ArrayList;
import java.util.List;

/** 消息发送监听器类 */
public class TaskMsgSendListener implements OnMessageSendListener {

    private static final String TAG = TaskMsgSendListener.class.getSimpleName();
    /** 界面工具链引用实例 */
    private IChatToolChain toolChain;
    // 存放消息发送ID
    private List<Integer> callIdList;

    /**
     * The call ID list starts empty and grows by one entry per created notification; duplicates
     * are allowed.
     */
    public TaskMsgSendListener(IChatToolChain toolChain) {
        this.toolChain = toolChain;
        callIdList = new ArrayList<>(0);
    }

    /**
     * This is read on every send, so it reflects the tool chain's current session ID rather than
     * one captured at construction.
     */
    public String getTaskUid() {
        return toolChain.getChatSessionID();
    }

    @Override
    public void onVideoSend(VideoData content) {
        LogUtil.i(TAG, "onVideoSend->content: %s", content);
        createNotify(getTaskUid(), VideoContent.fromData(content));
    }

    @Override
    public void onImageSend(ImageData content) {
        LogUtil.i(TAG, "onImageSend->content: %s", content);
        createNotify(getTaskUid(), ImageContent.fromData(content));
    }

    @Override
    public void onVoiceSend(VoiceData content) {
        LogUtil.i(TAG, "onVoiceSend->content: %s", content);
        // Voice is the only type that also passes its local ID to createNotify, so it calls the
        // service directly instead of the helper; localId must be a String.
        int callId = ServiceFactory.instance().getNotifyService().createNotify(getTaskUid(), VoiceContent.fromData(content), (String) content.localId);
        callIdList.add(callId);
    }

    @Override
    public void onTextSend(TextData content) {
        LogUtil.i(TAG, "onTextSend: %s", content);
        createNotify(getTaskUid(), TextContent.fromData(content));
    }

    @Override
    public void onEmojiSend(DyEmojiData content) {
        LogUtil.i(TAG, "onEmojiSend");
    }

    @Override
    public void onCloudFileSend(CloudFileData content) {
        LogUtil.i(TAG, "onCloudFileSend: %s", content);
        createNotify(getTaskUid(), FileContent.fromCloudFileData(content));
    }

    @Override
    public boolean isValidCreateCallId(int createCallId) {
        // The int is boxed to Integer, whose equals compares values, so a matching call ID is
        // found whatever the instance.
        return callIdList.contains(createCallId);
    }

    private void createNotify(String taskUid, IContent content) {
        // Keeps the returned call ID so that later create results can be matched by
        // isValidCreateCallId.
        int callId = ServiceFactory.instance().getNotifyService().createNotify(taskUid, content);
        callIdList.add(callId);
    }
}
