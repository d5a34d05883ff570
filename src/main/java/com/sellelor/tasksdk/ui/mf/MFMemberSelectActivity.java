/*
 * Shows a manifest's members and lets the user pick one member or several, then hands the pick
 * back through the activity result. Setup runs in a fixed order: intent extras become flags, views
 * are built from those flags, the adapter is set up and two asynchronous queries start, and the
 * service listeners are registered. Load results are matched to this screen's requests by the call
 * id each query returned, while member add, delete and quit events are matched by manifest uid.
 * The adapter holds the member list and the selection. mMemSelectCount and mMemSelectMax feed the
 * "count/max" label, a search overlay filters the adapter, and an organization picker started with
 * request code 8 can add members.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.MemSearchFloatingBar;
import com.sellelor.tasksdk.ui.view.OrganizationSelectBar;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the list-click, checkbox and manifest/member event interfaces so one object receives
 * both UI and service callbacks; it is registered with both listeners in onCreate and unregistered
 * in onDestroy.
 */
@NBSInstrumented
public class MFMemberSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    ManifestEvent.IManifestMemEvent, ManifestEvent.IMFMembersLoadEvent, MemberEvent.IMemberListLoadEvent, ManifestEvent.IManifestLoadEvent, MFMemSelectAdapter.OnCkbCheckedChangedListener
{
    public NBSTraceUnit _nbs_trace;

    private Context mContext;
    private Toolbar mToolbar;
    private TextView mTitleTV;

    // for organization select
    private OrganizationSelectBar mOrgSelectBar;
    /**
     * Call id of the member fetch started after the organization picker returns; onMemberListLoad
     * compares against it to send that result to processOrgMembersLoad.
     */
    private int mLoadOrgMemCallId;

    // for no-assign
    private OrganizationSelectBar noAssignBar;


    // for search member
    private MemSearchFloatingBar mMemSearchFloatingBar;
    private RelativeLayout mMemSearchFloatingBarRL;
    private LinearLayout mSearchEntryBarLL;
    private RelativeLayout mSearchEntryBarRL;

    // for member list
    private ListView mMemListView;
    /**
     * Shown while the keyword is empty and hidden once text is typed, so filtered rows can take
     * touches.
     */
    private ImageView mMemListMaskIV;   // can cancel search mode

    // for member list select
    private RelativeLayout mMemSelectOptionRL;
    /**
     * Shows the "selected/max" label built by updateMemSelectCount.
     */
    private TextView mMemCountTV;
    private Button mMemSelectConfirmBTN;

    private MFMemSelectAdapter mMemSelectAdapter;

    private int mMemSelectType;                 // selected type
    private long[] mDefaultSelectMemIds;        // default selected member ids
    /**
     * Ids the adapter treats as locked: onMultiItemCheckedChange refuses to unselect them.
     */
    private long[] mUnchangedMemIds;
    private Member mDefaultSelectMemEntity;     // default selected member ,just for single select member
    /**
     * Kept here rather than read back from the adapter; it changes by one on each toggle and by
     * the number of newly selected ids after an organization pick.
     */
    private int mMemSelectCount;                // member selected count
    /**
     * Set to the shown list size after the load, and grown after an organization pick by however
     * much the adapter's list grew.
     */
    private int mMemSelectMax;                  // max members can be selected

    private boolean isMultiSelect;               // identify the select mode: single/multiple
    private boolean isSupportOrganization;       // identify the listed members can be taken from organization packet
    private boolean isReadOnlyMode;              // identify the listed members can't be selected
    private boolean isShowNoAssign;              // identify the no-assign item is showed or not
    private boolean isShowMe;                    // identity the current login user can be select
    /**
     * When true, the confirm bar is hidden and a single tap on a row or the no-assign bar finishes
     * the screen at once.
     */
    private boolean isSingleSelectReturn;        // the single select result can be returned directly

    private String mMFUid;
    /**
     * Call ids of the manifest query, the member query and the fetch for added members; the
     * callbacks ignore any response whose id differs.
     */
    private int mMFLoadCallId;
    private int mMemLoadCallId;
    private int mLoadMemAddCallId;
    private String mTitle;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Tracing hooks wrap onCreate; they do not touch screen state.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");

        mContext = this;

        setContentView(R.layout.ts_mf_select_member);

