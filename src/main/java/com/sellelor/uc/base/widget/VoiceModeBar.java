/*
 * Bar that tells the user whether voice playback is in earphone or speaker mode, then hides itself
 * after a delay. Both mode methods set the icon and message and call show with 3000 ms.
 * switchEarphoneMode uses the "switched" messages, and initEarphoneMode uses the initial-state
 * ones. show keeps at most one pending hide task, cancelling the previous one so each new message
 * gets its full display time.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.TimerUtil;

public class VoiceModeBar extends RelativeLayout {
    private static final String TAG = "EarphoneBarWidget";

    /**
     * Milliseconds the bar stays visible after a mode message.
     */
    private static final int DEFAULT_DISPLAY_TIME = 3000;

    /**
     * Pending hide task, or null when none is scheduled; it is cleared both when cancelled and
     * when it runs.
     */
    private Runnable delayTask = null;

    private TextView modeTV;

    private ImageView modeIcon;

    public VoiceModeBar(Context context) {
        this(context, null);
    }

    public VoiceModeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceModeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflating with attachToRoot true makes the layout's views children of this bar, so init
        // can find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.common_earphone_bar, this, true);
        init();
    }

    private void init() {
        modeIcon = (ImageView) findViewById(R.id.common_earphone_bar_iv);
        modeTV = (TextView) findViewById(R.id.common_earphone_bar_tv);

    }


    /**
     * 切换耳机模式状态
     */
    public void switchEarphoneMode(boolean isEarphoneMode) {
        LogUtil.d(TAG, "switchEarphoneMode->isEarphoneMode = %b", isEarphoneMode);
        if (isEarphoneMode) {
            modeIcon.setImageResource(R.drawable.chat_earphone_icon);
            modeTV.setText(R.string.chat_voice_switch_earphone_msg);
        } else {
            modeIcon.setImageResource(R.drawable.chat_speaker_icon);
            modeTV.setText(R.string.chat_voice_switch_speaker_msg);

        }
        // Restarts the hide timer, so the bar stays up 3000 ms from this switch.
        show(DEFAULT_DISPLAY_TIME);
    }

    /**
     * 初始化耳机模式状态
     */
    public void initEarphoneMode(boolean isEarphoneMode) {
        LogUtil.d(TAG, "initEarphoneMode->isEarphoneMode = %b", isEarphoneMode);
        if (isEarphoneMode) {
            modeIcon.setImageResource(R.drawable.chat_earphone_icon);
            modeTV.setText(R.string.chat_voice_earphone_msg);
        } else {
            modeIcon.setImageResource(R.drawable.chat_speaker_icon);
            modeTV.setText(R.string.chat_voice_speaker_msg);

        }
        show(DEFAULT_DISPLAY_TIME);
    }

    /**
     * 显示耳机模式条
     *
     * @param hideDelayMilliSeconds 多毫秒数后隐藏
     */
    public void show(int hideDelayMilliSeconds) {
        // Cancelling the old task first means repeated calls extend the display. For example,
        // show(3000) at 0 ms and again at 2000 ms hides the bar at 5000 ms, not 3000 ms.
        setVisibility(VISIBLE);
        if (delayTask != null) {
            TimerUtil.cancelTask(delayTask);
            delayTask = null;
        }

        // A zero or negative delay schedules no hide, so the bar stays visible until another show
        // call or other code hides it.
        if (hideDelayMilliSeconds > 0) {
            delayTask = new Runnable() {
                @Override
                public void run() {
                    VoiceModeBar.this.setVisibility(GONE);
                    // Clearing the field here tells the next show call there is nothing left to
                    // cancel.
                    delayTask = null;
                }
            };

            TimerUtil.execute(delayTask, hideDelayMilliSeconds);
        }
    }
}
