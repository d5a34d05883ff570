/*
 * Starts forwarding chat content by opening the contact picker, SelectContacterActivity. Single
 * messages and documents go through forwardSelectTarget, except cloud files, which are handed to
 * CloudFileUtil's forward permission check instead. sendMultiMsg bundles several messages into one
 * MessageForwardContent holding a title, a preview and their sequence numbers. forwardSelectTarget
 * places the content in a SelectFromMsgForward extra, and document-like contents also get a
 * DocumentForwardListener, which runs ForwardDocumentTask or opens a new chat once targets are
 * picked. ConfUploadContent is first checked by a background task and converted to
 * DocumentContent.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.activity.msgmgr.ForwardDocumentTask;
import com.sellelor.uc.activity.msgmgr.RequestSummaryDetailTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromMsgForward;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.ConfUploadContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SummaryCreateContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForwardMsgHelper {
    private final static String TAG = "ForwardMsgHelper";

    /**
     * 发送转发消息
     * 
     * @param msg
     */
    public static void sendForwardMsg(Context oriContext, Message msg) {
        // Both checks must hold; a cloud file message outside a cloud chat goes to the plain
        // picker.
        if (msg.isCloudChatMsg() && msg.isCloudFileMsg()) {
            CloudFileUtil.executeForwardPermissionCheck(oriContext, (CloudFileContent)msg.getChatContent());
        } else {
            forwardSelectTarget(oriContext, msg.getChatContent());
        }
    }

    /**
     * Only the runtime type of the content decides the route here, with no chat check.
     */
    public static void sendForwardMsg(Context oriContext, Object mchatContent) {
        if (mchatContent instanceof CloudFileContent) {
            CloudFileUtil.executeForwardPermissionCheck(oriContext, (CloudFileContent)mchatContent);
        } else {
            forwardSelectTarget(oriContext, mchatContent);
        }
    }

    /**
     * Sorts listData in place by Message's natural order, so the caller's list is reordered. The
     * preview covers at most the first four sorted messages, e.g. ten messages give four lines of
     * "name : description", but every sequence number is included.
     */
    public static void sendMultiMsg(Context oriContext, ChatSession currChat, List<Message> listData) {
        Collections.sort(listData);

        MessageForwardContent content = new MessageForwardContent();
        content.setSrcFrom(currChat.fromJID);
        content.setSrcTo(currChat.toJID);
        // The source session type is set only when the conversation type maps to one; otherwise it
        // stays unset.
        SessionType type = Message.getSessionTypeByConversationType(currChat.conversationType);
        if (type != null) {
            content.setSrcSessionType((byte)type.getValue());
        }

        String title;
        // A single-chat title names the current user (empty if no user info) and the session
        // title; other chats use the session title alone.
        if (currChat.isSingleChat()) {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            String userName = "";
            if (user != null) {
                userName = user.realName;
            }
            title = oriContext.getString(R.string.chat_msg_multi_single_title, userName, currChat.sessionTitle);
        } else {
            title = oriContext.getString(R.string.chat_msg_multi_title, currChat.sessionTitle);
        }
        content.setTitle(title);

        StringBuilder sb = new StringBuilder();
        int size = listData.size() > 4 ? 4 : listData.size();
        String me = oriContext.getString(R.string.you);
        for (int i = 0; i < size; i++) {
            int userId = MyApplication.getInstance().getAppUserId();
            int otherId = listData.get(i).from.userID;
            // A line from the current user shows the localized "you" string instead of a contact
            // name.
            sb.append(userId == otherId ? me : ContacterMgr.getInstance().getName(otherId)).append(" : ")
                .append(MessageHelper.getContentDesc(oriContext, listData.get(i))).append("\n");
        }

        content.setDescribe(sb.toString());

        List<Long> seq = new ArrayList<>(listData.size());
        for (Message msg : listData) {
            seq.add(msg.seq);
        }

        content.setSeqList(seq);

        forwardSelectTarget(oriContext, content);
    }

    /**
     * Returns early on a null context or docInfo, and only logs when toMsgContent gives null.
     * Cloud file documents go through sendForwardMsg(Object), which sends CloudFileContent to the
     * permission check and anything else to the picker.
     */
    public static void sendForwardDocument(Context oriContext, DocumentInfo docInfo) {
        if (docInfo == null || oriContext == null) {
            LogUtil.i(TAG, "sendForwardDocument->Invalid param of docInfo null");
            return;
        }
        Serializable content = docInfo.toMsgContent();
        if (content == null)
            LogUtil.i(TAG, "sendForwardDocument->content null");
        else if (!docInfo.isCloudFileType()) {
            forwardSelectTarget(oriContext, content);
        } else {
            sendForwardMsg(oriContext, content);
        }
    }

    /**
     * 特定类型转发对象
     * 
     * @param oriContext
     * @param content
     * @return
     */
    private static SelectFromMsgForward getSelectFromInstance(Context oriContext, Object content) {
        // These four content types count as documents and get a DocumentForwardListener; other
        // content uses the listener-free form.
        boolean isDocACSMsgType = content instanceof SummaryCreateContent || content instanceof DocumentContent
            || content instanceof CodeCreateContent || content instanceof CloudFileContent;
        Serializable data = null;
        // Content that is not Serializable is passed on as null data.
        if (content instanceof Serializable)
            data = (Serializable)content;
        return isDocACSMsgType ? new SelectFromMsgForward(oriContext.getClass(), data, new DocumentForwardListener())
            : new SelectFromMsgForward(oriContext.getClass(), data);
    }

    /**
     * 选择转发对象
     * 
     * @param context
     * @param content
     */
    public static void forwardSelectTarget(final Context context, final Object content) {
        // A ConfUploadContent is checked with RequestSummaryDetailTask on COMMON_THREAD_POOL
        // before any picker opens. Error code 4002 shows the document-deleted toast and stops
        // there. Any other result, including null, converts it to DocumentContent, which then
        // picks up the document listener.
        if (content instanceof ConfUploadContent) {
            RequestSummaryDetailTask task =
                new RequestSummaryDetailTask(((ConfUploadContent)content).contentId, new OnTaskFinishListener<ReturnMessage>() {

                    @Override
                    public void onFinish(ReturnMessage rt) {
                        if (rt != null && rt.errorCode == 4002) {
                            PromptUtil.showToastMessage(context.getString(R.string.document_deleted_msg), context, true);
                        } else {
                            DocumentContent docContent =
                                MessageContentUtil.createDocumentContent((ConfUploadContent)content);
                            Intent intent = new Intent(context, SelectContacterActivity.class);
                            intent
                                .putExtra("extra_select_from", getSelectFromInstance(context, docContent));
                            context.startActivity(intent);
                        }
                    }
                });
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            // All other content opens the picker straight away under the "extra_select_from"
            // extra.
            Intent intent = new Intent(context, SelectContacterActivity.class);
            intent.putExtra("extra_select_from", getSelectFromInstance(context, content));
            context.startActivity(intent);
        }
    }

    /**
     * 文档转发监听器
     */
    public static class DocumentForwardListener implements SelectFromMsgForward.OnMessageForwardListener {
        private static final String TAG = "DocumentForwardListener";

        /**
         * A fixed serialVersionUID keeps this listener's serialized form stable across builds of
         * the class.
         */
        private static final long serialVersionUID = 3206258444701583505L;

        /**
         * 转发给会话
         * 
         * @param oriContext
         * @param discussion
         * @param mcontent
         */
        public void onForwardToDiscussion(Context oriContext, Discussion discussion, Serializable mcontent) {
            LogUtil.i(TAG, "onForwardToDiscussion->forward document to discussion ...");
            // Forwarding to a discussion is a single ForwardDocumentTask with the discussion as
            // target.
            ForwardDocumentTask task = new ForwardDocumentTask(oriContext, mcontent, discussion, 1);
            task.execute();
        }

        /**
         * 转发给人
         * 
         * @param oriContext
         * @param selectedList
         * @param content
         */
        public void onForwardToContacters(Context oriContext, ArrayList<Contacter> selectedList, Serializable content) {
            // The list is copied so adding the current user below does not change the caller's
            // list. Exactly one contact opens a new chat carrying the content. Two or more get the
            // current user put first if not already present, then one ForwardDocumentTask; an
            // empty list does nothing.
            ArrayList<Contacter> toForwardlist = new ArrayList<Contacter>(selectedList);
            // 判断给人转发文档/截屏消息，是否只有一个人
            if (!VerifyUtil.isNullOrEmpty(selectedList)) {
                if (toForwardlist.size() == 1) {
                    ChatSessionHelper.startNewChat(oriContext, toForwardlist, content, 2, false);
                } else {
                    UserInfo user = MyApplication.getInstance().getUserInfo();
                    if (!toForwardlist.contains(user))
                        toForwardlist.add(0, user);
                    ForwardDocumentTask task = new ForwardDocumentTask(oriContext, content, toForwardlist, 1);
                    task.execute();
                }
            }
        }

        /**
         * 转发
         * 
         * @param oriContext
         * @param selectedList
         * @param content
         */
        public <T> void onForward(Context oriContext, ArrayList<T> selectedList, Serializable content) {
            // Generic targets: a null or empty list logs and returns; otherwise one
            // ForwardDocumentTask runs, with an extra trailing argument of 1 that the other two
            // handlers do not pass.
            if (VerifyUtil.isNullOrEmpty(selectedList)) {
                LogUtil.w(TAG, "onForward->Invalid param of selectedList null or empty");
                return;
            }
            ForwardDocumentTask task = new ForwardDocumentTask(oriContext, content, selectedList, 1, 1);
            task.execute();
        }

    }
}
