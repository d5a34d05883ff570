/*
 * Shows the members picked so far for a new library and lets the user add more through an external
 * contact picker or remove one through a confirm dialog. The list comes in as the
 * "selected_members" extra, and the adapter is built from it. Contacts chosen in the picker come
 * back as int out-ids. They are resolved to member records through YKHttpEngine for the enterprise
 * in mEntId, tagged with mRoleName, and appended to the adapter. After a successful add or a
 * confirmed delete, setResultData stores the adapter's whole list as the result under the same
 * "selected_members" key, so the caller gets the edited selection when the screen closes.
 */
package com.velvovik.cloud.activitys;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CreateLibraryAddedMemberAdapter;
import com.velvovik.cloud.data.MemberAndOutIdData;
import com.velvovik.cloud.data.MemberAndOutIdListData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.UtilDialog;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class CreateLibraryAddedMemberActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {
    public NBSTraceUnit _nbs_trace;
    private CreateLibraryAddedMemberAdapter mAdapter;
    /**
     * The last out-id lookup started, kept so onDestroy can cancel it if it is still running.
     */
    private AsyncTask mGetMemberIdTask;
    /**
     * Enterprise id from the "ent_id" extra, 0 when the extra is absent, sent with every out-id
     * lookup.
     */
    private int mEntId;
    /**
     * Members passed in by the caller, read again when building the picker's preselected ids.
     */
    private ArrayList<MemberAndOutIdData> mAddMembers;
    /**
     * Role from the "role_name" extra, stamped on each member resolved after a pick.
     */
    private String mRoleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_library_added_member);
        setTitle(R.string.title_added_member);
        mAddMembers = getIntent().getParcelableArrayListExtra("selected_members");
        mRoleName = getIntent().getStringExtra("role_name");
        mEntId = getIntent().getIntExtra("ent_id", 0);
        mAdapter = new CreateLibraryAddedMemberAdapter(this, mAddMembers);
        final ListView content = (ListView) findViewById(R.id.list);
        // A tap on a row goes to onItemClick, which offers to delete that member.
        content.setOnItemClickListener(this);
        content.setAdapter(mAdapter);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_library_added_member, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        if (item.getItemId() == R.id.btn_menu_add_member) {
            // Each member's out-id is a numeric string parsed to int for the picker, so out-ids
            // "12" and "40" become {12, 40} and those contacts open already chosen.
            int[] userIds = new int[mAddMembers.size()];
            for (int i = 0; i < userIds.length; i++) {
                userIds[i] = Integer.parseInt(mAddMembers.get(i).getOutId());
            }
            try {
                DebugFlag.logInfo(LibMemberActivity.class.getSimpleName(), " EXTRA_USERID_LIST:" + NBSGsonInstrumentation.toJson(new Gson(), userIds));
                // Opens the external contact picker with the current members preselected
                Intent intent = new Intent();
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setAction("com.sellelor.uc.action.selectContacter");
                intent.putExtra("extra_userid_list", userIds);
                intent.putExtra("extra_select_from_type", 9);
                // onActivityResult matches this request code; results that come back under any
                // other code are ignored there.
                startActivityForResult(intent, Constants.REQUESTCODE_GET_MEMBER_LIST);
            } catch (ActivityNotFoundException e) {
                UtilDialog.showNormalToast("selectContacter Activity not find");
            }
        }
        // Every item, the add button included, is also passed to the base class, whose result is
        // returned.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_GET_MEMBER_LIST:
                if (resultCode == RESULT_OK) {
                    // The out-ids the user ended up with in the picker.
                    int[] outIds = data.getIntArrayExtra("extra_userid_list");
                    // The loading dialog stays up until the lookup callback dismisses it.
                    UtilDialog.showDialogLoading(this, getString(R.string.tip_is_handling), mGetMemberIdTask);
                    // The task returned here replaces any earlier one in mGetMemberIdTask, so
                    // onDestroy cancels only the latest lookup.
                    mGetMemberIdTask = YKHttpEngine.getInstance().getMemberIdFromOutId(outIds, mEntId, new HttpEngine.DataListener() {
                        @Override
                        public void onReceivedData(int apiId, Object resultObj, int errorCode) {
                            UtilDialog.dismissLoadingDialog(CreateLibraryAddedMemberActivity.this);
                            // ERROR_NETWORK_UNAVAILABLE is treated as no network. Any other code
                            // falls through to the check on resultObj.
                            if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                            } else if (resultObj != null) {
                                MemberAndOutIdListData listData = (MemberAndOutIdListData) resultObj;
                                // Only code 200 counts as success; any other code shows the
                                // server's error message and changes nothing.
                                if (listData.getCode() == 200) {
                                    ArrayList<MemberAndOutIdData> newAddMembers = listData.getList();
                                    // Resolved members get the role this screen was opened for
                                    // before they are listed.
                                    for (MemberAndOutIdData memberData : newAddMembers) {
                                        memberData.setRole(mRoleName);
                                    }
                                    // The resolved members are appended after the ones already
                                    // shown; no duplicate check is made here.
                                    mAdapter.addAll(newAddMembers);
                                    mAdapter.notifyDataSetChanged();

                                    // The result is refreshed right away, so leaving by Back still
                                    // hands the caller the new members.
                                    setResultData(mAdapter.getList());

                                    // Out-ids the server could not resolve come back in the error
                                    // list. With 2 failures the count 2 is formatted into the
                                    // toast, and the resolved members stay added.
                                    if (listData.getErrList().size() > 0) {
                                        UtilDialog.showNormalToast(String.format(getString(R.string.tip_part_member_not_get_yunpan), listData.getErrList().size()));
                                    }
                                } else {
                                    UtilDialog.showNormalToast(listData.getErrorMsg());
                                }
                            } else {
                                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                            }
                        }
                    });
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a lookup still in flight when the screen goes away.
        if (null != mGetMemberIdTask) {
            mGetMemberIdTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Rows with no item behind them open no dialog.
        final MemberAndOutIdData data = (MemberAndOutIdData) adapterView.getItemAtPosition(position);
        if (null != data) {
            // The first dialog offers a single "delete" choice; picking it opens a second dialog
            // that asks for confirmation.
            final DialogHelper creater = DialogHelper.build(this);
            String[] list = new String[] {getString(R.string.delete)};
            creater.setList(list).setListItemClickListener(new DialogHelper.ItemClickListener() {
                @Override
                public void onItemClick(int positon) {
                    DialogHelper creater = DialogHelper.build(CreateLibraryAddedMemberActivity.this);
                    creater.setTitle(getString(R.string.app_name))
                            .setMessage(getString(R.string.tip_confirm_to_delete_added_member_selected))
                            .setOnNegativeListener(null)
                            .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                                @Override
                                public void onClick(DialogInterface dialog) {
                                    // Removes the member captured when the row was tapped, matched
                                    // by object rather than by position.
                                    mAdapter.removeIndex(data);
                                    mAdapter.notifyDataSetChanged();

                                    // Refreshes the result so the caller sees the member gone.
                                    setResultData(mAdapter.getList());
                                }
                            });
                    creater.create().show();
                }
            });
            creater.create().show();
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Sets RESULT_OK with the given list as "selected_members". It runs after each change, so the
     * last call decides what the caller receives.
     */
    public void setResultData(ArrayList<MemberAndOutIdData> mAdapterData) {
        Intent intent = new Intent();
        intent.putExtra("selected_members", mAdapterData);
        setResult(RESULT_OK, intent);
    }

    /**
     * These overrides and the lifecycle ones below only wrap the base behaviour with
     * instrumentation calls.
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