        // Order matters: initView reads the flags set by initSetting, and initData needs
        // mMemListView from initView before it attaches the adapter.
        initSetting();
        initView();
        initData();
        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    /**
     * init setting information
     */
    private void initSetting() {
        Intent intent = getIntent();
        mMemSelectType = intent.getIntExtra("extra_mfmem_select_type", 0);
        mTitle = intent.getStringExtra("extra_ui_title");
        mMFUid = intent.getStringExtra("extra_mf_id");
        isReadOnlyMode = intent.getBooleanExtra("extra_read_only", false);
        isSupportOrganization = intent.getBooleanExtra("extra_select_support_organization", false);
        // Showing the current user and the no-assign item default to true; every other flag
        // defaults to false and the select type to 0.
        isShowMe = intent.getBooleanExtra("extra_show_me", true);
        isShowNoAssign = intent.getBooleanExtra("extra_show_no_assign", true);
        isSingleSelectReturn = intent.getBooleanExtra("extra_single_select_return", false);
        isMultiSelect = intent.getBooleanExtra("extra_multi_select", false);

        mDefaultSelectMemEntity = (Member) intent.getParcelableExtra("extra_member");
        mDefaultSelectMemIds = intent.getLongArrayExtra("extra_member_ids");
        mUnchangedMemIds = intent.getLongArrayExtra("extra_default_member_ids");

        // The count starts at the number of preselected ids, so three ids show "3/N" once the
        // member load sets N.
        if (mDefaultSelectMemIds != null)
            mMemSelectCount = mDefaultSelectMemIds.length;
        else
            mMemSelectCount = 0;
        LogUtil.i(TAG, "extra param: mMFUid = %s, defaultMember: %s, isMultiSelect: %b, " +
            "mDefaultSelectMemIds: %s", mMFUid, mDefaultSelectMemEntity, isMultiSelect, StrUtil.longArrayToStr(mDefaultSelectMemIds));
    }

    private void initView() {
        initToolBar();
        initSearchFloatingBar();
        initSearchEntryBar();
        initOrganizationBar();
        // The no-assign bar is only built in single-select mode; initMemListView checks the same
        // condition before adding it as a header, so both checks must stay in step.
        if (!isMultiSelect)
            initNoAssignBar();
        initMemListView();
        initMemConfirmView();
    }

    private void initToolBar() {
        mToolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ts_common_close_icon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Closing goes through onBackPressed, so no result is set and the caller gets the
                // default cancel.
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mTitleTV = (TextView) mToolbar.findViewById(R.id.ts_common_title_tv);
        // The layout's title stays unless a non-empty title was passed.
        if (!TxtUtil.isEmpty(mTitle))
            mTitleTV.setText(mTitle);
    }

