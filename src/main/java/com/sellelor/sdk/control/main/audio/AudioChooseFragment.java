/*
 * Shows a masked panel with two audio choices, VoIP and PSTN, and forwards taps on either button
 * or on the mask to a listener supplied from outside. The title text and warning colour can be set
 * before or after the view exists. Before onCreateView the values are only stored, and they are
 * applied only if setNeedUpdateTitle(true) was called. After that they are written straight to the
 * TextView. Of the contract callbacks, device changes and box-side quits are routed to tip and
 * quit helpers.
 */
package com.sellelor.sdk.control.main.audio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.MaskFragment;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

@NBSInstrumented
public class AudioChooseFragment extends MaskFragment implements AudioChooseContract.View {

	public NBSTraceUnit _nbs_trace;
	/**
	 * Null until setActionListener is called; every click path checks it, so taps arriving before
	 * wiring are silently dropped.
	 */
	private AudioChooseActionListener actionListener;
	private View mAudioVoipBtn;
	private View mAudioPstnBtn;
	/**
	 * Gate for applying the buffered titleText and isWarning in onCreateView; neither title setter
	 * changes it, so callers must set it themselves.
	 */
	private boolean needUpdateTitle = false;
	private TextView mTitle;
    private boolean isWarning;
    /**
     * Both colours are resolved from resources in onCreateView, so they are 0 until then;
     * setTitleTextColorWarning reads them only once mTitle exists.
     */
    private int colorWarning;
    private int colorNormal;
    private String titleText;
    private int titleTextColor;

	public static AudioChooseFragment newInstance() {
		return new AudioChooseFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.sellelor.sdk.control.main.audio.AudioChooseFragment");

		// Inflated with attachToRoot false because the fragment framework adds the returned view
		// to the container itself.
		View rootView = inflater.inflate(R.layout.gsdk_control_fragment_audio_choose, container, false);
		View maskView = rootView.findViewById(R.id.mask_view);
		View contentView = rootView.findViewById(R.id.content_view);
		mAudioVoipBtn = rootView.findViewById(R.id.select_voip);
		mAudioPstnBtn = rootView.findViewById(R.id.select_pstn);
		mTitle = (TextView) rootView.findViewById(R.id.audio_choose_title);

		// voip选择
		mAudioVoipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				if (actionListener != null) {
					actionListener.onVoipClicked();
				}
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		// pstn选择
		mAudioPstnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				if (actionListener != null) {
					actionListener.onPstnClicked();
				}
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		// MaskFragment receives the mask and content views so it can run the content animation and
		// route mask taps to onMaskViewClicked.
		setMaskView(maskView);
		setContentView(contentView);
		setContentAnimateMode(1);

		colorWarning = ContextCompat.getColor(getActivity(),R.color.gsdk_control_colorRedLight);
		colorNormal = ContextCompat.getColor(getActivity(),R.color.gsdk_control_fontGray);

		// Applies values buffered before the view existed. Example: setTitleText("X"),
		// setTitleTextColorWarning(true), setNeedUpdateTitle(true), then view creation gives the
		// title "X" in colorWarning. Without the flag, the layout's own title and colour stay.
		if (needUpdateTitle) {
			mTitle.setText(titleText);
			mTitle.setTextColor((isWarning)? colorWarning : colorNormal);
		}

		NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,"com.sellelor.sdk.control.main.audio.AudioChooseFragment");
		return rootView;
	}

	public void setActionListener(AudioChooseActionListener actionListener) {
		this.actionListener = actionListener;
	}

	@Override
	public void onMaskViewClicked() {
		// Forwards a mask tap to the listener; nothing happens when no listener is set.
		if (actionListener != null) {
			actionListener.onMaskViewClicked();
		}
	}

	/**
	 * Before the view exists the text is only stored in the field; once mTitle is set it goes
	 * straight to the TextView and the field is left as it was.
	 */
	public void setTitleText(String titleText) {
		if (mTitle == null) {
			this.titleText = titleText;
		} else {
			mTitle.setText(titleText);
		}
	}

	/**
	 * Follows the same buffering rule as setTitleText: the flag is stored before the view exists,
	 * and the colour is applied directly afterwards.
	 */
	public void setTitleTextColorWarning(boolean isWarning) {
		if (mTitle == null) {
			this.isWarning = isWarning;
		} else {
			mTitle.setTextColor((isWarning)? colorWarning : colorNormal);
		}
	}

	public void setNeedUpdateTitle(boolean needUpdateTitle) {
		this.needUpdateTitle = needUpdateTitle;
	}

	@Override
	public void setPresenter(AudioChooseContract.Presenter presenter) {

	}


	@Override
	public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {

	}

	@Override
	public void quitConference(String provideNick, long resId,boolean roleIsChairman) {

	}

	@Override
	public void disconnected(long reasonCode) {

	}

	@Override
	public void reConnected() {

	}

	@Override
	public void entryBigConfMode(boolean isBigConfMode, boolean isMutiple) {

	}

	@Override
	public void switchBigConfMode(int chairmanID) {

	}

	@Override
	public void tipsSelfMute() {

	}

	@Override
	public void cameraDeviceChange(boolean isDeviceOn) {
		// A camera device change only shows a tip here; isDeviceOn decides which tip.
		this.showCameraDeviceChangeTips(isDeviceOn);
	}

	@Override
	public void audioDeviceChange(boolean isDeviceOn) {
		this.showAudioDeviceChangeTips(isDeviceOn);
	}

	@Override
	public void boxQuitConference(CUserLoginJSON pstuUserLogIn) {
		// Null login info, or a leave reason outside 4000..4003 inclusive, leads to
		// forceQuitConference. Reasons in that range are passed on to conferenceKickOutConf.
		// Example: reason 4002 takes the kick-out path, while 4004 or 3999 force a quit.
		if (null == pstuUserLogIn){
			this.forceQuitConference();
		}else if(pstuUserLogIn.getLeaveConfReason()>=4000
                &&pstuUserLogIn.getLeaveConfReason()<=4003){
			this.conferenceKickOutConf(pstuUserLogIn.getLeaveConfReason());
		}else{
			this.forceQuitConference();
		}
	}

	@Override
	public void controlKickout() {

	}

	@Override
	public void tipsAllMute() {

	}

	@Override
	public void audioOverrunSixteenMix() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This and the lifecycle overrides below only bracket the super call with tracing-session
		// hooks and add no behaviour of their own.
		NBSTraceEngine.startTracingInFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
	}

	@Override
	public void onPause() {
		NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
		super.onPause();
	}

	@Override
	public void onResume() {
		NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.sellelor.sdk.control.main.audio.AudioChooseFragment");
		super.onResume();
		NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.sellelor.sdk.control.main.audio.AudioChooseFragment");
	}

	@Override
	public void onStart() {
		NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.sellelor.sdk.control.main.audio.AudioChooseFragment");
		super.onStart();
		NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.sellelor.sdk.control.main.audio.AudioChooseFragment");
	}
}
