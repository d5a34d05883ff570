/*
 * Settings screen for one manifest passed in the intent under "extra_manifest": it edits the name,
 * lists members with a slide-to-delete menu, and offers adding members, viewing all members,
 * quitting or deleting, transferring the manager role and archiving. Requests go to services from
 * ServiceFactory, which return call ids; results come back later through the event interfaces
 * registered in onCreate and unregistered in onDestroy. Each handler filters by the manifest uid,
 * and some also filter by a stored call id. The memberIds array is shared state: it is filled by
 * the member load, merged on add and rebuilt from the adapter on delete or quit, and it feeds both
 * the contact picker and the member count. isMfManager and mf.isArchived together decide which
 * buttons are visible and active.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.comparator.MemberListComparator;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.mf.MFTransferManagerActivity;
import com.sellelor.tasksdk.ui.view.CommonEditText;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for the list's slide menu, view clicks, name edits and the manifest and
 * member service events, so every callback below runs against the fields declared here.
 */
@NBSInstrumented
public class MFSettingActivity extends BaseActivity implements SlideAndDragListView.OnMenuItemClickListener, SlideAndDragListView.OnSlideListener,
        View.OnClickListener, ManifestEvent.IManifestMemEvent, ManifestEvent.IMFMembersLoadEvent,
        MemberEvent.IMemberListLoadEvent, ManifestEvent.IManifestDeleteEvent, ManifestEvent.IManifestUpdateEvent,
        CommonEditText.onTextChangedListener {


    /**
     * Request code for the contact picker opened from the add-member bar; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SELECT_MEMBER = 0;
    private static final int REQUEST_CODE_SELECT_MANAGER = 1;
    /**
     * Passed to the adapter's setShowCount in initData.
     */
    private static final int MAX_SHOW_COUNT = 5;
    /**
     * Set as the activity result just before finishing when this manifest is deleted, so the
     * caller can tell a deletion from a normal exit.
     */
    public static final int RESULT_CODE_DELETE_MF = 1;

    public NBSTraceUnit _nbs_trace;

    private TextView titleTV;
    private TextView allMemberNumTV;
    private ProgressBar progressBar;

    private View memberAddBar;
    private RelativeLayout allMemberRL;
    private SlideAndDragListView listView;

    private CommonEditText nameEdt;
    private TextView quitMfBtn;
    private TextView archiveBtn;
    private TextView transManagerBtn;

    /**
     * Call id of the queryMfMembers request; onMFMembersLoad ignores results with any other id.
     */
    private int mfMemberLoadCallId;
    /**
     * Built from the manager id and the current user id; sorts both the initial member list and
     * members added later.
     */
    private MemberListComparator memberListComparator;
    private MemberListAdapter adapter;

    /**
     * Manifest taken from the intent; its mfName, isArchived and managerId fields are changed in
     * place by onMfPropUpdate.
     */
    private Manifest mf;
    private Context context;
    /**
     * Current user id, read once from CacheManager in initData.
     */
    private long userId;
    /**
     * Call id of the last delete started from the slide menu; onMfMemDel shows the undo snackbar
     * only when the ids match.
     */
    private int delMfMemberCallId;

    /**
     * Ids of the manifest's members. It is null until the first load or add, and belongsToList
     * returns false while it is null. Every caller sets it before calling resetMemberCount, which
     * reads its length.
     */
    private long[] memberIds;
    /**
     * Call id of the latest addMfMember request, from the picker or from undo; only a matching
     * onMfMemAdd fetches the new members' details.
     */
    private int memberAddCallId;
    /**
     * Whether the current user manages the manifest; set in initData and recomputed in
     * onManagerUpdate.
     */
    private boolean isMfManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_setting);
        LogUtil.i(TAG, "onCreate");
        this.context = this;

        // initView must run before initData, because initData's update helpers set the state of
        // the views that initView looks up.
        initToolBar();
        initView();
        initData();

        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(toolbar);
        titleTV = (TextView) toolbar.findViewById(R.id.ts_common_title_tv);
        titleTV.setText(getString(R.string.ts_task_list_setting));

        // The navigation button goes through onBackPressed, so a changed name is saved there as
        // well.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initView() {
        initListView();

        memberAddBar = (View) findViewById(R.id.ts_task_setting_add_member);
        allMemberRL = (RelativeLayout) findViewById(R.id.ts_task_setting_all_member);
        allMemberNumTV = (TextView) findViewById(R.id.ts_task_setting_all_member_num);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        nameEdt = (CommonEditText) findViewById(R.id.ts_task_setting_name);
        quitMfBtn = (TextView) findViewById(R.id.ts_task_setting_quit);
        transManagerBtn = (TextView) findViewById(R.id.ts_mf_transfer_manager_btn);
        archiveBtn = (TextView) findViewById(R.id.ts_mf_archive_btn);

        memberAddBar.setOnClickListener(this);
        allMemberRL.setOnClickListener(this);
        quitMfBtn.setOnClickListener(this);
        transManagerBtn.setOnClickListener(this);
        archiveBtn.setOnClickListener(this);
        nameEdt.setOnTextChangedListener(this);
    }

    /**
     * Sets up a single right-side delete item, 80dp wide, as the slide menu for member rows;
     * canSlide decides which rows can open it.
     */
    private void initListView() {
        listView = (SlideAndDragListView) findViewById(R.id.listview);
        listView.setCanWrapContent(true);
        Menu menu = new Menu(true, false, 0);
        MenuItem delItem = new MenuItem.Builder()
                .setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
                .setBackground(new ColorDrawable(getResources().getColor(R.color.ts_item_menu_delete_bg)))
                .setText(getString(R.string.ts_common_delete))
                .setTextColor(Color.WHITE)
                .setTextSize(11)
                .setWidth(DimenUtil.dip2px(this, 80))
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .build();
        menu.addItem(delItem);
        listView.setMenu(menu);
        listView.setOnMenuItemClickListener(this);
        listView.setOnSlideListener(this);
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {

    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {

    }

    // 条件：1、非完成 2、创建者本人 3、非当前用户
    @Override
    public boolean canSlide(View view, View parentView, int position, int direction) {
        // The library's position counts header rows. Subtracting them gives the adapter index:
        // with one header, position 1 maps to item 0.
        position = position - listView.getHeaderViewsCount();
        Member m = adapter.getItem(position);
        // A row slides only if it holds a member, the manifest is not archived, the current user
        // is the manager and the row is not the current user.
        return null != m && !mf.isArchived && userId == mf.getManagerId() && userId != m.userId;
    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        switch (direction) {
            case MenuItem.DIRECTION_RIGHT: {
                // The call id is kept so that onMfMemDel shows the undo snackbar only for deletes
                // made from this screen, not for removals from elsewhere.
                delMfMemberCallId = ServiceFactory.instance().getManifestService().delMfMember(mf.uid, adapter.getItem(itemPosition).userId);
                break;
            }
            default:
                break;
        }

        return Menu.ITEM_SCROLL_BACK;
    }

    private void initData() {
        // The intent must carry the manifest under "extra_manifest"; the lines below dereference
        // it at once.
        mf = getIntent().getParcelableExtra("extra_manifest");
        userId = CacheManager.instance().getUserId();
        memberListComparator = new MemberListComparator(mf.getManagerId(), userId);
        isMfManager = userId == mf.getManagerId();

        // Manager state is applied before archive state. onManagerUpdate shows transManagerBtn for
        // managers, and onArchiveUpdate then greys it out and makes it unclickable when the
        // manifest is archived.
        onManagerUpdate(mf.getManagerId());
        onArchiveUpdate(mf.isArchived);
        onMfNameUpdate(mf.mfName);

        // 获取MF member列表
        mfMemberLoadCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mf.uid);

        // The adapter holds the manifest and starts empty; rows arrive in onMFMembersLoad when the
        // query above answers.
        adapter = new MemberListAdapter(this, mf);
        adapter.setShowCount(MAX_SHOW_COUNT);
        listView.setAdapter(adapter);
    }

    /**
     * When archived, the add bar is hidden and the name is locked; the delete button stays only
     * for managers, and the transfer button is greyed and unclickable. When not archived, all of
     * these are active again. The archive button's text switches between archive and
     * cancel-archive because onClick uses the same button for both.
     */
    private void onArchiveUpdate(boolean isArchived) {
        if (isArchived) {
            if (isMfManager) {
                transManagerBtn.setVisibility(View.VISIBLE);
                transManagerBtn.setTextColor(getResources().getColor(R.color.ts_common_hint_color));
                transManagerBtn.setClickable(false);
            } else {
                transManagerBtn.setVisibility(View.GONE);
            }
            memberAddBar.setVisibility(View.GONE);
            archiveBtn.setText(getString(R.string.ts_mf_cancel_archive_title));
            quitMfBtn.setVisibility(isMfManager ? View.VISIBLE : View.GONE);
            nameEdt.setEnabled(false);
            nameEdt.setTextColor(getResources().getColor(R.color.ts_common_hint_color));
        } else {
            if (isMfManager) {
                transManagerBtn.setVisibility(View.VISIBLE);
                transManagerBtn.setTextColor(getResources().getColor(R.color.ts_common_title_color));
                transManagerBtn.setClickable(true);
            } else {
                transManagerBtn.setVisibility(View.GONE);
            }
            memberAddBar.setVisibility(View.VISIBLE);
            archiveBtn.setText(getString(R.string.ts_mf_archive_title));
            quitMfBtn.setVisibility(View.VISIBLE);
            nameEdt.setEnabled(true);
            nameEdt.setTextColor(getResources().getColor(R.color.ts_common_title_color));
        }
    }

    /**
     * Recomputes isMfManager against the cached user id. Managers get the delete label plus the
     * transfer and archive buttons; other users get the quit label and those buttons are hidden.
     * On the first call from initData the adapter is still null, so the refresh is skipped; later
     * calls redraw the rows for the new manager.
     */
    private void onManagerUpdate(long managerId) {
        isMfManager = managerId == CacheManager.instance().getUserId();
        if (isMfManager) {
            quitMfBtn.setText(getString(R.string.ts_task_list_setting_delete_mf));
            transManagerBtn.setVisibility(View.VISIBLE);
            archiveBtn.setVisibility(View.VISIBLE);
        } else {
            quitMfBtn.setText(getString(R.string.ts_task_list_setting_quit_mf));
            transManagerBtn.setVisibility(View.GONE);
            archiveBtn.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onMfNameUpdate(String mfName) {
        nameEdt.setText(mfName);
    }

    /**
     * Registers with both the manifest and the member listener; unregisterEvent in onDestroy
     * undoes both.
     */
    private void registerEvent() {
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.ts_task_setting_add_member) {
            // Passes the current memberIds to the picker, which may still be null if the member
            // load has not answered yet.
            UCExtAPI.instance().selectContacter(context, REQUEST_CODE_SELECT_MEMBER, memberIds);
        } else if (v.getId() == R.id.ts_task_setting_all_member) {
            viewAllMembers();
        } else if (v.getId() == R.id.ts_task_setting_quit) {
            // The same button deletes the manifest for the manager and quits it for anyone else.
            if (isMfManager) {
                showDeleteMFDialog();
            } else {
                showExitMFDialog();
            }
        } else if (v.getId() == R.id.ts_mf_transfer_manager_btn) {
            transferManager();
        } else if (v.getId() == R.id.ts_mf_archive_btn) {
            // Undoing an archive needs no confirmation, while archiving asks through a dialog. In
            // both cases the screen changes only when onMfPropUpdate later reports action 20.
            if (mf.isArchived) {
                ServiceFactory.instance().getManifestService().undoMfArchive(mf.uid);
            } else {
                showArchiveMFDialog();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        LogUtil.d(TAG, "mf name text changed: %s", text.toString());
        // Length is measured by TxtUtil.getChineseLength. Text measuring 41 is cut back to 40
        // through subStringChinese and a popup explains the limit. The name is only sent to the
        // service in onBackPressed.
        int MAX_LENGTH = 40;
        int wordLen = TxtUtil.getChineseLength(text.toString());
        if (wordLen > MAX_LENGTH) {
            nameEdt.setText(TxtUtil.subStringChinese(text.toString(), 40));
            DialogUtil.showRectanglePopupMsg(this, nameEdt, getString(R.string.ts_mf_name_too_long_error, MAX_LENGTH), 5, false);
        }
    }


    /**
     * 查看所有成员
     */
    private void viewAllMembers() {
        Intent intent = new Intent(this, MFMemberListActivity.class);
        // The member list screen receives the same manifest extra, so it can query the same uid.
        intent.putExtra("extra_manifest", mf);
        startActivity(intent);
    }

    /**
     * 转让管理权
     */
    private void transferManager() {
        Intent acIntent = new Intent(this, MFTransferManagerActivity.class);
        acIntent.putExtra("extra_mfmem_select_type", 2);
        acIntent.putExtra("extra_manifest", mf);
        acIntent.putExtra("extra_ui_title", getString(R.string.ts_mf_transfer_manager_label));
        acIntent.putExtra("extra_select_support_organization", true);
        acIntent.putExtra("extra_show_no_assign", false);
        acIntent.putExtra("extra_multi_select", false);
        acIntent.putExtra("extra_single_select_return", true);
        acIntent.putExtra("extra_show_me", true);

        // The current manager is sent as the preselected member of the single-select picker.
        Member selectedMem = CacheManager.instance().getMember(mf.getManagerId());
        acIntent.putExtra("extra_member", selectedMem);

        // Request code 32 matches the case in onActivityResult that reads the chosen member back.
        startActivityForResult(acIntent, 32);
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> message) {
        // Failures are only logged, and deletes of other manifests are ignored. A matching delete
        // returns RESULT_CODE_DELETE_MF and closes the screen.
        if (!message.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, message.getCode());
            return;
        }
        if (!mf.uid.equals(message.getData())) {
            return;
        }
        setResult(RESULT_CODE_DELETE_MF);
        finish();
    }


    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> message) {
        // The uid is compared as a string. Any add to this manifest updates memberIds and the
        // count, even one started elsewhere.
        if (message.isOK() && String.valueOf(mf.uid).equals(message.getData().uid)) {
            if (memberIds == null) {
                memberIds = message.getData().value;
            } else {
                memberIds = NumberUtil.merge(memberIds, message.getData().value);
            }
            resetMemberCount();

            // Only this screen's own add fetches member details. The result arrives in
            // onMemberListLoad, where belongsToList filters it.
            if (callId == memberAddCallId) {
                ServiceFactory.instance().getMemberService().getMembers(message.getData().value);
            }
        }
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> message) {
        if (!message.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, message.getCode());
            return;
        }

        // Kept final so the undo listener below can capture the removed member id.
        final MfMemRelation res = message.getData();
        if (mf.uid.equals(res.mfUid)) {
            // If the current user was removed, the screen closes; otherwise the row is removed and
            // memberIds is rebuilt from the adapter, so both hold the same ids.
            if (userId == res.memberId) {
                finish();
            } else {
                adapter.removeMemberById(res.memberId);
                memberIds = new long[adapter.getData().size()];
                for (int i = 0; i < memberIds.length; i++) {
                    memberIds[i] = ((Member) adapter.getData().get(i)).userId;
                }
                resetMemberCount();
                // Undo re-adds the same member with addMfMember and records memberAddCallId, so
                // onMfMemAdd fetches the member and onMemberListLoad puts the row back.
                if (callId == delMfMemberCallId) {
                    SnackBarUtil.showDelSnackBar((Activity) context, getString(R.string.ts_task_detail_delete_member_hint),
                            getString(R.string.ts_common_action_undo_title), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NBSActionInstrumentation.onClickEventEnter(view, this);
                                    long[] memIds = new long[]{res.memberId};
                                    memberAddCallId = ServiceFactory.instance().getManifestService().addMfMember(MFSettingActivity.this.mf.uid, memIds);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> message) {
        if (!message.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, message.getCode());
            return;
        }

        MfMemRelation res = message.getData();
        if (mf.uid.equals(res.mfUid)) {
            if (userId == res.memberId) {
                finish();
            } else {
                adapter.removeMemberById(res.memberId);
                memberIds = new long[adapter.getData().size()];
                for (int i = 0; i < memberIds.length; i++) {
                    memberIds[i] = ((Member) adapter.getData().get(i)).userId;
                }
                resetMemberCount();
            }
        }
    }

    @Override
    public void onMFMembersLoad(int callId, ReturnData<List<Member>> message) {
        if (callId == mfMemberLoadCallId) {
            // The progress bar is hidden whether the load succeeded or failed.
            progressBar.setVisibility(View.GONE);
            if (!message.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, message.getCode());
                ErrHandler.toastTimeout(context);
            } else {
                // memberIds is taken in server order before the sort. The sorted list is then
                // appended to the adapter's data, which is empty at this point unless
                // onMemberListLoad added rows first.
                memberIds = new long[message.getData().size()];
                for (int i = 0; i < memberIds.length; i++) {
                    memberIds[i] = message.getData().get(i).userId;
                }
                Collections.sort(message.getData(), memberListComparator);
                adapter.getData().addAll(message.getData());
                adapter.notifyDataSetChanged();
                resetMemberCount();
            }
        }
    }

    @Override
    public void onMemberListLoad(int callId, ReturnData<List<Member>> message) {
        if (!message.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, message.getCode());
            ErrHandler.toastTimeout(context);
        } else {
            List<Member> members = new ArrayList<Member>();
            for (Member m : message.getData()) {
                if (belongsToList(m)) {
                    members.add(m);
                }
            }
            adapter.getData().addAll(members);
            Collections.sort(adapter.getData(), memberListComparator);
            // While the adapter is filtering, the new members also go into its temp list, which is
            // sorted the same way so both lists stay in step.
            if (adapter.isFilter()) {
                adapter.getTempData().addAll(members);
                Collections.sort(adapter.getTempData(), memberListComparator);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMfPropUpdate(int callId, ReturnData<UpdateReturnValue> message) {
        if (!message.isOK()) {
            LogUtil.w(TAG, "invalid mf property update result: %d", message.getCode());
            return;
        }

        UpdateReturnValue ret = message.getData();
        // ret.uid is compared in string form with this manifest's uid, and updates for other
        // manifests are ignored.
        if (String.valueOf(ret.uid).equals(mf.uid)) {
            switch (ret.action) {
                // name updated
                case 3: {
                    mf.mfName = (String) ret.value;
                    onMfNameUpdate(mf.mfName);
                    break;
                }

                // archive state updated
                case 20: {
                    mf.isArchived = (boolean) ret.value;
                    onArchiveUpdate(mf.isArchived);
                    break;
                }

                // manager updated
                case 22: {
                    // The value is cast to long only after this type check; a value of any other
                    // type is logged and dropped, and the manager stays unchanged.
                    if (!(ret.value instanceof Long)) {
                        LogUtil.w(TAG, "invalid return value for action: %d, val: %s", ret.action, ret.value);
                        break;
                    }

                    mf.managerId = (long) ret.value;
                    onManagerUpdate(mf.managerId);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onMfUpdate(int callId, ReturnData<Manifest> message) {
    }

    /**
     * Returns early when there is no data, such as when the picker is cancelled. resultCode is not
     * checked, so any non-null data is processed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null == data) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_SELECT_MEMBER: {
                // 选择的成员不存在，直接退出
                int[] userIds = data.getIntArrayExtra("extra_userid_list");
                if (userIds == null || userIds.length <= 0) {
                    return;
                }

                memberAddCallId = ServiceFactory.instance().getManifestService().addMfMember(mf.uid, NumberUtil.intToLong(userIds));
                break;
            }

            // result of the transfer manager screen
            case 32: {
                // The chosen member becomes the new manager through transferMfManagement; the
                // buttons change only when onMfPropUpdate reports action 22.
                Member manager = data.getParcelableExtra("extra_member");
                if (null == manager) {
                    LogUtil.e(TAG, "Manager info miss from transfer manager");
                    break;
                }
                LogUtil.i(TAG, "Set new manager " + manager.userId);
                ServiceFactory.instance().getManifestService().transferMfManagement(mf.uid, manager.userId);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * True only when m is non-null, its userId is in memberIds and no adapter row has that id yet.
     * Example: with memberIds {5, 7} and a row for 5, member 7 gives true, while 5 and 9 give
     * false.
     */
    private boolean belongsToList(Member m) {
        if (m == null || memberIds == null) {
            return false;
        }
        boolean inMf = false;
        for (long id : memberIds) {
            if (id == m.userId) {
                inMf = true;
                break;
            }
        }
        if (!inMf) {
            return false;
        }
        for (Object o : adapter.getData()) {
            if (((Member) o).userId == m.userId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows memberIds.length rather than the adapter size.
     */
    private void resetMemberCount() {
        allMemberNumTV.setText(getResources().getString(R.string.ts_task_list_setting_all_member_number, memberIds.length));
    }

    /**
     * Confirming sends mfMemberQuit; cancelling does nothing. The result arrives in onMfMemQuit
     * with the current user's id, which finishes the screen.
     */
    private void showExitMFDialog() {
        DialogUtil.showAlertMessage("", getString(R.string.ts_task_list_setting_quit_mf_hint),
                getString(R.string.ts_common_confirm), getString(R.string.ts_common_cancel), R.color.red,
                R.color.base_text_color_greyish, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServiceFactory.instance().getMfService().mfMemberQuit(mf.uid);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);
    }

    /**
     * Confirming sends deleteMf; onManifestDelete then returns RESULT_CODE_DELETE_MF and finishes
     * the screen.
     */
    private void showDeleteMFDialog() {
        DialogUtil.showAlertMessage("", getString(R.string.ts_task_list_setting_delete_mf_hint),
                getString(R.string.ts_common_delete), getString(R.string.ts_common_cancel), R.color.red,
                R.color.base_text_color_greyish, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServiceFactory.instance().getMfService().deleteMf(mf.uid);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);
    }

    /**
     * Confirming sends archiveMf; the screen switches to its archived state when onMfPropUpdate
     * reports action 20.
     */
    private void showArchiveMFDialog() {
        DialogUtil.showAlertMessage("", getString(R.string.ts_mf_archive_prompt_msg),
                getString(R.string.ts_common_confirm), getString(R.string.ts_common_cancel),
                R.color.base_text_color_ok_blue, R.color.base_text_color_greyish, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ServiceFactory.instance().getMfService().archiveMf(mf.uid);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);
    }

    @Override
    public void onBackPressed() {
        // The name is saved only when leaving, and only if the trimmed text is non-empty and
        // differs from mf.mfName; an emptied field keeps the old name. mf.mfName itself changes
        // only when action 3 arrives.
        String mfName = nameEdt.getText().toString().trim();
        if (!mfName.equals(mf.mfName) && !TextUtils.isEmpty(mfName)) {
            ServiceFactory.instance().getManifestService().updateMfName(mf.uid, mfName);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");

        // Unregistering before the superclass teardown stops the services from calling back into a
        // destroyed activity.
        unregisterEvent();
        super.onDestroy();
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass behaviour with NBS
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
