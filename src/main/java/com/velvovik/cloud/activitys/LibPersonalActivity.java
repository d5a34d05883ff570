/*
 * Shows one library's personal settings: its name as the title, whether it is pinned to the top,
 * and its space usage. A tap on the pin row toggles the pin. onCreate reads the mount id from the
 * "mount_id" extra, asks MountDataBaseManager whether it is pinned, and loads the mount record. A
 * tap sends delShortCuts when pinned and addShortCuts otherwise, with this activity as listener,
 * and onReceivedData applies a successful reply to the local database, refreshes the library list
 * and finishes. onDestroy cancels whichever of the two request tasks were started.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * Lib个人空间（置顶 空间占用）
 */
@NBSInstrumented
public class LibPersonalActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener {

    public NBSTraceUnit _nbs_trace;
    private RelativeLayout mTopBtn;
    private TextView mTop_tv;
    private TextView mSize_tv;
    /**
     * Task of the latest pin request; cancelled in onDestroy.
     */
    private AsyncTask mAddShortTask;
    /**
     * Task of the latest unpin request; cancelled in onDestroy.
     */
    private AsyncTask mDelShortTask;

    private CompareMount compareMount;

    /**
     * From the "mount_id" extra, 0 when absent. It keys the local lookups and both shortcut
     * requests.
     */
    private int mMountId;

    /**
     * Read once in onCreate and never changed here. The activity finishes after a successful
     * toggle, so a later open reads it again.
     */
    private boolean isTop;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_personal_activity);
        // Views are bound before any text is set on them below.
        initView();

        mMountId = getIntent().getIntExtra("mount_id", 0);

        isTop = MountDataBaseManager.getInstance().isTopMount(mMountId);

        compareMount = new CompareMount();
        MountDataBaseManager.getInstance().getMount(mMountId, compareMount);

        setTitle(compareMount.getOrgName());
        // The pin row's label names the action a tap will perform: cancel pin when pinned, pin
        // otherwise.
        if (isTop) {

            mTop_tv.setText(R.string.lib_setting_to_top_cancel);
        } else {

            mTop_tv.setText(R.string.lib_setting_to_top);
        }

        // An entId above 0 shows the org's usage and quota; otherwise the mount's own use and
        // total are shown. A total of -1 means no limit and shows that text instead of usage. Any
        // other total fills format_org_usage with both sizes formatted by Util.formatFileSize.
        if (compareMount.getEntId() > 0){
            mSize_tv.setText(compareMount.getOrgTotal() == -1
                                     ? getString(R.string.no_limited)
                                     : String.format(getString(R.string.format_org_usage),
                                             Util.formatFileSize(this, compareMount.getOrgUse()),
                                             Util.formatFileSize(this, compareMount.getOrgTotal())));
        }else {
            mSize_tv.setText(compareMount.getTotal() == -1
                                     ? getString(R.string.no_limited)
                                     : String.format(getString(R.string.format_org_usage),
                                             Util.formatFileSize(this, compareMount.getUse()),
                                             Util.formatFileSize(this, compareMount.getTotal())));
        }

        mTopBtn.setOnClickListener(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mSize_tv = (TextView) findViewById(R.id.tv_lib_personal_space);
        mTop_tv = (TextView) findViewById(R.id.tv_lib_personal_top);
        mTopBtn = (RelativeLayout) findViewById(R.id.rl_lib_personal_top);

    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.rl_lib_personal_top: {
                // Both requests pass the mount id and the same third argument, 2.
                if (isTop) {
                    // The loading dialog gets the task held before this call, null the first time,
                    // and the field is then replaced with the new request.
                    UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDelShortTask);
                    mDelShortTask = YKHttpEngine.getInstance().delShortCuts(
                        this,
                        mMountId,
                        2);
                } else {
                    UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mAddShortTask);
                    mAddShortTask = YKHttpEngine.getInstance().addShortCuts(
                        this,
                        mMountId,
                        2);
                }
                break;
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onReceivedData(int apiId, Object result, int errorCode) {

        // The loading dialog is closed for every reply before the outcome is checked.
        UtilDialog.dismissLoadingDialog(this);

        // This does not return early, so the apiId branches below still run after the network
        // toast.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        }

        if (apiId == YKHttpEngine.API_ID_ADD_SHORTCUTS) {
            if (result != null) {
                final ShortCutsData shortCuts = (ShortCutsData) result;
                int code = shortCuts.getCode();

                // 200 is success: the returned shortcut data is added to the local database, the
                // library list is told to refresh, and the activity closes. Other codes show the
                // server's message and keep the activity open.
                if (code == 200) {
                    MountDataBaseManager.getInstance().addShortCuts(shortCuts);
                    LibraryFragment.notifyLibraryFragment(this, true);
                    UtilDialog.showNormalToast(R.string.lib_setting_to_top_toast);
                    finish();
                } else {
                    UtilDialog.showNormalToast(shortCuts.getErrorMsg());
                }
            } else {
                // A null result means the server could not be reached.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_DEL_SHORTCUTS) {
            if (result != null) {
                final ShortCutsData shortCuts = (ShortCutsData) result;
                int code = shortCuts.getCode();

                if (code == 200) {
                    // Mirrors the pin case, but removes the returned shortcut data from the local
                    // database instead.
                    MountDataBaseManager.getInstance().deleteShortCuts(shortCuts);
                    LibraryFragment.notifyLibraryFragment(this, true);
                    UtilDialog.showNormalToast(R.string.lib_setting_to_top_cancel_toast);
                    finish();
                } else {
                    UtilDialog.showNormalToast(shortCuts.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the task's thread if it is running.
        if (mAddShortTask != null) {
            mAddShortTask.cancel(true);
        }
        if (mDelShortTask != null) {
            mDelShortTask.cancel(true);
        }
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
        // Reports the start to the app state monitor before the superclass runs.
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
