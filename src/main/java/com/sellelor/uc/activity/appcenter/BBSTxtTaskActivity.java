/*
 * Shows one free-text sub-task answer form whose input rules depend on subTask.textType: plain
 * text, number, email or phone. Each edit is checked in afterTextChanged, and tvTip's visibility
 * serves as the validity flag: hidden means the last check passed. Email checks are debounced
 * through the handler and run one at a time on SINGLE_THREAD_POOL. executeTask reads that flag,
 * normalises the text, packs it into a JSON array and submits it through a DataLoadTask.
 * handleResult copies the returned id and content back into subTask, and showApproval keeps the
 * typed text so initTaskData can restore it on redo.
 */
package com.sellelor.uc.activity.appcenter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BBSTxtTaskActivity extends BBSBaseActivity {

    /**
     * Message code for the delayed email check. afterTextChanged removes pending messages with
     * this code before queueing a new one.
     */
    private static final int MATCH_EMAIL_WHAT = 0x64;

    public NBSTraceUnit _nbs_trace;
    
    private EditText etInfo;
    
    private TextView tvTip;
    
    private TextView tvUnit;

    /**
     * Trimmed text captured by showApproval. initTaskData puts it back into etInfo when isRedoing
     * is set.
     */
    private String redoContent;

    /**
     * Has no core threads and at most one worker, so email checks run one at a time in queue
     * order, and the thread ends after 10 seconds idle. The queue holds up to 10000 waiting tasks.
     */
    private Executor SINGLE_THREAD_POOL = new ThreadPoolExecutor(0, 1,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10000));
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_txt_task);
		LogUtil.i(TAG, "onCreate");
		TAG = BBSTxtTaskActivity.class.getSimpleName();
		// initView must run first, because initData and initTaskData both use the etInfo, tvTip
		// and tvUnit views it looks up.
		initView();
		initListener();
		initData();
		initTaskData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	protected void initView() {
		super.initView();
		etInfo = (EditText)findViewById(R.id.et_info);
		tvTip = (TextView)findViewById(R.id.tv_tip);
		tvUnit = (TextView)findViewById(R.id.tv_unit);
	}

	@Override
	protected void initData() {
		super.initData();
		// Any textType outside 1 to 4 keeps etInfo's default input type and hint, and
		// afterTextChanged then applies only the length check.
		switch (subTask.textType) {
			case 1: //文本
				etInfo.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				etInfo.setHint(R.string.bbs_txt_task_input_txt_tip);
				break;
			case 2: //数字
				// The unit label appears only for numbers that have a non-empty unit; otherwise
				// tvUnit keeps its layout visibility.
				if(!TextUtils.isEmpty(subTask.unit)) {
					tvUnit.setVisibility(View.VISIBLE);
					tvUnit.setText(subTask.unit);
				}
				// The decimal flag lets the keyboard enter a point; a leading point is handled
				// later in executeTask.
				etInfo.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				etInfo.setHint(R.string.bbs_txt_task_input_num_tip);
				break;
			case 3: //邮箱
				etInfo.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				etInfo.setHint(R.string.bbs_txt_task_input_mail_tip);
				break;
			case 4: //电话
				etInfo.setInputType(InputType.TYPE_CLASS_PHONE);
				etInfo.setHint(R.string.bbs_txt_task_input_phone_tip);
				break;
			default:
				break;
		}
		etInfo.setImeOptions(EditorInfo.IME_ACTION_DONE); //点击完成键时，收起键盘
		// Set after the input type so the text wraps over several lines instead of scrolling
		// sideways.
		etInfo.setSingleLine(false);
		etInfo.setHorizontallyScrolling(false);

		etInfo.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A maxSize of 0 turns the length check off. When the text is too long, the tip
				// shows the limit and the method returns, so the type checks below are skipped
				// until the length fits; for example, maxSize 10 with 11 characters shows the
				// oversize tip.
				if(subTask.maxSize != 0) {
					if(s.toString().length() > 0 && s.toString().length() > subTask.maxSize) {
						tvTip.setVisibility(View.VISIBLE);
						tvTip.setText(getString(R.string.bbs_txt_task_input_txt_oversize_tip, subTask.maxSize));
						return;
					}

					// The length is fine, so the tip is hidden here and the type check below
					// decides its final state.
					tvTip.setVisibility(View.GONE);
				}

				switch (subTask.textType) {
					case 2: //非完全处理小数问题，例如末尾是小数点
						String tempStr = s.toString();
						if(tempStr.length() == 0) { //防止删掉内容后，不隐藏高亮tip
							tvTip.setVisibility(View.GONE);
							break;
						}

						// Points are stripped before the digit check, so "12.5" is checked as
						// "125" and passes.
						if (VerifyUtil.isNumber(tempStr.replace(".", ""))) {
							tvTip.setVisibility(View.GONE);
						} else {
							tvTip.setVisibility(View.VISIBLE);
							tvTip.setText(R.string.bbs_txt_task_input_not_num_tip);
						}

						break;
					case 3:
						if (TextUtils.isEmpty(s.toString())) {
							tvTip.setVisibility(View.GONE);
							break;
						}
						//延迟匹配邮箱，输入过程中只保留最后一次
						Message msg = handler.obtainMessage(MATCH_EMAIL_WHAT);
						msg.obj = s.toString();
						// Removing the older pending message before sending means only the latest
						// text is checked, and only once typing pauses for 400 ms.
						handler.removeMessages(MATCH_EMAIL_WHAT);
						handler.sendMessageDelayed(msg, 400);
						break;
					case 4:
						// Empty text hides the tip, so clearing the field never leaves the phone
						// error showing.
						if(s.toString().length() != 0 && !VerifyUtil.isTelephoneNumber(s.toString())) {
							tvTip.setVisibility(View.VISIBLE);
							tvTip.setText(R.string.bbs_txt_task_input_not_phone_tip);
						} else {
							tvTip.setVisibility(View.GONE);
						}
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Built during activity construction, so it runs on the main thread. Each email message starts
	 * an AsyncTask that validates on SINGLE_THREAD_POOL and then updates tvTip on the main thread
	 * in onPostExecute.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if(msg.what == MATCH_EMAIL_WHAT) {
				LogUtil.d(TAG, "handleMessage...");
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {//异步获取邮箱匹配结果
					@Override
					protected Boolean doInBackground(String... params) {
						LogUtil.d(TAG, "isEmail -> doInBackground");
						return VerifyUtil.isEmailValid(params[0]);
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						LogUtil.d(TAG, "isEmail->onPostExecute");
						if(result) {
							LogUtil.d(TAG, "isEmail -> true");
							tvTip.setVisibility(View.GONE);
						} else {
							LogUtil.d(TAG, "isEmail -> false");
							tvTip.setVisibility(View.VISIBLE);
							tvTip.setText(R.string.bbs_txt_task_input_not_mail_tip);
						}
					}
				};
				// msg.obj holds the text captured when the edit was made, not the field's current
				// text.
				task.executeOnExecutor(SINGLE_THREAD_POOL, msg.obj.toString());
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void initTaskData() {
		super.initTaskData();

		// On redo, the saved text is restored and the field is always editable. Otherwise any
		// stored content is shown, and canEdit decides whether it can be changed.
		if (isRedoing) {
			etInfo.setText(redoContent);
			etInfo.setSelection(etInfo.getText().toString().trim().length());
			etInfo.setCursorVisible(true);
			etInfo.setEnabled(true);
		} else {
			if(!TextUtils.isEmpty(subTask.content)) {
				etInfo.setText(subTask.content);
				etInfo.setSelection(subTask.content.length());
			}
			etInfo.setCursorVisible(canEdit);
			etInfo.setEnabled(canEdit);
		}
	}

	@Override
	protected void showApproval() {
		// Captured before the base call so that initTaskData can later restore the current text on
		// redo.
		redoContent = etInfo.getText().toString().trim();
		super.showApproval();
	}

	@Override
	protected void executeTask(int resId) {
		// isSubmiting is set when a request starts, so repeated calls while it is true do nothing.
		if(isSubmiting) {
			return;
		}

		String content = etInfo.getText().toString();

		// Text that is empty or only whitespace selects delete mode, and anything else selects
		// update mode. handleResult clears subTask's id and content in delete mode.
		if (TextUtils.isEmpty(content.trim())) {
			setDeleteMode();
		} else {
			setUpdateMode();
		}

		//fixed intent params
		if(subTask.textType == 1) {
			// Text over maxSize is cut only while the oversize tip is showing; for example,
			// maxSize 5 turns "abcdefg" into "abcde". setText fires afterTextChanged again, which
			// hides the tip, so the check below can pass.
			if (content.length() > subTask.maxSize && tvTip.getVisibility() == View.VISIBLE) {
				content = content.substring(0, subTask.maxSize);
				etInfo.setText(content);
			}
		} else if(subTask.textType == 2) {
			// Only the sent value gets the zero: ".5" is sent as "0.5", while the field still
			// shows ".5".
			if(content.startsWith(".")) {
				content = "0" + content;
			}
		}

		//check
		boolean canExecTask = false;
		// On redo, a hidden tip is enough to submit. Otherwise the field must also be editable and
		// the text must differ from subTask.content, so an unchanged answer is not sent again.
		if (isRedoing) {
			if (tvTip.getVisibility() == View.GONE) {
				canExecTask = true;
			}
		} else {
			if (canEdit && !content.equals(subTask.content) && tvTip.getVisibility() == View.GONE) {
				canExecTask = true;
			}
		}

		if(!canExecTask) {
			// When nothing needs submitting, control goes straight to BBSTaskHelper.handleIntent
			// with subTask unchanged.
			BBSTaskHelper.getInstance().handleIntent(instance, resId, subTask);
		} else {
			isSubmiting = true;
			//packaging param
			JSONArray params = new JSONArray();
			JSONObject json = new JSONObject();
			try {
				// The id is sent only when subTask already has an attachId.
				if(!TextUtils.isEmpty(subTask.attachId)) {
					json.put("id", subTask.attachId);
				}
				json.put("content", content);
				json.put("action", action);
				
				params.put(json);
			} catch (JSONException jex) {
				jex.printStackTrace();
			}
			//submit
			DataLoadTask task = new DataLoadTask(resId);
			// The request is one JSON array holding a single object, run on the common thread
			// pool.
			task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new JSONArray[] { params });
		}
	}

	@Override
	protected void handleResult(ReturnMessage rm, int resId) {
		if (rm.isSuccessFul()) {
			//通知bbssdk刷新webview
			BBSTaskHelper.getInstance().notifyRefreshWebView();
			// On success, each element of "data" overwrites subTask.attachId and content, so with
			// several elements the last one wins. Delete mode then clears both before control
			// passes to handleIntent.
			JSONObject json = (JSONObject) rm.body;
			LogUtil.i(TAG, "handleResult-> success, json = ",
					!(json instanceof JSONObject) ? json.toString()
					: NBSJSONObjectInstrumentation.toString(json));
			//附件数组
			JSONArray attachArray = json.optJSONArray("data");
			//判空校验
			if (attachArray != null) {
				JSONObject attachJson;
				for (int i = 0; i < attachArray.length(); i++) {
					attachJson = attachArray.optJSONObject(i);
					subTask.attachId = attachJson.optString("id");
					subTask.content = attachJson.optString("content");
				}
			}
			if (isDeleteMode()) {
				subTask.attachId = "";
				subTask.content = "";
			}
			BBSTaskHelper.getInstance().handleIntent(instance, resId, subTask);
			LogUtil.i(TAG, "handleResult -> submit task success");
		} else {
			LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
			ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
			// On failure, a resId of 0 closes the screen; any other value leaves it open after the
			// error is handled.
			if (resId == 0) {
				finish();
			}
		}
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down, if ViewUtil decides the focused view should give up input for this
        // touch, focus is cleared and the keyboard hidden before normal dispatch continues.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = this.getCurrentFocus();
            if (ViewUtil.isShouldHideInput(v, ev)) {
            	v.clearFocus();
            	hideInputMethodPanel();
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// This and the following lifecycle overrides only wrap the base call with tracing hooks,
		// keeping begin, super, end order.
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
