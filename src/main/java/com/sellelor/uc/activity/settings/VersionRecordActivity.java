/*
 * Lists the app's version history in a plain, non-refreshable list. onCreate inflates the layout
 * and then calls three setup steps in a fixed order: initView finds and configures the views,
 * initListener creates and attaches the adapter, and initData loads the records, reverses them and
 * hands them to the adapter. That order matters, because initData calls setData on the adapter
 * that initListener creates. The inner adapter draws each record's version name, formatted
 * timestamp and description, reusing row views through a holder. The back button simply calls
 * onBackPressed.
 */
package com.sellelor.uc.activity.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.settings.VersionInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@NBSInstrumented
public class VersionRecordActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = VersionRecordActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    private TextView titleTV;
    private PullToRefreshListView dataListView;
    private VersionRecordAdapter adapter;
    private View backBtn;
    /**
     * Used by the adapter to inflate rows and cleared in onDestroy.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_bbs_list);
        context = this;
        LogUtil.i(TAG, "onCreate");

        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        dataListView = (PullToRefreshListView) findViewById(R.id.chat_bbs_listview);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        // Pull-to-refresh is turned off so the widget behaves as a plain list, and row dividers
        // are removed.
        dataListView.setMode(PullToRefreshBase.Mode.DISABLED);
        dataListView.getRefreshableView().setDivider(null);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        // The adapter must exist before initData runs. Until setData is called it reports zero
        // rows.
        adapter = new VersionRecordAdapter();
        dataListView.setAdapter(adapter);
    }

    private void initData() {
        titleTV.setText(getString(R.string.setting_version_record));
        List<VersionInfo> data = DeviceUtil.getVersionRecords();
        // Reverses the returned list in place. For example, records [a, b, c] are shown as c, b,
        // a.
        Collections.reverse(data);
        adapter.setData(data);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        context = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    private class VersionRecordAdapter extends BaseAdapter {
        private SimpleDateFormat dateFormat;
        private List<VersionInfo> data;

        public VersionRecordAdapter() {
            // The pattern comes from a string resource and is built once per adapter using the
            // default locale.
            dateFormat = new SimpleDateFormat(getString(R.string.date_format));
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so getItem is never reached before setData.
            return data != null ? data.size() : 0;
        }

        @Override
        public VersionInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered. Recycled views carry their
            // holder in the tag, which avoids repeated findViewById calls.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.setting_version_record_item, null);
                holder.tvVersion = (TextView) convertView.findViewById(R.id.tv_version);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            VersionInfo version = getItem(position);
            holder.tvVersion.setText(version.versionName);
            // The timestamp is treated as milliseconds since the epoch. For example, 0 would
            // format as the epoch start in the device time zone.
            holder.tvTime.setText(dateFormat.format(new Date(version.timestamp)));
            holder.tvDesc.setText(version.description);
            return convertView;
        }

        public List<VersionInfo> getData() {
            return data;
        }

        /**
         * Keeps the caller's list reference rather than a copy. notifyDataSetChanged makes the
         * list redraw with the new rows.
         */
        public void setData(List<VersionInfo> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView tvVersion;
            TextView tvTime;
            TextView tvDesc;
        }
    }

}
