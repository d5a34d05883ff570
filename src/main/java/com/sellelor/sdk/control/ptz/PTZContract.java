/*
 * Defines the main control screen. The view extends the conference view and is told when the
 * user's own audio changes. The presenter exposes camera pan/zoom control, box binding and
 * reconnection, audio switching and box details, and keeps an IMain reference for showing the
 * audio chooser.
 */
package com.sellelor.sdk.control.ptz;

import com.sellelor.sdk.control.core.base.IConferenceView;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.main.IMain;

/**
 * 会控主界面:云台控制、音频、退出
 */
public interface PTZContract {

    interface View extends IConferenceView {
        void setPresenter(Presenter presenter);

        /**
         * 自己的音频已接入或已断开
         */
        void selfAudioChanged(int audioType);
    }

    interface Presenter extends IPresenter {
        void setIMain(IMain main);

        IMain getIMain();

        /**
         * action is one of the IRemoteControllerModel PTZ constants; the result reports whether
         * the model accepted it.
         */
        boolean ptzControl(int action);

        boolean isBindFromBox();

        void unBindFromBox();

        /**
         * 重新连接已记录的盒子
         */
        void connectBox();

        long getAllowUserVideo();

        boolean switchAudio(int audioType, String phone);

        /**
         * The presenter returns -1 when it has no model, and the fragment treats -1 as no audio
         * chosen.
         */
        int getAudioType();

        String getBoxNickName();
    }
}
