/*
 * Runs once a conference has been fetched. In the background it loads the conference's related
 * discussion group, derives the conference session id from the event id, looks up the stored
 * conversation value for that session and group, and wraps the results in a ChatSession. On the
 * main thread it opens the room through ChatSessionHelper.startConfChat, or logs the error code.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.thrift.JID;

/**
 * 会议聊天的异步任务，主要获取当前会议的讨论群的信息的功能
 */
public class ConfChatTask extends AsyncTask<Void, Void, ReturnMessage> {

    private static final String TAG = "ConfChatTask";
    private Context context;
    private Conference conf;
    private boolean noSendMsg;

    public ConfChatTask(Context context, Conference conf, boolean noSendMsg) {
        this.context = context;
        this.conf = conf;
        this.noSendMsg = noSendMsg;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(conf.relateDiscussionID);
        if (rm.isSuccessFul()) {
            Discussion discussion = (Discussion) rm.body;
            // The event id is cast to int before the session id is built, so only its low 32 bits
            // are used.
            long chatSessionID = Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) conf.eventID);
            String sessionTitle = conf.confName;
            int conversation = AppFactory.getSessionInfoDAO().queryConfChatConv(chatSessionID, discussion.ID);
            ChatSession chatSession = new ChatSession(chatSessionID, sessionTitle,
                    conversation, new JID(discussion.ID, discussion.siteID, 0), noSendMsg);
            chatSession.confId = conf.confID;
            // On success the body is replaced, so onPostExecute reads a ChatSession rather than a
            // Discussion; on failure the original message passes through.
            rm.body = chatSession;
        }
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result) {
        if (result.isSuccessFul()) {
            ChatSession chatSession = (ChatSession) result.body;
            ChatSessionHelper.startConfChat(context, chatSession.chatSessionID,
                    chatSession.sessionTitle,
                    chatSession.conversation,
                    chatSession.toJID,
                    chatSession.noSendMsg,
                    chatSession.confId);
        } else {
            LogUtil.e(TAG, "onPostExecute->invalid result code %d when get discussion(id = %d) info",
                    result.errorCode, conf.relateDiscussionID);
        }

        // References are dropped once the result is handled, so the finished task keeps no context
        // or conference.
        conf = null;
        context = null;
        super.onPostExecute(result);
    }

}
