/*
 * Connects the main control fragment to the remote-controller model and to the login data held in
 * LoginInfoData. start and stop register and unregister the presenter on the EventBus, so
 * audio-switch events reach it only between those calls. Binding state combines the model's bind
 * flag with the stored box ID. unBindFromBox clears that ID, and connectBox rebinds using it.
 * Getters fall back to -1 or an empty string when no model exists. The model's enter-conference
 * result decides whether the view is told it reconnected or disconnected.
 */
package com.sellelor.sdk.control.ptz;

import android.text.TextUtils;

import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.core.base.BasePresenter;
import com.sellelor.sdk.control.main.IMain;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

public class PTZPresenter extends BasePresenter<PTZContract.View> implements PTZContract.Presenter {
    /**
     * Supplied by the host through setIMain and null until then; the fragment checks for null
     * before calling showAudioChoose.
     */
    private IMain mMain;

    public PTZPresenter(PTZContract.View view) {
        super(view);
        view.setPresenter(this);
    }

    @Override
    public void start() {
        super.start();
        // Guarded because start can run more than once, from the fragment's initData and again
        // from connectBox, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Guarded so stop is harmless when the presenter was never started or was already stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 选择网络电话或取消音频时通知盒子;电话在拨号完成后由switchAudio带号码通知
     */
    public void onEventMainThread(SDKCoreEvents.SwitchAudioEvent event) {
        // Forwards only two cases: any switch to VOIP, and a switch to NONE from a type that was
        // not NONE. For example, NONE to NONE is ignored, and switching to PSTN is not forwarded
        // here. The phone argument is null in both forwarded cases.
        if (event.getNewType() == PTZActivity.AUDIO_TYPE_VOIP
                || (event.getNewType() == PTZActivity.AUDIO_TYPE_NONE && event.getOldType() != PTZActivity.AUDIO_TYPE_NONE)) {
            switchAudio(event.getNewType(), null);
        }
    }

    @Override
    public void onSelfAudioChanged(int audioType) {
        mView.selfAudioChanged(audioType);
    }

    @Override
    public void setIMain(IMain main) {
        mMain = main;
    }

    @Override
    public IMain getIMain() {
        return mMain;
    }

    @Override
    public boolean ptzControl(int action) {
        return getModel() != null && getModel().ptzControl(action);
    }

    @Override
    public boolean isBindFromBox() {
        // Both conditions must hold. A model that reports bound while the stored box ID is empty
        // still counts as not bound.
        return getModel() != null && getModel().isBindBox()
                && !TextUtils.isEmpty(LoginInfoData.getInstance().getConnectedBoxID());
    }

    @Override
    public void unBindFromBox() {
        if (getModel() != null) {
            getModel().unBindBox();
        }
        // The stored ID is cleared even without a model, so a later connectBox finds no ID and
        // does nothing until a box is recorded again.
        LoginInfoData.getInstance().setConnectedBoxID(null);
    }

    @Override
    public void connectBox() {
        String boxID = LoginInfoData.getInstance().getConnectedBoxID();
        // Rebinds only with a model and a recorded ID. The nickname, pcode and conference ID are
        // read from LoginInfoData at the time of the call.
        if (getModel() != null && !TextUtils.isEmpty(boxID)) {
            getModel().bindBox(boxID, LoginInfoData.getInstance().getNickName(), LoginInfoData.getInstance().getPcode(),
                    LoginInfoData.getInstance().getConferenceId(), false);
        }
    }

    @Override
    public long getAllowUserVideo() {
        return getModel() != null ? getModel().getAllowUserVideo() : -1L;
    }

    @Override
    public boolean switchAudio(int audioType, String phone) {
        return getModel() != null && getModel().switchAudio(audioType, phone);
    }

    @Override
    public int getAudioType() {
        // -1 is the no-audio value the fragment checks for.
        return getModel() != null ? getModel().getAudioType() : -1;
    }

    @Override
    public String getBoxNickName() {
        return getModel() != null ? getModel().getBoxNickName() : "";
    }

    /**
     * 重连后界面恢复
     */
    @Override
    public void onEnterConference(long errorCode, String boxNickName) {
        // Code 0 restores the screen through reConnected. Any other code, for example 7, is passed
        // to disconnected, which shows it in the message.
        if (errorCode == 0) {
            mView.reConnected();
        } else {
            mView.disconnected(errorCode);
        }
    }
}
