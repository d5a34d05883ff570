/*
 * Renders a system notice that a conference device or room was deleted or disabled. It shows a
 * title, a description with the resource name highlighted, and an edit button shown only when the
 * message comes from the app's user. Each setItemValue also starts a background lookup of the
 * conference by event id and start time. The lookup tries the local DAO first and then the server,
 * and its result lands in mConference for the edit button to pass to AddConferenceActivity.
 * Because holders are rebound, only the task stored in mQueryTask may write its result; older
 * tasks finish without effect.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfSystemNotifyContent;
import com.sellelor.uc.thrift.DeviceInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.List;

public class ConfSystemNotifyHolder extends MsgHolder.ChatViewHolder
{
    private static final String TAG = "ConfSystemNotifyHolder";

    private TextView titleTV;
    private TextView contentTV;
    private Button editBtn;

    /**
     * The conference the edit button opens. It is cleared on every bind and set only when the
     * current lookup finishes with a match, so it may still be null when the button is pressed.
     */
    private Conference mConference;

    /**
     * The most recently started lookup; onPostExecute compares itself with it to drop results from
     * lookups started by earlier binds.
     */
    private queryConferenceInfoTask mQueryTask;

    @Override
    public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe)
    {
        View itemView = inflater.inflate(R.layout.chat_conf_system_notify_item, null);
        findCommonViews(itemView);
        msgTimeTV = (CommonDateLineText)itemView.findViewById(R.id.common_time_line_view);
        titleTV = (TextView)itemView.findViewById(R.id.title);
        contentTV = (TextView)itemView.findViewById(R.id.content);
        editBtn = (Button)itemView.findViewById(R.id.edit_btn);
        itemView.setTag(this);
        return itemView;
    }

    @Override
    public void setItemValue(final Context context, Message msg, boolean fromMe, Object[] extra)
    {
        super.setItemValue(context, msg, fromMe, extra);
        // Assumes the content is a ConfChatContent that carries a system notify part.
        ConfChatContent content = (ConfChatContent)msg.content;
        ConfSystemNotifyContent systemNotifyContent = content.getSystemNotify();
        String title = null;
        String contentDesc = null;
        DeviceInfo info = null;

        boolean bOwn = false;
        // bOwn is true when the sender is the app's user; it selects the owner wording and shows
        // the edit button.
        if (msg.from.userID == MyApplication.getInstance().getAppUserId())
        {
            bOwn = true;
        }

        // Only the first non-empty list is used, in the order deleted device, deleted room,
        // disabled device, disabled room, and only its first entry. Non-owners get a shared
        // wording per action. If all four lists are empty, title and description stay null.
        if (!VerifyUtil.isNullOrEmpty(systemNotifyContent.deletedEquip))
        {
            info = systemNotifyContent.deletedEquip.get(0);
            title = context.getString(R.string.uc_conf_system_notify_equip_delete);
            if (bOwn)
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_equip_delete_desc, info.getName());
            }
            else
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_part_res_delete_desc, info.getName());
            }
        }
        else if (!VerifyUtil.isNullOrEmpty(systemNotifyContent.deletedRoom))
        {
            info = systemNotifyContent.deletedRoom.get(0);
            title = context.getString(R.string.uc_conf_system_notify_room_delete);
            if (bOwn)
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_room_delete_desc, info.getName());
            }
            else
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_part_res_delete_desc, info.getName());
            }
        }
        else if (!VerifyUtil.isNullOrEmpty(systemNotifyContent.disabledEquip))
        {
            info = systemNotifyContent.disabledEquip.get(0);
            title = context.getString(R.string.uc_conf_system_notify_equip_disable);
            if (bOwn)
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_equip_disable_desc, info.getName());
            }
            else
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_part_res_disable_desc, info.getName());
            }
        }
        else if (!VerifyUtil.isNullOrEmpty(systemNotifyContent.disabledRoom))
        {
            info = systemNotifyContent.disabledRoom.get(0);
            title = context.getString(R.string.uc_conf_system_notify_room_disable);
            if (bOwn)
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_room_disable_desc, info.getName());
            }
            else
            {
                contentDesc = context.getString(R.string.uc_conf_system_notify_part_res_disable_desc, info.getName());
            }
        }

        // A null title clears the title view; a null description leaves contentTV unchanged.
        titleTV.setText(title);
        if (contentDesc != null)
        {
            if (info != null && info.getName() != null)
            {
                SpannableStringBuilder style = new SpannableStringBuilder(contentDesc);
                // Colors the first occurrence of the name in the formatted text: a name "Room A"
                // found at index 10 gives a span from 10 to 16.
                int start = contentDesc.indexOf(info.getName());
                int end = start + info.getName().length();
                style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.base_text_color_blue)), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                contentTV.setText(style);
            }
            else
            {
                contentTV.setText(contentDesc);
            }
        }
        editBtn.setVisibility(bOwn ? View.VISIBLE : View.GONE);
        // A fresh listener on every bind captures this bind's context.
        editBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                openEditConfMode(context);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Cleared before the new lookup so the edit button does not pass the conference of the
        // row's previous message.
        mConference = null;
        mQueryTask = new queryConferenceInfoTask();
        // doInBackground casts these to Long and Integer, so they must box to those types. The
        // task runs on COMMON_THREAD_POOL rather than the default serial executor.
        mQueryTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, content.eventId, content.startTime);
    }

    /**
     * Empty: this row has no click handling beyond the edit button wired in setItemValue.
     */
    @Override
    public void setItemListener(Message msg, MsgEventListener listener)
    {
    }

    /**
     * Opens AddConferenceActivity in edit mode with the current mConference, which is null if the
     * lookup has not finished or found nothing. FLAG_ACTIVITY_NEW_TASK lets startActivity work
     * when the context is not an activity.
     */
    private void openEditConfMode(Context context)
    {
        Intent intent = new Intent(context, AddConferenceActivity.class);
        intent.putExtra("is_edit_mode", true);
        intent.putExtra("edit_type", 0);
        intent.putExtra("extra_conference", mConference);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * An inner class, so onPostExecute can read mQueryTask and write the holder's mConference.
     * onPostExecute runs on the main thread after doInBackground, so mFound is complete when it is
     * read there.
     */
    private class queryConferenceInfoTask extends AsyncTask<Object, Void, ReturnMessage>
    {
        private Conference mFound;

        @Override
        protected void onPostExecute(ReturnMessage rm)
        {
            if (mQueryTask == this)
            {
                mConference = mFound;
            }
        }

        @Override
        protected ReturnMessage doInBackground(Object... params)
        {
            long eventId = (Long)params[0];
            int startTime = (Integer)params[1];
            LogUtil.i(TAG, "query confInfo task start");
            // Local lookup first; a valid result carries the conference itself as its body.
            ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(eventId, startTime);
            if (rm != null && rm.isValid())
            {
                mFound = (Conference)rm.body;
            }
            else
            {
                // Not found locally, ask the server for the conference
                rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(0, 0, 0, eventId);
                // A valid server reply carries a list of conferences as its body.
                if (rm != null && rm.isValid())
                {
                    List<Conference> data = ((List<Conference>)rm.body);
                    if (!VerifyUtil.isNullOrEmpty(data))
                    {
                        Conference c = data.get(0);
                        // The server result is taken only when its first entry has the same event
                        // id; otherwise no conference is taken.
                        if (c.eventID == eventId)
                        {
                            mFound = c;
                        }
                    }
                }
                else
                {
                    // rm is nulled on failure, but onPostExecute does not read rm, so only mFound
                    // affects the holder.
                    LogUtil.e(TAG, "query conference info null");
                    rm = null;
                }
            }
            return rm;
        }
    }
}
