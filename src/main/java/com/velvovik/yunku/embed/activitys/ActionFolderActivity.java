/*
 * Opens the inherited folder screen in a mode chosen by the launching intent's action: the save
 * action becomes "upload_file" and the file-select action becomes "select_file". The other
 * overrides only wrap the base lifecycle and key handling with NBS tracing calls before or after
 * they delegate.
 */
package com.velvovik.yunku.embed.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.yunku.embed.EmbedConstants;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ActionFolderActivity extends FolderActivity {
    public NBSTraceUnit _nbs_trace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        Intent intent = getIntent();
        String action = intent.getAction();

        // Map the embed action to the folder mode expected by FolderActivity
        if (action != null) {
            switch (action) {
                case EmbedConstants.ACTION_SAVE_TO_YUNKU:
                    // getIntent() returns the activity's own Intent object, so this extra is
                    // written into the same intent the base class later reads.
                    intent.putExtra("folder_action", "upload_file");
                    break;
                case EmbedConstants.ACTION_FILE_SELECT:
                    intent.putExtra("folder_action", "select_file");
            }
        }
        // The extra is put in place before this call, so it is already present when
        // FolderActivity's onCreate runs. A null or unrecognised action leaves the intent
        // unchanged.
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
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
