/*
 * Lets the user pick one role from the EntRoleData list passed in the "role_datas" extra. Tapping
 * a row moves the adapter's highlight and stores its position. The OK menu item stays disabled
 * until the first tap, and pressing it returns that position under "role_selected_item" with
 * RESULT_OK. The remaining overrides wrap their super calls in NBS instrumentation.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.RoleSelectAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class RoleSelectedActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    public NBSTraceUnit _nbs_trace;

    /**
     * Index of the tapped row, or -1 before any tap. OK is disabled while the value is -1, so a
     * returned value is a real index into the list passed in.
     */
    private int mPosition = -1;

    private ArrayList<EntRoleData> mEntRoles;
    private RoleSelectAdapter mAdapter;
    private MenuItem mOk_Btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_role_view_layout);
        setTitle(R.string.select_container_select_role);

        // The same list backs the adapter, so a list position maps straight to an element the
        // caller sent.
        this.mEntRoles = getIntent().getParcelableArrayListExtra("role_datas");

        ListView listView = (ListView) findViewById(R.id.list);
        mAdapter = new RoleSelectAdapter(this, mEntRoles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_next, menu);
        // The btn_menu_next item is retitled to menu_ok and starts disabled. onItemClick enables
        // it.
        this.mOk_Btn = menu.findItem(R.id.btn_menu_next);
        this.mOk_Btn.setTitle(R.string.menu_ok);
        this.mOk_Btn.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int id = item.getItemId();
        if (id == R.id.btn_menu_next) {
            // Only the position is returned. The caller looks the role up in its own list.
            Intent intent = new Intent();
            intent.putExtra("role_selected_item", mPosition);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        // super still runs after finish, and its return value is passed back.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // The new selection is set before notifyDataSetChanged, so the redraw moves the highlight.
        // Tapping another row replaces the earlier choice, and the last tap wins.
        mAdapter.setSelection(position);
        mAdapter.notifyDataSetChanged();
        this.mPosition = position;
        mOk_Btn.setEnabled(true);
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is recorded before the key is handed to the superclass.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The begin and end calls wrap super.onRestart, so the span covers only the superclass
        // work.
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
        // The start is reported before super.onStart, and the end call follows it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // The stop is reported before super.onStop, with no matching end call.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
