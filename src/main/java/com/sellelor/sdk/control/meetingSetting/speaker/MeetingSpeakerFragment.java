/*
 * Settings screen that shows the connected box's audio output device as a one-row selectable list
 * and lets the user play a test tone. The presenter is injected through setPresenter, started on
 * each resume, and pushes box configuration back through updateBoxConfigInfo, which rebuilds the
 * list when the config's audio-sync flag is set. setViewsValue switches between the list with its
 * test button and an empty-state layout, depending on whether the config reports an audio output.
 * Pressing the test button disables it, runs a five-second countdown that relabels it each tick,
 * and asks the presenter to play the tone. Leaving by back button or back key cancels the
 * countdown and posts a close-menu event.
 */
package com.sellelor.sdk.control.meetingSetting.speaker;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.adapter.SettingCommonAdapter;
import com.sellelor.sdk.control.bean.Setting.SettingCommonBean;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.BaseSettingFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingContract;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MeetingSpeakerFragment extends BaseSettingFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = MeetingSpeakerFragment.class.getSimpleName();

    private SettingCommonAdapter mSettingSpeakerAdapter;
    private Button mPlayTestSound;
    private ListView mSpeakerList;
    private LinearLayout mNoSpeaker;

    /**
     * The countdown lasts 5000 ms with a tick every 1000 ms; onTick receives the milliseconds
     * still remaining.
     */
    private static final long MILLIS_IN_FUTURE = 5000;
    private static final long COUNT_DOWN_INTERVAL = 1000;

    private MeetingSettingContract.Presenter mMeetingSettingPresenter;

    /**
     * One timer is shared by all clicks. The button is disabled in updateSecs and re-enabled only
     * in onFinish, so a click cannot normally restart it mid-count.
     */
    CountDownTimer waitTimer = new CountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL) {

        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 4999 ms remaining shows as 4 seconds.
            int downTimer = (int) (millisUntilFinished / 1000);
            CLogCatAdapter.i(TAG, "downTimer=" + downTimer);
            updateSecs(downTimer);
        }

        public void onFinish() {

            // Restores the idle label and re-enables the button; this needs the fragment to still
            // have an activity.
            mPlayTestSound.setText(getActivity().getString(R.string.gsdk_control_play_sound));
            mPlayTestSound.setEnabled(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (mMeetingSettingPresenter != null) {
            mMeetingSettingPresenter.start();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the base teardown so no pending tick or finish callback touches the
        // button after its view is gone.
        waitTimer.cancel();
        super.onDestroyView();
    }

    public static MeetingSpeakerFragment newInstance() {
        Bundle arguments = new Bundle();
        MeetingSpeakerFragment fragment = new MeetingSpeakerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated into the inherited contentFrame container rather than the
        // passed-in container.
        return inflater.inflate(R.layout.gsdk_control_fragment_setting_speaker, contentFrame);
    }

    @Override
    protected void getViews(View root) {
        if (null != root) {
            mPlayTestSound = (Button) root.findViewById(R.id.play_test_sound);
            mPlayTestSound.setSelected(false);

            mSpeakerList = (ListView) root.findViewById(R.id.speaker_list);
            mNoSpeaker = (LinearLayout) root.findViewById(R.id.no_speaker);
        }
    }

    @Override
    protected String getTitle() {
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_setting_speaker);

    }

    @Override
    protected void onLeftBackButtonClick() {
        goBack();
    }

    private void goBack() {
        waitTimer.cancel();
        EventBus.getDefault().post(new SDKCoreEvents.CloseMenuEvent(2));
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onBackKeyClick() {
        goBack();
    }

    @Override
    protected IPresenter getPresenter() {
        return mMeetingSettingPresenter;
    }

    @Override
    public void setPresenter(@NonNull MeetingSettingContract.Presenter presenter) {
        mMeetingSettingPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    public void disconnected(long type) {
        disConnectedBox(type);
    }

    @Override
    public void reConnected() {

    }

    @Override
    public void cameraDeviceChange(boolean isPlugin) {
        showCameraDeviceChangeTips(isPlugin);
    }

    @Override
    public void audioDeviceChange(boolean isPlugin) {
        showAudioDeviceChangeTips(isPlugin);
    }

    @Override
    public void controlKickout() {
        super.controlKickOut();

    }

    @Override
    protected BaseFragment.TOOL_BAR_TYPE getToolBar() {
        return BaseFragment.TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }

    @Override
    protected void initData() {
        // Builds a single entry with id 0, titled by the current audio output device name, and
        // marks id 0 selected so that row is highlighted. Each call replaces the adapter with a
        // new one.
        List<SettingCommonBean> mData = new ArrayList<SettingCommonBean>();
        SettingCommonBean item = new SettingCommonBean();
        item.id = 0;
        item.title = getAudioOutputDeviceName();
        mData.add(item);
        mSettingSpeakerAdapter = new SettingCommonAdapter(getActivity(), mData);
        mSettingSpeakerAdapter.setSelectedID(0);
        mSpeakerList.setAdapter(mSettingSpeakerAdapter);

    }

    @Override
    protected void setListeners() {
        mPlayTestSound.setOnClickListener(this);
        mSpeakerList.setOnItemClickListener(this);
    }

    @Override
    protected void setViewsValue() {
        // A null config falls through to the else branch, so the list and test button stay
        // visible.
        if (getBoxConfigInfo() != null && TextUtils.isEmpty(getBoxConfigInfo().getAudioOutput())) {//没有音频输出设备
            mSpeakerList.setVisibility(View.GONE);
            mPlayTestSound.setVisibility(View.GONE);
            mNoSpeaker.setVisibility(View.VISIBLE);

        } else {
            mSpeakerList.setVisibility(View.VISIBLE);
            mPlayTestSound.setVisibility(View.VISIBLE);
            mNoSpeaker.setVisibility(View.GONE);
        }

    }

    @Override
    protected int getMode(){
        return 0;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v == mPlayTestSound) {
            // The label is set to 5 and the button disabled before the timer starts, so it is
            // locked even before the first tick arrives.
            updateSecs(5);
            waitTimer.start();
            playTestTone();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void updateSecs(int seconds) {

        mPlayTestSound.setEnabled(false);
        // MessageFormat fills the resource string's argument placeholder with the seconds count.
        mPlayTestSound.setText(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_playing), Integer.valueOf(seconds)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // The list holds one entry, so this re-selects id 0; notifyDataSetChanged redraws the
        // highlight.
        final SettingCommonBean item = mSettingSpeakerAdapter.getItem(position);
        mSettingSpeakerAdapter.setSelectedID(item.id);
        mSettingSpeakerAdapter.notifyDataSetChanged();
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void updateBoxConfigInfo(CBoxConfigInfo clBoxConfigInfo) {
        // The list is rebuilt only for a non-null config whose audio-sync flag is set. The row
        // title comes from getAudioOutputDeviceName, not from this argument. Visibility is not
        // re-evaluated here.
        if (clBoxConfigInfo != null && clBoxConfigInfo.isSyncAudioInput()) {
            initData();
        }

    }

    @Override
    public void recentUploadBoxState(long type) {

    }

    private void playTestTone() {
        // Requires setPresenter to have run first; the presenter field has no null check on this
        // path.
        mMeetingSettingPresenter.playTestTone();
    }
}
