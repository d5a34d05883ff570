/*
 * Shows the app center as a pull-to-refresh grid that merges built-in entries with apps fetched
 * from the local database and the server, and opens the matching screen, web page or external URI
 * when an item is tapped. onCreate builds the built-in list, then starts a DataLoadTask that first
 * publishes cached database apps and then replaces them with the server list in handleResult. Each
 * server result starts one event-count task per app with a check URL, and one task that deletes
 * database rows for apps the server no longer returns. Broadcast receivers keep the grid current
 * as apps change, event counts arrive, room-admin rights change or cloud and tudou access is
 * refreshed. All grid and list changes happen on the UI thread, in callbacks or in AsyncTask
 * progress and post-execute hooks.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshGridView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.RoomManagerActivity;
import com.sellelor.uc.activity.common.WebViewActivity;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.activity.conf.ConferenceCalendarActivity;
import com.sellelor.uc.activity.conf.VideoRoomActivity;
import com.sellelor.uc.activity.groupsend.GroupMsgListActivity;
import com.sellelor.uc.adapter.AppListAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.APIAppChangeEventType;
import com.sellelor.uc.thrift.APIAppChangeNotifyContent;
import com.sellelor.uc.thrift.APIAppEventChangeNotify;
import com.sellelor.uc.thrift.APITextDetailType;
import com.sellelor.uc.thrift.RoomAdminMessageId;
import com.google.zxing.CaptureActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class AppListActivity extends BaseActivity
{
    /**
     * Log tag shared by every log call in this activity and its inner task.
     */
    private static final String TAG = "AppListActivity";

    /**
     * Action tag for a refresh started by pulling down; DataLoadTask treats it like any
     * unrecognised action, so it skips the local database read and goes straight to the server.
     */
    private static String REFRESH_TYPE_UPDATE = "REFRESH_TYPE_UPDATE";
    /**
     * Action tag for a task that fetches one app's unread event count; it is the only action that
     * does not start the loading animation.
     */
    private static String GET_EVENT_CNT = "get_event_count";
    /**
     * Action tag for the cleanup task that deletes database rows for apps missing from the latest
     * server list.
     */
    private static String RM_INVALID_APP_OF_DB = "rm_invalid_app_of_db";
    /**
     * Action tag used when an app change event of an unhandled type arrives; it reloads the list
     * from the server only.
     */
    private static String UPDATE_APP_LIST = "update_app_list";

    private PullToRefreshGridView pullToRefreshGridView;
    private GridView gridView;
    private AppListAdapter adapter;
    /**
     * True while a pull-started refresh is running; set in the pull listener and cleared at the
     * end of handleResult, so repeated pulls during a load start no second task.
     */
    private boolean isLoading;
    private Context mContext;
    private RelativeLayout loadingLayout;
    private ImageView loadingIV;
    private TextView titleTV;
    /**
     * Loading animation taken from loadingIV's background in each task's onPreExecute; shared by
     * all tasks, so the latest task overwrites it.
     */
    private AnimationDrawable anim;
    /**
     * Built-in entries allowed for the current user; handleResult resets the grid to this list
     * before appending server apps, so entries added here survive every refresh.
     */
    private List<AppInfo> localData = new ArrayList<AppInfo>();

    /**
     * Built-in entries are recreated by initLocalData; item clicks tell them apart by their
     * drawable id, and list membership checks use these exact instances.
     */
    private AppInfo confApp;
    private AppInfo yunpanApp;
    private AppInfo videoApp;
    private AppInfo scanApp;
    private AppInfo tudouApp;
    private AppInfo groupSend;
    private AppInfo roomManager;
    private BroadcastReceiver receiver;

    //本地数据库中的应用信息
    private List<AppInfo> dbData = new ArrayList<AppInfo>();
    /**
     * Receiver for app event-count, app-change and room-admin broadcasts; unregistered in
     * onDestroy together with receiver.
     */
    BroadcastReceiver appReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing calls wrap the real lifecycle work here and in the other lifecycle overrides.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_center_list);
        mContext = this;
        // Order matters: initView creates the adapter, initGridView fills it with built-in
        // entries, and only then does initData start the load whose results are appended to those
        // entries.
        initView();
        initGridView();
        initData();
        registerNewMsgReceiver();
        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView()
    {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
        loadingIV = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);

        pullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.gridView);
        gridView = pullToRefreshGridView.getRefreshableView();
        adapter = new AppListAdapter(mContext, R.layout.item_app_cate);

        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private void initData()
    {
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView)
            {
                if (!isLoading)
                {
                    // The label shows the current date and time in abbreviated form and is
                    // displayed as the pull header's last-updated text.
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(String.format(getString(R.string.pulltorefresh_last_update_time), label));
                    isLoading = true;
                    // The refresh action skips the local database step, so only the server list is
                    // fetched and passed to handleResult.
                    new DataLoadTask(REFRESH_TYPE_UPDATE).executeOnExecutor(ThreadPool.APPCENTER_THREAD_POOL, new Void[0]);
                }
            }
        });
        // The first load runs with no action, so cached database apps are shown before the server
        // answer arrives.
        refreshData();
    }

    /**
     * Rebuilds the built-in entries in a fixed order: calendar, cloud, meeting room, scan and
     * tudou, each only if the user's config allows it, then group send always, then room manager
     * when the user has a manager record with role 0 or higher. Example: a config allowing only
     * scan and a manager role of 0 gives the list scan, group send, room manager.
     */
    private void initLocalData()
    {
        // Cleared first so calling this again does not duplicate entries.
        localData.clear();
        confApp = new AppInfo(R.drawable.richeng_item_icon, R.string.home_conference_label);
        yunpanApp = new AppInfo(R.drawable.yunpan_item_icon, R.string.yunpan_title);
        videoApp = new AppInfo(R.drawable.video_room_icon, R.string.videoroom_title);
        scanApp = new AppInfo(R.drawable.scan_item_icon, R.string.scan_title);
        tudouApp = new AppInfo(R.drawable.uc_app_tudou_icon, R.string.uc_app_tudou_title);
        groupSend = new AppInfo(R.drawable.group_send_item_icon, R.string.uc_group_msg_send_title);
        roomManager = new AppInfo(R.drawable.room_manager_item_icon, R.string.uc_room_manager);

        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Without a user or config, none of the five gated entries is added, but group send still
        // is.
        if (null != user && null != user.config)
        {
            if (user.config.canUseCalendar())
            {
                localData.add(confApp);
            }

            if (user.config.canUseCloud())
            {
                localData.add(yunpanApp);
            }
            if (user.config.canUseMeetingRoom())
            {
                localData.add(videoApp);
            }
            if (user.config.canUseScan())
            {
                localData.add(scanApp);
            }
            if (user.config.canUseTudou())
            {
                localData.add(tudouApp);
            }
        }
        localData.add(groupSend);
        if (null != user && null != user.manager && user.manager.role >= 0)
        {
            localData.add(roomManager);
        }
    }

    private void initGridView()
    {
        initLocalData();
        adapter.setData(localData);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NBSActionInstrumentation.onItemClickEnter(view, position,this);
                // Position indexes the adapter's current list, which holds built-in entries first
                // and then database or server apps.
                AppInfo app = adapter.getData().get(position);
                // Built-in entries are dispatched by drawable id because they have no app id or
                // URL.
                if (app.isLocal)
                {
                    if (app.imgId == R.drawable.richeng_item_icon)
                    {
                        Intent intent = new Intent(mContext, ConferenceCalendarActivity.class);
                        startActivity(intent);
                    }
                    else if (app.imgId == R.drawable.yunpan_item_icon)
                    {
                        CloudFileManager.getInstance().viewLibrary(mContext);
                    }
                    else if (app.imgId == R.drawable.video_room_icon)
                    {
                        Intent intent = new Intent(mContext, VideoRoomActivity.class);
                        intent.putExtra("is_first_page", true);
                        // The video room screen receives a one-element navigation path whose root
                        // department has id -1 and is named after the video room title.
                        List<Department> list = new ArrayList<Department>(3);
                        Department de = new Department();
                        de.deptID = -1;
                        de.deptName = getString(R.string.videoroom_title);
                        list.add(de);
                        intent.putExtra("extra_navigation_entity", (Serializable) list);
                        startActivity(intent);
                    }
                    else if (app.imgId == R.drawable.scan_item_icon)
                    {
                        Intent intent = new Intent(mContext, CaptureActivity.class);
                        intent.putExtra("capture_action_str", CaptureActivity.CaptureAction.APPCENTER.getValue());
                        startActivity(intent);
                    }
                    else if (app.imgId == R.drawable.uc_app_tudou_icon)
                    {
                        TudouManager.getInstance().showMainUI(mContext);
                    }
                    else if (app.imgId == R.drawable.group_send_item_icon)
                    {
                        Intent intent = new Intent(mContext, GroupMsgListActivity.class);
                        startActivity(intent);
                    }
                    else if (app.imgId == R.drawable.room_manager_item_icon)
                    {
                        UserInfo info = MyApplication.getInstance().getUserInfo();
                        // The room manager page needs the manager base URL and the login session,
                        // so nothing opens when either is missing.
                        if (null != info && null != info.manager && null != info.loginSessionID)
                        {
                            String url = info.manager.url;
                            try
                            {
                                // Query string adds the source tag, user id, the session id after
                                // RoomManagerActivity's encrypt and hex helpers, and the device
                                // language; any exception here is only logged and no page is
                                // opened.
                                url += "?from=bee_client&userId=" + info.userID + "&sessionId=" + RoomManagerActivity.byteToHexString(RoomManagerActivity.AES_CBC_Encrypt(info.loginSessionID.getBytes()))
                                        + "&lang=" + DeviceUtil.getLanguage(AppListActivity.this);

                                Intent intent = new Intent(AppListActivity.this, WebViewActivity.class);
                                intent.putExtra("extra_data", url);
                                intent.putExtra("extra_title", getString(R.string.uc_room_manager));
                                intent.putExtra("extra_enable_webview_cache", false);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                LogUtil.e(TAG, e.getMessage());
                            }
                        }
                        else
                        {
                            LogUtil.w(TAG, "info or manager is null");
                        }
                    }
                }
                else
                {
                    // Server apps without an Android URL do nothing on tap; the exit tracing call
                    // is made before the early return so it always pairs with the enter call.
                    if (TextUtils.isEmpty(app.androidUrl))
                    {
                        NBSActionInstrumentation.onItemClickExit();
                        return;
                    }
                    // Web URLs open inside the in-app web view as URL-type detail content, with
                    // the app name and id passed along.
                    if (app.androidUrl.startsWith("http") || app.androidUrl.startsWith("https"))
                    {
                        Intent intent = new Intent(mContext, WebViewUi.class);
                        intent.putExtra("extra_start_from", false);
                        intent.putExtra("extra_app_name", app.name);
                        intent.putExtra("extra_app_id", app.appId);
                        intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
                        intent.putExtra("extra_detail_content", app.androidUrl);
                        startActivity(intent);
                    }
                    else
                    {
                        // Any other scheme is handed to the system as a view intent; if no
                        // activity can handle it, the exception is caught and logged instead of
                        // crashing.
                        Uri uri = Uri.parse(app.androidUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try
                        {
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            LogUtil.w(TAG, "failed to open other app, url: %s", app.androidUrl);
                        }
                    }
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    /**
     * Adds or removes the cloud entry after a cloud access refresh, keeping localData and the
     * adapter in step so the next handleResult reset agrees with what is shown.
     */
    private void initYunKuData()
    {
        if (CloudFileManager.getInstance().canShowCloudEntry())
        {
            if (!localData.contains(yunpanApp))
            {
                localData.add(yunpanApp);
            }
            // The adapter is checked separately because handleResult may have rebuilt its list
            // since localData last changed.
            if (!adapter.getData().contains(yunpanApp))
            {
                adapter.addData(yunpanApp);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            LogUtil.i(TAG, "initData->yunpan not available");
            localData.remove(yunpanApp);
            if (adapter.getData().contains(yunpanApp))
            {
                adapter.getData().remove(yunpanApp);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same logic as initYunKuData, applied to the tudou entry and TudouManager's availability
     * check.
     */
    private void initTudouData()
    {
        if (TudouManager.getInstance().canShowTudou())
        {
            if (!localData.contains(tudouApp))
            {
                localData.add(tudouApp);
            }
            if (!adapter.getData().contains(tudouApp))
            {
                adapter.addData(tudouApp);
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            LogUtil.i(TAG, "initData->tudou not available");
            localData.remove(tudouApp);
            if (adapter.getData().contains(tudouApp))
            {
                adapter.getData().remove(tudouApp);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a load with no action: local database first, then server.
     */
    private void refreshData()
    {
        new DataLoadTask().executeOnExecutor(ThreadPool.APPCENTER_THREAD_POOL, new Void[0]);
    }

    private void registerNewMsgReceiver()
    {
        appReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                LogUtil.d(TAG, "onReceive, action = %s", intent.getAction());
                if ("com.sellelor.uc.action.app.eventnumber".equals(intent.getAction()))
                {
                    // The message payload is expected to be an APIAppEventChangeNotify;
                    // onAppEventNumberMsg casts it.
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    onAppEventNumberMsg(msg);
                }
                else if ("com.sellelor.uc.action.app.change.event".equals(intent.getAction()))
                {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    onAppChangeMsg(msg);
                }
                else if ("com.sellelor.uc.action.roommanager.msg".equals(intent.getAction()))
                {
                    // Protocol id defaults to 0 when the extra is missing, which matches neither
                    // admin appoint nor cancel unless one of them has that value.
                    short protocolid = intent.getShortExtra("extra_data", (short) 0);
                    if (protocolid == RoomAdminMessageId.AdminAppoint.getValue())
                    {
                        // Appointment adds the room manager entry once; the contains check stops
                        // duplicates on repeated broadcasts.
                        if (!localData.contains(roomManager))
                        {
                            localData.add(roomManager);
                            adapter.addData(roomManager);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (protocolid == RoomAdminMessageId.AdminCancel.getValue())
                    {
                        // Cancellation removes the entry from both localData and the grid, so
                        // later refreshes do not bring it back.
                        if (localData.contains(roomManager))
                        {
                            localData.remove(roomManager);
                            adapter.removeData(roomManager);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.app.eventnumber");
        filter.addAction("com.sellelor.uc.action.app.change.event");
        filter.addAction("com.sellelor.uc.action.roommanager.msg");
        BroadcastUtil.registerReceiver(appReceiver, filter);
    }

    private void registerReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Action names are compared ignoring case; the app center number action is in the
                // filter but is not handled here.
                if ("com.sellelor.uc.action.cloudAuthRefresh".equalsIgnoreCase(intent.getAction()))
                {
                    LogUtil.i(TAG, "onReceive->action: %s", intent.getAction());
                    initYunKuData();
                }
                else if ("com.sellelor.uc.action.tudouAuthRefresh".equalsIgnoreCase(intent.getAction()))
                {
                    LogUtil.i(TAG, "onReceive->action: %s", intent.getAction());
                    initTudouData();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.cloudAuthRefresh");
        filter.addAction("com.sellelor.uc.action.appcenterNumber");
        filter.addAction("com.sellelor.uc.action.tudouAuthRefresh");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        // Redraws the grid on return so counts or entries changed by broadcasts while the activity
        // was hidden are shown.
        adapter.notifyDataSetChanged();
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Handles the result of every DataLoadTask except event-count tasks, on the UI thread. Error
     * code 0 with a non-empty list rebuilds the grid; other codes go to ErrorHandler. In every
     * case the loading view is hidden, the title is set, the pull header is closed and isLoading
     * is cleared.
     */
    public void handleResult(ReturnMessage result)
    {
        switch (result.errorCode)
        {
            case 0:
                List<AppInfo> apps = (List<AppInfo>) result.body;
                List<AppInfo> appData = new ArrayList<AppInfo>();
                if (apps != null && !apps.isEmpty())
                {
                    for (AppInfo info : apps)
                    {
                        if (null != info)
                        {
                            // Every app, whatever its status, is cached in AppInfoMgr so change
                            // broadcasts can find it by id later.
                            AppInfoMgr.getInstance().putAppInfo(info.appId, info);
                            // Only apps with status "1" or no status are shown. Example: statuses
                            // "1", "0" and null keep the first and third.
                            if (null != info.status && !"1".equals(info.status))
                            {
                                continue;
                            }
                            appData.add(info);
                        }
                    }
                    // Resetting to localData drops the database apps added in onProgressUpdate, so
                    // server apps are not listed twice.
                    adapter.setData(localData);
                    adapter.addData(appData);
                    adapter.notifyDataSetChanged();
                    checkEventCount(appData);

                    // The cleanup compares the database snapshot from onProgressUpdate with the
                    // filtered server list; when the load skipped the database step, dbData still
                    // holds the snapshot from the last load that read it.
                    new DataLoadTask(RM_INVALID_APP_OF_DB, dbData, appData).executeOnExecutor(ThreadPool.APPCENTER_THREAD_POOL, new Void[0]);
                }
                break;
            default:
                ErrorHandler.handleErrorCode(mContext, result.errorCode, null);
                break;
        }
        // Reached after both success and error, so the spinner and pull header never stay open
        // once a load finishes.
        loadingLayout.setVisibility(View.GONE);
        titleTV.setText(R.string.home_oa_label);
        pullToRefreshComplete();
        isLoading = false;
    }

    /**
     * One background job whose behaviour is chosen by action: null means database then server,
     * GET_EVENT_CNT fetches one count, RM_INVALID_APP_OF_DB prunes the database, and any other
     * value fetches only from the server. Progress carries the database result; the final result
     * goes to updateAppEventCnt or handleResult.
     */
    class DataLoadTask extends AsyncTask<Void, ReturnMessage, ReturnMessage>
    {
        private String action = null;
        /**
         * For event-count tasks, holds the app's check URL before the call and the full request
         * URL after it; it is also used in the parse-error log.
         */
        private String request;
        /**
         * Database apps before the refresh and apps from the server; used only by the cleanup
         * action.
         */
        private List<AppInfo> oldList;
        private List<AppInfo> newList;

        public DataLoadTask()
        {
        }

        public DataLoadTask(String action)
        {
            this.action = action;
        }

        public DataLoadTask(String action, String request)
        {
            this.action = action;
            this.request = request;
        }

        public DataLoadTask(String action, List<AppInfo> oldList, List<AppInfo> newList)
        {
            this.action = action;
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        protected void onPreExecute()
        {
            // Loading animation is started for list loads and cleanup but not for event-count
            // lookups, which run once per app and would restart it repeatedly.
            anim = (AnimationDrawable) loadingIV.getBackground();
            if (!GET_EVENT_CNT.equals(action))
            {
                anim.start();
            }
            super.onPreExecute();
        }

        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            ReturnMessage rm = new ReturnMessage();
            if (null != action)
            {
                LogUtil.i(TAG, "DataLoadTask doInBackgroud action: " + action);
            }
            if (GET_EVENT_CNT.equals(action))
            {
                UserInfo user = MyApplication.getInstance().getUserInfo();
                // Adds the user's account and login session to the app's check URL before
                // requesting the count.
                request = Constants.getAppPageUrl(request, user.userAccount, user.loginSessionID, false);
                rm = UCClient.getInstance().requestAppEventCnt(request);
            }
            else if (RM_INVALID_APP_OF_DB.equals(action))
            {
                UserInfo user = MyApplication.getInstance().getUserInfo();
                request = Constants.getAppPageUrl(request, user.userAccount, user.loginSessionID, false);
                rm = removeInvalidAppFromDb(oldList, newList);
            }
            else
            {
                if (null == action)
                {
                    // Cached apps are published as progress first, so the grid fills from the
                    // database before the slower server call returns.
                    rm = AppFactory.getAppInfoDAO().queryAppListFromLocal();
                    if (rm.isSuccessFul())
                    {
                        LogUtil.i(TAG, "doInBackground->get app list from local success");
                        publishProgress(rm);
                    }
                }

                // Runs for null action and every other unrecognised action, and its result
                // replaces the database result as the task's output.
                rm = AppFactory.getSettingsMgr().getAppListFromServer();
            }
            return rm;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values)
        {
            super.onProgressUpdate(values);

            // Guard for a task finishing after the activity's fields are gone; then nothing is
            // drawn.
            if (null == mContext || null == adapter)
            {
                LogUtil.e(TAG, "onProgressUpdate-> this Acitvity has been destroyed ");
                return;
            }

            if (values[0].body != null)
            {
                if (values[0].isSuccessFul())
                {
                    List<AppInfo> apps = (List<AppInfo>) values[0].body;
                    List<AppInfo> appData = new ArrayList<AppInfo>();
                    if (apps != null && !apps.isEmpty())
                    {
                        for (AppInfo info : apps)
                        {
                            if (null != info)
                            {
                                AppInfoMgr.getInstance().putAppInfo(info.appId, info);
                                if (null != info.status && !"1".equals(info.status))
                                {
                                    continue;
                                }
                                appData.add(info);
                            }
                        }
                        // Records exactly the shown database apps so handleResult's cleanup can
                        // tell which were dropped on the server.
                        dbData.clear();
                        dbData.addAll(appData);
                        // Database apps are appended after the built-in entries already in the
                        // adapter.
                        adapter.addData(appData);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                LogUtil.w(TAG, "onProgressUpdate-> the return values is null");
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            if (null == mContext || null == adapter)
            {
                LogUtil.e(TAG, "onPostExecute-> this Acitvity has been destroyed ~ ");
                return;
            }

            if (null != action)
            {
                LogUtil.i(TAG, "DataLoadTask onPostExecute action: " + action);
            }

            // The event-count body must be a JSON object with a data object holding appId,
            // eventCount and displayCount; a missing or mistyped key raises JSONException, which
            // is logged, and nothing is updated.
            if (GET_EVENT_CNT.equals(action))
            {
                if (result.isSuccessFul())
                {
                    JSONObject body = (JSONObject) result.body;
                    try
                    {
                        JSONObject data = body.getJSONObject("data");
                        int appId = data.getInt("appId");
                        int eventCnt = data.getInt("eventCount");
                        boolean displayCnt = data.getBoolean("displayCount");
                        //更新应用事件数量
                        updateAppEventCnt(appId, eventCnt, displayCnt);
                    }
                    catch (JSONException e)
                    {
                        LogUtil.e(TAG, "JSON data parse ERROR for request :" + request);
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // All other actions, including cleanup, go through handleResult, which also hides
                // the loading view and ends the pull refresh.
                handleResult(result);
            }
            super.onPostExecute(result);
        }
    }

    private void pullToRefreshComplete()
    {
        // Closes the pull header 100 ms later through the view's message queue rather than at
        // once.
        pullToRefreshGridView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                pullToRefreshGridView.onRefreshComplete();
            }
        }, 100);
    }

    /**
     * Pushed event counts always clear displayCount, unlike counts fetched from a check URL, which
     * carry the server's flag.
     */
    private void onAppEventNumberMsg(Message msg)
    {
        Object content = msg.content;
        if (content != null)
        {
            APIAppEventChangeNotify notify = (APIAppEventChangeNotify) content;
            //update the data
            updateAppEventCnt((int) notify.appId, notify.eventCount, false);
        }
    }

    /**
     * Applies one app change using the AppInfoMgr copy of the app, so changes to apps never cached
     * by a list load are ignored. Add shows the app if it is open to all and not yet in the grid;
     * modify adds or updates it when open to all and removes it otherwise; disable removes it only
     * when it is shown and no longer open to all; any other event reloads the list from the
     * server.
     */
    private void onAppChangeMsg(Message msg)
    {
        Object content = msg.content;
        if (content != null)
        {
            APIAppChangeNotifyContent change = (APIAppChangeNotifyContent) content;
            AppInfo cacheInfo = AppInfoMgr.getInstance().getAppInfo((int) change.appId);
            if (null != cacheInfo)
            {
                if (change.event == APIAppChangeEventType.AppChangeEventAdd.getValue())
                {
                    if (cacheInfo.getPermission().equals(AppInfo.PermissionType.ALL))
                    {
                        // Lookup by app id stops the same app being added twice when an add event
                        // repeats.
                        if (null == adapter.getItemByAppId(cacheInfo.appId))
                        {
                            adapter.addData(cacheInfo);
                            adapter.notifyDataSetChanged();
                            AppFactory.getAppInfoDAO().saveOrUpdateApp(cacheInfo);
                        }

                    }
                }
                else if (change.event == APIAppChangeEventType.AppChangeEventModify.getValue())
                {
                    if (cacheInfo.getPermission().equals(AppInfo.PermissionType.ALL))
                    {
                        AppInfo appInfo = adapter.getItemByAppId(cacheInfo.appId);
                        if (null == appInfo)
                        {
                            adapter.addData(cacheInfo);
                            AppFactory.getAppInfoDAO().saveOrUpdateApp(cacheInfo);
                        }
                        else
                        {
                            // Existing grid item is updated in place from the cached copy, keeping
                            // its position.
                            appInfo.copyFromOther(cacheInfo);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    // An app that is no longer open to all is removed from both the database and
                    // the grid, but only if the grid currently shows it.
                    if (!cacheInfo.getPermission().equals(AppInfo.PermissionType.ALL))
                    {
                        if (null != adapter.getItemByAppId(cacheInfo.appId))
                        {
                            AppFactory.getAppInfoDAO().removeApp(cacheInfo);
                            adapter.removeData(adapter.getItemByAppId(cacheInfo.appId));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (change.event == APIAppChangeEventType.AppChangeEventDisable.getValue())
                {
                    if (null != adapter.getItemByAppId(cacheInfo.appId))
                    {
                        if (!cacheInfo.getPermission().equals(AppInfo.PermissionType.ALL))
                        {
                            AppFactory.getAppInfoDAO().removeApp(cacheInfo);
                            adapter.removeData(adapter.getItemByAppId(cacheInfo.appId));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else
                {
                    new DataLoadTask(UPDATE_APP_LIST).executeOnExecutor(ThreadPool.APPCENTER_THREAD_POOL, new Void[0]);
                }
            }
        }
    }

    /**
     * Writes the count and display flag to both the AppInfoMgr cache and the adapter item with
     * that id; an id found in neither is ignored, and only an adapter hit redraws the grid.
     */
    private void updateAppEventCnt(int appId, int eventCount, boolean displayCnt)
    {
        //更新缓存AppInfoMgr
        AppInfo info = AppInfoMgr.getInstance().getAppInfo(appId);
        if (info != null)
        {
            info.eventCount = eventCount;
            info.displayCount = displayCnt;
        }

        if (adapter != null)
        {
            AppInfo appData = adapter.getItemByAppId(appId);
            if (appData != null)
            {
                appData.eventCount = eventCount;
                appData.displayCount = displayCnt;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts one event-count task per app whose check URL is non-blank and not the literal text
     * "null"; the URL is trimmed before use.
     */
    private void checkEventCount(List<AppInfo> appData)
    {
        for (AppInfo app : appData)
        {
            if ((null != app.checkEventURL && app.checkEventURL.trim().length() > 0) && (!app.checkEventURL.equals("null")))
            {
                new DataLoadTask(GET_EVENT_CNT, app.checkEventURL.trim()).executeOnExecutor(ThreadPool.APPCENTER_THREAD_POOL, new Void[0]);
            }
        }
    }

    @Override
    public boolean isEnableSildingFinishLayout()
    {
        // Both BaseActivity hooks are switched off for this screen.
        return false;
    }

    @Override
    public boolean isSetStatusBarTranslucent()
    {
        return false;
    }

    /**
     * Runs on the worker thread and deletes from the database every old app whose id is absent
     * from the new list. Example: old ids 1, 2, 3 and new ids 2, 3 delete app 1. Returns the
     * result of the last deletion, or an empty ReturnMessage when either list is null or nothing
     * is removed.
     */
    private ReturnMessage removeInvalidAppFromDb(List<AppInfo> oldList, List<AppInfo> newList)
    {
        ReturnMessage rm = new ReturnMessage();
        if (oldList != null && newList != null)
        {
            // Loops walk fixed copies, so dbData being cleared or refilled on the UI thread during
            // the scan does not disturb iteration.
            CopyOnWriteArrayList<AppInfo> copyOnOldList = new CopyOnWriteArrayList<AppInfo>(oldList);
            CopyOnWriteArrayList<AppInfo> copyOnNewList = new CopyOnWriteArrayList<AppInfo>(newList);

            for (AppInfo appInfo : copyOnOldList)
            {
                boolean found = false;
                for (AppInfo info : copyOnNewList)
                {
                    if (null != appInfo && null != info && appInfo.appId == info.appId)
                    {
                        found = true;
                        break;
                    }
                }
                // Null entries in the old list are never matched, so they are also passed to
                // removeApp.
                if (!found)
                {
                    //从数据库中删除不存在的的推荐应用
                    rm = AppFactory.getAppInfoDAO().removeApp(appInfo);
                }
            }
        }
        return rm;
    }

    @Override
    public void onBackPressed()
    {
        LogUtil.d(TAG, "onBackPressed");
        // When hosted inside a parent activity, back is handled by the parent so the whole host
        // closes or navigates instead of this child alone.
        if (null != getParent())
        {
            getParent().onBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both receivers are unregistered here because they were registered in onCreate and refer
        // to this activity's adapter and lists.
        BroadcastUtil.unregisterReceiver(receiver);
        BroadcastUtil.unregisterReceiver(appReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key presses are reported to tracing before normal handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onRestart() 
    {
        // Restart, start and stop report to tracing around the default lifecycle handling.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() 
    {
    	NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() 
    {
    	NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
