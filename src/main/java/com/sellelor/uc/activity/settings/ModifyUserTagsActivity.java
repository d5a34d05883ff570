/*
 * Edits one user tag value passed in by intent as a CustomTag and saves it to the server. onCreate
 * wires the views in findView before initData fills them. A text watcher keeps currentCnt as a
 * weighted character count and removes characters once it passes max. The save button checks the
 * same count, and commitContent validates mobile and email values before starting UpdateTagTask.
 * The task writes the new value into the shared tag in the background. On success it returns the
 * tag as the activity result; on failure it restores the old value.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.ClearEditText;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ModifyUserTagsActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = ModifyUserTagsActivity.class.getSimpleName();
	public NBSTraceUnit _nbs_trace;
	View backBtn;
	Button saveBtn;
	TextView txtTitle;
	ClearEditText txtEdit;
	/**
	 * Upper limit for currentCnt; initData replaces it with the tag's value_length when that is
	 * positive.
	 */
	int max = 25;
	/**
	 * Set by the watcher on every text change to half the getTxtCount weight, using integer
	 * division, and read again when saving.
	 */
	int currentCnt = 0;
	private CustomTag tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text_view);
		// Must run before initData, which writes into txtTitle and txtEdit.
		findView();

		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initData() {
		Intent intent = getIntent();
		txtTitle.setText(intent.getStringExtra("edit_text_title"));
		tag = (CustomTag) intent.getSerializableExtra("edit_text_content");
		if (tag == null) {
			LogUtil.e(TAG, "tag is null");
			PromptUtil.showToastMessage(getString(R.string.common_param_error_msg), false);
			finish();
		} else {
			// For example, value_length 10 gives max 10, while 0 or a negative value keeps 25.
			max = tag.value_length > 0 ? tag.value_length : max;

			if (tag.tagValue != null) {
				// The sex tag holds a code: "1" becomes the man string, "2" the woman string and
				// anything else empty text. tagValue itself is overwritten, so commitContent later
				// compares the edited text with this display text, not with the code.
				if ("tag_u_sex".equals(tag.tag_code)) {
					if ("1".equals(tag.tagValue)) {
						tag.tagValue = getString(R.string.uc_common_man);
					} else if ("2".equals(tag.tagValue)) {
						tag.tagValue = getString(R.string.uc_common_woman);
					} else {
						tag.tagValue = "";
					}
				}
				txtEdit.setText(tag.tagValue);
				// Puts the cursor at the end so the watcher sees a cursor position after the last
				// character.
				txtEdit.setSelection(txtEdit.getText().length());
			}
		}
	}

	private void findView() {
		backBtn = this.findViewById(R.id.common_back_btn);
		backBtn.setOnClickListener(this);
		saveBtn = (Button)this.findViewById(R.id.common_complete_btn);
		saveBtn.setText(R.string.chatoption_group_save_title);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		txtEdit = (ClearEditText) findViewById(R.id.txt_edit);
		txtEdit.addTextChangedListener(mInputTextWatcher);
		txtTitle = (TextView) findViewById(R.id.common_title_tv);
	}
	
	@Override
	public void onClick(View view) {
		NBSActionInstrumentation.onClickEventEnter(view, this);
		int id = view.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.common_complete_btn) {
			// Checked again on save because the watcher only removes characters when the cursor is
			// past position 0.
			if (currentCnt > max) {
				String warnMsg = getString(R.string.modify_user_sign_over_count);
				Toast.makeText(ModifyUserTagsActivity.this, warnMsg, android.widget.Toast.LENGTH_SHORT).show();
			} else {
				commitContent();
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Compares the trimmed text with the current value, so an unchanged value closes the screen
	 * without a request. Validation uses the trimmed text; a validated mobile or email value is
	 * sent trimmed, any other value is sent untrimmed.
	 */
	public void commitContent() {
		String sign = txtEdit.getText().toString().trim();

		if (sign.equals(tag.tagValue)) {
			onBackPressed();
		} else {
			String tagValue = txtEdit.getText().toString();
			if ("tag_u_mobile".equals(tag.tag_code)) {// 校验手机号
				if (!VerifyUtil.isNumber(sign)) {
					PromptUtil.showToastMessage(getString(R.string.only_number), false);					
					return;
				}
				tagValue = sign;
			} else if ("tag_u_email".equals(tag.tag_code)) {
				if (VerifyUtil.isEmailValid(this, sign) != 0) {
					PromptUtil.showToastMessage(getString(R.string.conf_add_contact_input_invalid_email), false);
					return;
				}
				tagValue = sign;
			}
			// Runs the task on ThreadPool.COMMON_THREAD_POOL instead of AsyncTask's default
			// executor.
			new UpdateTagTask(this, tagValue, tag).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
		}
	}
	
	/**
	 * Weighs each char separately: a char whose UTF-8 encoding is 3 bytes adds 2, and any other
	 * char adds 1. For example, "ab" weighs 2 and "a中" weighs 3. Null or empty input returns 0.
	 */
	private int getTxtCount(String inputStr) {
		int sLen = 0;

		if (TextUtils.isEmpty(inputStr)) {
			sLen = 0;
		} else {
			int len = inputStr.length();
			for (int i = 0; i < len; i++) {
				String strTemp = inputStr.substring(i, i + 1);
				try {
					if (strTemp.getBytes("utf-8").length == 3) {
						sLen += 2;
					} else {
						sLen += 1;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return sLen;
	}

	private TextWatcher mInputTextWatcher = new TextWatcher() {
		private String temp;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s.toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// temp is the full text captured in onTextChanged. Halving with integer division gives
			// "ab" → 1, "中中" → 2 and a single "a" → 0, so one ASCII character still hides the
			// clear icon.
			currentCnt = getTxtCount(temp) / 2;
			if (currentCnt > 0) {
				txtEdit.setClearIconVisible(true);
			} else {
				txtEdit.setClearIconVisible(false);
			}
			selectionStart = txtEdit.getSelectionStart();
			selectionEnd = txtEdit.getSelectionEnd();
			// Trims only when the cursor is not at the start. The delete removes the char before
			// the cursor together with any selected range.
			if (selectionStart > 0 && selectionEnd > 0) {
				if (currentCnt > max) {
					String warnMsg = getString(R.string.modify_user_sign_over_count);
					Toast.makeText(ModifyUserTagsActivity.this, warnMsg, android.widget.Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1, selectionEnd);
					// setText runs this watcher again with the shortened text, and only afterwards
					// does setSelection move the cursor to the end.
					txtEdit.setText(s);
					txtEdit.setSelection(txtEdit.getText().length());
				}
			}
		}
	};

	/* -------------- 异步处理 -------------- */
	public static class UpdateTagTask extends AsyncTask<Void, Void, ReturnMessage> {
		Activity activity;
		/** 标签签名 */
		public String pSign;

		public Dialog pDialog;
		CustomTag tag;
		/**
		 * Captured in the constructor, before doInBackground overwrites tag.tagValue, so a failed
		 * request can restore it.
		 */
		private String oldValue;

		public UpdateTagTask(Activity activity,  String pSign, CustomTag tag) {
			this.pSign = pSign;
			this.activity = activity;
			this.tag = tag;
			this.oldValue = tag.tagValue;
		}

		@Override
		protected void onPreExecute() {
			pDialog = PromptUtil.showProgressMessage(activity.getString(R.string.setting_modifying_person_tag), activity, null);
		}

		@Override
		protected void onPostExecute(ReturnMessage result) {
			// Dismisses the progress dialog first; when the activity is finishing, returns without
			// handling the result.
			if (pDialog != null) {
				pDialog.dismiss();
				pDialog = null;
			}
			if (activity.isFinishing()) {
				LogUtil.i(TAG, " Activity isFinishing do nothing ");
				return;
			}

			if (result.isSuccessFul()) {
				Intent intent = new Intent();
				// Returns the updated tag under the same extra key it arrived with.
				intent.putExtra("edit_text_content", tag);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			} else {
				tag.tagValue = oldValue;
				handErrorCode(result.errorCode);
			}
		}

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			List<CustomTag> data = new ArrayList<CustomTag>(1);
			// Writes into the same CustomTag object the activity holds, so its tagValue already
			// shows the new value while the request runs.
			tag.tagValue = pSign;
			data.add(tag);
			return UCClient.getInstance().completeUserInfo(data);
		}

		private void handErrorCode(int errorCode) {
			// 170 shows a network error. 10124 and 10151 both show the parameter error, reported
			// as 10151. Any other code shows a generic failure with -1.
			switch (errorCode) {
			case 170:
				PromptUtil.showProgressResult(activity, activity.getString(R.string.common_network_error_msg), 170, null);
				break;
			case 10124:
			case 10151:
				PromptUtil.showProgressResult(activity, activity.getString(R.string.common_param_error_msg), 10151, null);
				break;
			default:
				PromptUtil.showProgressResult(activity, activity.getString(R.string.common_operate_fail), -1, null);
				break;
			}
		}

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
	    return super.onKeyDown(keyCode, event);
	}
	/*-------------------------- 生命周期函数 -------------------------*/
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
