/*
 * Drives the main control screen. It sends camera pan/zoom commands while a button is held, shows
 * the box name and the current audio mode, and opens the layout menu, the settings activity or the
 * exit dialog. Every action goes through the PTZContract presenter, which the presenter's
 * constructor sets through setPresenter. Most members null-check that presenter before using it.
 * Connection and conference callbacks from the presenter refresh the name, audio label and the
 * choose-voice tip. Host-facing methods such as connectBox, switchAudio and unBindFromBox are
 * called from the hosting PTZActivity. The tip is shown only while there is no audio and
 * getAllowUserVideo is not -1.
 */
package com.sellelor.sdk.control.ptz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.FenteFen.RemoteControllerModel.IRemoteControllerModel;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingActivity;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 会控主界面:摄像头云台/变焦、音频方式、布局调整、会议设置、退出
 */
public class PTZFragment extends BaseFragment implements PTZContract.View, View.OnClickListener {
    /**
     * 打开布局调整菜单
     */
    private static final int MENU_LAYOUT_ADJUST = 17;

    /**
     * Set through setPresenter and never cleared here; methods that can run before it is set check
     * for null and fall back to empty text, -1 or no action.
     */
    private PTZContract.Presenter mPresenter;
    private TextView mBoxName;
    private TextView mVoiceTips;
    private TextView mAudioBtn;
    private View mLayoutBtn;
    private View mSettingBtn;
    private View mExitBtn;
    /**
     * Holds the six pan/zoom buttons in the order up, down, left, right, zoom in, zoom out. The
     * actions array in setListeners must keep the same order, because button i sends actions[i].
     */
    private View[] mPtzButtons;

    public static PTZFragment newInstance() {
        return new PTZFragment();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // Inflates into the base class's contentFrame and attaches it there, so the returned view
        // is that container.
        return inflater.inflate(R.layout.gsdk_control_fragment_ptz, contentFrame, true);
    }

    @Override
    protected void getViews(View view) {
        mBoxName = (TextView) view.findViewById(R.id.ptz_box_name);
        mVoiceTips = (TextView) view.findViewById(R.id.ptz_voice_tips);
        mAudioBtn = (TextView) view.findViewById(R.id.ptz_btn_audio);
        mLayoutBtn = view.findViewById(R.id.ptz_btn_layout);
        mSettingBtn = view.findViewById(R.id.ptz_btn_setting);
        mExitBtn = view.findViewById(R.id.ptz_btn_exit);
        mPtzButtons = new View[]{view.findViewById(R.id.ptz_up), view.findViewById(R.id.ptz_down),
                view.findViewById(R.id.ptz_left), view.findViewById(R.id.ptz_right),
                view.findViewById(R.id.ptz_zoom_in), view.findViewById(R.id.ptz_zoom_out)};
    }

    @Override
    protected void initData() {
        // Starting the presenter registers it on the EventBus so it receives SwitchAudioEvent.
        if (mPresenter != null) {
            mPresenter.start();
        }
    }

