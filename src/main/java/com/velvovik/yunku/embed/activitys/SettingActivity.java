/*
 * Shows the application cache size and lets the user clear the cache. refreshSize puts a
 * "computing" placeholder in the text view, asks YKConfig for the size, and fills in the formatted
 * value when the callback answers. After a clear from the confirmation dialog, a success toast is
 * shown and the size is computed again the same way. NBS tracing calls wrap the lifecycle and
 * click handling.
 */
package com.velvovik.yunku.embed.activitys;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.callback.ParamsCallBack;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.yunku.embed.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class SettingActivity extends BaseActionBarActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;

    /**
     * Assigned in onCreate before the first refreshSize call, which depends on it.
     */
    private TextView mTv_textSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_setting);
        setContentView(R.layout.activity_setting);

        mTv_textSize = (TextView) findViewById(R.id.setting_cache_size_tv);

        findViewById(R.id.setting_clear_cache_ll).setOnClickListener(this);

        refreshSize();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void refreshSize() {
        // The placeholder stays until the asynchronous callback below replaces it.
        mTv_textSize.setText(R.string.computing);
        YKConfig.getApplicationCache(new ParamsCallBack() {

            @Override
            public void callBack(Object object) {
                // The callback's object must have text that is a whole number. Text such as "2048"
                // parses to 2048 and is then formatted; non-numeric text makes parseLong throw
                // NumberFormatException.
                long filesize = Long.parseLong(object.toString());
                mTv_textSize.setText(Util.formatFileSize(SettingActivity.this, filesize));
            }
        });
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Only the clear-cache row is given this listener; any other id skips straight to the exit
        // instrumentation call.
        switch (v.getId()) {

            case R.id.setting_clear_cache_ll:
                YKUtilDialog.showDialogClearCache(this, new CallBack() {

                    @Override
                    public void call() {
                        // action_succuss is a format string, and the clear_cache label is filled
                        // in as its argument.
                        UtilDialog.showNormalToast(String.format(getString(R.string.action_succuss)
                                , getString(R.string.clear_cache)));
                        // Recomputes the size after clearing, so the text view shows the new value
                        // and not the old one.
                        refreshSize();
                    }
                });
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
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
