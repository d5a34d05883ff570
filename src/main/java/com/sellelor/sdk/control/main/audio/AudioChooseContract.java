/*
 * Contract for the audio-choice panel. Its view is a conference view, so BasePresenter can forward
 * conference events to it, and the presenter takes the action listener.
 */
package com.sellelor.sdk.control.main.audio;

import com.sellelor.sdk.control.core.base.IConferenceView;
import com.sellelor.sdk.control.core.base.IPresenter;

/**
 * 选择音频方式(网络电话/电话)
 */
public interface AudioChooseContract {

    interface View extends IConferenceView {
        void setPresenter(Presenter presenter);
    }

    interface Presenter extends IPresenter {
        void setListener(AudioChooseActionListener listener);
    }
}
