/*
 * Changes the signed-in user's password after first checking the typed old password against the
 * value stored in AccountManager. onCreate reads the stored password for the first account of
 * Constants.ACCOUNT_TYPE. The OK menu item stays disabled until the confirm field changes. When
 * pressed, it checks the three fields and sends the old and new passwords, both hashed with
 * Util.convert2MD532, through YKHttpEngine. On code 200, onReceivedData writes the hash of the new
 * password back into AccountManager, so the next check compares against it, and then closes the
 * screen. The newPsw field carries the typed new password from the click handler to that callback.
 */
package com.velvovik.cloud.activitys;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 用户密码修改 Activity
 */
@NBSInstrumented
public class UserPasswordModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    EditText mOldPsw_et;
    EditText mNewPsw_et;
    EditText mConfirmPsw_et;

    /**
     * Compared with the convert2MD532 hash of the typed old password, so it is expected to hold
     * that hashed form.
     */
    private String oldPsw = "";// 被保存的旧密码

    /**
     * Set on every OK press, before the checks, and read in onReceivedData; it holds the plain
     * trimmed text and is hashed only when stored.
     */
    private String newPsw = "";// 用户输入新密码

    private MenuItem mOkBtn;

    /**
     * Handle of the running change request, cancelled in onDestroy.
     */
    private AsyncTask mPswChangeTask;

    private AccountManager mAccountManager;
    private Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_modify_activity);

        mOldPsw_et = (EditText) findViewById(R.id.old_password_et);
        mNewPsw_et = (EditText) findViewById(R.id.new_password_et);
        mConfirmPsw_et = (EditText) findViewById(R.id.confirm_password_et);

        setTitle(R.string.main_setting_password_title);

        mAccountManager = AccountManager.get(this);
        Account[] accounts = mAccountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
        // Expects at least one account of Constants.ACCOUNT_TYPE; only the first account's name is
        // used to build the Account.
        mAccount = new Account(accounts[0].name, Constants.ACCOUNT_TYPE);
        oldPsw = mAccountManager.getPassword(mAccount);
        //输入框添加修改监听
        mConfirmPsw_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits in the confirm field enable OK, so typing in the other two fields
                // alone leaves it disabled.
                mOkBtn.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mOkBtn = menu.findItem(R.id.btn_menu_lib);
        // The shared menu item is given the OK title here and starts disabled until the confirm
        // field changes.
        mOkBtn.setTitle(R.string.ok);
        mOkBtn.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int i = item.getItemId();
        if (i == R.id.btn_menu_lib) {
            // These locals shadow the fields: oldPsw here is the typed text, while this.oldPsw is
            // the stored value it is checked against.
            String oldPsw = mOldPsw_et.getText().toString().trim();
            String newPsw = mNewPsw_et.getText().toString().trim();
            String confirmPsw = mConfirmPsw_et.getText().toString().trim();
            this.newPsw = newPsw;
            if (TextUtils.isEmpty(oldPsw) || TextUtils.isEmpty(newPsw) || TextUtils.isEmpty(confirmPsw)) {//检查数据
                DialogHelper.build(this).setTitle(getString(R.string.tip))
                        .setMessage(R.string.password_change_tip_empty)
                        .setOnPositiveListener(null)
                        .create().show();
            } else {
                // If AccountManager returned null, equals yields false and the wrong-password
                // dialog is shown.
                boolean isVail = Util.convert2MD532(oldPsw).equals(this.oldPsw);//先判断是否为旧密码
                if (!isVail) {//密码填写错误
                    DialogHelper.build(this).setTitle(getString(R.string.tip))
                            .setMessage(R.string.password_change_tip_error)
                            .setOnPositiveListener(null)
                            .create().show();
                } else if (!newPsw.equals(confirmPsw)) {//前后两次新密码填写不同
                    DialogHelper.build(this).setTitle(getString(R.string.tip))
                            .setMessage(R.string.password_change_tip_differ)
                            .setOnPositiveListener(null)
                            .create().show();
                } else {//密码修改请求
                    // Both passwords are sent as hashes; the task is created before the loading
                    // dialog, so the dialog gets the current task.
                    mPswChangeTask = YKHttpEngine.getInstance().changeUserPassword(UserPasswordModifyActivity.this, Util.convert2MD532(oldPsw), Util.convert2MD532(newPsw));
                    UtilDialog.showDialogLoading(UserPasswordModifyActivity.this, getString(R.string.lib_setting_dialog_loading), mPswChangeTask);
                }
            }
        }
        // Items other than OK still get the base class handling.
        boolean returnVal = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return returnVal;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPswChangeTask != null) {
            // Passing true also interrupts the request if it is already running.
            mPswChangeTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // The loading dialog is dismissed for every reply before any branching.
        UtilDialog.dismissLoadingDialog(this);
        // A network-unavailable error ends handling here with a toast, whatever the apiId.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }

        switch (apiId) {
            // Only the change-password API is handled; other ids do nothing further.
            case YKHttpEngine.API_ID_CHANGE_PASSWORD:
                if (data != null) {
                    BaseData resultData = (BaseData) data;
                    int code = resultData.getCode();
                    if (code == 200) {
                        //更新本地AccountManager中保存的密码
                        mAccountManager.setPassword(mAccount, Util.convert2MD532(newPsw));
                        // No result is returned to the caller; a toast confirms the change and the
                        // screen closes.
                        UtilDialog.showNormalToast(R.string.contact_modify_successful_toast);
                        finish();
                    } else {
                        // On any other code the stored password is left unchanged and the server's
                        // message is shown.
                        UtilDialog.showNormalToast(resultData.getErrorMsg());
                    }
                } else {
                    // A null reply is reported as a failed connection to the server.
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
                break;
        }
    }

}
