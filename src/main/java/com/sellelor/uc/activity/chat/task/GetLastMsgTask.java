/*
 * Fetches the latest message of a conversation for session pinning and reports to a listener along
 * with extra context. When the server returns at least one message, the listener gets the caller's
 * topindex. When the list is empty and the task was started for a synced SessionTopSet with
 * content set, it builds a SessionInfo for the pinned session from the content's target id and
 * session type so the pin can still be shown; otherwise the listener gets null as its second
 * argument. The public id and content fields must be set before execute for that fallback to run.
 */
package com.sellelor.uc.activity.chat.task;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.SessionTopContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SyncMessageId;

import java.util.List;

/**
 * <p/>
 * Description 置顶有关的task
 */
public class GetLastMsgTask extends AsyncTask<Void, Void, ReturnMessage> {
    private final String TAG = "GetLastMsgTask";
    private int from_user_id;
    private int to_user_id;
    private int type;
    /**
     * Pin order value handed back to the listener, either directly or inside the built
     * SessionInfo.
     */
    public String topindex;

    /**
     * Public and never set by the constructors; only SessionTopSet enables the SessionInfo
     * fallback.
     */
    public SyncMessageId id;
    /**
     * Describes the pinned session; its target user id and session type drive the fallback.
     */
    public SessionTopContent content;

    private OnAsyncTaskFinishListener<ReturnMessage> listener;

    public GetLastMsgTask(int from_user_id, int to_user_id, int type, String topindex) {
        this.from_user_id = from_user_id;
        this.to_user_id = to_user_id;
        this.type = type;
        this.topindex = topindex;
    }

    public GetLastMsgTask(int from_user_id, int to_user_id, int type, String topindex, OnAsyncTaskFinishListener<ReturnMessage> listener) {
        this.from_user_id = from_user_id;
        this.to_user_id = to_user_id;
        this.type = type;
        this.topindex = topindex;
        setListener(listener);
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        // Blocking network call on the worker thread; the reply is inspected only in
        // onPostExecute.
        ReturnMessage returnMessage = UCClient.getInstance().requestMsgListById(from_user_id, to_user_id, type, 0L, 0L, 1, 1,0);
        return returnMessage;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        // Without a listener, or on a failed reply, nothing happens, so failures are never
        // reported to the caller.
        if (getListener() != null && returnMessage.isSuccessFul()) {
            List<Message> msgList = null;
            // A body that is not a List is treated like an empty list.
            if (returnMessage.body instanceof List)
                msgList = (List<Message>)returnMessage.body;

            if(msgList != null && !msgList.isEmpty()) {//正常情况下的逻辑
                getListener().onFinish(returnMessage, topindex);
            }else {//本地数据库无后续数据情况
                if(id == SyncMessageId.SessionTopSet) {//同步下来的push和发送 置顶是存在本地的消息界面的置顶
                    if(content != null) {
                        int otherId = content.to.userID;
                        SessionInfo sesinfo = new SessionInfo();
                        sesinfo.setTopIndex(topindex);
                        if(content.sessionType == SessionType.SingleChat.getValue()){//单聊
                            // For a single chat the contact's avatar and real name are copied when
                            // the contact is known locally, so the pinned row has a title; the
                            // other session types get only a session id.
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, otherId));
                            Contacter c = ContacterMgr.getInstance().getContacter(otherId);
                            if(c != null) {
                                sesinfo.avatarUri = c.avatarUrl;
                                sesinfo.sessionTitle = c.realName;
                            }

                            getListener().onFinish(returnMessage, sesinfo);
                        }else if(content.sessionType == SessionType.GroupChat.getValue()){//群聊
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, otherId));
                            getListener().onFinish(returnMessage, sesinfo);
                        }else if(content.sessionType == SessionType.DiscussionChat.getValue()){//讨论组
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, otherId));
                            getListener().onFinish(returnMessage, sesinfo);
                        }else if(content.sessionType == SessionType.CloudFileChat.getValue()){//云文档
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_CLOUDCHAT, otherId));
                            getListener().onFinish(returnMessage, sesinfo);
                        } else if (content.sessionType == SessionType.APIType.getValue()) { //API
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, otherId));
                            getListener().onFinish(returnMessage, sesinfo);
                        } else if (content.sessionType == SessionType.TodoTaskType.getValue()) {//待办
                            sesinfo.setChatSessionID(Message.getChatSessionID(Constants.SESSION_TYPE_TODO_TASK, otherId));
                            getListener().onFinish(returnMessage, sesinfo);
                        }else{
                            // Unknown session types are only logged and the listener is not
                            // called.
                            LogUtil.w(TAG, "this type is not support:" + (int) content.sessionType);
                        }
                    }else {
                        LogUtil.w(TAG, "content is null");
                    }
                }else {
                    // Any other sync id leaves the listener with a null second argument, so it
                    // must not assume a SessionInfo.
                    getListener().onFinish(returnMessage,null);
                }
            }
        }
    }

    public OnAsyncTaskFinishListener<ReturnMessage> getListener() {
        return listener;
    }

    public void setListener(OnAsyncTaskFinishListener<ReturnMessage> listener) {
        this.listener = listener;
    }
}
