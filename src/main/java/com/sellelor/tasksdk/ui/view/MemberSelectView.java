/*
 * List of members for single or multiple selection, topped by optional header rows: one for
 * choosing nobody and one for adding people from an organization picker. initData applies a
 * MemberSelectConfig to the adapter and headers, then starts an asynchronous member query whose
 * result arrives in onMFMembersLoad. The organization header opens an external picker with request
 * code 8, and its result must be passed to onActivityResult. That method fetches the chosen
 * members, which are merged in through onMemberListLoad. Single-select changes go to
 * OnItemSelectListener, while multi-select changes only update the adapter's selected ids. The
 * constructor registers for events and onDestroy undoes that.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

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
import com.sellelor.tasksdk.ui.mf.MFMemSelectAdapter;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Iterator;
import java.util.List;

/**
 * 成员选择列表，可用于成员单选／多选场景
 */
@NBSInstrumented
public class MemberSelectView extends ListView implements AdapterView.OnItemClickListener, ManifestEvent.IMFMembersLoadEvent, MemberEvent.IMemberListLoadEvent, MFMemSelectAdapter.OnCkbCheckedChangedListener {
    private static final String TAG = MemberSelectView.class.getSimpleName();

    private Context instance;
    private MFMemSelectAdapter mAdapter;
    private MemberSelectConfig selectConfig;
    /**
     * Ids of the pending asynchronous calls. Load events for other calls reach the same callbacks
     * and are ignored by comparing against these.
     */
    private int memLoadCallId, loadOrgMemberCallId;
    private OrganizationSelectBar orgSelectBar, noAssignBar;
    private OnItemSelectListener selectListener;


    public MemberSelectView(Context context) {
        this(context, null);
    }

