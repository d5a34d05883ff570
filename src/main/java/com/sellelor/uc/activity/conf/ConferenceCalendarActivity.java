/*
 * Lists conferences in a ListView backed by ConfCalendarListAdapter, loading them with
 * ConfLoadTask on the common thread pool. Each onResume runs a refresh load from the current time
 * in seconds, which replaces the list. An idle scroll that reaches the last row runs an append
 * load from the last conference's start time. The loading and noMore flags gate append loads: one
 * only starts when no load is running and the previous load was not empty. Each running task is
 * registered with addTask and unregistered with removeTask.
 */
package com.sellelor.uc.activity.conf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ConfCalendarListAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;

import java.util.List;

/**
 * 会议日历：按日期列出会议（主界面的会议页签，也可查看共享给我的日历，extra_share_id为共享人ID）。
 * 打开时加载今天起的会议，滚到底部加载后面的会议，点击会议查看详情，右上角创建会议。
 */
public class ConferenceCalendarActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "ConferenceCalendarActivity";

    private ListView confLV;
    private TextView emptyTV;
    private View backBtn;
    private View addBtn;
    private ConfCalendarListAdapter adapter;
    /**
     * 0 means the user's own calendar. A positive id hides the add button and is passed to loads
     * and to the conference screens opened from here.
     */
    private int shareUserId;
    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled. New scroll loads are
     * blocked meanwhile.
     */
    private boolean loading = false;
    /**
     * Set when a load returns no conferences. reload clears it so paging can start again.
     */
    private boolean noMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_calendar_activity);

        confLV = (ListView) findViewById(R.id.conf_calendar_lv);
        emptyTV = (TextView) findViewById(R.id.conf_calendar_empty_tv);
        backBtn = findViewById(R.id.common_back_btn);
        addBtn = findViewById(R.id.conf_calendar_add_btn);

        shareUserId = getIntent().getIntExtra("extra_share_id", 0);
        // 作为主界面页签时没有返回按钮
        backBtn.setVisibility(getParent() == null ? View.VISIBLE : View.GONE);
        // 共享日历只能查看
        addBtn.setVisibility(shareUserId > 0 ? View.GONE : View.VISIBLE);
        backBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);

        adapter = new ConfCalendarListAdapter(this, 0);
        confLV.setAdapter(adapter);
        confLV.setOnItemClickListener(this);
        confLV.setOnScrollListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // When the share id changes, the old user's rows are cleared at once and the next onResume
        // reloads for the new id. The same id keeps the current rows.
        int newShareId = intent.getIntExtra("extra_share_id", 0);
        if (newShareId != shareUserId) {
            shareUserId = newShareId;
            addBtn.setVisibility(shareUserId > 0 ? View.GONE : View.VISIBLE);
            adapter.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after the user returns from creating or
        // viewing a conference.
        reload();
    }

    private void reload() {
        noMore = false;
        // Starts from the current time in seconds, cast to long to fit the task's Long parameter.
        // A refresh load replaces the adapter contents.
        new ConfLoadTask(true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, (long) DateUtil.getCurrentTimeSeconds());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.conf_calendar_add_btn) {
            Intent intent = new Intent(this, AddConferenceActivity.class);
            intent.putExtra("extra_share_id", shareUserId);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = adapter.getItem(position);
        // The adapter may return other item types, and only Conference rows open
        // ConferenceMsgActivity.
        if (item instanceof Conference) {
            Conference conf = (Conference) item;
            Intent intent = new Intent(this, ConferenceMsgActivity.class);
            intent.putExtra("extra_share_id", shareUserId);
            intent.putExtra("extra_conference", conf);
            intent.putExtra("extra_event_id", conf.eventID);
            intent.putExtra("extra_conference_start_time", conf.startTime);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Runs only when scrolling stops with the last row visible. For example, with 20 rows, a
        // last visible position of 19 or more qualifies.
        if (scrollState == SCROLL_STATE_IDLE && !loading && !noMore
                && view.getLastVisiblePosition() >= adapter.getCount() - 1) {
            Conference last = adapter.getLastConf();
            // With no conference in the adapter yet, no append load starts.
            if (last != null) {
                new ConfLoadTask(false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, last.startTime);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 加载指定时间（秒）之后的会议，先读本地，不足时向服务器请求
     */
    private class ConfLoadTask extends AsyncTask<Long, Void, ReturnMessage> {
        /**
         * True replaces the list through setConfList, while false appends through addConfList.
         */
        private boolean refresh;
        /**
         * Taken from the execute argument in doInBackground and handed to the adapter in
         * onPostExecute.
         */
        private long startTime;
        /**
         * Stays 0 for refresh loads. For append loads it holds the eventID of the last conference
         * shown.
         */
        private long eventIdFilter = 0;

        ConfLoadTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            loading = true;
            if (!refresh) {
                Conference last = adapter.getLastConf();
                // Read on the UI thread before the background call, so it reflects the list at the
                // moment the load was requested.
                eventIdFilter = last != null ? last.eventID : 0;
            }
            addTask(this);
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            startTime = params[0];
            // Reads shareUserId from the activity on the background thread. The ReturnMessage body
            // is cast to a conference list on success.
            return ConfCalendarMgr.getInstance().pullUpUpdateConfList(startTime, shareUserId, eventIdFilter);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnMessage rm) {
            loading = false;
            removeTask(this);
            // On failure the list is left as it was and loading is already clear, so a later
            // scroll can retry. The log shows -1 when no message came back at all.
            if (rm == null || !rm.isSuccessFul()) {
                LogUtil.w(TAG, "ConfLoadTask->load conference failed: %d", rm == null ? -1 : rm.errorCode);
            } else {
                List<Conference> list = (List<Conference>) rm.body;
                // An empty or null result stops further append loads until the next reload. The
                // list is still passed on to the adapter.
                if (list == null || list.isEmpty()) {
                    noMore = true;
                }
                if (refresh) {
                    adapter.setConfList(list, startTime);
                } else {
                    adapter.addConfList(list, startTime);
                }
            }
            // The empty hint follows the adapter count after every finished load, whether it
            // succeeded or failed.
            emptyTV.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still clears the loading flag and unregisters itself. Otherwise
            // scroll loads would stay blocked.
            loading = false;
            removeTask(this);
        }
    }
}
