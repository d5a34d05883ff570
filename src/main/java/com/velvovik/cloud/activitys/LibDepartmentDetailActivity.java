/*
 * Shows one library group: its name, its member count, its role, and the five file permissions
 * that role grants. A manager can change the group's role or remove the group. onCreate reads the
 * group and mount id from the intent, then loads the mount from the local database to get the org
 * id and library permissions. It also loads the enterprise roles. bindView then matches roleId
 * against those roles to fill mPermission and the labels. A role change goes through
 * RoleSelectedActivity, onActivityResult and a request answered in onReceivedData. Removal uses
 * its own listener and finishes the activity, and both successes set RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.RelativeGroupData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class LibDepartmentDetailActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    private int mMountId;
    private int mOrgId;
    private PropertyData mLibPermissions;  //该图书馆用户的权限

    /**
     * Roles of the group's enterprise; stays null when the group's enterprise id is not above
     * zero, which leaves the role unresolved.
     */
    private ArrayList<EntRoleData> mEntRoles;
    private GroupData mGroupData;
    /**
     * Permissions of the matched role; starts as an empty PropertyData so initPermissionView has
     * an object even when no role matches.
     */
    private PropertyData mPermission;
    /**
     * Role of the group; taken from the group data, then overwritten by a role pick before the
     * change request is sent.
     */
    private int roleId;
    /**
     * Stays empty when no role matches, which shows the no-role text.
     */
    private String roleName = "";


    private ImageView mIv_groupPic;
    private TextView mTv_groupName;
    private TextView mTv_count;
    private TextView mTv_LibRole;

    private TextView mPreView_tv, mDownLoad_tv, mEditor_tv, mDel_tv, mLink_tv;
    private ImageView mPreView_ic, mDownLoad_ic, mEditor_ic, mDel_ic, mLink_ic;
    private AsyncTask mDelLibGroupTask;
    private AsyncTask mGroupRoleChangeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lib_department_detail_title);
        setContentView(R.layout.activity_lib_member_detail);

        mGroupData = (GroupData) getIntent().getParcelableExtra("group_data");
        mMountId = getIntent().getIntExtra("mount_id", 0);
        CompareMount mCompareMount = new CompareMount();
        // getMount fills the passed CompareMount, and its org id and permissions are read from it
        // right after.
        MountDataBaseManager.getInstance().getMount(mMountId, mCompareMount);
        mOrgId = mCompareMount.getOrgId();
        mLibPermissions = mCompareMount.getPropertyData();
        mPermission = new PropertyData();
        roleId = mGroupData.getRoleId();
        if (mGroupData.getEntId() > 0) {
            mEntRoles = MountDataBaseManager.getInstance().getRoleDatasFromEnt(this.mGroupData.getEntId());
        }
        initView();
        bindView();
    }

    private void initView() {
        mIv_groupPic = (ImageView) findViewById(R.id.member_avatar);
        mTv_groupName = (TextView) findViewById(R.id.member_name);
        mTv_count = (TextView) findViewById(R.id.member_accont);
        mTv_LibRole = (TextView) findViewById(R.id.tv_lib_setting_role);
        mPreView_tv = (TextView) findViewById(R.id.tv_lib_setting_role_preview);
        mDownLoad_tv = (TextView) findViewById(R.id.tv_lib_setting_role_download);
        mEditor_tv = (TextView) findViewById(R.id.tv_lib_setting_role_editor);
        mDel_tv = (TextView) findViewById(R.id.tv_lib_setting_role_del);
        mLink_tv = (TextView) findViewById(R.id.tv_lib_setting_role_link);
        mPreView_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_preview);
        mDownLoad_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_download);
        mEditor_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_editor);
        mDel_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_del);
        mLink_ic = (ImageView) findViewById(R.id.iv_lib_setting_role_link);
    }

    private void bindView() {
        mTv_groupName.setText(mGroupData.getName());
        mIv_groupPic.setImageResource(R.drawable.department_head_icon);
        int memberCount;
        // A group id of 0 takes the count from its enterprise record. For example, an id 0 group
        // of enterprise 5 shows enterprise 5's member count, while any other id shows the group's
        // own count.
        if (mGroupData.getId() == 0) {
            EntData data = MountDataBaseManager.getInstance().getEntDataFromEntId(mGroupData.getEntId());
            memberCount = data.getMemberCount();
        } else {
            memberCount = mGroupData.getCount();
        }
        // The count is formatted into the library_child_member_count string as its only argument.
        mTv_count.setText(String.format(getResources().getString(R.string.library_child_member_count), memberCount));
        // roles are only loaded for groups that belong to an enterprise
        if (mEntRoles != null) {
            // The first role whose id equals roleId supplies both the name and the permissions;
            // when none matches, the earlier values are kept.
            for (EntRoleData roleData : mEntRoles) {
                if (roleData.getId() == roleId) {
                    roleName = roleData.getName();
                    mPermission = roleData.getPropertyData();
                    break;
                }
            }
        }
        if(TextUtils.isEmpty(roleName)){
            mTv_LibRole.setText(R.string.lib_member_no_role);
        }else{
            mTv_LibRole.setText(roleName);
        }

        initPermissionView();
        // Rebuilds the options menu so that canManageDepartment is checked again after each bind.
        supportInvalidateOptionsMenu();
    }

    /**
     * Each of the five flags gives its label color_2 and shows its icon when granted; otherwise
     * the label gets color_9 and the icon is GONE, taking no space. The pairs are preview, read as
     * download, write as editor, delete, and link.
     */
    private void initPermissionView() {
        if (mPermission.isFilePreview()) {
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_2));
            mPreView_ic.setVisibility(View.VISIBLE);
        } else {
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_9));
            mPreView_ic.setVisibility(View.GONE);
        }
        if (mPermission.isFileRead()) {
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDownLoad_ic.setVisibility(View.VISIBLE);
        } else {
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDownLoad_ic.setVisibility(View.GONE);
        }
        if (mPermission.isFileWrite()) {
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_2));
            mEditor_ic.setVisibility(View.VISIBLE);
        } else {
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_9));
            mEditor_ic.setVisibility(View.GONE);
        }
        if (mPermission.isFileDelete()) {
            mDel_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDel_ic.setVisibility(View.VISIBLE);
        } else {
            mDel_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDel_ic.setVisibility(View.GONE);
        }
        if (mPermission.isFileLink()) {
            mLink_tv.setTextColor(getResources().getColor(R.color.color_2));
            mLink_ic.setVisibility(View.VISIBLE);
        } else {
            mLink_tv.setTextColor(getResources().getColor(R.color.color_9));
            mLink_ic.setVisibility(View.GONE);
        }
    }

    /**
     * Management rights come from the user's permissions on the library mount, not from the
     * group's role permissions in mPermission.
     */
    private boolean canManageDepartment() {
        return mLibPermissions.isEntOrg();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_department_detail, menu);
        MenuItem optionsItem = menu.findItem(R.id.menu_department_detail_options);
        // Users without the library's enterprise-org right get no options entry.
        optionsItem.setVisible(canManageDepartment());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int itemId = item.getItemId();
        if (itemId == R.id.lib_department_modify) {

            // The role list is handed to the picker, which returns the chosen index as
            // role_selected_item.
            Intent intentRole = new Intent(this,RoleSelectedActivity.class);
            intentRole.putExtra("role_datas",mEntRoles);
            startActivityForResult(intentRole,Constants.REQUESTCODE_ROLE_SELECTED_RESULT);

        } else if (itemId == R.id.lib_department_remove) {
            delLibGroup();
        }
        // The superclass still sees every item, whether handled above or not.
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case Constants.REQUESTCODE_ROLE_SELECTED_RESULT:
                if(resultCode == RESULT_OK){
                    // -1 is the default when no index comes back; a valid index picks from
                    // mEntRoles, so the order must match the list the picker was given.
                    int position = data.getIntExtra("role_selected_item",-1);
                    if(position> -1){
                        // roleId is updated before the request so that onReceivedData can store it
                        // in the cache and display it.
                        roleId = mEntRoles.get(position).getId();
                        UtilDialog.showDialogLoading(this,getString(R.string.lib_setting_dialog_loading),mGroupRoleChangeTask);
                        mGroupRoleChangeTask = YKHttpEngine.getInstance().changeLibraryGroup(this.mGroupData.getEntId(),mOrgId,this.mGroupData.getId(),roleId,this);
                    }
                }
                break;
        }

    }

    /**
     * Removes the group from the library on the server and, on success, from the local member
     * cache, then closes the screen.
     */
    private void delLibGroup() {
        UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDelLibGroupTask);
        // The delete request uses its own listener, so its reply (API_ID_DEL_LIB_GROUP) never
        // reaches this activity's onReceivedData.
        mDelLibGroupTask = YKHttpEngine.getInstance().delLibraryGroup(mGroupData.getEntId(), mOrgId, mGroupData.getId(), new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object object, int errorId) {
                UtilDialog.dismissLoadingDialog(LibDepartmentDetailActivity.this);
                // Network loss is checked before the api id, so it is reported for any reply.
                if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                    UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                } else if (apiId == YKHttpEngine.API_ID_DEL_LIB_GROUP) {
                    if (object != null) {
                        RelativeGroupData data = (RelativeGroupData) object;
                        if (data.getCode() == 200) {
                            // The local cache is updated before leaving. RESULT_OK tells the
                            // caller something changed.
                            MemberDataManager.getInstance().delLibGroup(mGroupData.getEntId(), mMountId, mGroupData.getId());
                            setResult(RESULT_OK);
                            UtilDialog.showNormalToast(R.string.contact_del_successful_toast);
                            finish();
                        } else {
                            UtilDialog.showNormalToast(data.getErrorMsg());
                        }
                    } else {
                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels both pending requests so their replies do not act on a destroyed activity.
        super.onDestroy();
        if(mDelLibGroupTask != null){
            mDelLibGroupTask.cancel(true);
        }
        if(mGroupRoleChangeTask != null){
            mGroupRoleChangeTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        UtilDialog.dismissLoadingDialog(this);
        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_CHANGE_LIB_GROUP) {
            if (object != null) {
                RelativeGroupData data = (RelativeGroupData) object;
                if (data.getCode() == 200) {
                    // The cache is updated with the reply and the new roleId, and bindView then
                    // matches that role again, so the name and permission marks change without a
                    // reload. Unlike removal, the screen stays open.
                    MemberDataManager.getInstance().changeLibGroupRole(data,roleId);
                    setResult(RESULT_OK);
                    bindView();
                    UtilDialog.showNormalToast(R.string.contact_modify_successful_toast);
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
