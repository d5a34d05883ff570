/*
 * Lets the user edit a phone number that arrives in the "member_phone" extra and upload it,
 * reusing the name-edit layout and its EditText id. onCreate fills the field, and any text change
 * enables the save menu item, which is disabled when the menu is created. Pressing save trims and
 * checks the text, then starts the upload through YKHttpEngine. onReceivedData returns the trimmed
 * number under the same extra key with RESULT_OK when the server answers with code 200. mPhone
 * links the save handler to that callback, and onDestroy cancels any pending task.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class UserPhoneModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    private EditText mPhone_et;
    /**
     * Holds the incoming number at first, then the trimmed text captured at save time; this value
     * is what onReceivedData returns.
     */
    private String mPhone;
    private MenuItem mSaveBtn;
    /**
     * Handle of the running upload, kept so onDestroy can cancel it.
     */
    private AsyncTask mUserPhoneTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_modify_activity);
        setTitle(R.string.user_phone_modify_title);
        // The caller must supply this extra, because length() is called on it below.
        mPhone = getIntent().getStringExtra("member_phone");
        mPhone_et = (EditText) findViewById(R.id.user_name_modify_et);
        mPhone_et.setText(mPhone);
        // Puts the cursor after the last digit, for example at index 11 for an 11-character
        // number.
        mPhone_et.setSelection(mPhone.length());
        //输入框添加修改监听
        mPhone_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit enables saving, even one that leaves the number unchanged; mSaveBtn is
                // assigned in onCreateOptionsMenu.
                mSaveBtn.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mSaveBtn = menu.findItem(R.id.btn_menu_lib);
        // Save starts disabled, so nothing can be submitted until the text is edited.
        mSaveBtn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int i = item.getItemId();
        if (i == R.id.btn_menu_lib) {
            // Input made only of spaces trims to empty and is rejected by the check below.
            mPhone = mPhone_et.getText().toString().trim();
            if (TextUtils.isEmpty(mPhone)) {
                DialogHelper.build(this).setTitle(getString(R.string.tip))
                        .setMessage(R.string.user_phone_modify_dialog)
                        .setOnPositiveListener(null)
                        .create().show();
            } else {
                UtilDialog.showDialogLoading(UserPhoneModifyActivity.this, getString(R.string.lib_setting_dialog_loading), mUserPhoneTask);
                // The returned task replaces the stored handle, so onDestroy cancels the latest
                // upload.
                mUserPhoneTask = YKHttpEngine.getInstance().uploadUserPhone(UserPhoneModifyActivity.this, mPhone);
            }
        }
        // Items other than save still get the base class handling.
        boolean returnVal = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return returnVal;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUserPhoneTask != null) {
            // Passing true also interrupts the task if it is already running.
            mUserPhoneTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // The loading dialog is dismissed for every reply, including errors.
        UtilDialog.dismissLoadingDialog(this);
        // A network-unavailable error ends handling here with a toast, whatever the apiId.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }

        switch (apiId) {
            // Only the phone-update API is handled; other ids do nothing further.
            case YKHttpEngine.API_ID_UPDATE_USER_PHONE:
                if (data != null) {
                    BaseData resultData = (BaseData) data;
                    int code = resultData.getCode();
                    // On code 200 the number goes back under the same "member_phone" key it
                    // arrived under, and the screen closes.
                    if (code == 200) {
                        Intent intent = new Intent();
                        intent.putExtra("member_phone", mPhone);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        // On any other code the screen stays open and shows the server's message.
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
