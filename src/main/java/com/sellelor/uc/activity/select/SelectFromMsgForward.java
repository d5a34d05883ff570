/*
 * Carries a message, or a list of messages, to be forwarded and hands it to a pluggable listener
 * once the user has chosen recipients. Choosing a discussion first opens a confirmation alert, and
 * only its positive button forwards. Choosing a list of items first checks for content, then for a
 * non-empty selection, then for the base class's over-limit test, and only then calls onForward.
 * The default listener sends every content item to every selected item through MessageSender and
 * shows one result prompt. Dismissing that prompt closes the hosting Activity and, for
 * MessageForwardContent, sends a forward broadcast.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.thrift.MessageForwardContent;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 转发消息时的选择人逻辑
 */
public class SelectFromMsgForward extends SelectFromWhere {

    private static final long serialVersionUID = 2286273995491662865L;
    private static final String TAG = "SelectFromMsgForward";
    protected Serializable toSendContent;//要发送的消息
    protected OnMessageForwardListener listener;//要转发到联系人、组或指定一些的listerner接口

    public SelectFromMsgForward(Class cla,Serializable toSendContent) {
        this(cla,toSendContent,new DefaultOnMessageForwardListener());
    }

    public SelectFromMsgForward(Class cla,Serializable toSendContent,OnMessageForwardListener onForwardlistener) {
        super(5,new SelectScope(false, true, true, true, false, true));
        // Both values are required; the two-argument constructor fills in
        // DefaultOnMessageForwardListener, so callers only pass a listener to override the sending
        // behaviour.
        if (null==toSendContent||null==onForwardlistener) {
            throw new NullPointerException("Invalid param null in SelectFromMsgForward Constructor method " );
        }
        this.toSendContent = toSendContent;
        listener = onForwardlistener;
    }

    /**
     * maximum number of members that can be selected
     */
    @Override
    public int getSelectableMaximumMemberCount() {
        // Forwarding allows at most nine selected members; getOverMaximumMemberMsg below supplies
        // the matching text.
        return 9;
    }

    /* forward msg to the selected discussion after the user confirms */
    @Override
    public void doneSelect(final Context context, final Discussion curGrp) {
        // The discussion name fills the placeholder in the confirmation text.
        String msg=String.format(context.getString(R.string.chat_forward_group_msg),curGrp.name);
        PromptUtil.showAlertMessage(null, msg, context, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.i(TAG, "doneSelect->msg = %s",toSendContent);
                // Forwarding happens only when the user confirms; the negative button below just
                // logs.
                if (null != listener) {
                    listener.onForwardToDiscussion(context, curGrp, toSendContent);
                } else {
                    LogUtil.w(TAG, "doneSelect->Invalid listener null");
                }
            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "doneSelect->user canceled dialog");
            }
        },false);
    }

    @Override
    public boolean isShowGroup() {
        return true;
    }

    @Override
    public boolean isGroupToContacter() {
        return false;
    }

    @Override
    public boolean isSetResult() {
        return true;
    }

    @Override
    public String getOverMaximumMemberMsg() {
        Resources res = MyApplication.getInstance().getResources();
        return res.getString(R.string.msg_forward_max_count);
    }

    @Override
    public <T> void doneSelect(final Context context, final ArrayList<T> selectedItems) {

        // Missing content shows a failure prompt with code -1 and stops before any selection
        // checks.
        if (null == toSendContent) {
            LogUtil.w(TAG, "doneSelect->invalid param of msg null");
            PromptUtil.showProgressResult(context, context.getString(R.string.chat_forward_paramempty_msg),-1,null);
            return;
        }

        // An empty or null selection returns quietly, with no prompt to the user.
        if (VerifyUtil.isNullOrEmpty(selectedItems)) {
            LogUtil.w(TAG, "doneSelect->Invalid param of selectedList null or empty");
            return;
        }

        //超出最大人数
        if (isOverMaximumMemberCount(context, selectedItems)) {
            // When the selection exceeds the limit, nothing is forwarded.
            return;
        }

        if (null != listener) {
            listener.onForward(context, selectedItems,toSendContent);
        } else {
            LogUtil.w(TAG, "forwardToGrp->Invalid listener null");
        }
    }

    public static interface OnMessageForwardListener extends Serializable {
        public void onForwardToContacters(Context context, ArrayList<Contacter> selectedItems, Serializable toSendContent);

        public void onForwardToDiscussion(Context context, Discussion curGrp, Serializable toSendContent);

        public <T> void onForward(final Context context, final ArrayList<T> selectedItems, final Serializable toSendContent);
    }

    public static class DefaultOnMessageForwardListener implements OnMessageForwardListener {
        private static final long serialVersionUID = 1434283594408177331L;

        @Override
        public void onForwardToContacters(Context context, ArrayList<Contacter> selectedItems, Serializable toSendContent) {
            // Copies the selection into a fresh list before passing it on to start the chat.
            ArrayList<Contacter> toForwardlist = new ArrayList<Contacter>(selectedItems);
            ChatSessionHelper.startNewChat(context, toForwardlist, toSendContent, 2, false);
        }

        @Override
        public void onForwardToDiscussion(Context context, Discussion curGrp, Serializable toSendContent) {
            ChatSessionHelper.startGroupChat(context, curGrp, toSendContent);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> void onForward(final Context context, final ArrayList<T> selectedItems, final Serializable content) {

            if (VerifyUtil.isNullOrEmpty(selectedItems)) {
                LogUtil.w(TAG, "onForward->Invalid param of selectedList null or empty");
                return;
            }

            // Content that is itself an ArrayList is treated as several messages, each sent
            // separately; any other content becomes a one-item list.
            ArrayList<Object> contentList = new ArrayList<Object>();
            if (content instanceof ArrayList<?>) {
                contentList = (ArrayList<Object>) content;
            } else {
                contentList.add(content);
            }
            // Counts successful sends over every recipient and content pair. For example, 3
            // recipients and 2 messages make 6 attempts, and even 1 success still shows the
            // success text.
            int forwardCount = 0;
			//send messages to selected contacters list
            for (T selectedObj : selectedItems) {
                for (Object contentObj : contentList) {
                    boolean success = MessageSender.sendMessage(selectedObj, contentObj);
                    if (success) {
                        forwardCount += 1;
                    }
                }
            }
            // errorCode is set to -1 only when every send failed; otherwise the prompt gets the
            // value a new ReturnMessage starts with.
            ReturnMessage rm = new ReturnMessage();
            String msg = context.getString(R.string.msg_forward_success);
            if (forwardCount == 0) {
                msg = context.getString(R.string.msg_forward_failed);
                rm.errorCode = -1;
            }
            PromptUtil.showProgressResult(context, msg, rm.errorCode, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Finishing and broadcasting happen only when the context is an Activity;
                    // other contexts just see the prompt dismissed.
                    if(context instanceof Activity){
                        ((Activity) context).finish();
                        // The forward broadcast is sent only for MessageForwardContent and only
                        // after the Activity is finished.
                        if(content instanceof MessageForwardContent){
                            Intent intent = new Intent("com.sellelor.uc.action.forward");
                            BroadcastUtil.sendBroadcast(intent);
                        }
                    }
                }
            });
        }
    }

}
