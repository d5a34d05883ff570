/*
 * Shows the current user's role in one library and which five file actions it allows: preview,
 * download, edit (upload), delete and share. onCreate loads the mount by the "mount_id" extra from
 * MountDataBaseManager, looks up the views, then resolves the role. For a mount with entId 0, the
 * role name and permissions come from the cached enterprise role list, keyed by the mount type.
 * Otherwise the first entry of the mount's role array picks the role, with -1 meaning owner with
 * every permission. bindRoleView then colors each action's label and shows or hides its check
 * icon.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * Lib的权限（所有者 读写删除 分享权限）
 */

@NBSInstrumented
public class LibPermissionActivity extends BaseActionBarActivity {

    public NBSTraceUnit _nbs_trace;

    /**
     * Filled in place by getMount; all role resolution reads from it.
     */
    private CompareMount mCompareMount;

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

    private TextView mTv_LibRole;

    private String mRole;

    private PropertyData mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_role);
        setTitle(R.string.lib_setting_role_text);

        // Defaults to 0 when the extra is missing.
        int mountId = getIntent().getIntExtra("mount_id", 0);

        mCompareMount = new CompareMount();
        MountDataBaseManager.getInstance().getMount(mountId, mCompareMount);
        // Must come before initRole, which writes into these views.
        initView();
        initRole();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    //在这里获取并配置权限
    private void initRole() {
        // Stays empty when no role matches, so the role label is then blank.
        String role = "";

        // entId 0 takes the cached role list; any other value uses the role array and the
        // enterprise's stored roles.
        if (mCompareMount.getEntId() == 0){

            int mType = mCompareMount.getType();
            EntRoleListData entRoleDataList = YKUtilOffline.getCacheEntRoleDataList();
            // With no cached list, nothing is bound and the permission rows keep their layout
            // state.
            if (entRoleDataList != null&&entRoleDataList.getList() != null){
                SparseArray<String> roleMapName = entRoleDataList.generateRoleMapName();
                // Both maps are keyed by the mount type, so the name and the permissions come from
                // the same role entry.
                role = roleMapName.get(mType);
                SparseArray<EntRoleData> roleMap = entRoleDataList.generateRoleMap();
                EntRoleData entRoleData = roleMap.get(mType);
                // A type missing from the role map still sets the name if the name map has it, but
                // leaves the permission rows untouched.
                if (entRoleData != null) {
                    PropertyData propertyData = entRoleData.getPropertyData();
                    bindRoleView(propertyData);
                }
            }
        }else {
            // Only the first role id is used, so the role array must have at least one element.
            int roleId = (int) mCompareMount.getRoleArr().get(0);
            PropertyData pro = new PropertyData();
            //如果没有进行角色的配置，默认是所有者
            if (roleId==-1){
                role = getString(R.string.lib_setting_owner_text);
                pro.setFileDelete(true);
                pro.setFileLink(true);
                pro.setFilePreview(true);
                pro.setFileRead(true);
                pro.setFileWrite(true);
            }else {
                ArrayList<EntRoleData> roleDatas = MountDataBaseManager.getInstance().getRoleDatasFromEnt(mCompareMount.getEntId());
                // Linear search by id through the enterprise's roles; the first match supplies the
                // name and permissions. If none matches, the freshly created PropertyData is bound
                // and the label stays blank.
                for (EntRoleData entRoleData : roleDatas) {
                    if (roleId==entRoleData.getId()){
                        role = entRoleData.getName();
                        pro = entRoleData.getPropertyData();
                        break;
                    }
                }
            }
            // In this branch the permission rows are always bound, whichever path set pro.
            bindRoleView(pro);
        }

        mTv_LibRole.setText(role);
    }

    /**
     * Maps each permission flag to one row: preview to isFilePreview, download to isFileRead, edit
     * to isFileWrite, delete to isFileDelete and share to isFileLink. pro must be non-null.
     */
    private void bindRoleView(PropertyData pro) {
        //预览
        if (pro.isFilePreview()){
            // A granted action gets its label in color_2 and a visible icon. Denied rows use
            // color_9 and GONE, so the icon also gives up its space.
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_2));
            mPreView_ic.setVisibility(View.VISIBLE);
        }else {
            mPreView_tv.setTextColor(getResources().getColor(R.color.color_9));
            mPreView_ic.setVisibility(View.GONE);
        }

        //下载
        if (pro.isFileRead()){
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDownLoad_ic.setVisibility(View.VISIBLE);
        }else {
            mDownLoad_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDownLoad_ic.setVisibility(View.GONE);
        }

        //编辑（上传）
        if (pro.isFileWrite()){
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_2));
            mEditor_ic.setVisibility(View.VISIBLE);
        }else {
            mEditor_tv.setTextColor(getResources().getColor(R.color.color_9));
            mEditor_ic.setVisibility(View.GONE);
        }

        //删除
        if (pro.isFileDelete()){
            mDel_tv.setTextColor(getResources().getColor(R.color.color_2));
            mDel_ic.setVisibility(View.VISIBLE);
        }else {
            mDel_tv.setTextColor(getResources().getColor(R.color.color_9));
            mDel_ic.setVisibility(View.GONE);
        }

        //共享
        if (pro.isFileLink()){
            mLink_tv.setTextColor(getResources().getColor(R.color.color_2));
            mLink_ic.setVisibility(View.VISIBLE);
        }else {
            mLink_tv.setTextColor(getResources().getColor(R.color.color_9));
            mLink_ic.setVisibility(View.GONE);
        }
    }

    /**
     * Only looks up views; text and state come later from initRole.
     */
    private void initView() {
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
        // Reports the start to the app state monitor before the superclass runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Reports the stop to the app state monitor, then lets the superclass stop.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