    public MemberSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MemberSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance = context;
        init();
    }

    private void init() {
        this.initOrganizationBar();
        this.initNoAssignBar();
        this.setOnItemClickListener(this);

        // Pairs with unregisterEvent in onDestroy. Without that call this view stays registered
        // with both service listeners.
        this.registerEvent();

        // Both headers are added before setAdapter. The no-assign bar is added first, so it sits
        // above the organization bar.
        mAdapter = new MFMemSelectAdapter(this.instance, R.layout.ts_mf_mem_select_item);
        addHeaderView(noAssignBar);
        addHeaderView(orgSelectBar);
        setAdapter(mAdapter);
    }

    /**
     * Starts the first member load, and filterMfMembers later reads the config stored here.
     */
    public void initData(MemberSelectConfig selectConfig) {
        this.selectConfig = selectConfig;

        // The adapter's own no-assign row stays off in every case. Only the header bar offers that
        // choice.
        mAdapter.setShowNoAssignItem(false);
        mAdapter.setMultiSelect(selectConfig.isMultiSelect);
        mAdapter.setSelectedItem(selectConfig.defaultSelectMember);
        mAdapter.setMultiSelectedData(selectConfig.defaultSelectIds);
        mAdapter.setUnchangeIds(selectConfig.unchangeIds);
        mAdapter.setBackgroundColor(selectConfig.backgroundColor);

        // Removing a header shifts the list rows. onItemClick absorbs this by subtracting
        // getHeaderViewsCount.
        if(!selectConfig.isShowNoAssign) {
            removeHeaderView(noAssignBar);
        } else {
            // With no default member, nobody is the starting choice, so the no-assign bar shows
            // its mark.
            if(selectConfig.defaultSelectMember == null) {
                noAssignBar.setSelectMarkVisible(true);
            }
            this.noAssignBar.setBackgroundColor(selectConfig.backgroundColor);
        }

        if(!selectConfig.isSupportOrganization) {
            removeHeaderView(orgSelectBar);
        } else {
            this.orgSelectBar.setBackgroundColor(selectConfig.backgroundColor);
        }

        // The result comes back through onMFMembersLoad and is matched by this id.
        memLoadCallId = ServiceFactory.instance().getManifestService().queryMfMembers(selectConfig.mfUid);
    }

    public void setSelectListener(OnItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    private void initOrganizationBar() {
        orgSelectBar = new OrganizationSelectBar(instance);
        orgSelectBar.setTitle(instance.getString(R.string.ts_member_add_from_oranization_label));
        orgSelectBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Multi-select passes both the selected ids and all listed member ids, while
                // single-select passes only the listed ids. Request code 8 must match the check in
                // onActivityResult.
                if(mAdapter.isMultiSelect()) {
                    long[] selectedMemberIds = UserUtil.parseMemberIdsFromMembers(mAdapter.getMultiSelectedData());
                    long[] existMfMemberIds = UserUtil.parseMemberIdsFromMembers(mAdapter.getData());
                    UCExtAPI.instance().selectAttentions(instance, 8, selectedMemberIds, existMfMemberIds);
                } else {
                    long[] existMfMemberIds = UserUtil.parseMemberIdsFromMembers(mAdapter.getData());
                    UCExtAPI.instance().selectExecutor(instance, 8, existMfMemberIds);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initNoAssignBar() {
        noAssignBar = new OrganizationSelectBar(instance);
        noAssignBar.setSingleTitle(instance.getString(R.string.ts_task_executor_empty_title));
        noAssignBar.setAvatar(R.mipmap.ts_task_item_executor_default);
        noAssignBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // In multi-select mode a tap on the no-assign bar changes nothing.
                if(mAdapter.isMultiSelect()) {
                    //多选不做处理
                } else {
                    noAssignBar.setSelectMarkVisible(true);
                    // Clearing the adapter selection makes onSingleItemSelectChange report null,
                    // meaning no member.
                    mAdapter.setSelectedItem(null);
                    onSingleItemSelectChange();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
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
    public void onMFMembersLoad(int callId, ReturnData<List<Member>> result) {
        if(callId == memLoadCallId) {
            if(result.isOK()) {
                // filterMfMembers edits the returned list in place before it becomes the adapter's
                // data.
                List<Member> dataList = filterMfMembers(result.getData());
                mAdapter.setDataSet(dataList);
            } else {
                ErrHandler.toastTimeout(instance);
            }
        }
    }

    @Override
    public void onMemberListLoad(int callId, ReturnData<List<Member>> result) {
        if(callId == this.loadOrgMemberCallId) {
            processOrgMembersLoad(result);
        }
    }

    @Override
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked, int pos) {
        // Here pos is an adapter position with no header offset, unlike onItemClick.
        final Member item = mAdapter.getItem(pos);
        if(item == null) {
            LogUtil.w(TAG, "not found item at position: %d", pos);
            return;
        }

        // The state is toggled only when the checkbox disagrees with the selected ids, so a
        // repeated check event cannot flip the selection back.
        if(isChecked != mAdapter.isInMultiSelectedData(item.userId)) {
            onMultiItemCheckedChange(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // ListView positions include header rows. For example, with both headers shown, position 2
        // gives realPosition 0, the first member. The null check below covers any position with no
        // member.
        int realPosition = position - getHeaderViewsCount();
        final Member item = mAdapter.getItem(realPosition);
        if(item == null) {
            LogUtil.w(TAG, "not found item at realPosition: %d", realPosition);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        if(mAdapter.isMultiSelect()) {
            this.onMultiItemCheckedChange(item);
        } else {
            mAdapter.setSelectedItem(item);
            noAssignBar.setSelectMarkVisible(false);
            onSingleItemSelectChange();
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    private void onSingleItemSelectChange() {
        if(selectListener != null) {
            Member item = mAdapter.getSelectedItem();
            selectListener.onMemberSelect(item);
        }
    }

    /**
     * Toggles membership in the adapter's selected ids. Ids in unchangeIds can be added but are
     * never removed here, and no select listener is told about multi-select changes.
     */
    private void onMultiItemCheckedChange(Member item) {

        if(mAdapter.isInMultiSelectedData(item.userId)) {
            if(mAdapter.isInUnchangeIds(item.userId)) {
                LogUtil.i(TAG, "attention of memberId=%d can't be deleted", item.userId);
            } else {
                mAdapter.delMultiSelectItem(item.userId);
            }
        } else {
            mAdapter.addMultiSelectItem(item.userId);
        }
    }

    private List<Member> filterMfMembers(List<Member> memberList) {
        // Only the first entry carrying the current user's id is removed. With isShowMe true the
        // list comes back untouched.
        if(!selectConfig.isShowMe) {
            long curUserId = CacheManager.instance().getUserId();
            for(Iterator<Member> it = memberList.iterator(); it.hasNext();) {
                Member member = it.next();
                if(member.userId == curUserId) {
                    it.remove();
                    break;
                }
            }
        }
        return memberList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picker results stop here before the Intent is read.
        if(resultCode != Activity.RESULT_OK) {
            LogUtil.i(TAG, "user canceled operation, requestCode: %d", requestCode);
            return;
        }

        if(requestCode == 8) {
            // The picker returns int ids under extra_userid_list, which are widened to long for
            // the member service. An array that NumberUtil reports as empty ends the flow.
            int[] fromOrgUserIds = data.getIntArrayExtra("extra_userid_list");
            if(NumberUtil.isEmpty(fromOrgUserIds)) {
                LogUtil.w(TAG, "invalid userIds from organization select: %s", fromOrgUserIds);
                return;
            }
            this.loadOrgMemberCallId = ServiceFactory.instance().getMemberService().getMembers(NumberUtil.intToLong(fromOrgUserIds));
        }
    }

    private void processOrgMembersLoad(ReturnData<List<Member>> result) {

        if(!result.isOK()) {
            LogUtil.w(TAG, "load orgSelect members failed:%d", result.getCode());
            return;
        }
        if(TxtUtil.isEmpty(result.getData())) {
            LogUtil.w(TAG, "unexpected orgMembers load empty");
            return;
        }

        // In multi-select every returned member is both selected and appended. In single-select
        // the members are appended and the first becomes the selection, which clears the no-assign
        // mark and notifies the listener.
        if(mAdapter.isMultiSelect()) {
            mAdapter.addMultiSelectItems(UserUtil.parseMemberIdsFromMembers(result.getData()));
            mAdapter.addAll(result.getData());
        }else {
            mAdapter.addAll(result.getData());
            mAdapter.setSelectedItem(result.getData().get(0));
            noAssignBar.setSelectMarkVisible(false);
            onSingleItemSelectChange();
        }
    }

    /**
     * The host must call this, because registration with the shared listeners happens in the
     * constructor. The context is dropped afterwards, so the header clicks can no longer work.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "MemberSelect->onDestroy");
        this.unregisterEvent();
        instance = null;
    }

    /*-------------------------- Interface ---------------------------*/
    public interface OnItemSelectListener {
        void onMemberSelect(Member member);
    }

    /*------------------------- Model ---------------------------*/
    public static class MemberSelectConfig {
        public boolean isShowNoAssign;
        public boolean isMultiSelect;
        public boolean isShowMe;
        /**
         * Null makes the no-assign bar start marked when that bar is shown.
         */
        public Member defaultSelectMember;
        public long[] defaultSelectIds;
        public boolean isSupportOrganization;
        public String mfUid;
        public long[] unchangeIds; /**多选状态下，不可移除的成员id集合*/
        /**
         * Applied to the adapter and to whichever header bars stay visible.
         */
        public int backgroundColor;
    }
}