    @Override
    protected void setViewsValue() {
        // Falls back to an empty name when no presenter is set, so the text view is never left
        // with stale text.
        mBoxName.setText(mPresenter != null ? mPresenter.getBoxNickName() : "");
        refreshSelfAudio();
        // 首次进入且还没有音频时让用户选择
        mBoxName.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the current message queue drains. isAdded is checked because the
                // fragment may already be detached by then. The chooser opens only when the audio
                // type is -1, meaning no audio has been chosen yet.
                if (mPresenter != null && mPresenter.getIMain() != null && isAdded()
                        && mPresenter.getAudioType() == -1) {
                    mPresenter.getIMain().showAudioChoose();
                }
            }
        });
    }

    @Override
    protected void setListeners() {
        // Indexed in parallel with mPtzButtons; reordering either array sends the wrong direction.
        final int[] actions = {IRemoteControllerModel.PTZ_UP, IRemoteControllerModel.PTZ_DOWN,
                IRemoteControllerModel.PTZ_LEFT, IRemoteControllerModel.PTZ_RIGHT,
                IRemoteControllerModel.PTZ_ZOOM_IN, IRemoteControllerModel.PTZ_ZOOM_OUT};
        for (int i = 0; i < mPtzButtons.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own action rather
            // than the loop index.
            final int action = actions[i];
            // 按下时转动,抬起时停止
            mPtzButtons[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mPresenter == null) {
                        // Without a presenter the touch is not consumed, so the button behaves as
                        // a plain view.
                        return false;
                    }
                    // ACTION_DOWN starts movement and ACTION_UP stops it. ACTION_CANCEL also sends
                    // PTZ_STOP, so the camera does not keep turning when the gesture is taken away
                    // from the button.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // setPressed is set by hand because the event is consumed here and no
                        // click handling runs to update the pressed state.
                        v.setPressed(true);
                        mPresenter.ptzControl(action);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setPressed(false);
                        mPresenter.ptzControl(IRemoteControllerModel.PTZ_STOP);
                    }
                    // Consuming every event, including ACTION_DOWN, is what makes the view deliver
                    // the later ACTION_UP or ACTION_CANCEL to this listener.
                    return true;
                }
            });
        }
        mVoiceTips.setOnClickListener(this);
        mAudioBtn.setOnClickListener(this);
        mLayoutBtn.setOnClickListener(this);
        mSettingBtn.setOnClickListener(this);
        mExitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tip text and the audio button both open the audio chooser, but only when IMain has
        // been supplied to the presenter.
        if (v == mVoiceTips || v == mAudioBtn) {
            if (mPresenter != null && mPresenter.getIMain() != null) {
                // Hides the tip before opening the chooser so it does not stay on screen behind
                // it.
                showHideChooseVoiceTips(false);
                mPresenter.getIMain().showAudioChoose();
            }
        } else if (v == mLayoutBtn) {
            // Posts the layout-adjust menu id on the EventBus for the host to open; this fragment
            // does not open the menu itself.
            EventBus.getDefault().post(new SDKCoreEvents.OpenMenuEvent(MENU_LAYOUT_ADJUST));
        } else if (v == mSettingBtn) {
            startActivity(new Intent(getActivity(), MeetingSettingActivity.class));
        } else if (v == mExitBtn) {
            exit_prompt();
        }
    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setPresenter(PTZContract.Presenter presenter) {
        // Rejects a null presenter, so mPresenter is non-null once this has been called.
        mPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    protected void onLeftBackButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onBackKeyClick() {
        // The hardware back key shows the same confirmation as the exit button instead of leaving
        // directly.
        exit_prompt();
    }

    @Override
    protected TOOL_BAR_TYPE getToolBar() {
        return TOOL_BAR_TYPE.NO_TOOL_BAR;
    }

    public boolean isBindFromBox() {
        // Returns false when no presenter is set.
        return mPresenter != null && mPresenter.isBindFromBox();
    }

    public void unBindFromBox() {
        if (mPresenter != null) {
            mPresenter.unBindFromBox();
        }
    }

    /**
     * 断开后重新连接盒子,errorCode为断开原因(0为没有)
     */
    public void connectBox(long errorCode) {
        // An errorCode of 0 reconnects silently. Any other code, for example 5, is formatted into
        // the reconnecting message.
        if (errorCode != 0) {
            prompt(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_reconnecting_box), errorCode));
        }
        if (mPresenter != null) {
            // start is called again before reconnecting so the presenter is registered on the
            // EventBus if it had been stopped. The presenter's isRegistered check makes a repeated
            // call harmless.
            mPresenter.start();
            mPresenter.connectBox();
        }
    }

    public long getAllowUserVideo() {
        // -1L doubles as "not allowed" in showHideChooseVoiceTips, so a missing presenter also
        // keeps the tip hidden.
        return mPresenter != null ? mPresenter.getAllowUserVideo() : -1L;
    }

    public void switchAudio(int audioType, String phone) {
        if (mPresenter != null) {
            mPresenter.switchAudio(audioType, phone);
        }
        // The label is refreshed from the model's current audio type whatever switchAudio
        // returned, so it shows the real state rather than the requested one.
        refreshSelfAudio();
        showHideChooseVoiceTips(false);
    }

    /**
     * 取消拨号后,没有音频时重新提示选择
     */
    public void updateNoChoseVoiceTips() {
        showHideChooseVoiceTips(true);
    }

    public void showHideChooseVoiceTips(boolean show) {
        if (mVoiceTips == null) {
            return;
        }
        // No presenter counts as no audio.
        boolean noAudio = mPresenter == null || mPresenter.getAudioType() == -1;
        // The tip is visible only when all three hold. For example, show=true with audio type -1
        // and allow value 0 shows it, while the same call with an allow value of -1 hides it.
        mVoiceTips.setVisibility(show && noAudio && getAllowUserVideo() != -1L ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示自己当前的音频方式
     */
    public void refreshSelfAudio() {
        if (mAudioBtn == null) {
            return;
        }
        // Any value other than VOIP or PSTN, including the -1 fallback, shows the no-audio label.
        int audioType = mPresenter != null ? mPresenter.getAudioType() : -1;
        if (audioType == PTZActivity.AUDIO_TYPE_VOIP) {
            mAudioBtn.setText(R.string.gsdk_control_audio_voip);
        } else if (audioType == PTZActivity.AUDIO_TYPE_PSTN) {
            mAudioBtn.setText(R.string.gsdk_control_audio_pstn);
        } else {
            mAudioBtn.setText(R.string.gsdk_control_audio_none);
        }
    }

    public void exit_prompt() {
        // Without a host activity there is nothing to show the dialog on or to finish, so nothing
        // happens.
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.gsdk_control_exit_prompt)
                .setPositiveButton(R.string.gsdk_control_common_confirm_btn_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming first unbinds, which also clears the stored box ID, then
                        // leaves the SDK with 0, then closes the host activity if it is still
                        // attached. Cancel only dismisses the dialog.
                        unBindFromBox();
                        LoginInfoData.getInstance().leaveSDK(0L);
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton(R.string.gsdk_control_common_cancel_btn_title, null)
                .show();
    }

    @Override
    public void selfAudioChanged(int audioType) {
        refreshSelfAudio();
        // Once any audio is connected, the host's audio animation is closed; this only happens
        // when the host is a PTZActivity.
        if (audioType != PTZActivity.AUDIO_TYPE_NONE && getActivity() instanceof PTZActivity) {
            ((PTZActivity) getActivity()).closeAudioAnim(false);
        }
        // Asks for the tip only when the new type is NONE; showHideChooseVoiceTips still checks
        // the presenter's current type and the video permission.
        showHideChooseVoiceTips(audioType == PTZActivity.AUDIO_TYPE_NONE);
    }

    @Override
    public void disconnected(long reasonCode) {
        // The reason code is formatted into the disconnected message.
        prompt(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_box_disconnected), reasonCode));
        if (getActivity() instanceof PTZActivity) {
            ((PTZActivity) getActivity()).disConnectBox();
        }
        // The tip is hidden while disconnected, because there is no box to choose audio for.
        showHideChooseVoiceTips(false);
    }

    @Override
    public void reConnected() {
        if (mBoxName != null && mPresenter != null) {
            // Re-reads the box name because the reconnection may be to a box with a different
            // nickname.
            mBoxName.setText(mPresenter.getBoxNickName());
        }
        refreshSelfAudio();
        // Requests the tip again; it appears only if no audio is set yet and video is allowed.
        showHideChooseVoiceTips(true);
    }

    @Override
    public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {
        enterConferenceMessage(clConfUsersList);
    }

    @Override
    public void quitConference(String userNickName, long usrID, boolean isUserRoleCommon) {
        quitConferenceMessage(userNickName, isUserRoleCommon);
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
        controlKickOut();
    }

    @Override
    public void boxQuitConference(CUserLoginJSON userLoginJSON) {
        // Leave reasons from 4000 to 4003 inclusive, for example 4002, go to conferenceKickOutConf
        // with that code. Any other reason, such as 3999 or 4004, and a null JSON all fall to
        // forceQuitConference.
        if (userLoginJSON != null && userLoginJSON.getLeaveConfReason() >= 4000
                && userLoginJSON.getLeaveConfReason() <= 4003) {
            conferenceKickOutConf(userLoginJSON.getLeaveConfReason());
        } else {
            forceQuitConference();
        }
    }
}
