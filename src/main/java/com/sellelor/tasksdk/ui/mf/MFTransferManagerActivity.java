/*
 * Shows the members of one manifest so the user can pick a new manager, optionally searching by
 * keyword or adding people from an organization picker. The intent extras set the mode flags and
 * default selections, the views are built from them, and then the member list and the manifest are
 * requested from the manifest service. Each request returns a call id kept in a field, and the
 * event callbacks compare the incoming requestCode with those ids to route results into the shared
 * MFMemSelectAdapter. Member add, delete and quit events keep the list in step with the manifest.
 * A confirmed pick is stored in the adapter and, in single-select-return mode, sent back as the
 * activity result.
 */
package com.sellelor.tasksdk.ui.mf;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.sellelor.tasksdk.ui.view.UserConfirmDialog;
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
 * Serves as list item listener, checkbox listener and subscriber to manifest and member events;
 * all of them read and change the single adapter, which holds the member rows and the selection
 * state.
 */
@NBSInstrumented
public class MFTransferManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener, ManifestEvent.IManifestMemEvent, ManifestEvent.IMFMembersLoadEvent,
        MemberEvent.IMemberListLoadEvent, ManifestEvent.IManifestLoadEvent,MFMemSelectAdapter.OnCkbCheckedChangedListener {

    public NBSTraceUnit _nbs_trace;

    private Context mContext;
    private ListView mMemListView;
    private MFMemSelectAdapter mMemSelectAdapter;
    /**
     * Manifest passed in by the caller; its manager id blocks picking the current manager, and its
     * local id is kept in mMFUid.
     */
    private Manifest mMF;
    /**
     * Manifest local id used for both service queries and to ignore add, delete and quit events
     * that belong to other manifests.
     */
    private String mMFUid;
    private Toolbar mToolbar;
    private TextView mTitleTV;
    private String mTitle;
    private int mMemSelectType;

    //  成员查找界面
    private RelativeLayout mSearchEntryBarRL;
    /**
     * Placeholder layout that hosts the search bar; its visibility is switched together with the
     * list mask.
     */
    private RelativeLayout mMemSearchFloatingBarRL;
    private MemSearchFloatingBar mMemSearchFloatingBar;
    /**
     * Mask over the list during search; touching it leaves search mode, and it is hidden while a
     * non-empty keyword is showing results.
     */
    private ImageView mMemListMaskIV;
    private OrganizationSelectBar mOrgSelectBar;

    /**
     * In read-only mode clicks and checkbox changes do nothing, the organization header is not
     * added, and the list keeps only preselected members.
     */
    private boolean isReadOnlyMode;
    private boolean isSupportOrganization;
    private boolean isShowMe;
    private boolean isShowNoAssign;
    private boolean isSingleSelectReturn;

    private boolean isMultiSelect;
    /**
     * Default selections for single and multi-select; they are handed to the adapter before any
     * data arrives.
     */
    private Member mDefaultSelectMemEntity;
    private long[] mDefaultSelectMemIds;
    /**
     * Ids that may be checked but never unchecked in multi-select; onMultiItemCheckedChange
     * refuses to remove them.
     */
    private long[] mUnchangedMemIds;

    /**
     * Ids returned by the service calls; a callback acts only when its requestCode equals the
     * matching id, so results for other screens sharing the listener are ignored.
     */
    private int mMemLoadCallId;
    private int mMFLoadCallId;
    private int mLoadMemAddCallId;
    private int mLoadOrgMemCallId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the whole creation is covered; it is closed by
        // activityCreateEndIns at the end.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate");
        mContext = this;
        setContentView(R.layout.ts_mf_transfer_manager);

        // Order matters: initSetting fills the flags that initView reads (whether to add the
        // organization header) and that initData passes to the adapter, and initView must create
        // mMemListView before initData attaches the adapter to it.
        initSetting();
        initView();
        initData();
        registerEvent();
        // Activity创建插装点
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initSetting() {
        Intent intent = getIntent();
        mMemSelectType = intent.getIntExtra("extra_mfmem_select_type", 0);
        mTitle = intent.getStringExtra("extra_ui_title");
        mMF = intent.getParcelableExtra("extra_manifest");
        // The manifest extra is required; getLocalID is called on it directly, so starting this
        // screen without it throws a NullPointerException.
        mMFUid = mMF.getLocalID();

        isReadOnlyMode = intent.getBooleanExtra("extra_read_only", false);
        isSupportOrganization = intent.getBooleanExtra("extra_select_support_organization", false);
        // Both "show" flags default to true, so callers must pass false explicitly to hide the
        // current user or the no-assign row.
        isShowMe = intent.getBooleanExtra("extra_show_me", true);
        isShowNoAssign = intent.getBooleanExtra("extra_show_no_assign", true);

        isSingleSelectReturn = intent.getBooleanExtra("extra_single_select_return", false);
        isMultiSelect = intent.getBooleanExtra("extra_multi_select", false);
        mDefaultSelectMemEntity = intent.getParcelableExtra("extra_member");
        mDefaultSelectMemIds = intent.getLongArrayExtra("extra_member_ids");
        mUnchangedMemIds = intent.getLongArrayExtra("extra_default_member_ids");
        LogUtil.i(TAG, "extra param: mMFUid = %s, defaultMember: %s, isMultiSelect: %b, mDefaultSelectMemIds: %s"
                , mMFUid, mDefaultSelectMemEntity, isMultiSelect, StrUtil.longArrayToStr(mDefaultSelectMemIds));
    }

    private void initView() {
        initToolBar();
        initSearchFloatingBar();
        initSearchEntryBar();
        initOrganizationBar();
        initMemListView();
    }

    private void initToolBar(){
        mToolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.mipmap.ts_common_close_icon);
        // The close icon behaves exactly like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTitleTV = (TextView) mToolbar.findViewById(R.id.ts_common_title_tv);
        // The layout's own title stays when the caller passes no title or an empty one.
        if (!TxtUtil.isEmpty(mTitle)) {
            mTitleTV.setText(mTitle);
        }
    }

    private void initSearchFloatingBar() {
        mMemSearchFloatingBar = new MemSearchFloatingBar(mContext);
        mMemSearchFloatingBar.setSearchTip(getString(R.string.ts_common_search_members));
        mMemSearchFloatingBar.setOnTextChangedListener(new MemSearchFloatingBar.onTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence keyword, int start, int before, int count) {
                // An empty keyword restores the organization header and the mask and clears the
                // filter; a non-empty one hides both and filters the list, so results are never
                // covered by the mask.
                if (TextUtils.isEmpty(keyword.toString())) {
                    // The header toggle uses the same condition that decides whether the header
                    // was added in initMemListView.
                    if (isSupportOrganization && !isReadOnlyMode) {
                        setOrgBarVisible(true);
                    }
                    // 搜索关键字为空时，需要强制清空过滤关键字，从而将对应搜索结果清空
                    mMemListMaskIV.setVisibility(View.VISIBLE);
                    mMemSelectAdapter.setFilter(null);

                } else {
                    if (isSupportOrganization && !isReadOnlyMode) {
                        setOrgBarVisible(false);
                    }
                    mMemListMaskIV.setVisibility(View.GONE);
                    // 响应过滤
                    mMemSelectAdapter.setFilter(keyword);
                }

            }
        });
        mMemSearchFloatingBar.setOnDismissListener(new MemSearchFloatingBar.onSearchEventListener() {
            @Override
            public void onSearchShow() {

            }

            @Override
            public void onSearchDismiss() {
                // Dismissing the floating bar goes through the same path as touching the mask, so
                // the toolbar, keyboard and filter are always restored together.
                disableSearchMode();
            }
        });
        mMemSearchFloatingBarRL = (RelativeLayout)findViewById(R.id.search_floating_bar);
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
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Collects the userId of every member now in the adapter and passes them to the
                // organization picker with request code 9; onActivityResult checks that same code
                // when the picker returns.
                long[] memberIds = new long[mMemSelectAdapter.getData().size()];
                for (int i = 0; i < memberIds.length; i++) {
                    memberIds[i] = ((Member) mMemSelectAdapter.getData().get(i)).userId;
                }
                UCExtAPI.instance().selectManager(mContext, 9, memberIds);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initMemListView() {
        mMemListView = (ListView) findViewById(R.id.ts_common_list_view);
        mMemListView.setOnItemClickListener(this);
        // The organization bar is a list header, so list positions shift by one when it is
        // present; onItemClick subtracts the header count.
        if (isSupportOrganization && !isReadOnlyMode) {
            mMemListView.addHeaderView(mOrgSelectBar);
        }
        mMemListMaskIV = (ImageView) findViewById(R.id.member_list_mask);
        // Returning true consumes the touch so it never reaches the list rows under the mask.
        mMemListMaskIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                disableSearchMode();
                return true;
            }
        });
    }

    // 开启搜索模式
    private void enableSearchMode() {
        // The keyboard is opened on the EditText found inside the floating bar placeholder, so
        // that bar must already be added by initSearchFloatingBar.
        hideSearchTitleBar();
        showSearchFloatingBar();
        EditText searchKeyword = (EditText)mMemSearchFloatingBarRL.findViewById(R.id.layer_search_et);
        ViewUtil.showSoftInputPanel(MFTransferManagerActivity.this, searchKeyword);
    }

    // 关闭搜索模式
    private void disableSearchMode() {
        // Clearing the filter here also drops any keyword result left from the search.
        hideSearchFloatingBar();
        showSearchTitleBar();

        ViewUtil.hideSoftInputPanel(MFTransferManagerActivity.this, mMemSearchFloatingBarRL);
        // 清除过滤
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

    // 通过负的顶部内边距隐藏组织选择头部
    private void setOrgBarVisible(boolean flag) {
        // measure(0, 0) passes an UNSPECIFIED measure spec of size 0 in both directions, so the
        // list reports its natural height. The top padding is then set to minus that height, for
        // example -480 for a 480 px list, which pushes the top content, including the organization
        // header, out of view; padding 0 brings it back.
        mMemListView.measure(0, 0);
        int h = mMemListView.getMeasuredHeight();
        if (flag) {
            mMemListView.setPadding(0, 0, 0, 0);
        } else {
            mMemListView.setPadding(0, -h, 0, 0);
        }

    }

    private void initData() {
        // Every adapter option and default selection is set before setAdapter and before the
        // queries below, so filterMfMembers can already check preselected ids when the members
        // arrive.
        mMemSelectAdapter = new MFMemSelectAdapter(this, R.layout.ts_mf_mem_select_item);
        mMemSelectAdapter.setCheckListener(this);
        mMemSelectAdapter.setReadOnlyMode(isReadOnlyMode);
        mMemSelectAdapter.setShowNoAssignItem(isShowNoAssign);

        mMemSelectAdapter.setMultiSelect(isMultiSelect);
        mMemSelectAdapter.setSelectedItem(mDefaultSelectMemEntity);
        mMemSelectAdapter.setMultiSelectedData(mDefaultSelectMemIds);
        mMemSelectAdapter.setUnchangeIds(mUnchangedMemIds);

        mMemListView.setAdapter(mMemSelectAdapter);

        // Both queries run asynchronously; their results come back through onMFMembersLoad and
        // onManifestLoad, matched by these ids.
        mMemLoadCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mMFUid);
        mMFLoadCallId = ServiceFactory.instance().getManifestService().queryManifest(mMFUid);
    }

    private void registerEvent() {
        // Subscribes to both listeners; onDestroy unregisters the same two so the finished
        // activity is not called again.
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    /**
     * 获取选择的组织成员
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled organization picker, returns
        // here, before the super call.
        if (resultCode != Activity.RESULT_OK) {
            LogUtil.i(TAG, "user canceled operation, requestCode: %d", requestCode);
            return;
        }

        if (requestCode == 9) {
            if(data!=null){
                // The picker returns user ids as an int array; they are widened to longs and used
                // to load full Member objects, which come back through onMemberListLoad under
                // mLoadOrgMemCallId.
                int[] whiteMemIds = data.getIntArrayExtra("extra_userid_list");
                if(whiteMemIds!=null&&whiteMemIds.length>0){
                    mLoadOrgMemCallId = ServiceFactory.instance().getMemberService().getMembers(NumberUtil.intToLong(whiteMemIds));
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        super.onDestroy();
    }


    //多选状态，处理item isChecked显示
    @Override
    public void onCheckedChange(CompoundButton buttonView, boolean isChecked, int position) {
        // Called for checkbox changes in multi-select; position comes straight from the adapter,
        // so no header offset is subtracted.
        Member item = mMemSelectAdapter.getItem(position);
        if (item == null) {
            LogUtil.w(TAG, "not found item at position: %d", position);
            return;
        }

        if (isReadOnlyMode) {
            return;
        }

        // onMultiItemCheckedChange flips the stored state, so when the checkbox already matches
        // the adapter's selection nothing is done; otherwise it would be flipped away from what is
        // shown.
        if (isChecked == mMemSelectAdapter.isInMultiSelectedData(item.userId)) {
            return;
        }

        onMultiItemCheckedChange(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // With the organization header present, list position 1 is the first member: 1 - 1 = 0.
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

        // 当前manager无法再被选为manager
        if(mMF.getManagerId()==item.userId){
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // Multi-select toggles the row at once; single-select first asks for confirmation.
        if (mMemSelectAdapter.isMultiSelect()) {
            onMultiItemCheckedChange(item);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        showConfirm(item);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Toggles membership in the multi-selection: a selected id is removed unless it is in the
     * unchangeable set, and an unselected id is added.
     */
    private void onMultiItemCheckedChange(Member item) {
        if (mMemSelectAdapter.isInMultiSelectedData(item.userId)) {
            if (mMemSelectAdapter.isInUnchangeIds(item.userId)) {
                LogUtil.i(TAG, "attention of memberId=%d can't be deleted", item.userId);
                return;
            }

            /*
             * SelectedList中存在该成员,点击时，isChecked=false，进行删除
             */
            mMemSelectAdapter.delMultiSelectItem(item.userId);
        } else {
            /*
             * SelectedList中不存在该成员,点击时，isChecked=true，进行添加
             */
            mMemSelectAdapter.addMultiSelectItem(item.userId);
        }
    }

    @Override
    public void onMFMembersLoad(int requestCode, ReturnData<List<Member>> members) {

        // Failure shows a timeout toast and leaves the list empty; success passes the list through
        // filterMfMembers before it becomes the adapter data.
        if (requestCode == mMemLoadCallId) {
            if (!members.isOK()) {
                ErrHandler.toastTimeout(mContext);
            } else {
                List<Member> dataList = filterMfMembers(members.getData());
                mMemSelectAdapter.setDataSet(dataList);
            }
        }
    }

    /**
     * 清单成员添加事件回调
     *
     * @param requestCode 请求码
     * @param data       更新信息
     */
    @Override
    public void onMfMemAdd(int requestCode, ReturnData<UpdateReturnValue<long[]>> data) {
        // Ignores failed events and events for other manifests, comparing mMFUid as a string with
        // the event uid; the value holds the ids of newly added members.
        if (!data.isOK() || !String.valueOf(mMFUid).equals(data.getData().uid)) {
            return;
        }

        // The new members are loaded by id and appended in onMemberListLoad under
        // mLoadMemAddCallId.
        mLoadMemAddCallId = ServiceFactory.instance().getMemberService().getMembers(data.getData().value);
    }

    @Override
    public void onManifestLoad(int requestCode, ReturnData<Manifest> data) {
        // The loaded manifest is handed to the adapter without checking isOK, so on failure it
        // receives whatever getData returns.
        if (requestCode == mMFLoadCallId) {
            LogUtil.i(TAG,"manifest: %s",data.getData());
            mMemSelectAdapter.setManifest(data.getData());
        }
    }

    /**
     * 清单成员删除事件回调
     *
     * @param requestCode 请求码
     * @param data       清单成员关系
     */
    @Override
    public void onMfMemDel(int requestCode, ReturnData<MfMemRelation> data) {
        // Removal of the current user from this manifest leaves the screen for the main UI;
        // removal of anyone else drops that row if present.
        if (!data.isOK() || !String.valueOf(mMFUid).equals(data.getData().mfUid)) {
            return;
        }
        long delMemId = data.getData().memberId;
        if (CacheManager.instance().getUserId() == delMemId) {
            TaskAPI.getInstance().backMainUI(mContext);
        } else {
            Member item = mMemSelectAdapter.getItemById(delMemId);
            if (item != null) {
                mMemSelectAdapter.remove(item);
            } else {
                LogUtil.i(TAG, "member of id = %d not in data list", delMemId);
            }
        }

    }



    /**
     * 清单成员退出事件回调
     *
     * @param requestCode 请求码
     * @param data       清单成员关系
     */
    @Override
    public void onMfMemQuit(int requestCode, ReturnData<MfMemRelation> data) {
        // Handled the same way as deletion: the current user quitting returns to the main UI, and
        // another member quitting removes that row.
        if (!data.isOK()) {
            return;
        }
        if (!String.valueOf(mMFUid).equals(data.getData().mfUid)) {
            return;
        }
        long quitMemberId = data.getData().memberId;
        if (CacheManager.instance().getUserId() == quitMemberId) {
            TaskAPI.getInstance().backMainUI(mContext);
        } else {
            Member item = mMemSelectAdapter.getItemById(quitMemberId);
            if (item != null) {
                mMemSelectAdapter.remove(item);
            } else {
                LogUtil.i(TAG, "member of id = %d not in data list", quitMemberId);
            }
        }

    }

    @Override
    public void onMemberListLoad(int requestCode, ReturnData<List<Member>> data) {

        // One member-list callback serves two requests: members added to the manifest are
        // appended, and organization picks go to processOrgMembersLoad.
        int callId = requestCode;
        if (callId == mLoadMemAddCallId) {
            if (!data.isOK()) {
                LogUtil.w(TAG, "load mfAdd members failed:%d", data.getCode());
                return;
            } else {
                mMemSelectAdapter.addAll(data.getData());
            }
        } else if (callId == mLoadOrgMemCallId) {
            processOrgMembersLoad(data);
        }
    }

    /**
     * Changes the given list in place when hiding the current user, and stops at the first entry
     * with that user id. In read-only mode it returns a new list holding only members whose ids
     * are in the adapter's multi-selection; for example members A, B and C with only B preselected
     * give [B].
     */
    private List<Member> filterMfMembers(List<Member> mfMembers) {
        if (!this.isShowMe) {
            long curUserId = CacheManager.instance().getUserId();
            Iterator<Member> ite = mfMembers.iterator();
            while (ite.hasNext()) {
                Member tmp = ite.next();
                if (tmp.userId == curUserId) {
                    ite.remove();
                    break;
                }
            }
        }

        if (this.isReadOnlyMode) {
            List<Member> readOnlyMfMembers = new ArrayList<Member>();
            for (Member tmp : mfMembers) {
                if (mMemSelectAdapter.isInMultiSelectedData(tmp.userId)) {
                    readOnlyMfMembers.add(tmp);
                }
            }
            return readOnlyMfMembers;
        }

        return mfMembers;
    }



    /**
     * Failures and empty results are logged and ignored. In multi-select the picked ids are added
     * to the selection before the members are appended, so the new rows appear checked; in
     * single-select the members are appended and the first one becomes the selection, which is
     * returned at once in single-select-return mode.
     */
    private void processOrgMembersLoad(ReturnData<List<Member>> data) {
        if (!data.isOK()) {
            LogUtil.w(TAG, "load orgSelect members failed:%d", data.getCode());
            return;
        }
        if (TxtUtil.isEmpty(data.getData())) {
            LogUtil.w(TAG, "unexpected orgMembers load empty");
            return;
        }

        if (mMemSelectAdapter.isMultiSelect()) {
            mMemSelectAdapter.addMultiSelectItems(UserUtil.parseMemberIdsFromMembers(data.getData()));
            mMemSelectAdapter.addAll(data.getData());
        } else {
            mMemSelectAdapter.addAll(data.getData());
            mMemSelectAdapter.setSelectedItem(data.getData().get(0));
            if (isSingleSelectReturn) {
                setSingleResult();
            }
        }
    }

    /**
     * The message is filled with the member's name. Confirming stores the member as the adapter's
     * selection and, in single-select-return mode, finishes with it; cancelling changes nothing.
     */
    private void showConfirm(final Member member) {
        UserConfirmDialog dialog = new UserConfirmDialog(mContext, getString(R.string.ts_mf_transfer_manager_confirm_msg, member.userName), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                mMemSelectAdapter.setSelectedItem(member);
                if(isSingleSelectReturn){
                    setSingleResult();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        dialog.show();
    }

    /**
     * Hides the keyboard before finishing and returns the adapter's selected member under
     * "extra_member" with RESULT_OK.
     */
    private void setSingleResult() {
        ViewUtil.hideSoftInputPanel(MFTransferManagerActivity.this, mMemSearchFloatingBarRL);
        Intent intent = new Intent();
        intent.putExtra("extra_member", mMemSelectAdapter.getSelectedItem());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the adapter's multi-selection under "extra_member_list"; the raw ArrayList cast is
     * what putParcelableArrayListExtra accepts.
     */
    private void setMultiResult() {
        ViewUtil.hideSoftInputPanel(MFTransferManagerActivity.this, mMemSearchFloatingBarRL);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("extra_member_list", (ArrayList) mMemSelectAdapter.getMultiSelectedData());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Each lifecycle override below only brackets the super call with the tracing library's begin
     * and end hooks and keeps the normal behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onRestart() {
        // Activity重启插装点
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        // Activity重启插装点
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        // Activity恢复插装点
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // Activity恢复插装点
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * The state monitor is told before super.onStart, and the start hook closes after it.
     */
    @Override
    protected void onStart() {
        // 前后台采集插装点
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        // Activity启动插装点
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * Stopping is reported to the same monitor as starting, so foreground and background time can
     * be paired.
     */
    @Override
    protected void onStop() {
        // 前后台采集插装点
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
