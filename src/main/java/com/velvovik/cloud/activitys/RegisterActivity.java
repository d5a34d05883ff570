/*
 * Collects a username, email and password, checks them, and sends an asynchronous registration
 * request through YKHttpEngine with this activity as its DataListener. onReceivedData handles the
 * reply. On success it opens AuthenticatorActivity with the email and password so the login can
 * happen, then closes this screen. On failure it restores the form and shows a toast. showProgress
 * and hideProgress switch the busy flag and the form controls, and onBackPressed reads that flag
 * to cancel a pending request instead of leaving.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.Locale;

public class RegisterActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

	/**
	 * True from showProgress until hideProgress or a successful finish.
	 */
	private boolean busy;

	private Button mBtn_Register;
	private TextView mTv_ServiceCondition;

	/**
	 * These are filled on each register click and kept, so onReceivedData can pass the email and
	 * password to the login screen.
	 */
	private String mUserName;
	private String mPassword;
	private String mEmail;
	/**
	 * Handle returned by registerAsync. It is cancelled by a back press while busy and again in
	 * onDestroy.
	 */
	private AsyncTask mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_layout);

		final EditText usernameEt = (EditText) findViewById(R.id.register_username_et);
		final EditText emailEt = (EditText) findViewById(R.id.register_email_et);
		final EditText passwordEt = (EditText) findViewById(R.id.register_password_et);
		this.mTv_ServiceCondition = (TextView) findViewById(R.id.register_condition_service_tv);
		this.mTv_ServiceCondition.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				String url = YKConfig.URL_AGREEMENT;
				// Any default locale string containing "zh", such as "zh_CN" or "zh_TW", keeps the
				// Chinese agreement page. Every other locale gets the English one.
				if(!Locale.getDefault().toString().contains("zh")) {
					url = YKConfig.URL_AGREEMENT_EN;
				}
				FunctionExtendWebViewActivity.actionInnerWebView(RegisterActivity.this, false, url);
				NBSActionInstrumentation.onClickEventExit();
              }
		});
		this.mBtn_Register = (Button) findViewById(R.id.register_registerbtn);
		this.mBtn_Register.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// The checks run in this order: empty username, empty email, empty password, then
				// email format. The first one that fails shows its toast and stops before any
				// request is sent.
				mUserName = usernameEt.getText().toString();
				mPassword = passwordEt.getText().toString();
				mEmail = emailEt.getText().toString();

				if (TextUtils.isEmpty(mUserName)) {
					UtilDialog.showTopToast(RegisterActivity.this, R.string.tip_input_username);
					// Each early return calls onClickEventExit so every onClickEventEnter stays
					// paired.
					NBSActionInstrumentation.onClickEventExit();
					return;
				}
				if (TextUtils.isEmpty(mEmail)) {
					UtilDialog.showTopToast(RegisterActivity.this, R.string.tip_input_email);
					NBSActionInstrumentation.onClickEventExit();
					return;
				}
				if (TextUtils.isEmpty(mPassword)) {
					UtilDialog.showTopToast(RegisterActivity.this, R.string.tip_input_password);
					NBSActionInstrumentation.onClickEventExit();
					return;
				}
				if (!Util.isEmail(mEmail)) {
					UtilDialog.showTopToast(RegisterActivity.this, R.string.tip_invalid_email);
					NBSActionInstrumentation.onClickEventExit();
					return;
				}

				Util.hideSoftKeyBoard(RegisterActivity.this);
				register(mUserName, mPassword, mEmail);
				NBSActionInstrumentation.onClickEventExit();
             }
		});
		Button titleBarHomeBtn = (Button) findViewById(R.id.register_title_bar_home);
		titleBarHomeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				finish();
				NBSActionInstrumentation.onClickEventExit();
			}
		});

	}

	/**
	 * The form is disabled before the request starts. Note that registerAsync takes the email
	 * before the password, unlike this method's parameter order.
	 */
	private void register(String userName, String password, String email) {
		showProgress();
		mRegisterTask = YKHttpEngine.getInstance().registerAsync(this, userName, email, password);
	}

	/**
	 * Besides the button, the terms link is disabled so the agreement page cannot be opened while
	 * the request runs.
	 */
	private void showProgress() {
		busy = true;
		this.mBtn_Register.setEnabled(false);
		this.mBtn_Register.setText(R.string.tip_is_registing);
		this.mTv_ServiceCondition.setEnabled(false);
	}

	private void hideProgress() {
		busy = false;
		this.mBtn_Register.setEnabled(true);
		this.mBtn_Register.setText(R.string.register);
		this.mTv_ServiceCondition.setEnabled(true);
	}

	@Override
	public void onReceivedData(int apiId, Object obj, int errorId) {
		// ERROR_NETWORK_UNAVAILABLE counts as a lost connection whatever the apiId, and it skips
		// the response checks below.
		if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
			YKUtilDialog.showNetDisconnectDialog();
			hideProgress();
		}
		// sign up response
		else if (apiId == YKHttpEngine.API_ID_REGISTER) {
			// A null result is treated as a failure to reach the server.
			if (obj != null) {
				BaseData data = (BaseData) obj;
				// Only code 200 counts as success. The email, not the username, goes in as
				// key_username, and register_login marks the login as coming straight from
				// registration.
				if (data.getCode() == 200) {
					Intent intent = new Intent(this, AuthenticatorActivity.class);
					intent.putExtra("key_username", this.mEmail);
					intent.putExtra("key_password", this.mPassword);
					intent.putExtra("register_login", true);
					intent.putExtra("authtokenType", Constants.ACCOUNT_TYPE);
					startActivity(intent);
					// finish removes this form, so pressing back on the login screen does not
					// return here.
					finish();
				} else {
					hideProgress();
					UtilDialog.showTopToast(this, data.getErrorMsg());
				}
			} else {
				hideProgress();
				UtilDialog.showTopToast(this, getString(R.string.tip_connect_server_failed));
			}
		}
		// oauth token response
		else if(apiId == YKHttpEngine.API_ID_LOGIN){
			if (obj != null) {
				OauthData data = (OauthData) obj;
				// A 200 reply changes nothing here. Only a non-200 code or a null result
				// re-enables the form and shows the error description.
				if (data.getCode() != 200) {
					hideProgress();
					UtilDialog.showTopToast(this, getString(R.string.tip_login_failed) + data.getErrorDesc());
				}
			} else {
				hideProgress();
				UtilDialog.showTopToast(this, getString(R.string.tip_connect_server_failed));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press during a request cancels it and re-enables the form while staying
		// on screen. A back press when not busy leaves as usual.
		if (this.busy) {
			if (mRegisterTask != null) {
				mRegisterTask.cancel(true);
			}
			hideProgress();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// AsyncTask.cancel has no effect on a task that has already finished, so calling it here
		// is harmless after a reply.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
	}

}
