/*
 * Lets the user pick members through a ContactFragment and, in check_mode 3, sends the activity's
 * file to them through the socket manager. The activity owns mSelectedData, and the fragment and
 * SelectorViewHelper read and change it through the MultiFragmentSelectable and RemoveListener
 * callbacks. Each change is followed by bindList so the selected bar redraws. Confirm leads to
 * sendFile, which builds a one-file JSON array and a permission array, starts the send task and
 * shows a loading dialog. onReceivedData closes the dialog and finishes the page on code 200.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.fragmentitem.ContactFragment;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.views.SelectorViewHelper;
import com.velvovik.cloud.websocket.YKSocketIOManager;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.util.UtilDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 从联系人中选择成员：check_mode 3 把文件发给选中的同事，check_mode 15 选择接收转移的成员。
 * 页面由 ContactFragment 提供，各页通过 MultiFragmentSelectable 读写这里的已选列表。
 */
public class MemberSelectActivity extends BaseActionBarActivity implements
        SelectorViewHelper.MultiFragmentSelectable<Selectable>, SelectorViewHelper.RoleAble,
        SelectorViewHelper.RemoveListener<Selectable>, View.OnClickListener, HttpEngine.DataListener {

    /**
     * Read from the "check_mode" extra and 0 when absent; 3 makes confirm send the file and 15
     * hides the selected bar.
     */
    private int mCheckMode;
    /**
     * Enterprise id passed to the fragment and to the send call; -1 means not known yet and
     * triggers the mount lookup in onCreate.
     */
    private int mEntId;
    private FileData mFileData;
    private ArrayList<MemberData> mExistedDatas;
    /**
     * The single selected list; refreshSelectedData, onRemove and onActivityResult all change this
     * same instance, so the helper stays bound to one list.
     */
    private ArrayList<Selectable> mSelectedData = new ArrayList<>();
    private SelectorViewHelper<Selectable> mHelper;
    /**
     * Kept so onDestroy can cancel a send that is still running.
     */
    private AsyncTask mSendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_member_select);
        setTitle(R.string.file_member_select_title);

        Intent intent = getIntent();
        mCheckMode = intent.getIntExtra("check_mode", 0);
        mFileData = intent.getParcelableExtra("filedata");
        mExistedDatas = intent.getParcelableArrayListExtra("member_in_dialog");
        mEntId = intent.getIntExtra("ent_id", -1);
        // Resolution order is the "ent_id" extra, then the mount from "mount_id", which falls back
        // to the file's mount id or 0 when there is no file; if no mount is found, mEntId stays
        // -1.
        if (mEntId == -1) {
            // 没有传企业 id 时由文件所在的库得到
            int mountId = intent.getIntExtra("mount_id", mFileData != null ? mFileData.getMountId() : 0);
            CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
            if (mount != null) {
                mEntId = mount.getEntId();
            }
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
        mHelper = new SelectorViewHelper<Selectable>(this, this);
        mHelper.initView(container);
        mHelper.bindList(mSelectedData);
        mHelper.setOnConfirmButton(this);
        // Registering this activity under its simple class name routes removals from the selected
        // bar to onRemove.
        mHelper.addListener(this, MemberSelectActivity.class.getSimpleName());
        // 转移成员时点选即返回，不需要已选栏
        container.setVisibility(mCheckMode == 15 ? View.GONE : View.VISIBLE);

        // Only on first creation; after recreation the fragment manager restores the existing
        // ContactFragment, and replacing it would lose the restored state.
        if (savedInstanceState == null) {
            ContactFragment fragment = new ContactFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("check_mode", mCheckMode);
            bundle.putInt("ent_id", mEntId);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
        }
    }

    @Override
    public int getRoleSelectedIndex() {
        // -1 means no role is selected, which matches roleSelectable returning false.
        return -1;
    }

    @Override
    public int getGroupId() {
        // -1 when the caller passed no group id.
        return getIntent().getIntExtra("add_group_member_group_id", -1);
    }

    @Override
    public int getOrgId() {
        return getIntent().getIntExtra("org_id", 0);
    }

    @Override
    public FileData getFileData() {
        return mFileData;
    }

    @Override
    public ArrayList<MemberData> getExistedtDatas() {
        return mExistedDatas;
    }

    @Override
    public void addListener(SelectorViewHelper.RemoveListener listener, String tag) {
        mHelper.addListener(listener, tag);
    }

    @Override
    public void refreshSelectedData(ArrayList<Selectable> selectables) {
        // This guard is needed because, if the caller passes mSelectedData itself, clear() would
        // empty the source before addAll copies it and leave the selection empty.
        if (selectables != mSelectedData) {
            mSelectedData.clear();
            mSelectedData.addAll(selectables);
        }
        mHelper.bindList(mSelectedData);
    }

    @Override
    public ArrayList<Selectable> getSelectDatas() {
        return mSelectedData;
    }

    @Override
    public boolean roleSelectable() {
        return false;
    }

    @Override
    public void onRemove(Selectable data) {
        // List.remove drops only the first element equal to data.
        mSelectedData.remove(data);
        mHelper.bindList(mSelectedData);
    }

    @Override
    public void onClick(View v) {
        // Confirm sends only in check_mode 3; in any other mode the button does nothing here.
        if (v.getId() == R.id.select_container_member_selected_confirm_btn && mCheckMode == 3) {
            sendFile();
        }
    }

    /**
     * 把文件发给已选成员
     */
    private void sendFile() {
        // With no file there is nothing to send, so it returns without any message.
        if (mFileData == null) {
            return;
        }
        if (mSelectedData.size() == 0) {
            UtilDialog.showNormalToast(R.string.file_member_select_title);
            return;
        }
        ArrayList<Integer> receivers = new ArrayList<>();
        // Only MemberData entries become receivers and other Selectable types are skipped, so
        // receivers can be empty even when the selection is not.
        for (Selectable selectable : mSelectedData) {
            if (selectable instanceof MemberData) {
                receivers.add(((MemberData) selectable).getMemberId());
            }
        }
        JSONArray files = new JSONArray();
        // A JSONException only prints the stack trace and leaves files as an empty array, and the
        // send still goes ahead.
        try {
            JSONObject file = new JSONObject();
            file.put("mount_id", mFileData.getMountId());
            file.put("fullpath", mFileData.getFullpath());
            file.put("filename", mFileData.getFilename());
            file.put("filehash", mFileData.getFilehash());
            file.put("hash", mFileData.getUuidHash());
            file.put("filesize", mFileData.getFilesize());
            file.put("dir", mFileData.getDir());
            files.put(file);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UtilDialog.showDialogLoading(this, getString(R.string.sending), mSendTask);
        mSendTask = YKSocketIOManager.getInstance().sendFile(mEntId, receivers, files.toString(),
                getPermissionString(), this);
        // A null task means no send was started, so the loading dialog is closed at once.
        if (mSendTask == null) {
            UtilDialog.dismissLoadingDialog(this);
        }
    }

    /**
     * 接收人得到的权限：发送人对该文件的预览、读取权限
     */
    private String getPermissionString() {
        // Permissions come from the file's own property data, else from its mount's; with neither,
        // the result is "[]".
        PropertyData propertyData = mFileData.getPermissionPropertyData();
        if (propertyData == null) {
            CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mFileData.getMountId());
            if (mount != null) {
                propertyData = mount.getPropertyData();
            }
        }
        JSONArray permissions = new JSONArray();
        // For example, preview and read both allowed gives ["file_preview","file_read"], and read
        // alone gives ["file_read"].
        if (propertyData != null) {
            if (propertyData.isFilePreview()) {
                permissions.put("file_preview");
            }
            if (propertyData.isFileRead()) {
                permissions.put("file_read");
            }
        }
        return permissions.toString();
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // Dismissed first, so every outcome, including errors, closes the loading dialog.
        UtilDialog.dismissLoadingDialog(this);
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }
        // Results that are not BaseData only close the dialog. Code 200 shows success and closes
        // the page; any other code shows the server message and keeps the selection so the user
        // can try again.
        if (data instanceof BaseData) {
            BaseData baseData = (BaseData) data;
            if (baseData.getCode() == 200) {
                UtilDialog.showNormalToast(R.string.sending_success);
                finish();
            } else {
                UtilDialog.showNormalToast(baseData.getErrorMsg());
            }
        }
    }

    /**
     * 成员列表页（ContactMemberSelectActivity）以 REQUESTCODE_SELECTED_MEMBER_DATAS 返回已选成员，由页面自己同步勾选状态
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Replaces the whole selection with the returned members instead of merging them.
        if (requestCode == Constants.REQUESTCODE_SELECTED_MEMBER_DATAS && resultCode == RESULT_OK && data != null) {
            ArrayList<MemberData> selectDatas = data.getParcelableArrayListExtra("member_datas");
            if (selectDatas != null) {
                mSelectedData.clear();
                mSelectedData.addAll(selectDatas);
                mHelper.bindList(mSelectedData);
            }
        }
        // Forwarded so the fragment can sync its check marks; it gets every result, including ones
        // this activity ignored.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSendTask != null) {
            mSendTask.cancel(true);
        }
    }
}
