/*
 * Shows a list of folders, lets the user pick one, and returns it to the caller as a result under
 * the "extra_folder" key. The user can also create a new folder first. On creation the screen
 * registers with the folder listener, then requests the folder list and keeps the returned call
 * id. The asynchronous onFolderQuery reply is matched against that id, sorted, stripped of folder
 * types 1 and 2, and handed to FolderSelectAdapter. Tapping a row sets the result and finishes,
 * and so does a successful create whose call id matches the one saved from the name dialog. The
 * listener is unregistered in onDestroy.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.event.FolderEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public class FolderSelectActivity extends BaseActivity implements FolderEvent.IFolderQueryEvent, FolderEvent.IFolderCreateEvent, AdapterView.OnItemClickListener {

    public NBSTraceUnit _nbs_trace;

    private Context instance;

    private RelativeLayout createRL;
    private ListView mListView;
    private FolderSelectAdapter mAdapter;

    /**
     * Whether the "create folder" row is shown; it comes from the "extra_select_support_create"
     * extra and defaults to true when the extra is absent.
     */
    private boolean isSupportCreate;
    /**
     * Call id returned by queryFolderList; onFolderQuery ignores replies carrying any other id.
     */
    private int mCallId;
    /**
     * Call id of the last createFolder request from this screen; it stays 0 until the dialog
     * submits a name, and onFolderCreate compares against it to tell this screen's create from
     * others.
     */
    private int folderCreateCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_folder_select);
        LogUtil.i(TAG, "onCreate");
        instance = this;

        initToolBar();
        initView();
        // registerListener runs before initData so the listener is in place before queryFolderList
        // is issued and its reply can arrive.
        registerListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        Toolbar toolBar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(toolBar);
        TextView titleTV = (TextView) toolBar.findViewById(R.id.ts_common_title_tv);
        titleTV.setText(R.string.ts_folder_select_title);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.ts_common_list_view);
        createRL = (RelativeLayout) findViewById(R.id.ts_inbox_rule_setting_folder_select_create_folder_area);
        createRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                showFolderCreateDialog();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mAdapter = new FolderSelectAdapter(instance, R.layout.ts_folder_select_item);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void initData() {
        isSupportCreate = getIntent().getBooleanExtra("extra_select_support_create", true);
        if (isSupportCreate) {
            createRL.setVisibility(View.VISIBLE);
        }
        else {
            createRL.setVisibility(View.GONE);
        }
        // An optional preselected folder; setSelectedItem treats null or the placeholder folder as
        // "nothing selected", which marks the placeholder row.
        Folder folder = getIntent().getParcelableExtra("extra_folder");
        if(folder != null) {
            mAdapter.setSelectedItem(folder);
            LogUtil.i(TAG, "default select folder: %s", folder);
        }

        // The list arrives later through onFolderQuery; the returned id is kept so that callback
        // can recognise its own reply.
        mCallId = ServiceFactory.instance().getFolderService().queryFolderList();
    }

    private void registerListener() {
        ServiceFactory.instance().getFolderListener().registerEvent(this);
    }

    private void unregisterListener() {
        ServiceFactory.instance().getFolderListener().unregisterEvent(this);
    }

    @Override
    public void onFolderQuery(int callId, final ReturnData<List<Folder>> result) {
        if(mCallId == callId) {
            if (result.isOK()) {
                // Sorting and filtering both work in place on the list held by result, so the
                // adapter receives that same list instance.
                Collections.sort(result.getData(), new MFListComparator());
                // If filtering leaves the list empty, setDataSet keeps the rows already shown.
                mAdapter.setDataSet(filterFolder(result.getData()));
            } else {
                LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
            }
        }
    }

    private List<Folder> filterFolder(List<Folder> folders) {
        Iterator<Folder> it = folders.iterator();
        while (it.hasNext()) {
            Folder folder = (Folder) it.next();
            // Removing through the iterator avoids a ConcurrentModificationException during the
            // loop; for example, folder types [0, 1, 3, 2] leave [0, 3].
            if (folder.folderType == 1l || folder.folderType == 2l) {
                it.remove();
            }
        }
        return folders;
    }

    @Override
    public void onFolderCreate(int callId, final ReturnData<Object> result) {
        LogUtil.i(TAG, "onFolderCreate->callId = %d, result: %s", callId, result);
        // A different id means the folder was created elsewhere; on success it is appended to the
        // list, and failures are ignored.
        if(callId != folderCreateCallId) { // 任何地方创建的任务清单都刷新，待优化
            if (result.isOK()) {
                mAdapter.add((Folder) result.getData());
            }
        } else if (result.isOK()) {
            setFolderResult((Folder) result.getData());
            finish();
        } else {
            ErrHandler.toastTimeout(instance);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view,position,this);
        LogUtil.i(TAG, "position: %d, id = %d", position, id);
        // Positions count list header views, so they are subtracted to get the adapter index; with
        // one header, position 3 maps to index 2.
        int realPosition = position - mListView.getHeaderViewsCount();
        Folder item = mAdapter.getItem(realPosition);
        if(item == null) {
            LogUtil.w(TAG, "not found item at realPosition: %d", realPosition);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        setFolderResult(item);
        finish();
        NBSActionInstrumentation.onItemClickExit();
    }

    private void showFolderCreateDialog() {
        // The dialog caps input at 40, and the callback applies the same 40 through
        // subStringChinese before building the Folder.
        int maxLength = 40;
        String msg=instance.getString(R.string.ts_folder_name_too_long_error, 20);
        DialogUtil.showInputDialog(instance, getString(R.string.ts_folder_name_label), "", getString(R.string.ts_folder_name_notnull_msg), false, maxLength,msg, new DialogUtil.OnInputOverListener() {
            public void onInputOver(String text) {
                final String folderName = TxtUtil.subStringChinese(text, 40);
                Folder folder = new Folder();
                folder.folderName = folderName;
                // Only folderName is set on the new Folder; the returned id is stored so
                // onFolderCreate can match the reply.
                folderCreateCallId = ServiceFactory.instance().getFolderService().createFolder(folder, null);
                LogUtil.i(TAG, "create folder callId = %d, folderName = %s", folderCreateCallId, folderName);
            }
        });
    }

    private void setFolderResult(Folder folder) {
        Intent intent = new Intent();
        // Uses the same key the caller passes in, so the caller reads the chosen folder back with
        // "extra_folder".
        intent.putExtra("extra_folder", folder);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        // Back sets no result, so the caller gets the activity's default canceled result.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Pairs with registerListener in onCreate so the folder service stops calling back into a
        // destroyed activity.
        unregisterListener();
        mAdapter.clear();
        instance = null;
        super.onDestroy();
    }

    /**
     * These lifecycle overrides only wrap the superclass call in tracing hooks; the super call
     * must stay between the begin and end hooks.
     */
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
