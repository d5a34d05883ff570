/*
 * Shows the message notification settings: a vibrate switch, a sound switch and the chosen sound.
 * initView reads the starting values from SettingsDAO. The switch listeners send changes to the
 * settings manager and copy them into static Constants flags. Tapping the sound row opens
 * MsgNoticePromptActivity with REQUEST_FOR_VOICE. onActivityResult then stores the returned index
 * and updates the label and Constants.CHATNOTICE_SOUND_RESID.
 */
package com.sellelor.uc.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MsgNoticeOptionsActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = MsgNoticeOptionsActivity.class.getSimpleName();
	/* 消息提示音跳转 */
	static final int REQUEST_FOR_VOICE = 7;
	public NBSTraceUnit _nbs_trace;

	TextView titleTV;
	ImageView backBtn;
	RelativeLayout voiceLV;
	Switch msgVibrateSwitch,msgVoiceSwitch;
	TextView voiceTV;

	/**
	 * Stored sound index read at startup. selectedVoice starts from it and then follows the
	 * picker's results.
	 */
	int sound;
	public int selectedVoice;
	SettingsDAO settingsDAO;
	View hideLineRL;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_notice_message);
		initView();

		NBSAppInstrumentation.activityCreateEndIns();
	}

	/***
	 * 初始化UI组件
	 */
	private void initView() {
		titleTV = (TextView) findViewById(R.id.common_title_tv);
		backBtn = (ImageView) findViewById(R.id.common_back_btn);
		voiceLV = (RelativeLayout) findViewById(R.id.prompt_voice_RL);
		voiceTV = (TextView) findViewById(R.id.away_right);
		msgVibrateSwitch = (Switch)findViewById(R.id.switch_shake);
		msgVoiceSwitch = (Switch)findViewById(R.id.switch_voice);
		hideLineRL = findViewById(R.id.hide_line);
		settingsDAO = AppFactory.getSettingDAO();
		sound = settingsDAO.getVoiceValue("msgnotice_sound", true);
		selectedVoice = sound;
		voiceTV.setText(getVoiceName(selectedVoice));
		msgVibrateSwitch.setChecked(settingsDAO.getValue("msgnotice_vibrate_switch", true));
		msgVoiceSwitch.setChecked(settingsDAO.getValue("msgnotice_sound_switch", true));
		// The sound row is shown only while the stored sound switch setting is on.
		if(settingsDAO.getValue("msgnotice_sound_switch")) {
			voiceLV.setVisibility(View.VISIBLE);
		} else {
			voiceLV.setVisibility(View.GONE);
		}

		titleTV.setText(R.string.setting_base_notice_message);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		voiceLV.setOnClickListener(this);

		msgVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Both branches do the same thing: the new state goes to the settings manager and
				// into Constants.CHATNOTICE_VIBRATE_SWITCH without checking any result.
				if(isChecked) {
					LogUtil.d(TAG, "isChecked=%s", isChecked);
					AppFactory.getSettingsMgr().updateVibratePromptState(isChecked);
					Constants.CHATNOTICE_VIBRATE_SWITCH = isChecked;
				} else {
					LogUtil.d(TAG, "isChecked=%s", isChecked);
					AppFactory.getSettingsMgr().updateVibratePromptState(isChecked);
					Constants.CHATNOTICE_VIBRATE_SWITCH = isChecked;
				}
			}
		});

		msgVoiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					voiceLV.setVisibility(View.VISIBLE);
					hideLineRL.setVisibility(View.VISIBLE);
					// The sound row and divider change visibility at once, but the Constants flag
					// changes only when the update reports success.
					ReturnMessage rm = AppFactory.getSettingsMgr().updateVoicePromptState(isChecked);
					if(rm.isSuccessFul()) {
						Constants.CHATNOTICE_SOUND_SWITCH = true;
					}
				} else {
					voiceLV.setVisibility(View.GONE);
					hideLineRL.setVisibility(View.GONE);
					ReturnMessage rm = AppFactory.getSettingsMgr().updateVoicePromptState(isChecked);
					if(rm.isSuccessFul()) {
						Constants.CHATNOTICE_SOUND_SWITCH = false;
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		// initView does not set the divider's visibility, so it is hidden here on each start while
		// sound is off.
		if(!msgVoiceSwitch.isChecked()) {
			hideLineRL.setVisibility(View.GONE);
		}
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}
	
	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		settingsDAO = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		NBSActionInstrumentation.onClickEventEnter(view, this);
		int id = view.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.prompt_voice_RL) {
			Intent intent = new Intent(MsgNoticeOptionsActivity.this, MsgNoticePromptActivity.class);
			// Sends the current index under extra_voice, the same key onActivityResult reads back.
			intent.putExtra("extra_voice", selectedVoice);
			startActivityForResult(intent, REQUEST_FOR_VOICE);
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or missing data leaves the current selection and label unchanged.
		if(data == null || resultCode != RESULT_OK) {
			LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
			return;
		}

		LogUtil.d(TAG, "onActivityResult->requestCode = %d, resultCode = %d, data = %s", requestCode, resultCode, data);
		if (requestCode == REQUEST_FOR_VOICE) {
			// Falls back to 0 when the extra is absent, which getVoiceName shows using entry 10.
			selectedVoice = data.getIntExtra("extra_voice", 0);
			voiceTV.setText(getVoiceName(selectedVoice));
			// getVoiceResId is given the index minus one; for example, a selectedVoice of 3 passes
			// 2.
			Constants.CHATNOTICE_SOUND_RESID = Constants.getVoiceResId(selectedVoice-1);
		}
	}

	/**
	 * Index 0 maps to sound_names[10] and any index n > 0 maps to sound_names[n-1], so 1 gives the
	 * first name. The array needs at least 11 entries for index 0.
	 */
	private String getVoiceName(int index) {
		String[] sound_names = getResources().getStringArray(R.array.sound_name);
		return index == 0 ? sound_names[10] : sound_names[index- 1];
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
