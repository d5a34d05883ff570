/*
 * Shows one member of a cloud library: avatar, name, account, a disabled marker, a role label and
 * five file-permission indicators. It also lets a manager remove the member, restore them or
 * change their role. onCreate reads the member and mount id from the intent and loads the mount
 * from MountDataBaseManager. For enterprise mounts it also loads the roles, then bindView fills
 * every view. Menu actions start YKHttpEngine requests with this activity as listener, and
 * onReceivedData handles all three replies by updating local data and rebinding. A role picked in
 * RoleSelectedActivity waits in mPendingRoleId until the server confirms it.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.callhelper.MemberSelectHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.RelativeMemberData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.cloud.views.ItemViewBuilder;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

/**
 * 企业库单个成员设置
 */
@NBSInstrumented
public class LibMemberDetailActivity extends BaseActionBarActivity implements HttpEngine.DataListener{
    public NBSTraceUnit _nbs_trace;
    private TextView mTv_userName; // 姓名
    private TextView mTv_account; // 账号
    private ImageView mIv_imagePic;

    /**
     * The member on screen, taken from the "member_data" extra; a recover reply updates its state
     * in place.
     */
    private MemberData mMemberData;
    /**
     * Request handles are kept so each one drives its loading dialog and onDestroy can cancel it.
     */
    private AsyncTask mRemoveLibMemberTask;
    private AsyncTask mRoleChangeTask;
    private AsyncTask mChangeMemberStateTask;
    private TextView mTv_LibRole;
    /**
     * Enterprise id of the mount; only values above 0 load roles, and 0 is treated as a personal
     * mount.
     */
    private int mEntId;
    /**
     * Roles of the enterprise in the order handed to RoleSelectedActivity, so a returned position
     * indexes this list directly.
     */
    private ArrayList<EntRoleData> mEntRoles;
    private ArrayList<String> mRoleNames;
    /**
     * Id of the member's first role; it stays 0 when the member has no roles.
     */
    private int roleId;
    /**
     * Role id sent to the server; it is copied into roleId only after a successful reply.
     */
    private int mPendingRoleId;
    /**
     * An empty value makes initRoleView show the "no role" text.
     */
    private String roleName = "";
    /**
     * True when the member is the mount's owner; the owner gets every permission and is refused
     * modify and remove.
     */
    boolean isLibOwner;

