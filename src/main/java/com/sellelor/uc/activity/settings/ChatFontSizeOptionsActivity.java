/*
 * Lets the user pick one of three chat text sizes, starting from the size named in the launching
 * intent, and applies the pick only when it is committed. Each tap updates a pending index taken
 * from the font_size_index array and a pending text-size dimension id. commitFontsize writes the
 * id into Constants.CHAT_TEXTSIZE_RESID, saves the index through the settings manager, returns it
 * as the chat_fontsize result and finishes. Going back returns no result and leaves the global
 * size as set from the intent when the screen opened.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ChatFontSizeOptionsActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "ChatFontSizeOptionsActivity";
	public NBSTraceUnit _nbs_trace;
	ImageView backBtn;
	Context instance;
	RelativeLayout bigRL;
	RelativeLayout middleRL;
	RelativeLayout smallRL;
	ImageView selBtn1;
	ImageView selBtn2;
	ImageView selBtn3;
	TextView titleTV;
	Button commitBtn;
	
	/**
	 * Pending choice: selectedIndex holds an entry of fontSizeIndex and selectedResId the matching
	 * chat text dimension id; neither is saved until commit.
	 */
	int selectedIndex;
	int selectedResId;

	private int[] fontSizeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_chatsetting_fongsize);
		this.instance = this;
		// font_size_index is read by position, 0 for large, 1 for middle and 2 for small, so it
		// needs at least three entries.
		fontSizeIndex = instance.getResources().getIntArray(R.array.font_size_index);
		// initView must run before selectItem, because selectItem marks one of the check images
		// that initView looks up.
		initView();
		selectItem();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	protected void setStatusBarBg(Activity activity) {
	}

	private void selectItem() {
		Intent intent = getIntent();
		// The extras must hold the current size label under ChatOptionsActivity's simple name. For
		// the middle label, check image 2 is shown, selectedIndex becomes fontSizeIndex[1] and the
		// id ChatMiddleTextSize; a label matching neither big nor middle, null included, selects
		// small.
		String item = intent.getExtras().getString(ChatOptionsActivity.class.getSimpleName());
		if (getString(R.string.setting_chatsetting_fontsize_big).equals(item)) {
			setChooseImage(selBtn1, selBtn2, selBtn3);
			selectedIndex = fontSizeIndex[0];
			Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatLargeTextSize;
		} else if (getString(R.string.setting_chatsetting_fontsize_middle).equals(item)) {
			setChooseImage(selBtn2, selBtn1, selBtn3);
			selectedIndex = fontSizeIndex[1];
			Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatMiddleTextSize;
		} else {
			setChooseImage(selBtn3, selBtn1, selBtn2);
			selectedIndex = fontSizeIndex[2];
			Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatSmallTextSize;
		}
		// The pending id starts at the opened size, so committing without a tap keeps that size.
		selectedResId = Constants.CHAT_TEXTSIZE_RESID;
	}

	private void initView() {
		bigRL = (RelativeLayout) findViewById(R.id.big);
		middleRL = (RelativeLayout) findViewById(R.id.middle);
		smallRL = (RelativeLayout) findViewById(R.id.small);
		titleTV = (TextView) findViewById(R.id.common_title_tv);
		backBtn = (ImageView) findViewById(R.id.common_back_btn);
		selBtn1 = (ImageView) findViewById(R.id.common_right_imgone);
		selBtn2 = (ImageView) findViewById(R.id.common_right_imgtwo);
		selBtn3 = (ImageView) findViewById(R.id.common_right_imgthree);
		titleTV.setText(R.string.setting_chatsetting_font);
		backBtn.setVisibility(View.VISIBLE);
		commitBtn = (Button) findViewById(R.id.common_complete_btn);
		commitBtn.setVisibility(View.VISIBLE);

		backBtn.setOnClickListener(this);
		bigRL.setOnClickListener(this);
		middleRL.setOnClickListener(this);
		smallRL.setOnClickListener(this);
		commitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.common_complete_btn) {
			commitFontsize();
		}else if (id == R.id.big) {
			setChooseImage(selBtn1, selBtn2, selBtn3);
			selectedIndex = fontSizeIndex[0];
			// The global chat text size is changed only when the choice is committed.
			selectedResId = R.dimen.ChatLargeTextSize;
		} else if (id == R.id.middle) {
			setChooseImage(selBtn2, selBtn1, selBtn3);
			selectedIndex = fontSizeIndex[1];
			selectedResId = R.dimen.ChatMiddleTextSize;
		} else if (id == R.id.small) {
			setChooseImage(selBtn3, selBtn1, selBtn2);
			selectedIndex = fontSizeIndex[2];
			selectedResId = R.dimen.ChatSmallTextSize;
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		fontSizeIndex = null;
		instance = null;
		super.onDestroy();
	}

	/**
	 * Marks exactly one of the three check images and hides the other two; the caller passes the
	 * one to show first.
	 */
	private void setChooseImage(ImageView shownImage, ImageView hiddenImage1, ImageView hiddenImage2) {
		shownImage.setImageResource(R.drawable.check_item_selected);
		shownImage.setVisibility(View.VISIBLE);
		hiddenImage1.setVisibility(View.GONE);
		hiddenImage2.setVisibility(View.GONE);
	}

	public void commitFontsize() {
		// Commit order: the global id first, then the stored index, then the result for the
		// caller, then the activity finishes.
		Constants.CHAT_TEXTSIZE_RESID = selectedResId;
		AppFactory.getSettingsMgr().updateChatFontSize(selectedIndex);
		Intent fontIntent = new Intent();
		fontIntent.putExtra("chat_fontsize", selectedIndex);
		setResult(Activity.RESULT_OK, fontIntent);
		finish();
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
