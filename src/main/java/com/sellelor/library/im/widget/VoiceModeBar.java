/*
 * Shows a bar with an icon and message for earphone or speaker playback and hides it again after a
 * delay. Both mode methods set the icon and text and then call show with 3000 ms. show makes the
 * bar visible and replaces any pending hide, so only the latest call's timer hides it.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.library.im.R;

/**
 * 用于显示当前是听筒模式还是扬声器模式，显示一段时间后自动隐藏
 */
public class VoiceModeBar extends RelativeLayout {

    private static final String TAG = "EarphoneBarWidget";

    private static final int DEFAULT_DISPLAY_TIME = 3000;

    private ImageView modeIcon;

    private TextView modeTV;

    /**
     * Holds the pending hide while one is scheduled; null once it has run or been canceled.
     */
    private Runnable delayTask;

    public VoiceModeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.im_common_earphone_bar, this, true);
        init();
    }

    public VoiceModeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceModeBar(Context context) {
        this(context, null);
    }

    private void init() {
        modeIcon = (ImageView) findViewById(R.id.common_earphone_bar_iv);
        modeTV = (TextView) findViewById(R.id.common_earphone_bar_tv);
    }

    public void switchEarphoneMode(boolean isEarphoneMode) {
        LogUtil.d(TAG, "switchEarphoneMode->isEarphoneMode = %b", isEarphoneMode);

        if (isEarphoneMode) {
            modeIcon.setImageResource(R.mipmap.chat_earphone_icon);
            modeTV.setText(R.string.chat_voice_switch_earphone_msg);
        } else {
            modeIcon.setImageResource(R.mipmap.chat_speaker_icon);
            modeTV.setText(R.string.chat_voice_switch_speaker_msg);
        }

        show(DEFAULT_DISPLAY_TIME);
    }

    /**
     * Uses the same icons as switchEarphoneMode but the plain mode messages instead of the switch
     * messages.
     */
    public void initEarphoneMode(boolean isEarphoneMode) {
        LogUtil.d(TAG, "initEarphoneMode->isEarphoneMode = %b", isEarphoneMode);

        if (isEarphoneMode) {
            modeIcon.setImageResource(R.mipmap.chat_earphone_icon);
            modeTV.setText(R.string.chat_voice_earphone_msg);
        } else {
            modeIcon.setImageResource(R.mipmap.chat_speaker_icon);
            modeTV.setText(R.string.chat_voice_speaker_msg);
        }

        show(DEFAULT_DISPLAY_TIME);
    }


    public void show(int hideDelayMilliSeconds) {
        this.setVisibility(View.VISIBLE);

        // Cancelling the earlier hide restarts the countdown, so an older timer cannot hide the
        // bar early.
        if (delayTask != null) {
            TimerUtil.cancelTask(delayTask);
            delayTask = null;
        }

        // A delay of 0 or less schedules no hide, and the bar stays visible until something else
        // hides it.
        if (hideDelayMilliSeconds > 0) {
            delayTask = new Runnable() {
                @Override
                public void run() {
                    VoiceModeBar.this.setVisibility(View.GONE);
                    // Clearing the field means the next show has no finished task to cancel.
                    delayTask = null;
                }
            };
            TimerUtil.executeOnUI(delayTask, hideDelayMilliSeconds);
        }
    }
}
