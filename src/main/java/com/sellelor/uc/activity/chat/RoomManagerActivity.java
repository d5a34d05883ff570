/*
 * Shows the user's room records in a pull-to-refresh list and opens a management web page for a
 * tapped record. Every network call goes through executeTask, which builds a DataLoadTask of one
 * type (first page, next page or mark read) and runs it on the shared thread pool. The task resets
 * or advances the shared page counter in the background, then updates the adapter when it
 * completes. A tap first reports an unread record as read; then, if the user has a manager role,
 * it builds the page URL with an AES-encrypted, hex-encoded session id and starts WebViewActivity.
 * Leaving the screen sends a broadcast before the normal back handling.
 */
package com.sellelor.uc.activity.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.common.WebViewActivity;
import com.sellelor.uc.adapter.RoomManagerAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.RoomRecord;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as its own list-item, back-button and pull-to-refresh listener; the lifecycle overrides
 * only wrap the base calls in instrumentation agent calls.
 */
@NBSInstrumented
public class RoomManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "RoomManagerActivity";
    public NBSTraceUnit _nbs_trace;

    private RoomManagerAdapter adapter;
    private PullToRefreshListView listView;
    private View backBtn;
    private TextView titleTV;
    /**
     * One-based number of the last page requested. TYPE_INIT resets it to 1 and TYPE_REFRESH_MORE
     * advances it before the request, so a failed next-page load has to undo the step.
     */
    private int page = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.room_manager);
        LogUtil.i(TAG, "onCreate");
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        listView = (PullToRefreshListView) findViewById(R.id.bbs_board_listview);
        backBtn = findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        backBtn.setOnClickListener(this);

        adapter = new RoomManagerAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initData() {
        titleTV.setText(getString(R.string.uc_room_manager));

        executeTask(DataLoadTask.TYPE_INIT);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // The position counts the list view's header rows, so they are subtracted to get the
        // adapter index; with one header, a tap at position 3 reads adapter item 2.
        int pos = position - listView.getRefreshableView().getHeaderViewsCount();
        RoomRecord record = (RoomRecord) adapter.getItem(pos);
        // A status of 0 is treated as unread. The record goes alone in a list to the read task,
        // whose completion sets its status to 1 and redraws the row. This runs before the
        // permission check, so it happens for every user.
        if (record.status == 0) {
            List<RoomRecord> list = new ArrayList<>(1);
            list.add(record);
            executeTask(DataLoadTask.TYPE_READ, list);
        }

        UserInfo user = MyApplication.getInstance().getUserInfo();
        // A missing user, missing manager info or a role of -1 gets a one-button notice and no
        // page.
        if (user == null || user.manager == null || user.manager.role == -1) {
            PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_room_no_permission), getString(R.string.meeting_record_known), null, this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // Records with type 2 or approvalStatus 3 end the tap here without opening a page.
        if (record.type == 2 || record.approvalStatus == 3) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }


        // Starts from the manager's base URL, and the query string below is appended to it.
        String url = user.manager.url;

        try {
            // The login session id bytes are encrypted and written as lowercase hex. If encryption
            // fails it returns null, byteToHexString then throws, and the catch below logs the
            // exception, so no page opens.
            url += "?roomId=" + record.roomId + "&eventId=" + record.eventId + "&from=bee_client&userId=" + user.userID + "&sessionId=" + byteToHexString(AES_CBC_Encrypt(user.loginSessionID.getBytes()))
                    + "&lang=" + DeviceUtil.getLanguage(this);
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("extra_data", url);
            intent.putExtra("extra_title", getString(R.string.uc_room_manager));
            intent.putExtra("extra_enable_webview_cache", false);
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

        NBSActionInstrumentation.onItemClickExit();
    }

    // aes加密
    public static byte[] AES_CBC_Encrypt(byte[] plainBytes) {
        // Returns null instead of throwing when the cipher cannot be set up or run, so callers
        // must be ready for a null result.
        byte[] encryptedBytes = null;
        try {
            String key = "key_placeholder_";
            String initVector = "1234567890123456";
            // The key and IV strings become bytes through the platform default charset; AES needs
            // a 16, 24 or 32 byte key and a 16 byte IV.
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(initVector.getBytes()));
            // PKCS5 padding always adds 1 to 16 bytes, so the output length is the input length
            // rounded up to the next multiple of 16: a 20-byte session id gives 32 bytes, and a
            // 16-byte one also gives 32.
            encryptedBytes = cipher.doFinal(plainBytes);
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage());
        }

        return encryptedBytes;
    }

    /**
     * Encodes each byte as two lowercase hex digits, so the result is twice as long as the input;
     * a null array throws NullPointerException.
     */
    public static String byteToHexString(byte[] bytes) {

        StringBuffer sb = new StringBuffer(bytes.length);
        String sTemp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff reads the byte as unsigned, so byte -5 becomes 251 and gives "fb"
            // instead of a sign-extended value.
            sTemp = Integer.toHexString(bytes[i] & 0xff);
            // Single-digit results get a leading zero, so byte 10 yields "0a" and every byte takes
            // exactly two characters.
            if (sTemp.length() < 2) {
                sb.append(0);
            }
            sb.append(sTemp);
        }

        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pulling down reloads from page 1 and replaces the whole list.
        executeTask(DataLoadTask.TYPE_INIT);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Pulling up asks for the page after the current one and appends its rows.
        executeTask(DataLoadTask.TYPE_REFRESH_MORE);
    }

    /**
     * Each call makes a new task, since an AsyncTask can run only once. The args go through to
     * doInBackground, where only TYPE_READ reads them.
     */
    private void executeTask(int type, Object... args) {
        new DataLoadTask(type).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, args);
    }

    /**
     * Runs one request, chosen by type, off the main thread and applies its result to the adapter
     * on the main thread. It reads and writes the activity's page field directly.
     */
    class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage> {
        public static final int TYPE_INIT = 0;
        public static final int TYPE_REFRESH_MORE = 1;
        public static final int TYPE_READ = 2;

        private int type = TYPE_INIT;
        /**
         * Records sent for read marking, kept from doInBackground so onPostExecute can update the
         * same objects.
         */
        private List<RoomRecord> param;

        public DataLoadTask(int type) {
            super();
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm = null;
            switch (type) {
                case TYPE_INIT:
                    // A fresh load always restarts at page 1, whatever page was reached before.
                    page = 1;
                    rm = UCConfClient.getInstance().getRecordList(page);
                    break;
                case TYPE_REFRESH_MORE:
                    // The counter moves before the request, for example from 2 to 3, and
                    // onPostExecute puts it back if the request fails.
                    page++;
                    rm = UCConfClient.getInstance().getRecordList(page);
                    break;
                case TYPE_READ:
                    // params[0] must be a List<RoomRecord>; executeTask passes the one-item list
                    // built in onItemClick.
                    param = (List<RoomRecord>) params[0];
                    rm = UCConfClient.getInstance().recordRead(param);
                    break;
                default:
                    break;
            }

            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // The refresh indicator is stopped first, for every task type, read marking included.
            listView.onRefreshComplete();
            switch (type) {
                case TYPE_INIT:
                    if (rm.isSuccessFul()) {
                        if (rm.body != null) {
                            // A first page replaces the adapter's whole list. A success with no
                            // body leaves the old rows in place.
                            adapter.setDataList((List<RoomRecord>) rm.body);
                            adapter.notifyDataSetChanged();
                        } else {
                            LogUtil.w(TAG, "no data");
                        }
                    } else {
                        PromptUtil.showToastMessage(getString(R.string.common_loading_failure_msg), false);
                    }
                    break;
                case TYPE_REFRESH_MORE:
                    if (rm.isSuccessFul()) {
                        if (rm.body != null) {
                            // Next-page rows are added in place to the adapter's own list, after
                            // the rows already shown.
                            adapter.getDataList().addAll((List<RoomRecord>) rm.body);
                            adapter.notifyDataSetChanged();
                        } else {
                            // A successful reply with no body is taken as the end of the list.
                            PromptUtil.showToastMessage(getString(R.string.chat_no_more_msg), false);
                        }
                    } else {
                        // Undoes the increment from doInBackground so the next pull-up retries the
                        // same page; a failed page 3 leaves page at 2.
                        --page;
                        PromptUtil.showToastMessage(getString(R.string.common_loading_failure_msg), false);
                    }
                    break;
                case TYPE_READ:
                    // The rows are marked read locally whatever the server replied, because rm is
                    // not checked here.
                    if (param != null) {
                        for (RoomRecord r : param) {
                            r.status = 1;
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        private void filterUnread(List<RoomRecord> records) {
            if (records == null || records.isEmpty()) {
                return;
            }

            List<RoomRecord> list = new ArrayList<>(1);
            for (RoomRecord r : records) {
                if (r.type == 2 || r.approvalStatus == 3) {
                    list.add(r);
                }
            }

            if (!list.isEmpty()) {
                executeTask(DataLoadTask.TYPE_READ, list);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The broadcast goes out before finishing, so receivers learn the screen is being left. It
        // also fires for the back button, since onClick routes it here.
        Intent intent = new Intent("com.sellelor.uc.action.roommanager.msg");
        BroadcastUtil.sendBroadcast(intent);

        super.onBackPressed();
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
}
