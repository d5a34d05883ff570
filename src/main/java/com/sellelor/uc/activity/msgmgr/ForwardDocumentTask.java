/*
 * Forwards a document message to contacts or discussions on a background thread and reports the
 * outcome in the UI. The constructor sets the mode. forwardFlag 1 (the single-contact constructor,
 * or the list constructor when passed 1) sends to each entry of forwardList. The discussion and
 * member-list constructors save the message into one group, and create that group from the members
 * first when no discussion is given. onPreExecute shows a sending dialog and doInBackground
 * produces a ReturnMessage. onPostExecute then either shows a forward prompt that closes the
 * hosting Activity, or opens the group chat.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.CloudFileContent;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class ForwardDocumentTask extends AsyncTask<Object, Void, ReturnMessage> {

    private final String TAG = ForwardDocumentTask.class.getSimpleName();
    private Context context;
    /**
     * Set only by the single-contact constructor. It suppresses the success prompt in that case.
     */
    private boolean isP2P;
    private Serializable content;
    private Dialog dialog;
    private ArrayList<Object> forwardList;
    /**
     * Target group for the non-forwarding path. doInBackground fills it in when it creates a
     * discussion from memberList, and onPostExecute later passes it to startGroupChat.
     */
    private Discussion discussion;
    private String groupName;
    private ArrayList<Contacter> memberList;
    private int operationType;
    /**
     * A value of 1 selects the per-target send loop in doInBackground. Any other value selects the
     * single-group path.
     */
    private int forwardFlag = 0;

    /**
     * A null contact leaves forwardList empty, so the loop sends nothing and the default
     * ReturnMessage is returned.
     */
    public ForwardDocumentTask(Context context, Serializable content, Contacter selectedContact) {
        this.context = context;
        this.content = content;
        this.forwardFlag = 1;
        forwardList = new ArrayList<Object>(1);
        if (selectedContact != null) {
            forwardList.add(selectedContact);
        }
        this.isP2P = true;
    }

    public ForwardDocumentTask(Context context, Serializable content,
            Discussion selectedDiscussion, int operationType) {
        this.context = context;
        this.content = content;
        this.discussion = selectedDiscussion;
        this.operationType = operationType;
    }

    public ForwardDocumentTask(Context context, Serializable content,
            ArrayList<Contacter> selectedMember, int operationType) {
        this.context = context;
        this.content = content;
        this.memberList = selectedMember;
        this.operationType = operationType;
    }

    /**
     * Copies entries of any element type into forwardList. A null or empty list leaves forwardList
     * null, which doInBackground reads as an empty list.
     */
    public <T> ForwardDocumentTask(Context context, Serializable content,
            ArrayList<T> forwardList, int operationType, int forwardFlag) {
        this.context = context;
        this.content = content;
        if (!VerifyUtil.isNullOrEmpty(forwardList) && this.forwardList == null) {
            this.forwardList = new ArrayList<Object>(forwardList.size());

            for (T userList : forwardList) {
                this.forwardList.add(userList);
            }
        }

        this.operationType = operationType;
        this.forwardFlag = forwardFlag;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        ReturnMessage rm = new ReturnMessage();
        // rm is overwritten per target; the first failed target's result, if any, reaches onPostExecute.
        if (forwardFlag == 1) {
            ReturnMessage failed = null;
            // Targets are handled in order. Objects that are neither Contacter nor Discussion are
            // passed over without changing rm.
            for (Object selectedObj : forwardList != null ? forwardList : new ArrayList<Object>()) {
                if (selectedObj instanceof Contacter) {
                    rm = SessionMgr.getInstance().sendDocumentP2P(content,
                            ((Contacter) selectedObj).userID, 0);
                } else if (selectedObj instanceof Discussion) {
                    Discussion discussion = (Discussion) selectedObj;
                    if (discussion.eventId > 0) {
                        // Discussions bound to an event get the file through the conference upload
                        DocumentInfo doc = DocumentInfo.fromMsgContent(content);
                        // The JSON fields come from the DocumentInfo parsed out of the message
                        // content, and hash_code and mount_id are read from detailContent by key.
                        // A failing put is only printed, and the upload still runs with whatever
                        // fields were set.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("user_id", doc.uploadUserId);
                            obj.put("user_name", doc.uploadUserName);
                            obj.put("file_url", doc.url);
                            obj.put("title", doc.title);
                            obj.put("format", doc.format);
                            obj.put("total_lines", doc.lines);
                            obj.put("thumbnail", doc.contentThumb);
                            obj.put("description", doc.desciption);
                            obj.put("size", doc.size);
                            obj.put("cloud_type", doc.cloudType);
                            obj.put("hash_code", JSONUtil.getValueByKey(doc.detailContent, "hash"));
                            obj.put("mount_id",
                                    JSONUtil.getValueByKey(doc.detailContent, "mount_id"));
                            obj.put("detail_type", doc.contentType);
                            obj.put("detail_content", doc.detailContent);
                            obj.put("is_dir", doc.isDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The last argument is 3 when the content is a CloudFileContent and 2
                        // otherwise.
                        rm = UCConfClient.getInstance().uploadFile(discussion.eventId, obj,
                                (content instanceof CloudFileContent) ? 3 : 2);
                    } else {
                        // A discussion with no positive eventId gets the document saved as a group
                        // message, using the caller's operationType.
                        rm = SessionMgr.getInstance().saveDocumentMsgToGroup(content,
                                discussion, operationType, 1);
                    }

                }
                // A null rm is not counted as a failure. Example: if A fails, B succeeds and C
                // fails, A's result is returned. If all three succeed, C's result, the last one,
                // is returned.
                if (failed == null && rm != null && !rm.isSuccessFul()) {
                    failed = rm;
                }
            }
            if (failed != null) {
                rm = failed;
            }
        } else {

            // A discussion is created only when none was passed and memberList has entries. Its
            // name is the members' name string from ContacterMgr. On success, the Discussion in
            // rm.body becomes the target.
            if (discussion == null && !VerifyUtil.isNullOrEmpty(memberList)) {
                rm = DiscussionMgr.getInstance().createDiscussion(
                        memberList,
                        ContacterMgr.getContacterNameStr(memberList),
                        0,
                        2,
                        null,
                        0, false);
                if (rm.isSuccessFul() && rm.body != null) {
                    discussion = (Discussion) rm.body;
                }
            }

            // If there is still no discussion (creation failed, or neither a discussion nor
            // members were given), rm keeps the creation result or the default ReturnMessage.
            if (discussion != null) {
                rm = SessionMgr.getInstance().saveDocumentMsgToGroup(content, discussion,
                        operationType, 1);
            }
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        if (dialog != null)
            dialog.dismiss();

        // A successful single-contact forward returns silently once the dialog is gone. Every
        // other outcome shows a success or failure prompt, and dismissing it finishes the hosting
        // Activity when context is one.
        if (forwardFlag == 1) {
            String msg;
            if (rm != null && rm.isSuccessFul()) {
                msg = context.getString(R.string.msg_forward_success);
                if (isP2P) {
                    return;
                }
            } else {
                msg = context.getString(R.string.msg_forward_failed);
            }

            PromptUtil.showProgressResult(context, msg, rm.errorCode,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (context instanceof Activity)
                                ((Activity) context).finish();
                        }
                    });

        } else {
            // Success opens the group chat for the discussion that received the message. Failure
            // is handed to ErrorHandler with its code.
            if (rm.isSuccessFul())
                ChatSessionHelper.startGroupChat(context, discussion, null);
            else
                ErrorHandler.handleErrorCode(context, rm.errorCode, null);
        }
    }

    @Override
    protected void onPreExecute() {
        // Shown before doInBackground starts and dismissed at the start of onPostExecute.
        dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_sending_msg), context, null);
    }
}
