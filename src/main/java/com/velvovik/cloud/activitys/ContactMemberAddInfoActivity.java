/*
 * Collects a new member's details in a form and sends them to the server as an add-member request.
 * The intent gives the enterprise id (ent_id) and the address (member_email), which fills both the
 * account and the email fields. The department dialog sets mGroupId from the enterprise's cached
 * groups. The OK menu item starts disabled and is enabled by edits to the name field. Pressing it
 * checks the name and password, shows a loading dialog and starts the request with this activity
 * as listener. onReceivedData closes the dialog and, on code 200, adds the member to the cached
 * enterprise and group lists, sets RESULT_OK and finishes.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

/**
 * Describe：添加新成员
 */
@NBSInstrumented
public class ContactMemberAddInfoActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener {
    private RelativeLayout mRl_department;
    private TextView mTv_account;//账号
    private EditText mPassword_et;//密码
    private EditText mName_et;//姓名
    private TextView mTv_email;//邮箱
    private EditText mPhone_et;//电话
    private TextView mTv_department;//部门
    private SwitchButton mCreateSwitchButton;//创建权限
    private SwitchButton mManageSwitchButton;//管理权限
    private SwitchButton mPublishSwitchButton;//公告权限
    /**
     * Department id sent with the request as text. It stays 0 until a department is picked in the
     * dialog, so "0" is sent by default.
     */
    private int mGroupId = 0;
    private String mEmail;
    /**
     * Enterprise id from the ent_id extra, -1 when the extra is absent. It is used in the request
     * and for the cached group and member lists.
     */
    private int mEntId;

    /**
     * Handle of the running add request, kept so onDestroy can cancel it.
     */
    private AsyncTask mAddMemberTask;

    /**
     * OK item of the options menu, assigned in onCreateOptionsMenu.
     */
    private MenuItem mOk_Btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_add_member_info);
        setTitle(R.string.contact_member_add);
        mEntId = getIntent().getIntExtra("ent_id", -1);
        mEmail = getIntent().getStringExtra("member_email");
        initView();
        // Account and email show the same passed-in address. When it is empty, both views are left
        // unchanged.
        if (!TextUtils.isEmpty(mEmail)) {
            mTv_account.setText(mEmail);
            mTv_email.setText(mEmail);
        }
        mName_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the name, including clearing it, enables OK. Whether the name is
                // empty is checked only at submit.
                mOk_Btn.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initView() {
        mTv_account = (TextView) findViewById(R.id.tv_member_info_account_content);
        mPassword_et = (EditText) findViewById(R.id.et_member_info_password);
        mName_et = (EditText) findViewById(R.id.et_member_info_name);
        mTv_email = (TextView) findViewById(R.id.tv_member_info_email_content);
        mPhone_et = (EditText) findViewById(R.id.et_member_info_tel);
        mTv_department = (TextView) findViewById(R.id.tv_member_info_department_content);
        mRl_department = (RelativeLayout) findViewById(R.id.rl_member_info_department);
        mCreateSwitchButton = (SwitchButton) findViewById(R.id.btn_member_info_create);
        mManageSwitchButton = (SwitchButton) findViewById(R.id.btn_member_info_manage);
        mPublishSwitchButton = (SwitchButton) findViewById(R.id.btn_member_info_post);
        mRl_department.setOnClickListener(this);

        // All three permission switches start off. Their listeners do nothing, so the switch
        // states are read only when OK is pressed.
        mCreateSwitchButton.setChecked(false);
        mCreateSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        mManageSwitchButton.setChecked(false);
        mManageSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        mPublishSwitchButton.setChecked(false);
        mPublishSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_next, menu);
        mOk_Btn = menu.findItem(R.id.btn_menu_next);
        mOk_Btn.setTitle(R.string.menu_ok);
        // OK stays disabled until the name field is edited.
        mOk_Btn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int id = item.getItemId();
        if (id == R.id.btn_menu_next) {
            String password = mPassword_et.getText().toString().trim();
            String memberName = mName_et.getText().toString().trim();
            String phone = mPhone_et.getText().toString().trim();
            // Each switch maps to 1 when checked and 0 otherwise. For example, with only publish
            // checked the request gets isPublish=1, isCreate=0, isManage=0.
            int isPublish = 0;
            int isCreate = 0;
            int isManage = 0;
            if (mPublishSwitchButton.isChecked()) {
                isPublish = 1;
            }
            if (mCreateSwitchButton.isChecked()) {
                isCreate = 1;
            }
            if (mManageSwitchButton.isChecked()) {
                isManage = 1;
            }
            // Phone may be blank, but name and password must be non-empty after trimming.
            // Otherwise a tip dialog is shown and nothing is sent.
            if (!TextUtils.isEmpty(memberName) && !TextUtils.isEmpty(password)) {
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mAddMemberTask);
                // mGroupId + "" turns the id into text, so 12 becomes "12". The reply arrives in
                // onReceivedData under API_ID_ADD_CONTACT_MEMBER.
                mAddMemberTask = YKHttpEngine.getInstance().addContactMember(mEntId, memberName, mGroupId + "", mEmail, phone, password, isPublish, isCreate, isManage, this);
            } else {
                DialogHelper.build(this).setTitle(getString(R.string.tip))
                        .setMessage(R.string.member_add_necessary_dialog)
                        .setOnPositiveListener(null).create().show();
            }
        }
        // The superclass still receives every item, including OK.
        boolean result = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return result;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.rl_member_info_department:
                // Dialog items are the group names in the order getGroupsByEntId returns them, so
                // the clicked index picks the id and the name from the same position.
                final ArrayList<GroupData> groupDatas = MemberDataManager.getInstance().getGroupsByEntId(mEntId);
                final String[] items = new String[groupDatas.size()];
                for (int i = 0; i < groupDatas.size(); i++) {
                    items[i] = groupDatas.get(i).getName();
                }
                DialogHelper.build(this).setTitle(R.string.contact_member_department)
                        .setItems(items)
                        .setListItemClickListener(new DialogHelper.ItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                // A pick updates both the id sent on submit and the displayed
                                // department name.
                                mGroupId = groupDatas.get(which).getId();
                                mTv_department.setText(items[which]);
                            }
                        }).create().show();
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorWhat) {
        // The loading dialog closes for every callback, whatever the apiId or error.
        UtilDialog.dismissLoadingDialog(this);
        // The network-unavailable check comes first, so that error shows its toast regardless of
        // apiId.
        if (errorWhat == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_ADD_CONTACT_MEMBER) {
            if (data != null) {
                MemberData memberData = (MemberData) data;
                // Code 200 is success. Any other code shows the server's error message and leaves
                // the form open for another try.
                if (memberData.getCode() == 200) {
                    // RESULT_OK tells the starting activity that a member was added.
                    setResult(RESULT_OK);
                    // The cached enterprise list and the chosen group's list both take the new
                    // member before the screen closes.
                    MemberDataManager.getInstance().addMember(mEntId, memberData);
                    MemberDataManager.getInstance().addGroupMember(mEntId, mGroupId, memberData);
                    if (mGroupId == 0) {
                    }
                    UtilDialog.showNormalToast(R.string.contact_add_successful_toast);
                    finish();
                } else {
                    UtilDialog.showNormalToast(memberData.getErrorMsg());
                }
            } else {
                // Null data means no parsed reply, and is reported as a failed server connection.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an add request that is still running when the activity goes away.
        if (mAddMemberTask != null) {
            mAddMemberTask.cancel(true);
        }
    }
}
