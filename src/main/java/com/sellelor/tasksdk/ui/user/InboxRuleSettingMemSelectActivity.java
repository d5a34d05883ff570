/*
 * Lets the user pick members for an inbox rule from a list of list managers, and can also add
 * people through an organization picker. On create it reads the default selection from intent
 * extras and configures the adapter. It then requests the manager list from the manifest service
 * and drops the current user from the result when it arrives. In single-select mode, a tap or an
 * organization pick returns the chosen member as "extra_member" with RESULT_OK and closes the
 * screen. In multi-select mode, the same actions only toggle IDs in the adapter. Each async
 * response is matched against the call ID saved when its request was made.
 */
package com.sellelor.tasksdk.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.mf.MFMemSelectAdapter;
import com.sellelor.tasksdk.ui.view.OrganizationSelectBar;
import com.sellelor.tasksdk.ui.view.UserConfirmGetDialog;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Iterator;
import java.util.List;

/**
 * Serves as the list's click listener, the adapter's checkbox listener, and a receiver for
 * manifest and member load events. It is registered with both event sources for the whole time
 * between onCreate and onDestroy.
 */
@NBSInstrumented
public class InboxRuleSettingMemSelectActivity extends BaseActivity
        implements AdapterView.OnItemClickListener,
        ManifestEvent.IManifestListManagerLoadEvent, MemberEvent.IMemberListLoadEvent, MFMemSelectAdapter.OnCkbCheckedChangedListener {

    /**
     * Trace handle for the tracing instrumentation; nothing in this class's own code reads it.
     */
    public NBSTraceUnit _nbs_trace;

    /** context */
    private Context mContext;

    /** toolbar */
    private Toolbar mToolbar;

    /** tv_title */
    private TextView mTitleTV;

    /** organization select */
    private OrganizationSelectBar mOrgSelectBar;

    /** listview */
    private ListView mMemListView;

    /** adapter */
    private MFMemSelectAdapter mMemSelectAdapter;

    /** the default selected member entity */
    private Member mDefaultSelectMemEntity;

    /** if multi select, selected state of the items */
    private long[] mDefaultSelectMemIds;

    /** can't be uncheck item */
    private long[] mUnchangedMemIds;

    /**
     * Call ID of the latest getMembers request made after an organization pick. Member load
     * results carrying any other ID are ignored.
     */
    private int mLoadOrgMemCallId;
    /**
     * Call ID of the manager list request; onManifestListManagerLoad acts only on results that
     * carry this ID.
     */
    private int mMemLoadCallId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters. initSetting must run before initData because the adapter is seeded
        // from the extras. initView must run before initData because initData attaches the adapter
        // to mMemListView.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");
        mContext = this;
        setContentView(R.layout.ts_mf_list_manager_select);

        initSetting();
        initView();
        initData();
        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initSetting() {
        Intent intent = getIntent();
        // Each extra is null when the caller did not supply it, and it is passed to the adapter as
        // it stands.
        mDefaultSelectMemEntity = intent.getParcelableExtra("extra_member");
        mDefaultSelectMemIds = intent.getLongArrayExtra("extra_member_ids");
        mUnchangedMemIds = intent.getLongArrayExtra("extra_default_member_ids");
    }

    private void initView() {
        initToolBar();
        initOrganizationBar();
        initMemListView();
    }

    private void initToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ts_common_close_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTitleTV = (TextView) mToolbar.findViewById(R.id.ts_common_title_tv);
        mTitleTV.setText(R.string.ts_setting_inbox_rule_from_who);
    }

    private void initOrganizationBar() {
        // The bar is built in code rather than from the layout, because initMemListView adds it as
        // the list header. That is why initOrganizationBar runs first.
        mOrgSelectBar = new OrganizationSelectBar(mContext);
        mOrgSelectBar.setSingleTitle(getString(R.string.ts_member_add_from_oranization_label));
        mOrgSelectBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // request code 8: select from organization
                UCExtAPI.instance().selectInboxRuleManager(mContext, 8, mUnchangedMemIds);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initMemListView() {
        mMemListView = (ListView) findViewById(R.id.ts_common_list_view);
        mMemListView.setOnItemClickListener(this);
        // The header takes list position 0, so every adapter item is shifted down by one.
        // onItemClick subtracts getHeaderViewsCount to correct for this.
        mMemListView.addHeaderView(mOrgSelectBar);
    }

    private void initData() {
        mMemSelectAdapter = new MFMemSelectAdapter(this, R.layout.ts_mf_mem_select_item);
        mMemSelectAdapter.setCheckListener(this);
        mMemSelectAdapter.setReadOnlyMode(false);
        mMemSelectAdapter.setSelectedItem(mDefaultSelectMemEntity);
        mMemSelectAdapter.setMultiSelectedData(mDefaultSelectMemIds);
        mMemSelectAdapter.setUnchangeIds(mUnchangedMemIds);
        mMemSelectAdapter.setUnchangeBgAlpha(0.5f);
        mMemSelectAdapter.setUnchangeName(mContext.getString(R.string.ts_setting_inbox_rule_manager_already));
        mMemListView.setAdapter(mMemSelectAdapter);
        mMemLoadCallId = ServiceFactory.instance().getManifestService().loadMfListManager();
    }

    private void registerEvent() {
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result returns early, so super.onActivityResult is never reached
        // in that case.
        if (resultCode != RESULT_OK) {
            LogUtil.i(TAG, "user canceled operation, requestCode: %d", requestCode);
            return;
        }

        switch (requestCode) {
        case 8:
            // The picker returns IDs as int[]. They are widened to long[] before the lookup, and
            // the members arrive later through onMemberListLoad.
            int[] fromOrgUserIds = data.getIntArrayExtra("extra_userid_list");
            if (NumberUtil.isEmpty(fromOrgUserIds)) {
                LogUtil.w(TAG, "invalid userIds from organization select: %s", fromOrgUserIds);
                return;
            }
            mLoadOrgMemCallId = ServiceFactory.instance().getMemberService().getMembers(NumberUtil.intToLong(fromOrgUserIds));
            break;
        }

        // Reached for every OK result, including request codes this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        super.onDestroy();
    }

    @Override
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked, int position) {
        // The position comes from the adapter itself, so unlike onItemClick it needs no header
        // offset.
        Member item = mMemSelectAdapter.getItem(position);
        if (item == null) {
            LogUtil.w(TAG, "not found item at position: %d", position);
            return;
        }
        // Acts only when the new checkbox state differs from the stored selection.
        // onMultiItemCheckedChange flips the stored state, so a repeated callback with an
        // already-matching state must not flip it back.
        if (isChecked == mMemSelectAdapter.isInMultiSelectedData(item.userId)) {
            return;
        }

        onMultiItemCheckedChange(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Example: with one header, tapping list position 3 maps to adapter index 2.
        int realPosition = position - mMemListView.getHeaderViewsCount();
        Member item = mMemSelectAdapter.getItem(realPosition);
        if (item == null) {
            LogUtil.w(TAG, "not found item at realPosition: %d", realPosition);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // Members on the unchangeable list only produce a dialog that names them. Its button
        // handler does nothing, so the selection stays as it was.
        boolean isUnchanged = mMemSelectAdapter.isInUnchangeIds(item.userId);
        if (isUnchanged) {
            UserConfirmGetDialog dialog = new UserConfirmGetDialog(mContext, getString(R.string.ts_mem_select_rule_manager_not_change, item.userName), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            dialog.show();
        } else {
            if (mMemSelectAdapter.isMultiSelect()) {
                onMultiItemCheckedChange(item);
            } else {
                // In single-select mode a tap both selects the member and ends the screen with
                // that member as the result.
                mMemSelectAdapter.setSelectedItem(item);
                setSingleResult();
            }
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Toggles one member's ID in the multi-selection. IDs on the unchangeable list are never
     * removed, but they can still be added.
     */
    private void onMultiItemCheckedChange(Member item) {
        if (mMemSelectAdapter.isInMultiSelectedData(item.userId)) {
            if (mMemSelectAdapter.isInUnchangeIds(item.userId)) {
                LogUtil.i(TAG, "attention of memberId=%d can't be deleted", item.userId);
            } else {
                mMemSelectAdapter.delMultiSelectItem(item.userId);
            }
        } else {
            mMemSelectAdapter.addMultiSelectItem(item.userId);
        }
    }

    @Override
    public void onManifestListManagerLoad(int callId, ReturnData<List<Member>> ret) {
        // Results from other callers of the manifest service are ignored.
        if (callId == mMemLoadCallId) {
            if (ret.isOK()) {
                List<Member> list = ret.getData();
                // Removing through the iterator edits the returned list in place without a
                // ConcurrentModificationException. Every entry whose userId equals the cached
                // current user ID is removed.
                Iterator<Member> iterator = list.iterator();
                while (iterator.hasNext()){
                    Member mem = iterator.next();
                    if (mem.userId == CacheManager.instance().getUserId()){
                        iterator.remove();
                    }
                }
                mMemSelectAdapter.setDataSet(list);
            } else {
                // A failed load shows a timeout toast and leaves the list as it was.
                ErrHandler.toastTimeout(mContext);
            }
        }
    }

    @Override
    public void onMemberListLoad(int callId, ReturnData<List<Member>> ret) {
        // Failures are logged and dropped before the call ID is checked, so failed loads requested
        // by other screens are logged here as well.
        if (!ret.isOK()) {
            LogUtil.w(TAG, "load mfAdd members failed:%d", ret.getCode());
            return;
        }

        if (callId == mLoadOrgMemCallId) {
            processOrgMembersLoad(ret);
        }
    }

    private void processOrgMembersLoad(ReturnData<List<Member>> ret) {
        if (!ret.isOK()) {
            LogUtil.w(TAG, "load orgSelect members failed:%d", ret.getCode());
            return;
        }
        if (TxtUtil.isEmpty(ret.getData())) {
            LogUtil.w(TAG, "unexpected orgMembers load empty");
            return;
        }

        // Multi-select: every returned member's ID is marked selected, then the members are
        // appended to the list. Single-select: the members are appended, only the first one
        // becomes the result, and the screen closes.
        if (mMemSelectAdapter.isMultiSelect()) {
            mMemSelectAdapter.addMultiSelectItems(UserUtil.parseMemberIdsFromMembers(ret.getData()));
            mMemSelectAdapter.addAll(ret.getData());
        } else {
            mMemSelectAdapter.addAll(ret.getData());
            mMemSelectAdapter.setSelectedItem(ret.getData().get(0));
            setSingleResult();
        }
    }

    /**
     * Returns whatever the adapter currently holds as its selected item, then closes the screen.
     */
    private void setSingleResult() {
        Intent intent = new Intent();
        intent.putExtra("extra_member", mMemSelectAdapter.getSelectedItem());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * This and the following lifecycle overrides only report to the tracing instrumentation, then
     * defer to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restart timing is bracketed around super.onRestart so that the begin and end marks span the
     * superclass work.
     */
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
