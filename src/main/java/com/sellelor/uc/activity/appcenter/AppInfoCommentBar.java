/*
 * Shows a bar with a comment button and a view-comments button, and fills the view button with a
 * comment count. initData reads an id and a comment_enable flag from a URL, stores the id and the
 * group, and starts a background task that fetches the count. When the task finishes on the main
 * thread, the count appears on the view button. Either button opens the comment list activity for
 * the stored id. Call initData before the buttons are used; until then the id sent is 0.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CustomImageButton;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class AppInfoCommentBar extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "AppInfoCommentBar";

    private Button commentBtn;
    private CustomImageButton viewBtn;

    /**
     * Holds the id parameter from the last URL that initData accepted. It stays 0 until a URL has
     * a positive id and comment_enable above 0, and it goes out as the bbs id extra on every
     * click.
     */
    private long bbsId;
    /**
     * Holds the group passed to initData, which viewComments sends unchanged in the launch intent.
     */
    private int group_id;

    public AppInfoCommentBar(Context context) {
        this(context, null);
    }

    public AppInfoCommentBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppInfoCommentBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attachToRoot set to true adds the layout's children to this bar, so init
        // must run after this line for findViewById to find both buttons.
        LayoutInflater.from(context).inflate(R.layout.uc_common_appinfo_cmtbar, this, true);
        init();
    }

    private void init() {
        commentBtn = (Button) findViewById(R.id.uc_appinfo_comment_btn);
        viewBtn = (CustomImageButton) findViewById(R.id.uc_appinfo_viewcmt_btn);

        commentBtn.setOnClickListener(this);
        viewBtn.setOnClickListener(this);
    }

    /**
     * Returns true only when a count request was started. For example,
     * "...?id=123&comment_enable=1" sets bbsId to 123 and returns true. A URL with no id, a zero
     * id, or comment_enable at 0 returns false and leaves the old fields as they were.
     */
    public boolean initData(String url, int group_id) {
        LogUtil.i(TAG, "initData->requestUrl: %s", url);
        boolean ret = false;
        if (TextUtils.isEmpty(url)) {
            return ret;
        }

        Uri uri = Uri.parse(url);
        // Opaque URIs such as "mailto:x" have no query to read, and getQueryParameter throws on
        // them, so they skip to returning false.
        if (uri.isHierarchical()) {
            long app_id = StringUtil.parseStringToLong(uri.getQueryParameter("id"), 0);
            if (app_id > 0L) {
                int enable = StringUtil.parseStringToInt(uri.getQueryParameter("comment_enable"), 0);
                if (enable > 0) {
                    bbsId = app_id;
                    this.group_id = group_id;
                    DataloadTask dt = new DataloadTask();
                    // The id is boxed to a Long here, and DataloadTask casts params[0] back to
                    // Long, so the argument type must stay Long.
                    dt.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, app_id);
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vid = v.getId();
        if (R.id.uc_appinfo_comment_btn == vid) {
            // The comment button opens the list with action 1 and the view button with action 0;
            // the list activity receives that value as extra_bbs_comments_action.
            viewComments(1);
        } else if (R.id.uc_appinfo_viewcmt_btn == vid) {
            viewComments(0);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void viewComments(int action) {
        // The context must be an Activity, because the result is requested through a cast to
        // Activity with request code 1.
        Intent intent = new Intent(getContext(), BBSCommentListActivity.class);
        intent.putExtra("extra_bbs_id", bbsId);
        intent.putExtra("extra_bbs_comments_action", action);
        intent.putExtra("extra_session_id", BBSUtil.getBBSChatSessionID());
        intent.putExtra("group_id", group_id);
        ((Activity) getContext()).startActivityForResult(intent, 1);
    }

    private class DataloadTask extends AsyncTask<Object, Void, ReturnMessage> {

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            // Runs off the main thread and returns the manager's ReturnMessage unchanged for
            // onPostExecute to read.
            return BBSManager.getInstance().getCommentCountByBBSId((Long) params[0]);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result.isSuccessFul()) {
                int count = 0;
                // A body that is not an Integer leaves count at 0, so the button shows "0".
                if (result.body instanceof Integer) {
                    count = (Integer) result.body;
                }
                if (count >= 0) {
                    // Caps the label at two digits: a count of 42 shows "42", 150 shows "99+", and
                    // a negative count fails the check above and leaves the text unchanged.
                    String text = count > 99 ? "99+" : String.valueOf(count);
                    viewBtn.setText(text);
                }
            } else {
                LogUtil.e(TAG, "onPostExecute->get comments count failure, errorCode : %d", result.errorCode);
            }
            super.onPostExecute(result);
        }
    }

}
