/*
 * Shows a grid of selectable library logos passed in through the intent and applies the one
 * picked. A grid tap stores the position and enables the menu's OK item. OK either sends the
 * matching logo value to the server for the library given by org_id, or, when org_id is 0, returns
 * the position to the caller at once. The server reply comes back through onReceivedData. On
 * success it updates the stored mount logo, notifies LibraryFragment and returns the same position
 * as the activity result.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.IconGridViewAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class LibIconActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    public NBSTraceUnit _nbs_trace;

    private GridView mGridView;

    private IconGridViewAdapter mGridViewAdapter;

    private MenuItem mOk_Btn;

    /**
     * Request started by the OK item; kept so the loading dialog can be tied to it and so
     * onDestroy can cancel it.
     */
    private AsyncTask mLogoTask;
    /**
     * Library to update on the server; 0, the default when the "org_id" extra is absent, means no
     * request is made and the choice is only returned.
     */
    private int mOrgId;

    /**
     * Shown in the grid; grid positions index this list and logoValues in the same order, so both
     * lists must line up.
     */
    private ArrayList<String> logoUrls;
    private ArrayList<String> logoValues;

    /**
     * Grid position of the last tap; it is the value returned under "lib_logo_URL", an index and
     * not a URL.
     */
    private int mUrlPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_icon);

        mGridView = (GridView) findViewById(R.id.gridview);
        this.setTitle(R.string.lib_setting_icon_text);

        mOrgId = getIntent().getIntExtra("org_id", 0);
        logoUrls = getIntent().getStringArrayListExtra("lib_logos");
        logoValues = getIntent().getStringArrayListExtra("lib_logo_values");
        // The adapter gets only the URL list; the values are read from logoValues by position when
        // OK is pressed.
        mGridViewAdapter = new IconGridViewAdapter(LibIconActivity.this,logoUrls );
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // The adapter is told the selection and redrawn so the picked cell shows as
                // selected.
                mGridViewAdapter.setSelection(position);
                mGridViewAdapter.notifyDataSetChanged();
                // OK starts disabled in onCreateOptionsMenu, so enabling it here ensures
                // mUrlPosition has been set before OK can be used.
                mOk_Btn.setEnabled(true);
                mUrlPosition = position;
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_next, menu);
        mOk_Btn = menu.findItem(R.id.btn_menu_next);
        mOk_Btn.setTitle(R.string.menu_ok);
        // Disabled until a cell is tapped, so OK cannot be pressed with no choice made.
        mOk_Btn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int itemId = item.getItemId();
        if (itemId == R.id.btn_menu_next) {
            // With a library id, the chosen value goes to the server and the result waits for
            // onReceivedData; otherwise the index is handed straight back.
            if (mOrgId != 0){
                // Passing this makes onReceivedData the callback; for example, tapping cell 2
                // sends logoValues.get(2).
                mLogoTask = YKHttpEngine.getInstance().changeCLoudLogo(this
                        , mOrgId, logoValues.get(mUrlPosition));
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading)
                        , mLogoTask);
            }else{
                Intent intent = new Intent();
                intent.putExtra("lib_logo_URL", mUrlPosition);
                setResult(RESULT_OK, intent);
                finish();
            }

        }

        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    /**
     * Cancelling stops a pending logo request from delivering its reply after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (mLogoTask != null) {
            mLogoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // The dialog is closed first so that no exit path leaves it showing.
        UtilDialog.dismissLoadingDialog(this);
        // ERROR_NETWORK_UNAVAILABLE is shown as "network not available" and nothing else is read.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }
        // Replies with any other apiId only close the dialog.
        if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_INFO) {
            if (data != null) {

                CompareMount compareMount = (CompareMount) data;
                if (compareMount.getCode() == 200) {

                    // The local mount record takes the logo URL returned by the server, not the
                    // value that was sent; the library list is then told to refresh.
                    MountDataBaseManager.getInstance().changeMountLogo(mOrgId, compareMount.getOrgLogUrl());
                    LibraryFragment.notifyLibraryFragment(LibIconActivity.this,true);

                    Intent intent = new Intent();
                    intent.putExtra("lib_logo_URL", mUrlPosition);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    UtilDialog.showNormalToast(compareMount.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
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
