/*
 * Lets the user view and change the folder permissions of one member or one group, then save them
 * to the server. onCreate reads the target, its current permission strings and the folder from the
 * launching intent, and keeps a copy of the starting list as a snapshot. The switch listeners edit
 * the working list and lock dependent switches. The options menu enables OK only when the working
 * list differs from the snapshot. OK sends the list through YKHttpEngine. onReceivedData either
 * stores the new list locally and finishes, or puts the switches back to the snapshot.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FolderPermissionListData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Util;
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
import java.util.Arrays;
import java.util.HashMap;

@NBSInstrumented
public class FolderPermissionsActivity extends BaseActionBarActivity implements HttpEngine.DataListener {
    /**
     * Permission strings kept in the working list and sent to the server as given; FILE_SYNC has
     * no switch of its own and is only read to lock the other switches and to show the tip.
     */
    public final static String FILE_SYNC = "file_sync";
    public final static String FILE_WRITE = "file_write";
    public final static String FILE_READ = "file_read";
    public final static String FILE_LINK = "file_link";
    public final static String FILE_DELETE = "file_delete";
    public final static String FILE_PREVIEW = "file_preview";

    public NBSTraceUnit _nbs_trace;

    ImageView mIv_Avatar;
    TextView mTv_Name;
    TextView mTv_Email;
    TextView mTv_Tip;
    SwitchButton mSb_PreviewBtn;
    SwitchButton mSb_DownLoadBtn;
    SwitchButton mSb_EditorBtn;
    SwitchButton mSb_DelBtn;
    SwitchButton mSb_LinkdBtn;
    private FileData mFileData;
    private ArrayList<String> mPermissionSetting;
    private ArrayList<String> mPrePermissionSetting;
    private boolean isGroup;
    private MemberData mMemberData;
    private GroupData mGroupData;
    private FolderPermissionListData mFolderPermissionListData;
    private CompareMount mCompareMount;
    private AsyncTask mPermissionsTask;
    private boolean canEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(FolderPermissionsActivity.this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_permissions);
        setTitle(R.string.permissions_setting);

        isGroup = getIntent().hasExtra("group_data");

        if (isGroup) {
            mGroupData = getIntent().getParcelableExtra("group_data");
        } else {
            mMemberData = getIntent().getParcelableExtra("member_data");
        }

        mFileData = getIntent().getParcelableExtra("filedata");
        mFolderPermissionListData = getIntent().getParcelableExtra("permission_data");
        // The working list is the one carried by the group or member data; an absent list becomes
        // empty below, so later contains, add and remove calls need no null checks.
        mPermissionSetting = isGroup ? mGroupData.getPermissions() : mMemberData.getPermissions();

        if (mPermissionSetting == null) {
            mPermissionSetting = new ArrayList<>();
        }

        // The shallow clone gives the snapshot its own backing array, so switch edits to
        // mPermissionSetting do not reach it; the strings it shares cannot change.
        mPrePermissionSetting = (ArrayList<String>) mPermissionSetting.clone();
        // The mount must be looked up before isCanEdit, and canEdit must be set before initView,
        // because initView, setRelativeEnableState and the options menu all read it.
        mCompareMount = MountDataBaseManager.getInstance().getMountByMountId(mFileData.getMountId());

        canEdit = isCanEdit();
        supportInvalidateOptionsMenu();
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mIv_Avatar = (ImageView) findViewById(R.id.permission_avatar_iv);
        mTv_Name = (TextView) findViewById(R.id.permission_name_tv);
        mTv_Email = (TextView) findViewById(R.id.permission_description_tv);
        mTv_Tip = (TextView) findViewById(R.id.permission_tip_tv);

        mSb_PreviewBtn = (SwitchButton) findViewById(R.id.btn_setting_permission_preview);
        mSb_DownLoadBtn = (SwitchButton) findViewById(R.id.btn_setting_permission_download);
        mSb_EditorBtn = (SwitchButton) findViewById(R.id.btn_setting_permission_editor);
        mSb_DelBtn = (SwitchButton) findViewById(R.id.btn_setting_permission_del);
        mSb_LinkdBtn = (SwitchButton) findViewById(R.id.btn_setting_permission_link);

        if (isGroup) {
            mTv_Name.setText(mGroupData.getName());
            mIv_Avatar.setImageResource(R.drawable.department_head_icon);
            mTv_Email.setText("");
        } else {
            ImageLoader.getInstance().loadImage(this, mMemberData, mIv_Avatar);
            mTv_Name.setText(mMemberData.getName());
            mTv_Email.setText(mMemberData.getEmail());
        }

        initCheckState(mPermissionSetting);
        setRelativeEnableState(mPermissionSetting);

        // With edit rights the tip appears only for synced folders; without them the tip text is
        // replaced and its visibility is left as the layout sets it.
        if (canEdit) {
            mTv_Tip.setVisibility(mPermissionSetting.contains(FILE_SYNC) ? View.VISIBLE : View.GONE);
        } else {
            mTv_Tip.setText(R.string.tip_only_owner_or_manager_can_edit);
        }

        mSb_PreviewBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPermissionSetting.add(FILE_PREVIEW);
                } else {
                    remove(FILE_PREVIEW);
                }
                supportInvalidateOptionsMenu();
            }
        });

        mSb_DownLoadBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPermissionSetting.add(FILE_READ);
                } else {
                    remove(FILE_READ);
                }

                // Checking download forces preview on and locks it. Unchecking unlocks preview
                // only if the link switch is not also holding it locked.
                if (isChecked) {
                    mSb_PreviewBtn.setChecked(true);
                    mSb_PreviewBtn.setEnabled(false);
                } else {
                    if (!mSb_LinkdBtn.isChecked()) {
                        mSb_PreviewBtn.setEnabled(true);
                    }
                }

                supportInvalidateOptionsMenu();
            }
        });

        mSb_EditorBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mPermissionSetting.add(FILE_WRITE);
                } else {
                    remove(FILE_WRITE);
                }

                // Editing implies download, so download is forced on and locked. Unchecking only
                // unlocks download; preview keeps whatever state download left it in.
                if (isChecked) {
                    mSb_DownLoadBtn.setChecked(true);
                    mSb_DownLoadBtn.setEnabled(false);
                } else {
                    mSb_DownLoadBtn.setEnabled(true);
                }
                supportInvalidateOptionsMenu();
            }
        });

        mSb_DelBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mPermissionSetting.add(FILE_DELETE);
                } else {
                    remove(FILE_DELETE);
                }
                supportInvalidateOptionsMenu();
            }
        });

        mSb_LinkdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    mPermissionSetting.add(FILE_LINK);
                } else {
                    remove(FILE_LINK);
                }

                // Mirrors the download switch: a link needs preview, and preview is released only
                // when download is off as well.
                if (isChecked) {
                    mSb_PreviewBtn.setChecked(true);
                    mSb_PreviewBtn.setEnabled(false);
                } else {
                    if (!mSb_DownLoadBtn.isChecked()) {
                        mSb_PreviewBtn.setEnabled(true);
                    }
                }
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Editing is allowed when the mount's property data marks it as an enterprise organization, or
     * when the signed-in member id equals the mount owner's id.
     */
    private boolean isCanEdit() {
        int currentMemberId = YKHttpEngine.getInstance().getMemberId();
        boolean isEntOrg = mCompareMount.getPropertyData().isEntOrg();
        boolean isOwner = mCompareMount.getOwnerMemerId() == currentMemberId;
        return isEntOrg || isOwner;
    }

    public void initCheckState(ArrayList<String> permissions) {
        mSb_PreviewBtn.setChecked(permissions.contains(FILE_PREVIEW));
        mSb_DownLoadBtn.setChecked(permissions.contains(FILE_READ));
        mSb_EditorBtn.setChecked(permissions.contains(FILE_WRITE));
        mSb_DelBtn.setChecked(permissions.contains(FILE_DELETE));
        mSb_LinkdBtn.setChecked(permissions.contains(FILE_LINK));
    }

    /**
     * 设置相关权限的联动是否可以
     */
    private void setRelativeEnableState(ArrayList<String> permissions) {

        // The else-if chain applies only the strongest permission found; for example, a list
        // holding both file_write and file_read locks preview and download only. The link switch
        // stays enabled even for sync. This method only ever disables switches and never
        // re-enables one.
        if (canEdit) {
            if (permissions.contains(FILE_SYNC)) {
                mSb_PreviewBtn.setEnabled(false);
                mSb_DownLoadBtn.setEnabled(false);
                mSb_EditorBtn.setEnabled(false);
                mSb_DelBtn.setEnabled(false);
            } else if (permissions.contains(FILE_WRITE)) {
                mSb_PreviewBtn.setEnabled(false);
                mSb_DownLoadBtn.setEnabled(false);
            } else if (permissions.contains(FILE_READ)) {
                mSb_PreviewBtn.setEnabled(false);
            } else if (permissions.contains(FILE_LINK)) {
                mSb_PreviewBtn.setEnabled(false);
            }
        } else {
            mSb_PreviewBtn.setEnabled(false);
            mSb_DownLoadBtn.setEnabled(false);
            mSb_EditorBtn.setEnabled(false);
            mSb_DelBtn.setEnabled(false);
            mSb_LinkdBtn.setEnabled(false);
        }
    }

    /**
     * Removes only the first matching entry and does nothing if the string is absent.
     */
    private void remove(String s) {
        for (int i = 0; i < mPermissionSetting.size(); i++) {
            if (mPermissionSetting.get(i).equals(s)) {
                mPermissionSetting.remove(i);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again after every toggle through supportInvalidateOptionsMenu. Both lists are
        // sorted before joining so order does not matter: a snapshot of [file_read, file_preview]
        // and a working list of [file_preview, file_read] both give "file_preview,file_read",
        // which leaves OK disabled.
        if (canEdit) {
            getMenuInflater().inflate(R.menu.menu_folder_permission, menu);
            MenuItem itemOk = menu.findItem(R.id.btn_menu_ok);
            String[] keyWord_1 = new String[mPrePermissionSetting.size()];
            keyWord_1 = mPrePermissionSetting.toArray(keyWord_1);
            Arrays.sort(keyWord_1);
            String[] keyWord_2 = new String[mPermissionSetting.size()];
            keyWord_2 = mPermissionSetting.toArray(keyWord_2);
            Arrays.sort(keyWord_2);
            String _1 = Util.strArrayToString(keyWord_1, ",");
            String _2 = Util.strArrayToString(keyWord_2, ",");
            itemOk.setEnabled(!_1.equals(_2));
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        switch (item.getItemId()) {
            case R.id.btn_menu_ok: {

                Gson gson = new Gson();

                // The body maps one id, the group id or the member id, to the working list. Gson
                // writes integer map keys as strings, so id 12 with [file_read] becomes
                // {"12":["file_read"]}.
                HashMap<Integer, Object> uname_set = new HashMap<>();

                uname_set.put((isGroup ? mGroupData.getId() : mMemberData.getMemberId()), mPermissionSetting);

                String json = NBSGsonInstrumentation.toJson(gson, uname_set);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mPermissionsTask);
                // The mount id and full path of the folder name the target on the server; the
                // reply comes back through onReceivedData.
                mPermissionsTask = YKHttpEngine.getInstance().setFilePermission(this, mFileData.getMountId(),
                        mFileData.getFullpath(), json, isGroup);
                break;
            }
        }
        // The superclass handler runs for every item, including OK, between the instrumentation
        // enter and exit calls.
        boolean b = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return b;
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        // The loading dialog opened by OK is dismissed for every callback, before the error and
        // API id are checked.
        UtilDialog.dismissLoadingDialog(this);

        // Every response other than a network error is handled only for
        // API_ID_SET_FILE_PERMISSION.
        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_SET_FILE_PERMISSION) {

            if (object != null) {

                BaseData data = (BaseData) object;

                // On success the list data is updated for the right kind of target. The JSON for
                // that kind is saved under the mount and path, and RESULT_OK is set before
                // finishing so the caller can reload.
                if (data.getCode() == 200) {
                    //update data
                    if (isGroup) {
                        mFolderPermissionListData.setGroupPermission(mGroupData.getId(), mPermissionSetting);
                        MountDataBaseManager.getInstance().saveMemberFolderPermission(
                                mFileData.getMountId(), mFileData.getFullpath(),
                                mFolderPermissionListData.generateGroupPermissionJsonString());
                    } else {
                        mFolderPermissionListData.setMemberPermission(mMemberData.getMemberId(), mPermissionSetting);
                        MountDataBaseManager.getInstance().saveMemberFolderPermission(
                                mFileData.getMountId(), mFileData.getFullpath(),
                                mFolderPermissionListData.generateMemberPermissionJsonString());
                    }

                    setResult(RESULT_OK);
                    this.finish();
                    UtilDialog.showNormalToast(R.string.contact_modify_successful_toast);
                } else {
                    // A server-side refusal shows the server's message and puts the switches back
                    // to the snapshot.
                    UtilDialog.showNormalToast(data.getErrorMsg());
                    reset();
                }

            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                reset();
            }
        }
    }

    /**
     * Restores the switches to the starting permissions; mPermissionSetting is not reassigned
     * here.
     */
    private void reset() {
        initCheckState(mPrePermissionSetting);
        setRelativeEnableState(mPrePermissionSetting);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The lifecycle and key overrides below only wrap the superclass calls with the
        // instrumentation agent's begin and end hooks.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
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
