/*
 * Hosts the area-code picker. getViews sets the layout, and setViewsValue finds or adds
 * SelectAreaCodeFragment and builds a presenter with this activity registered as its listener.
 * When selectAreaCode receives a non-blank code, the code and name go back to the caller as the
 * activity result and the activity finishes. The lifecycle and key overrides only wrap their super
 * calls with tracing hooks.
 */
package com.sellelor.sdk.control.main.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseActivity;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.util.ActivityUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.apache.commons.lang.StringUtils;

@NBSInstrumented
public class SelectAreaCodeActivity extends BaseActivity implements ISelectAreaCode {
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    @Override
    protected void getViews() {
        setContentView(R.layout.gsdk_control_activity_register_areacode);
    }

    @Override
    protected void setViewsValue() {
        // Looking the fragment up first reuses one the FragmentManager has restored, for example
        // after a configuration change, instead of stacking a second copy in the container.
        SelectAreaCodeFragment selectAreaCodeFragment = (SelectAreaCodeFragment) getFragmentManager()
                .findFragmentById(R.id.id_area_code_frame_content_fl);
        if(selectAreaCodeFragment == null){
            selectAreaCodeFragment = SelectAreaCodeFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getFragmentManager(), selectAreaCodeFragment,
                    R.id.id_area_code_frame_content_fl);
        }
        // The presenter is not stored in a field here; it is built with the fragment and this
        // activity, and this activity is set as its listener.
        new SelectAreaCodePresneter(selectAreaCodeFragment,this).setmListener(this);
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected int getMode() {
        return 1;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    public void selectAreaCode(String areaCode,String areaName){
        // StringUtils.isNotBlank is false for null, empty and whitespace-only codes. In those
        // cases the activity stays open and no result is set. Example: "  " does nothing, while
        // "86" returns a result.
        if(StringUtils.isNotBlank(areaCode)){
            Intent tIntent = new Intent();
            // Callers read the extras under the keys "country_code" and "country_name"; areaName
            // is passed as given, even if null.
            tIntent.putExtra("country_code", areaCode);
            tIntent.putExtra("country_name",areaName);
            tIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // The caller receives RESULT_OK with these extras in onActivityResult once finish()
            // completes.
            setResult(Activity.RESULT_OK, tIntent);
            finish();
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
