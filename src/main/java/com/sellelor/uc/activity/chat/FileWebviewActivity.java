/*
 * Shows a document from a chat message inside a WebView, with a forward button in the title bar.
 * On create, the activity reads the DocumentInfo extra, sets the title and maps the document URL
 * to a local save path. If the file is already on disk it is loaded at once. Otherwise a download
 * starts, and its callback posts start, progress, success or failure messages to the handler
 * field. The handler's methods drive the progress bar and load the saved file on success; on
 * failure they either show a dialog that closes the screen or pass the code to ErrorHandler.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

@NBSInstrumented
public class FileWebviewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FilePreviewActivity";
	public NBSTraceUnit _nbs_trace;

	private TextView titleTV; // 头部标题
	private ImageView backBtn; // 返回按钮
	private Button forwardBtn;// 转发按钮
	private WebView contentWV; // 客户端单文本使用webview显示

	private ProgressBar pBar; // 加载进度
	/**
	 * Holds this activity as a Context for the forward call, the error handler and the dialog,
	 * which run inside listeners and the handler, where "this" refers to another object.
	 */
	private Context instance;
	private DocumentInfo docInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_file_view);
		instance = this;

		// The order matters: initView must run before processExtra, which writes the title and
		// loads into the WebView through the fields initView assigns.
		initView();
		initListener();
		processExtra();

		NBSAppInstrumentation.activityCreateEndIns();

	}

	/**
	 * 初始化各view
	 */
	private void initView() {
		titleTV = (TextView) findViewById(R.id.common_title_tv);
		backBtn = (ImageView) findViewById(R.id.common_back_btn);
		forwardBtn = (Button) findViewById(R.id.common_complete_btn);
		contentWV = (WebView) findViewById(R.id.show);
		pBar = (ProgressBar) findViewById(R.id.load_pbar);

		forwardBtn.setText(R.string.msg_forward_menu_title);
		forwardBtn.setVisibility(Button.VISIBLE);
		backBtn.setVisibility(ImageView.VISIBLE);

		contentWV.setBackgroundColor(this.getResources().getColor(R.color.common_appbg_color));
		// Used to decode loaded content that declares no encoding of its own.
		contentWV.getSettings().setDefaultTextEncodingName("utf-8");
		NBSWebLoadInstrument.setWebViewClient(contentWV, new NBSWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads the link in this same WebView and returns true, so navigation stays on
				// this screen instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		contentWV.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				pBar.setProgress(newProgress);
				// Progress runs from 0 to 100, and the bar is hidden once a page reports 100; it
				// stays hidden until updateLoadProgress shows it again.
				if (newProgress == 100) {
					pBar.setVisibility(ProgressBar.GONE);
				}
			}
		});
	}

	/**
	 * 初始化各view监听
	 */
	private void initListener() {
		backBtn.setOnClickListener(this);
		forwardBtn.setOnClickListener(this);
	}

	/**
	 * 处理外部传过来的数据
	 */
	private void processExtra() {
		// A missing extra leaves docInfo null: the screen then stays empty and the forward click
		// only logs a warning.
		docInfo = (DocumentInfo) getIntent().getSerializableExtra("extra_document");
		if (docInfo == null) {
			LogUtil.e(TAG, "processExtra->Invalid extra param of docInfo null");
		} else {
			LogUtil.i(TAG, "processExtra -> docInfo = %s", docInfo);
			titleTV.setText(docInfo.title);
			startLoadUrl(docInfo.url);
		}
	}

	/**
	 * Shows the bar at the given progress while loading and hides it otherwise; the progress
	 * argument is ignored when isLoading is false.
	 */
	private void updateLoadProgress(boolean isLoading, int progress) {
		if (pBar == null) {
			LogUtil.w(TAG, "updateLoadProgress->pBar is null");
		} else {
			if (isLoading) {
				pBar.setVisibility(ProgressBar.VISIBLE);
				pBar.setProgress(progress);
			} else {
				pBar.setVisibility(ProgressBar.GONE);
			}

		}
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.common_complete_btn) {
			if (docInfo != null) {
				ForwardMsgHelper.sendForwardDocument(instance, docInfo);
			} else {
				LogUtil.w(TAG, "onForwardClick->doc info is null");
			}

		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public boolean isLeftOnlySildingFinishLayout() {
		return true;
	}

	/**
	 * Converts the local path to a URL the WebView can load; called both for a file already on
	 * disk and from the handler once a download succeeds.
	 */
	private void loadFile(String localSavePath) {
		if (contentWV != null) {
			String localFileUrl = FileUtil.getLocalFileURL(localSavePath);
			contentWV.loadUrl(localFileUrl);
			LogUtil.i(TAG, "loadFile->localFileUrl = %s", localFileUrl);
		} else {
			LogUtil.w(TAG, "loadFile->invalid contentWV null");
		}
	}

	private void startLoadUrl(String downUrl) {
		// The download URL is mapped to a local path; when that file already exists it is shown
		// without starting a transfer.
		String localSavePath = FileUtil.getDownURLLocalPath(downUrl);
		if (FileUtil.fileExists(localSavePath)) {
			loadFile(localSavePath);
		} else {
			FileTransportFS.FSDownloadCallBack callBack = new FileTransportFS.FSDownloadCallBack() {

				@Override
				public void callBack(long taskID, String downURL, String localSavePath, int result, int percent) {
					LogUtil.d(TAG,
							"loadUrlCallBack->taskId = %d\n downURL = %s\n localSavePath = %s, result = %d, percent = %d",
							taskID, downURL, localSavePath, result, percent);

					if (result == 0) {
						if (percent < 100) {
							handler.sendProgressMsg(percent);
						} else {
							// 2: job succeed
							handler.sendMessage(handler.obtainMessage(2, localSavePath));
						}
					} else {
						LogUtil.w(TAG, "loadUrlCallBack->result = %d, downUrl = %s", result, downURL);
						// 4: job failed
						handler.sendMessage(handler.obtainMessage(4, result));
					}
				}
			};

			// Picks a task ID from 0 to 9999; for example, Math.random() returning 0.12345 gives
			// 1234.5, which is truncated to 1234.
			long taskId = (long) (Math.random() * 10000);
			ReturnMessage rm = FileTransportManager.instance().fsDownload(downUrl, null, localSavePath, taskId,
					callBack);
			// The start message is sent only after fsDownload accepts the job; if it refuses, its
			// errorCode goes through the same failure path as a failed download.
			if (rm.isSuccessFul()) {
				// 0: job start
				handler.sendEmptyMessage(0);
			} else {
				LogUtil.w(TAG, "startLoadUrl->url download error %d", rm.errorCode);
				handler.sendMessage(handler.obtainMessage(4, rm.errorCode));
			}
		}

	}

	/**
	 * Receives the messages posted by startLoadUrl and by its download callback; each override
	 * updates the UI first and then calls super.
	 */
	JobHandler handler = new JobHandler() {

		@Override
		protected void start(Object obj) {
			updateLoadProgress(true, 0);
			super.start(obj);
		}

		@Override
		protected void succeed(Object obj) {
			// The payload is the local save path sent with the success message.
			String localSavePath = null;
			if (obj instanceof String) {
				localSavePath = (String) obj;
			}
			updateLoadProgress(false, 100);
			loadFile(localSavePath);
			super.succeed(obj);
		}

		@Override
		protected void failed(Object obj) {
			// A non-Integer payload falls back to error code 0, which is then passed to
			// ErrorHandler.
			int errorCode = 0;
			if (obj instanceof Integer) {
				errorCode = (Integer) obj;
			}
			updateLoadProgress(false, 0);
			// 22: file has been deleted
			if (errorCode == 22) {
				showFileDelDialog();
			} else {
				ErrorHandler.handleErrorCode(instance, errorCode, null);
			}
			super.failed(obj);

		}

		@Override
		protected void progress(Object obj) {
			// The payload is the download percent; any other payload shows as 0.
			int progress = 0;
			if (obj instanceof Integer) {
				progress = (Integer) obj;
			}
			updateLoadProgress(true, progress);
			super.progress(obj);
		}

	};

	/**
	 * Shows a non-dismissable-by-code alert whose button handler finishes this activity, so the
	 * user leaves the screen instead of facing an empty WebView.
	 */
	public void showFileDelDialog() {
		PromptUtil.showAlertMessage(instance.getString(R.string.common_prompt_dialog_title),
				instance.getString(R.string.code_deleted_msg), instance, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// always finish current activity
						FileWebviewActivity.this.finish();
					}
				}, null, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// The instrumentation begin and end calls bracket the super call so the lifecycle work
		// lies between them; onResume follows the same pattern.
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
		// onStart reports the activity to the state monitor before super and marks the end
		// afterwards, while onStop only reports before super.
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
