/*
 * Presenter for the audio-choice panel. It starts receiving box events as soon as it is
 * constructed, and a static field keeps only the newest instance registered.
 */
package com.sellelor.sdk.control.main.audio;

import com.sellelor.sdk.control.core.base.BasePresenter;

public class AudioChoosePresenter extends BasePresenter<AudioChooseContract.View> implements AudioChooseContract.Presenter {
    /**
     * 每次显示音频选择都会新建Presenter,只保留最新的一个接收盒子消息
     */
    private static AudioChoosePresenter mCurrent;
    private AudioChooseActionListener mListener;

    public AudioChoosePresenter(AudioChooseContract.View view) {
        super(view);
        view.setPresenter(this);
        // The previous instance is unregistered first, so two panels never receive callbacks at
        // the same time.
        if (mCurrent != null) {
            mCurrent.stop();
        }
        mCurrent = this;
        start();
    }

    @Override
    public void setListener(AudioChooseActionListener listener) {
        mListener = listener;
    }

    /**
     * 与盒子断开时收起音频选择
     */
    @Override
    public void onDisconnected(long reasonCode) {
        super.onDisconnected(reasonCode);
        stop();
        if (mListener != null) {
            // Reuses the mask-tap action to close the panel; without a listener the panel stays
            // open.
            mListener.onMaskViewClicked();
        }
    }
}
