/*
 * Builds a drop-down "more" menu for a chat session with document, bulletin, task and form
 * entries, each opening a list screen for that session. showBBSIcon, showTaskIcon and showFormIcon
 * make their entries visible and set unread badges on them, working on the popup's views whether
 * or not it is showing. A click on an entry starts the matching activity and dismisses the popup.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatBroadCastListActivity;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.activity.msgmgr.DocListActivity;
import com.sellelor.uc.base.util.DeviceUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class ChatMorePopWindow implements View.OnClickListener {
    private Context context;
    private ChatSession chatSession;
    private PopupWindow pop;

    //View
    private LinearLayout llBBS;
    private LinearLayout llDoc;
    private LinearLayout llTask;
    private LinearLayout llForm;
    private TextView tvTaskNum;
    private TextView tvFormNum;
    private TextView tvBBSNum;


    public ChatMorePopWindow(Context context, ChatSession chatSession) {
        this.context = context;
        this.chatSession = chatSession;

        // initView must run first, since initListener attaches to the views it looks up.
        initView();
        initListener();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_more_menu, null);
        llDoc = (LinearLayout) view.findViewById(R.id.ll_doc);
        llBBS = (LinearLayout) view.findViewById(R.id.ll_bbs);
        llTask = (LinearLayout) view.findViewById(R.id.ll_task);
        llForm = (LinearLayout) view.findViewById(R.id.ll_form);
        tvBBSNum = (TextView) view.findViewById(R.id.tv_bbs_num);
        tvTaskNum = (TextView) view.findViewById(R.id.tv_task_num);
        tvFormNum = (TextView) view.findViewById(R.id.tv_form_num);

        pop = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background drawable let an outside tap or back
        // dismiss the popup.
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
    }

    private void initListener() {
        llDoc.setOnClickListener(this);
        llBBS.setOnClickListener(this);
        llTask.setOnClickListener(this);
        llForm.setOnClickListener(this);
    }

    /**
     * A count of 0 or less hides only the badge; the entry itself is still made visible.
     */
    public void showTaskIcon(int count) {
        setUnreadCount(tvTaskNum, count);
        llTask.setVisibility(View.VISIBLE);
    }

    public void showBBSIcon(int count) {
        setUnreadCount(tvBBSNum, count);
        llBBS.setVisibility(View.VISIBLE);
    }

    public void showFormIcon(int count) {
        setUnreadCount(tvFormNum, count);
        llForm.setVisibility(View.VISIBLE);
    }

    public void show(View view) {
        pop.showAsDropDown(view);
    }

    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Stays null for an unrecognised id, and then nothing starts and the popup stays open.
        Intent intent = null;
        int id = v.getId();
        if (id == R.id.ll_doc) {
            intent = new Intent(context, DocListActivity.class);
            // The document list gets only the session's target id; the other entries pass the
            // whole session plus a feed type of "bbs", "task" or "form".
            intent.putExtra("extra_group_id", chatSession.getToId());

        } else if (id == R.id.ll_bbs) {
            intent = new Intent(context, ChatBroadCastListActivity.class);
            intent.putExtra("extra_bbs_feed_type", "bbs");
            intent.putExtra("extra_session_info", chatSession);
        } else if (id == R.id.ll_task) {
            intent = new Intent(context, ChatBroadCastListActivity.class);
            intent.putExtra("extra_bbs_feed_type", "task");
            intent.putExtra("extra_session_info", chatSession);
        } else if (id == R.id.ll_form) {
            intent = new Intent(context, ChatBroadCastListActivity.class);
            intent.putExtra("extra_bbs_feed_type", "form");
            intent.putExtra("extra_session_info", chatSession);
        }
        if (intent != null) {
            context.startActivity(intent);
            pop.dismiss();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Badge text is the count capped at "99+": 7 shows "7" and 150 shows "99+". Height is 18 dp.
     * Counts under 10 get an 18 dp width with the small background; 10 and up wrap their width
     * over the larger background. Both margins are forced to 0.
     */
    private void setUnreadCount(TextView textView, int unreadCount) {
        // Made visible first so that a badge hidden by an earlier zero count can reappear; a zero
        // or negative count then hides it again with INVISIBLE, which keeps its space.
        textView.setVisibility(View.VISIBLE);
        String unreadNumString;
        int height, width, rightMargin, topMargin;
        if (unreadCount <= 0) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            if (unreadCount > 99) {
                unreadNumString = "99+";
            } else {
                unreadNumString = String.valueOf(unreadCount);
            }
            textView.setText(unreadNumString);
            height = width = (int) DeviceUtil.convertDipToPx(18);
            // The cast requires the badge's parent to supply margin-capable layout params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
            if (unreadCount >= 10) {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textView.setBackgroundResource(R.drawable.unread_count_bg);
            } else {
                textView.setBackgroundResource(R.drawable.unread_count_bg_small);
            }
            params.width = width;
            params.height = height;
            params.rightMargin = 0;
            params.topMargin = 0;
            textView.setLayoutParams(params);
        }
    }

    /**
     * Returns the popup built in the constructor, for callers that need direct control of it.
     */
    public PopupWindow getPopWindow() {
        return this.pop;
    }
}
