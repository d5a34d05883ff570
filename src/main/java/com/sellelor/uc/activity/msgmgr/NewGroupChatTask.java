/*
 * Creates a group discussion from the selected contacts in the background while a progress dialog
 * is shown. On success it opens the new group chat, optionally passing content to send, and
 * finishes the calling activity. On failure it maps the error code to a toast or to ErrorHandler.
 * The context is released once the task completes.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;

import java.io.Serializable;
import java.util.List;

public class NewGroupChatTask extends AsyncTask<Object, Void, ReturnMessage>
{
    private final String TAG = NewGroupChatTask.class.getSimpleName();
    
    private Context context;
    
    private Dialog dialog;
    
    private String grpname;
    
    private int logoLevel;
    
    private int isDisplay;
    
    private boolean isCreateBigGroup;
    
    private String tag_data;

    /**
     * Content handed to startGroupChat so the new chat can send it. It is null when the one- or
     * four-argument constructors are used.
     */
    private Serializable toSendContent;
    
    public NewGroupChatTask(Context context)
    {
        this.context = context;
    }
    
    public NewGroupChatTask(Context context, int logoLevel, int isDisplay, boolean isCreateBigGroup)
    {
        this.context = context;
        this.logoLevel = logoLevel;
        this.isDisplay = isDisplay;
        this.isCreateBigGroup = isCreateBigGroup;
    }

    public NewGroupChatTask(Context context, int logoLevel, int isDisplay, boolean isCreateBigGroup, Serializable toSendContent)
    {
        this.context = context;
        this.logoLevel = logoLevel;
        this.isDisplay = isDisplay;
        this.isCreateBigGroup = isCreateBigGroup;
        this.toSendContent = toSendContent;
    }

    /**
     * args[0] must be the list of selected contacts. args[1] is an optional group name, used only
     * when it is a String. An empty name falls back to a name built from the members, and the logo
     * flag is 1 only when the final name is non-empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected ReturnMessage doInBackground(Object... args)
    {
        List<Contacter> selectMembers = (List<Contacter>) args[0];
        if (args.length >= 2 && args[1] instanceof String)
        {
            grpname = (String) args[1];
        }
        if (TextUtils.isEmpty(grpname))
        {
            grpname = ContacterMgr.getContacterNameStr(selectMembers);
        }
        
        // 1 when the group has a name, 0 otherwise
        int logo = TextUtils.isEmpty(grpname) ? 0 : 1;
        
        // The fifth and sixth arguments are fixed as null and 0. tag_data comes from setTag_data,
        // which must be called before execute to take effect.
        return DiscussionMgr.getInstance().createDiscussion(selectMembers,
                grpname,
                logo,
                isDisplay,
                null,
                0,
                isCreateBigGroup,
                tag_data);
    }
    
    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        // The progress dialog is dismissed first, so it closes on both success and failure.
        if (null != dialog)
        {
            dialog.dismiss();
            dialog = null;
        }
        
        if (result.isSuccessFul())
        {
            Discussion discussion = (Discussion) result.body;
            ChatSessionHelper.startGroupChat(context, discussion, toSendContent);
            // Only an Activity context is finished, so the creation screen closes behind the new
            // chat.
            if (context instanceof Activity)
            {
                ((Activity) context).finish();
            }
        }
        else
        {
            LogUtil.w(TAG, " onPostExecute-> startGroupChat failed.errorCode = %d", result.errorCode);
            // 10362 and 10387 share the member-limit message, while 10363 and 10369 each have
            // their own. Every other code goes to ErrorHandler.
            switch (result.errorCode)
            {
                case 10362:
                case 10387:

                    PromptUtil.showToastMessage(context.getString(R.string.group_member_reach_limit_msg),
                            context,
                            false);
                    break;
                case 10363:
                        PromptUtil.showToastMessage(context.getString(R.string.project_team_count_reach_limit),
                                context,
                                false);
                    break;
                case 10369:
                    PromptUtil.showToastMessage(context.getString(R.string.multi_chat_count_reach_limit),
                            context,
                            false);
                    break;
                default:
                    ErrorHandler.handleErrorCode(context, result.errorCode, null);
                    break;
                    
            }
            
        }
        // Drops the context reference so the finished task no longer holds the activity.
        this.context = null;
        
        super.onPostExecute(result);
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Shows the waiting dialog on the UI thread before the background work starts.
        // onPostExecute dismisses it.
        dialog = PromptUtil.showProgressMessage(context.getString(R.string.common_waiting_msg), context, null);
    }

    /**
     * Returns this, so it can be chained between construction and execute.
     */
    public NewGroupChatTask setTag_data(String tag_data)
    {
        this.tag_data = tag_data;
        return this;
    }
}