    private void initSearchFloatingBar() {
        mMemSearchFloatingBar = new MemSearchFloatingBar(mContext);
        mMemSearchFloatingBar.setSearchTip(getString(R.string.ts_common_search_members));
        mMemSearchFloatingBar.setOnTextChangedListener(new MemSearchFloatingBar.onTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence keyWord, int start, int before, int count) {
                // An empty keyword brings back the organization header and the mask and clears the
                // filter; typed text hides the header through negative padding and removes the
                // mask. The header is only touched under the same condition that added it.
                if (TextUtils.isEmpty(keyWord.toString())) {
                    if (isSupportOrganization && !isReadOnlyMode)
                        setOrgBarVisible(true);
                    mMemListMaskIV.setVisibility(View.VISIBLE);
                    mMemSelectAdapter.setFilter(null);
                } else {
                    if (isSupportOrganization && !isReadOnlyMode)
                        setOrgBarVisible(false);
                    mMemListMaskIV.setVisibility(View.GONE);
                    mMemSelectAdapter.setFilter(keyWord);
                }
            }
        });
        mMemSearchFloatingBar.setOnDismissListener(new MemSearchFloatingBar.onSearchEventListener() {
            @Override
            public void onSearchShow() {

            }

            @Override
            public void onSearchDismiss() {
                // Dismissing the floating bar ends search the same way touching the mask does.
                disableSearchMode();
            }
        });

        mMemSearchFloatingBarRL = (RelativeLayout) findViewById(R.id.search_floating_bar);
        // The floating bar is added to its container once; search mode only toggles the
        // container's visibility.
        mMemSearchFloatingBarRL.addView(mMemSearchFloatingBar);
    }

    private void initSearchEntryBar() {
        mSearchEntryBarRL = (RelativeLayout) findViewById(R.id.member_search_entry_bar);
        mSearchEntryBarRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "onSearch");
                enableSearchMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initOrganizationBar() {
        mOrgSelectBar = new OrganizationSelectBar(mContext);
        mOrgSelectBar.setTitle(getString(R.string.ts_member_add_from_oranization_label));
        mOrgSelectBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                long[] selectMemIds, existMfMemIds;
                // request code 8: organization select
                if (mMemSelectAdapter.isMultiSelect()) {
                    // In multi mode the picker gets both the current selection and every listed
                    // id; in single mode it gets only the listed ids. The result comes back in
                    // onActivityResult under request code 8.
                    selectMemIds = UserUtil.parseMemberIdsFromMembers(mMemSelectAdapter.getMultiSelectedData());
                    existMfMemIds = UserUtil.parseMemberIdsFromMembers(mMemSelectAdapter.getData());
                    UCExtAPI.instance().selectAttentions(mContext, 8, selectMemIds, existMfMemIds);
                } else {
                    existMfMemIds = UserUtil.parseMemberIdsFromMembers(mMemSelectAdapter.getData());
                    UCExtAPI.instance().selectExecutor(mContext, 8, existMfMemIds);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initNoAssignBar() {
        noAssignBar = new OrganizationSelectBar(this);
        noAssignBar.setSingleTitle(getString(R.string.ts_task_executor_empty_title));
        noAssignBar.setAvatar(R.mipmap.ts_task_item_executor_default);
        // With no default member, the no-assign row starts out marked as the selection.
        if (mDefaultSelectMemEntity == null) {
            noAssignBar.setSelectMarkVisible(true);
        }
        noAssignBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                if (isMultiSelect) { // 多人模式不显示
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // Marks no-assign and clears the adapter's selected member before setSingleResult
                // builds the result from it.
                noAssignBar.setSelectMarkVisible(true);
                mMemSelectAdapter.setSelectedItem(null);

                setSingleResult();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

    }

    private void initMemListView() {
        mMemListView = (ListView) findViewById(R.id.ts_common_list_view);
        mMemListView.setOnItemClickListener(this);

        // The organization bar goes in first and no-assign second; onItemClick subtracts the
        // header count to reach adapter positions.
        if (isSupportOrganization && !isReadOnlyMode)
            mMemListView.addHeaderView(mOrgSelectBar);

        if(!isMultiSelect)
            mMemListView.addHeaderView(noAssignBar);

        mMemListMaskIV = (ImageView) findViewById(R.id.member_list_mask);
        mMemListMaskIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                disableSearchMode();
                // Returning true consumes the touch so it never reaches the list under the mask.
                return true;
            }
        });
    }

    private void initMemConfirmView() {
        mMemSelectOptionRL = (RelativeLayout) findViewById(R.id.ts_mem_select_option);
        // The confirm bar is hidden when nothing can be chosen or when a tap already returns the
        // choice.
        if (isReadOnlyMode || isSingleSelectReturn)
            mMemSelectOptionRL.setVisibility(View.GONE);

        mMemCountTV = (TextView) findViewById(R.id.selected_contact_btn);

        mMemSelectConfirmBTN = (Button) findViewById(R.id.confirm_btn);
        mMemSelectConfirmBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The activity's multi-select flag decides which result form is returned.
                if (isMultiSelect) {
                    setMultiResult();
                } else {
                    setSingleResult();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }


    /**
     * Hides the toolbar and entry bar, shows the floating bar and mask, then finds the keyword
     * field by id inside the floating bar's container and opens the keyboard for it.
     */
    private void enableSearchMode() {
        hideSearchTitleBar();
        showSearchFloatingBar();
        EditText searchKeyword = (EditText) mMemSearchFloatingBarRL.findViewById(R.id.layer_search_et);
        ViewUtil.showSoftInputPanel(this, searchKeyword);
    }

    /**
     * Reverse of enableSearchMode; it also clears the adapter filter so the full list comes back.
     */
    private void disableSearchMode() {
        hideSearchFloatingBar();
        showSearchTitleBar();
        ViewUtil.hideSoftInputPanel(this, mMemSearchFloatingBarRL);
        mMemSelectAdapter.setFilter(null);
    }

    private void showSearchFloatingBar() {
        mMemSearchFloatingBarRL.setVisibility(View.VISIBLE);
        mMemListMaskIV.setVisibility(View.VISIBLE);
    }

    private void hideSearchFloatingBar() {
        mMemSearchFloatingBarRL.setVisibility(View.GONE);
        mMemListMaskIV.setVisibility(View.GONE);
    }

    private void showSearchTitleBar() {
        mToolbar.setVisibility(View.VISIBLE);
        mSearchEntryBarRL.setVisibility(View.VISIBLE);
    }

    private void hideSearchTitleBar() {
        mToolbar.setVisibility(View.GONE);
        mSearchEntryBarRL.setVisibility(View.GONE);
    }

    private void setOrgBarVisible(boolean isShow) {
        // Measured unconstrained so a height is known even before layout. A negative top padding
        // of the organization bar height pushes that header above the visible area; zero
        // padding restores it.
        mOrgSelectBar.measure(0, 0);
        int height = mOrgSelectBar.getMeasuredHeight();
        if (isShow) {
            mMemListView.setPadding(0, 0, 0, 0);
        } else {
            mMemListView.setPadding(0, -height, 0, 0);
        }
    }


    private void initData() {
        // The adapter gets every mode and preset selection before it is attached, so the first
        // rows it draws already reflect them.
        mMemSelectAdapter = new MFMemSelectAdapter(this, R.layout.ts_mf_mem_select_item);
        mMemSelectAdapter.setCheckListener(this);
        mMemSelectAdapter.setReadOnlyMode(isReadOnlyMode);
        mMemSelectAdapter.setShowNoAssignItem(isShowNoAssign);
        mMemSelectAdapter.setMultiSelect(isMultiSelect);
        mMemSelectAdapter.setSelectedItem(mDefaultSelectMemEntity);
        mMemSelectAdapter.setMultiSelectedData(mDefaultSelectMemIds);
        mMemSelectAdapter.setUnchangeIds(mUnchangedMemIds);
        mMemListView.setAdapter(mMemSelectAdapter);
        // Two independent queries; their returned ids are stored so onMFMembersLoad and
        // onManifestLoad accept only their own responses.
        mMemLoadCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mMFUid);
        mMFLoadCallId = ServiceFactory.instance().getManifestService().queryManifest(mMFUid);
    }


    private void registerEvent() {
        // Registers with both the manifest and the member listener; unregisterEvent removes the
        // same two registrations.
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result is only logged and changes no state.
        if (resultCode != RESULT_OK) {
            LogUtil.i(TAG, "user canceled operation, requestCode: %d", requestCode);
        } else {
            // Only request code 8 is handled here. super.onActivityResult runs for OK results, but
            // not when the picker returned no ids.
            if (requestCode == 8) {
                int[] userIds = data.getIntArrayExtra("extra_userid_list");
                if (NumberUtil.isEmpty(userIds)) {
                    LogUtil.w(TAG, "invalid userIds from organization select: %s", userIds);
                    return;
                }
                // The picker's int ids are widened to long for the member service; the reply
                // arrives in onMemberListLoad.
                mLoadOrgMemCallId = ServiceFactory.instance().getMemberService().getMembers(NumberUtil.intToLong(userIds));
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        super.onDestroy();
    }


    @Override
    public void onCheckedChange(CompoundButton btnView, boolean checked, int pos) {
        Member item = mMemSelectAdapter.getItem(pos);
        if (item == null) {
            LogUtil.w(TAG, "not found item at position: %d", pos);
            return;
        }

        // Read-only mode ignores checkbox changes. A change that already agrees with the adapter's
        // selected ids is also dropped, so only real toggles reach onMultiItemCheckedChange and
        // the count.
        if (isReadOnlyMode || (checked == mMemSelectAdapter.isInMultiSelectedData(item.userId)))
            return;

        onMultiItemCheckedChange(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // List positions include the headers: with both headers added, list position 2 is adapter
        // item 0.
        int realPosition = position - mMemListView.getHeaderViewsCount();
        Member item = mMemSelectAdapter.getItem(realPosition);
        if (item == null) {
            LogUtil.w(TAG, "not found item at realPosition: %d", realPosition);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        if (isReadOnlyMode) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // In multi mode a row tap toggles the member just like its checkbox.
        if (mMemSelectAdapter.isMultiSelect()) {
            onMultiItemCheckedChange(item);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // In single mode the tap only marks the member; it is returned at once in direct-return
        // mode, otherwise through the confirm button.
        mMemSelectAdapter.setSelectedItem(item);
        if (isSingleSelectReturn)
            setSingleResult();
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * A selected, unlocked member is removed and the count drops; an unselected one is added and
     * the count rises. A locked member stays selected and the count is unchanged. For example,
     * "2/5" becomes "3/5" after an add.
     */
    private void onMultiItemCheckedChange(Member item) {
        if (mMemSelectAdapter.isInMultiSelectedData(item.userId)) {
            if(mMemSelectAdapter.isInUnchangeIds(item.userId)) {
                LogUtil.i(TAG, "attention of memberId=%d can't be deleted", item.userId);
            } else {
                mMemSelectAdapter.delMultiSelectItem(item.userId);
                --mMemSelectCount;
                updateMemSelectCount();
            }
        } else {
            mMemSelectAdapter.addMultiSelectItem(item.userId);
            ++mMemSelectCount;
            updateMemSelectCount();
        }
    }


    @Override
    public void onMFMembersLoad(int callId, ReturnData<List<Member>> result) {
        if (callId == mMemLoadCallId) {
            if (result.isOK()) {
                // Filtering may drop the current user and, in read-only mode, keep only
                // preselected members.
                List<Member> dataList = filterMfMembers(result.getData());
                mMemSelectAdapter.setDataSet(dataList);
                // The max is the shown size: five loaded members minus the current user gives a
                // max of 4.
                if (dataList != null)
                    setMemSelectMax(dataList.size());
            } else {
                // Any failed load shows the timeout toast, whatever the cause.
                ErrHandler.toastTimeout(mContext);
            }
        }
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {
        // Matched by manifest uid, not call id, so additions to this manifest from any request are
        // picked up; String.valueOf turns a null uid into the text "null" instead of throwing.
        if (result.isOK() && String.valueOf(mMFUid).equals(result.getData().uid))
        {
            // Fetches full member data for the added ids; onMemberListLoad recognises the reply by
            // mLoadMemAddCallId.
            mLoadMemAddCallId = ServiceFactory.instance().getMemberService().getMembers(result.getData().value);
        }
    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {
        // Passes the loaded manifest to the adapter for its rows.
        if (callId == mMFLoadCallId) {
            LogUtil.i(TAG, "manifest: %s", result.getData());
            mMemSelectAdapter.setManifest(result.getData());
        }
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> result) {
        if (result.isOK() && String.valueOf(mMFUid).equals(result.getData().mfUid))
        {
            // 判断删除的用户是自己，如果是自己直接返回到主界面
            long delMemId = result.getData().memberId;
            // When the removed member is the current user, the screen leaves for the main UI
            // instead of updating the list.
            if (CacheManager.instance().getUserId() == delMemId)
            {
                TaskAPI.getInstance().backMainUI(mContext);
            }
            else
            {
                // 根据成员id直接删除数据
                Member member = mMemSelectAdapter.getItemById(delMemId);
                // A member not in the list is only logged.
                if (member != null)
                {
                    mMemSelectAdapter.remove(member);
                }
                else
                    LogUtil.i(TAG, "member of id = %d not in data list", delMemId);
            }
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
        if (result.isOK() && String.valueOf(mMFUid).equals(result.getData().mfUid))
        {
            long quitMemberId = result.getData().memberId;
            // Same handling as a delete: quitting as the current user leaves for the main UI, and
            // anyone else is removed from the list if present.
            if (CacheManager.instance().getUserId() == quitMemberId)
            {
                TaskAPI.getInstance().backMainUI(mContext);
            }
            else
            {
                Member member = mMemSelectAdapter.getItemById(quitMemberId);
                if (member != null)
                {
                    mMemSelectAdapter.remove(member);
                }
                else
                    LogUtil.i(TAG, "member of id = %d not in data list", quitMemberId);
            }
        }
    }

    @Override
    public void onMemberListLoad(int callId, ReturnData<List<Member>> result) {
        // The reply is sent on by whichever stored call id it matches; replies for other requests
        // fall through untouched.
        if (callId == mLoadMemAddCallId)
        {
            if (!result.isOK())
            {
                LogUtil.w(TAG, "load mfAdd members failed:%d", result.getCode());
                return;
            }
            // Added members are appended as they are, without changing the selection, count or
            // max.
            mMemSelectAdapter.addAll(result.getData());
        }
        else if (callId == mLoadOrgMemCallId)
        {
            processOrgMembersLoad(result);
        }
    }


    // 过滤掉不需要显示的用户
    private List<Member> filterMfMembers(List<Member> oldData) {
        // Changes the incoming list in place and stops after the first match, so only one entry
        // with the current user's id is removed.
        if (!isShowMe) {
            long curUserId = CacheManager.instance().getUserId();
            for (Iterator<Member> it = oldData.iterator(); it.hasNext(); ) {
                Member item = it.next();
                if (item.userId == curUserId) {
                    it.remove();
                    break;
                }
            }
        }

        List<Member> resultList;
        // Read-only mode keeps only preselected members: with ids {7, 9} preselected and members
        // 7, 8, 9 loaded, only 7 and 9 are shown.
        if (isReadOnlyMode) {
            resultList = new ArrayList<>();
            for (Member item : oldData) {
                if (mMemSelectAdapter.isInMultiSelectedData(item.userId))
                    resultList.add(item);
            }
        } else
            resultList = oldData;

        return resultList;
    }

    private void processOrgMembersLoad(ReturnData<List<Member>> result) {
        if (!result.isOK()) {
            LogUtil.w(TAG, "load orgSelect members failed:%d", result.getCode());
            return;
        }

        if (TxtUtil.isEmpty(result.getData())) {
            LogUtil.w(TAG, "unexpected orgMembers load empty");
            return;
        }


        if (mMemSelectAdapter.isMultiSelect()) {
            // The count must be raised before addMultiSelectItems marks everyone. Picking three
            // members of whom one is already selected adds 2.
            for (Member member : result.getData()) {
                if (!mMemSelectAdapter.isInMultiSelectedData(member.userId))
                    ++mMemSelectCount;
            }
            mMemSelectAdapter.addMultiSelectItems(UserUtil.parseMemberIdsFromMembers(result.getData()));
            // The max grows by how much the adapter's list grew across addAll; a list going from
            // 10 to 12 adds 2 to the max.
            int oldSize = mMemSelectAdapter.getData().size();
            mMemSelectAdapter.addAll(result.getData());
            setMemSelectMax(mMemSelectMax + mMemSelectAdapter.getData().size() - oldSize);
        } else {
            mMemSelectAdapter.addAll(result.getData());
            // In single mode the first returned member becomes the selection.
            mMemSelectAdapter.setSelectedItem(result.getData().get(0));
            if (isSingleSelectReturn)
                setSingleResult();
        }
    }

    /**
     * Hides the keyboard before finishing and returns the adapter's selected member under
     * "extra_member".
     */
    private void setSingleResult() {
        ViewUtil.hideSoftInputPanel(this, mMemSearchFloatingBarRL);
        Intent data = new Intent();
        data.putExtra("extra_member", mMemSelectAdapter.getSelectedItem());
        setResult(RESULT_OK, data);
        finish();
    }

    private void setMultiResult() {
        ViewUtil.hideSoftInputPanel(this, mMemSearchFloatingBarRL);
        Intent data = new Intent();
        // The selected members go back under "extra_member_list".
        data.putParcelableArrayListExtra("extra_member_list", (ArrayList) mMemSelectAdapter.getMultiSelectedData());
        setResult(RESULT_OK, data);
        finish();
    }

    private void setMemSelectMax(int memMax) {
        // Updates the label right away so it always matches the new max.
        mMemSelectMax = memMax;
        updateMemSelectCount();
    }

    private void updateMemSelectCount() {
        // Three selected out of twelve shows "3/12".
        String countLabel = String.valueOf(mMemSelectCount)  + "/" + String.valueOf(mMemSelectMax);
        mMemCountTV.setText(countLabel);
    }

    /**
     * These lifecycle overrides only wrap the superclass calls with tracing hooks; no screen state
     * changes in them.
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
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