    private CompareMount mCompareMount;
    /**
     * Mount-level permissions; they fill the indicators on personal mounts, and their isEntOrg
     * flag gates member management.
     */
    private PropertyData mLibPermissions;
    private MemberSelectHelper mMemberSelectHelper;
    private int mMountId;
    private TextView mPreView_tv;
    private TextView mDownLoad_tv;
    private TextView mEditor_tv;
    private TextView mDel_tv;
    private TextView mLink_tv;
    private ImageView mPreView_ic;
    private ImageView mDownLoad_ic;
    private ImageView mEditor_ic;
    private ImageView mDel_ic;
    private ImageView mLink_ic;
    /**
     * Effective permissions of the member's role; they stay at PropertyData defaults until
     * initRoleData replaces or fills them.
     */
    private PropertyData mPermission;
    private LinearLayout mContent_ll;
    private View mRl_memberInfo;
    private ImageView mIv_disableIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_member_detail);
        setTitle(R.string.lib_member_detail_title);

        // Every later step dereferences this member, so callers must supply this extra.
        mMemberData = getIntent().getParcelableExtra("member_data");

        mMountId = getIntent().getIntExtra("mount_id", 0);
        mCompareMount = new CompareMount();
        // getMount fills mCompareMount in place; an absent "mount_id" extra looks up id 0.
        MountDataBaseManager.getInstance().getMount(mMountId, mCompareMount);
        mLibPermissions = mCompareMount.getPropertyData();

        mEntId = mCompareMount.getEntId();
        //文件权限
        mPermission = new PropertyData();

        // Start with empty lists so personal mounts still hand non-null lists to the menu and role
        // picker.
        mEntRoles = new ArrayList<>();
        mRoleNames = new ArrayList<>();

        // Views must be found before bindView writes to them.
        initView();

        if(mEntId > 0){
            mEntRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(mEntId);
            // getRoleName reads the mEntRoles field, so it must run after the field is reassigned
            // above.
            mRoleNames = getRoleName(mEntId);
        }

        int libCreatorId = mCompareMount.getOwnerMemerId();
        if (libCreatorId == mMemberData.getMemberId()) {
            isLibOwner = true;
        } else {
            isLibOwner = false;
            // Only the first role drives the label and permissions; further roles are shown as
            // extra rows below.
            if (mMemberData.getRoleArr().size() > 0) {
                roleId = mMemberData.getRoleArr().get(0);
            }
        }
        // bindView must follow the roleId assignment because initRoleData reads it.
        bindView();
        mMemberSelectHelper = new MemberSelectHelper();
        if (mMemberData.getRoleArr().size() > 1) {
            bindMultiRoleView();
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mIv_imagePic = (ImageView) findViewById(R.id.member_avatar); // 头像
        mTv_userName = (TextView) findViewById(R.id.member_name); // 姓名
        mTv_account = (TextView) findViewById(R.id.member_accont); // 账号
        mTv_LibRole = (TextView) findViewById(R.id.tv_lib_setting_role); // 角色
        mPreView_tv = (TextView) findViewById(R.id.tv_lib_setting_role_preview);
        mDownLoad_tv = (TextView)findViewById(R.id.tv_lib_setting_role_download);
        mEditor_tv = (TextView)findViewById(R.id.tv_lib_setting_role_editor);
        mDel_tv = (TextView)findViewById(R.id.tv_lib_setting_role_del);
        mLink_tv = (TextView) findViewById(R.id.tv_lib_setting_role_link);
        mPreView_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_preview);
        mDownLoad_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_download);
        mEditor_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_editor);
        mDel_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_del);
        mLink_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_link);
        mContent_ll = (LinearLayout)findViewById(R.id.role_content_ll);
        mRl_memberInfo = findViewById(R.id.rl_member_detail_pic);
        mIv_disableIcon = (ImageView) findViewById(R.id.member_disable_iv);
    }

    /**
     * For a non-owner, the first role whose id equals roleId gives the name and permissions. If
     * none matches, roleName and mPermission keep whatever they held before. The owner branch
     * ignores roles and grants all five flags.
     */
    private void initRoleData() {
        if (!isLibOwner) {
            for (EntRoleData roleData : mEntRoles) {
                if (roleData.getId() == roleId) {
                    roleName = roleData.getName();
                    mPermission = roleData.getPropertyData();
                    return;
                }
            }
        }else{
            mPermission.setFilePreview(true);
            mPermission.setFileRead(true);
            mPermission.setFileWrite(true);
            mPermission.setFileLink(true);
            mPermission.setFileDelete(true);
            roleName = getString(R.string.lib_setting_owner_text);
        }
    }

    /**
     * Copies role names in list order; the result is empty when entId is not positive.
     */
    private ArrayList<String> getRoleName(int entId) {
        ArrayList<String> list = new ArrayList<>();
        if (entId > 0) {
            for (int i = 0; i < mEntRoles.size(); i++) {
                String itemName = mEntRoles.get(i).getName();
                list.add(itemName);
            }
        }
        return list;
    }

    /**
     * Called again after role and state replies, so it must rebuild every view from current fields
     * rather than append to them.
     */
    private void bindView() {
        // 绑定姓名
        mTv_userName.setText(mMemberData.getName());
        // 绑定账号
        mTv_account.setText(mMemberData.getEmail());
        // 绑定头像
        Picasso.with(this).invalidate(mMemberData.getAvatarUrl());
        ImageLoader.getInstance().loadImage(this, mMemberData, mIv_imagePic);
        //非正常状态显示禁用标志
        if(mMemberData.getState() != 1){
            mRl_memberInfo.setActivated(true);
            mIv_disableIcon.setVisibility(View.VISIBLE);
        }else{
            mRl_memberInfo.setActivated(false);
            mIv_disableIcon.setVisibility(View.GONE);
        }

        // Personal mounts label the member by member type and show mount permissions; enterprise
        // mounts resolve the role.
        if(mCompareMount.getEntId() == 0){
            initMemberType(mMemberData.getMemberType());
            initPermissionView(mLibPermissions);
        }else{
            initRoleView();
        }

        // Rebuilds the menu so the remove and recover items follow the current state.
        this.supportInvalidateOptionsMenu();
    }

    /**
     * Adds one row per role from index 1 onward, because index 0 is already shown in the main role
     * row. Two roles give one extra row, and a single role gives none.
     */
    private void bindMultiRoleView() {
        ItemViewBuilder mSearchViewCreater = new ItemViewBuilder();
        for (int i = 1; i < mMemberData.getRoleArr().size(); i++) {
            View usageView = mSearchViewCreater.create(this, 10, i, mMemberData, null);
            mContent_ll.addView(usageView);
        }
    }

    /**
     * Resolves the role first so roleName and mPermission are current before display.
     */
    private void initRoleView(){
        initRoleData();
        if(TextUtils.isEmpty(roleName)){
            mTv_LibRole.setText(R.string.lib_member_no_role);
        }else{
            mTv_LibRole.setText(roleName);
        }
        initPermissionView(mPermission);
    }

    /**
     * Each of the five flags sets its text to color_2 and shows its icon when granted, or sets
     * color_9 and hides the icon when not. A role with only preview and download shows two icons.
     */
    private void initPermissionView(PropertyData property) {
        if(property.isFilePreview()){
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_2));
            mPreView_ic.setVisibility(View.VISIBLE);
        }else{
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_9));
            mPreView_ic.setVisibility(View.GONE);
        }
        if(property.isFileRead()){
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDownLoad_ic.setVisibility(View.VISIBLE);
        }else{
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDownLoad_ic.setVisibility(View.GONE);
        }
        if(property.isFileWrite()){
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_2));
            mEditor_ic.setVisibility(View.VISIBLE);
        }else{
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_9));
            mEditor_ic.setVisibility(View.GONE);
        }
        if(property.isFileDelete()){
            mDel_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDel_ic.setVisibility(View.VISIBLE);
        }else{
            mDel_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDel_ic.setVisibility(View.GONE);
        }
        if(property.isFileLink()){
            mLink_tv.setTextColor(getResources().getColor(R.color.color_2));
            mLink_ic.setVisibility(View.VISIBLE);
        }else{
            mLink_tv.setTextColor(getResources().getColor(R.color.color_9));
            mLink_ic.setVisibility(View.GONE);
        }
    }
    /**
     * The local roleName shadows the field, so the field is left untouched. If the cache or the
     * key is missing, the label is set from an empty or null name.
     */
    private void initMemberType(int type) {
        String roleName = "";
        EntRoleListData data = YKUtilOffline.getCacheEntRoleDataList();
        if (data != null && data.getList() != null) {
            android.util.SparseArray<String> map = data.generateRoleMapName();
            roleName = map.get(type);
        }
        mTv_LibRole.setText(roleName);
    }

    /**
     * Single gate for every member-management item: the mount's isEntOrg flag.
     */
    private boolean canManageLibraryMember() {
        return mLibPermissions.isEntOrg();
    }
    /**
     * Personal mounts hide the whole options group. Otherwise remove and recover are mutually
     * exclusive by state. For example, state 1 with manage rights shows remove and hides recover,
     * and any other state reverses that.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_member_detail, menu);
        MenuItem allMenu = menu.findItem(R.id.menu_member_detail_options);
        MenuItem removeMenu = menu.findItem(R.id.lib_member_remove);
        MenuItem recoverMenu = menu.findItem(R.id.lib_member_recover);
        MenuItem modifyMenu = menu.findItem(R.id.lib_member_modify);
        boolean isPersonal = mCompareMount.getEntId() == 0;
        if (isPersonal) {
            // 个人云盘
            allMenu.setVisible(false);
        } else {
            allMenu.setVisible(true);
            //状态正常且是企业库 显示删除成员
            removeMenu.setVisible(mMemberData.getState() == 1 &&  canManageLibraryMember());
            //显示恢复成员
            recoverMenu.setVisible(mMemberData.getState() != 1 && canManageLibraryMember() ? true : false);
            //企业库成员设置
            modifyMenu.setVisible(canManageLibraryMember());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each branch only starts work; results arrive in onReceivedData. The superclass is always
     * called afterwards, even when a branch handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int itemId = item.getItemId();
        if (itemId == R.id.lib_member_detail) {
            // Opens the general member screen, flagged as coming from a library.
            Intent intent = new Intent(this, MemberDetailActivity.class);
            intent.putExtra("member_data", mMemberData);
            intent.putExtra("ent_id", mMemberData.getEntId());
            intent.putExtra("member_detail_view_from_library", true);
            startActivity(intent);
        } else if (itemId == R.id.lib_member_modify) {

            // Owner status is checked here because menu visibility does not consider it.
            if (isLibOwner) {
                // 所有者不能修改
                UtilDialog.showNormalToast(R.string.lib_member_operate_warn);
            } else {
                Intent intentRole = new Intent(LibMemberDetailActivity.this, RoleSelectedActivity.class);
                // The same list is indexed by the position returned in onActivityResult.
                intentRole.putExtra("role_datas", mEntRoles);
                startActivityForResult(intentRole, Constants.REQUESTCODE_ROLE_SELECTED_RESULT);
            }

        } else if (itemId == R.id.lib_member_remove) {
            // Removal is refused for the owner and for the logged-in member removing themselves.
            if (isLibOwner) {
                // 所有者不能移除
                UtilDialog.showNormalToast(R.string.lib_member_operate_warn);
            } else if (mMemberData.getMemberId() == YKHttpEngine.getInstance().getMemberId()) {
                // 不可以删除自己
                UtilDialog.showNormalToast(R.string.yk_lib_member_delete_own_tip);
            } else {
                // The member id is sent as a string; the loading dialog is bound to the returned
                // task.
                mRemoveLibMemberTask = YKHttpEngine.getInstance().delLibraryMember(mCompareMount.getOrgId(), mMemberData.getMemberId() + "", this);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mRemoveLibMemberTask);
            }
        } else if (itemId == R.id.lib_member_recover) {
            // Requests state 1, the value bindView treats as normal.
            mChangeMemberStateTask = YKHttpEngine.getInstance().changeLibraryMemberState(mCompareMount.getOrgId(), mMemberData.getMemberId() + "", 1, this);
            UtilDialog.showDialogLoading(this, getString(R.string.tip_is_loading), mChangeMemberStateTask);
        }

        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    /**
     * A missing selection extra yields -1 and sends nothing. The screen is not updated here; it
     * waits for the server reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_ROLE_SELECTED_RESULT:
                if (resultCode == RESULT_OK) {
                    int position = data.getIntExtra("role_selected_item", -1);
                    if (position > -1) {
                        // The position from the role picker indexes mEntRoles, whose order was
                        // passed to that picker.
                        mPendingRoleId = mEntRoles.get(position).getId();
                        mRoleChangeTask = YKHttpEngine.getInstance().changeLibraryMemberRole(mCompareMount.getOrgId(), mMemberData.getMemberId() + "", mPendingRoleId, this);
                        UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mRoleChangeTask);
                    }
                }
                break;
        }
    }

    /**
     * Dismisses the loading dialog for every reply first. For each API, a null object means the
     * server was unreachable, code 200 means success, and any other code shows the server's
     * message.
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errorCode) {
        UtilDialog.dismissLoadingDialog(this);

        // ERROR_NETWORK_UNAVAILABLE is reported for every request, before apiId is checked.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_DEL_LIB_MEMBER) {
            if (object != null) {
                MemberData member = (MemberData) object;
                if (member.getCode() == 200) {
                    // Drops the member from the local cache before recounting, so the stored count
                    // excludes them.
                    MemberDataManager.getInstance().delLibMember(mMemberData);

                    int memberCount = MemberDataManager.getInstance().getLibMemberCount(mMemberData.getEntId(), mCompareMount.getMountId());
                    MountDataBaseManager.getInstance().updateMountMemberCount(mCompareMount.getMountId(), memberCount);

                    // A count of 1 or less triggers a refresh of the library's file list.
                    if (memberCount <= 1) {
                        FileListActivity.notifyLibraryFileList(this, mCompareMount.getMountId());
                    }

                    // RESULT_OK lets the caller reload before this screen closes.
                    setResult(RESULT_OK);
                    UtilDialog.showNormalToast(R.string.contact_del_successful_toast);
                    finish();
                } else {
                    UtilDialog.showNormalToast(member.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_MEMBER_ROLE) {
            if (object != null) {
                RelativeMemberListData relativeMemberListData = (RelativeMemberListData) object;
                if (relativeMemberListData.getCode() == 200) {
                    // RESULT_OK is set only when the reply lists members, but roleId adopts the
                    // pending id on any success.
                    ArrayList<RelativeMemberData> mRelativeListBefore = relativeMemberListData.getList();
                    if (mRelativeListBefore.size() > 0) {
                        setResult(RESULT_OK);
                    }
                    roleId = mPendingRoleId;
                    // Rebinding re-runs initRoleData with the new roleId to refresh label and
                    // permissions.
                    bindView();
                    UtilDialog.showNormalToast(R.string.contact_modify_successful_toast);
                } else {
                    UtilDialog.showNormalToast(relativeMemberListData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }

        } else if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_MEMBER_STATE) {
            if (object != null) {
                RelativeMemberListData relativeMemberListData = (RelativeMemberListData) object;
                if (relativeMemberListData.getCode() == 200) {
                    ArrayList<RelativeMemberData> mRelativeListBefore = relativeMemberListData.getList();
                    if (mRelativeListBefore.size() > 0) {
                        // The first returned entry supplies the new state, which bindView uses for
                        // the disable icon and menu.
                        mMemberData.setState(mRelativeListBefore.get(0).getState());
                        setResult(RESULT_OK);
                        bindView();
                        this.supportInvalidateOptionsMenu();
                    }
                    UtilDialog.showNormalToast(R.string.contact_modify_successful_toast);
                } else {
                    UtilDialog.showNormalToast(relativeMemberListData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }

        }
    }

    /**
     * Cancels any request still referenced, interrupting its thread if it is running.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mRemoveLibMemberTask != null) {
            mRemoveLibMemberTask.cancel(true);
        }
        if (mRoleChangeTask != null) {
            mRoleChangeTask.cancel(true);
        }
        if (mChangeMemberStateTask != null) {
            mChangeMemberStateTask.cancel(true);
        }
    }

    /**
     * This and the remaining lifecycle overrides only wrap the superclass call with NetworkBench
     * timing hooks.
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
