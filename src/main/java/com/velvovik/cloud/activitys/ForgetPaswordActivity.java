/*
 * Sends a password-reset email for an address the user types in. The send button checks that the
 * field is not empty and then that the text is a valid email. It then starts
 * YKHttpEngine.findPassword and switches the button into a disabled "sending" state. The result
 * arrives through onReceivedData, which always restores the button first. While a request is in
 * flight, Back cancels it instead of closing the screen.
 */
package com.velvovik.cloud.activitys;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ForgetPaswordActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    private String mEmail = "";
    /**
     * True between showProgress and hideProgress; onBackPressed reads it to decide whether to
     * cancel or leave.
     */
    private boolean isSending;
    private AsyncTask mFindTask;
    private Button mBtn_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f)));
        setContentView(R.layout.forget_password_layout);

        final EditText editText = (EditText) findViewById(R.id.forget_password_email_et);
        mBtn_send = (Button) findViewById(R.id.forget_password_send_btn);

        mBtn_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);

                mEmail = editText.getText().toString();

                // The empty check comes before the format check, so each case shows its own tip.
                // Each early return calls the instrumentation exit first so enter and exit stay
                // paired.
                if (TextUtils.isEmpty(mEmail)) {

                    UtilDialog.showTopToast(ForgetPaswordActivity.this, R.string.tip_input_email);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                boolean email = Util.isEmail(mEmail);

                if (!email) {
                    UtilDialog.showTopToast(ForgetPaswordActivity.this, R.string.tip_invalid_email);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // The keyboard is hidden and the button locked before the request starts, which
                // blocks a second tap from sending a duplicate request.
                Util.hideSoftKeyBoard(ForgetPaswordActivity.this);
                showProgress();
                mFindTask = YKHttpEngine.getInstance().findPassword(ForgetPaswordActivity.this, mEmail);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        Button homepress=(Button)findViewById(R.id.forget_title_bar_home);
        homepress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ForgetPaswordActivity.this.finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void showProgress() {
        isSending = true;
        mBtn_send.setEnabled(false);
        mBtn_send.setText(R.string.sending);
    }

    private void hideProgress() {
        isSending = false;
        mBtn_send.setEnabled(true);
        mBtn_send.setText(R.string.send_reset_password_email);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errorType) {
        // Runs before any branch, so the button is usable again after a network error, a server
        // error or success alike.
        hideProgress();
        if (errorType == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {//提示网络不可用
            YKUtilDialog.showNetDisconnectDialog();
        } else if (apiId == YKHttpEngine.API_ID_FIND_PASSWORD) {

            if (object != null) {

                BaseData data = (BaseData) object;

                if (data.getCode() == 200) {
                    UtilDialog.showNormalToast(R.string.sending_success);
                } else {
                    UtilDialog.showTopToast(ForgetPaswordActivity.this, data.getErrorMsg());
                }
            } else {
                UtilDialog.showTopToast(ForgetPaswordActivity.this, getString(R.string.tip_connect_server_failed));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back press during a send cancels the task and restores the button while
        // staying on screen; a later press leaves normally.
        if (isSending) {
            if (mFindTask != null) {
                mFindTask.cancel(true);
            }

            hideProgress();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a pending request, if there is one, when the activity is destroyed; a finished
        // task is cancelled too, since the field is never cleared.
        if (mFindTask != null) {
            mFindTask.cancel(true);
        }
    }
}
