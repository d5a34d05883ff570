/*
 * Shows an image file whose path comes in the "extra_file_path" extra and returns one of three
 * results to the caller. Send returns RESULT_OK with the same path in "extra_media_content" and
 * keeps the file. Retake deletes the file and returns code 1, while back deletes it and returns
 * RESULT_CANCELED. Tapping the image hides or shows the bottom bar.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellelor.external.touchgallery.TouchView.FileTouchImageView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * BBS图片拍摄结果预览界面
 *
 */
@NBSInstrumented
public class BBSShootImagePreviewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = BBSShootImagePreviewActivity.class.getSimpleName();

	public NBSTraceUnit _nbs_trace;
	private String mPath;
	private TextView reTakeBtn;
	private TextView sendBtn;
	private FileTouchImageView imageIV;
	private View bottomBar;
	/**
	 * Tracks whether the bottom bar is currently visible; it starts true and flips on each tap of
	 * the image.
	 */
	private boolean showControlBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		LogUtil.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_shoot_image_preview);
		initView();
		showMedia();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		imageIV = (FileTouchImageView) findViewById(R.id.common_touch_view);
		reTakeBtn = (TextView) findViewById(R.id.common_retake_btn);
		sendBtn = (TextView) findViewById(R.id.common_send_btn);
		bottomBar = findViewById(R.id.common_select_bar);
		reTakeBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		imageIV.setOnClickListener(this);
	}

	@Override
	public boolean isEnableSildingFinishLayout() {
		// Returning false turns off the BaseActivity behaviour that this flag controls for this
		// screen.
		return false;
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int vid = v.getId();
		if (vid == R.id.common_touch_view) {
			showControlBar();
		} else if (vid == R.id.common_send_btn) {
			sendMedia();
		} else if (vid == R.id.common_retake_btn) {
			retakeMedia();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public void onBackPressed() {
		LogUtil.d(TAG, "onBackPressed");
		// Deleting on back means a cancelled capture leaves no file behind.
		FileUtil.deleteFile(mPath);
		setResult(RESULT_CANCELED);
		finish();
	}

	private void showMedia() {
		mPath = getIntent().getStringExtra("extra_file_path");
		LogUtil.i(TAG, "showMedia, mPath = %s", mPath);
		// 1 = image file type
		imageIV.setUrl(mPath, 1);
	}

	private void retakeMedia() {
		FileUtil.deleteFile(mPath);// delete the taken media file
		// result code 1 = retake
		setResult(1);
		finish();
	}

	private void sendMedia() {
		LogUtil.d(TAG, "sendMedia->mPath = %s", mPath);
		Intent i = new Intent();
		// The file is not deleted here; the path is handed back for the caller to use.
		i.putExtra("extra_media_content", mPath);
		setResult(RESULT_OK, i);
		finish();
	}

	private void showControlBar() {
		if(showControlBar){
			// INVISIBLE rather than GONE keeps the bar's space in the layout while hidden.
			bottomBar.setVisibility(View.INVISIBLE);
		}else{
			bottomBar.setVisibility(View.VISIBLE);
		}
		showControlBar = !showControlBar;
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
