/*
 * Shows a hold-to-talk voice button whose touch events drive a recording held by a separate
 * RecordWaveView. A press starts recording unless it comes too soon after the last release.
 * Dragging far enough upward switches to a red cancel state, and releasing finishes the recording.
 * When recording ends, the wave view calls back through OnFinishedRecordPanelListener, and the
 * panel forwards a VoiceData built at start to its OnChatRecordListener. The fields recording,
 * recordCancelable and the two timestamps are shared by the touch handler and these callbacks.
 * setChatActionBar and setRecordWaveView must be called before the first touch, since recording
 * dereferences both.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.SecurityUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnChatRecordListener;
import com.sellelor.library.im.listener.OnFinishedRecordPanelListener;

public class ChatRecordPanel extends LinearLayout implements View.OnTouchListener {
    private String TAG = ChatRecordPanel.class.getName();
    private static final int MIN_INTERVAL_TIME = 1000; // 1s
    private Context instance;

    private TextView recordTipsTextView;
    private ImageView charRecordStartImageBgView;
    private ImageView charRecordStartImageView;

    // 是否取消发送
    private boolean recordCancelable = false;

    private long lastMoveUpTime = 0; // 上一次抬起时间
    private long nowMoveDownTime = 0; // 本次按下时间

    private long minRecordDuring = MIN_INTERVAL_TIME;
    /**
     * True when a press fell inside the throttle window; moves and the release of that press are
     * then ignored.
     */
    private boolean touchInMinFlag = false;

    private VoiceData recordMsg;

    private ChatActionBar chatActionBar;
    private RecordWaveView recordWaveView;
    private OnChatRecordListener onChatRecordListener;

    private boolean recording = false;

    public ChatRecordPanel(Context context) {
        super(context);
        instance = context;
        init();
    }

    public ChatRecordPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = context;
        init();
    }

    public ChatRecordPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        instance = context;
        init();
    }

    private void init() {
        LayoutInflater.from(instance).inflate(R.layout.im_chat_record_panel, this, true);
        recordTipsTextView = (TextView) findViewById(R.id.record_tips_tv);
        charRecordStartImageBgView = (ImageView) findViewById(R.id.record_btn_bg_iv);
        charRecordStartImageView = (ImageView) findViewById(R.id.record_btn_iv);
        charRecordStartImageBgView.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_DOWN");
                nowMoveDownTime = DateUtil.getNowTimestamp();
                long during = nowMoveDownTime - lastMoveUpTime;
                recordCancelable = false;
                // Throttles rapid re-presses; lastMoveUpTime > 0 skips the check before the first
                // release. For example, a release at 10000 and a press at 10600 give a during of
                // 600, below 1000, so no recording starts.
                if (lastMoveUpTime > 0 && during > 0 && during < minRecordDuring) {
                    touchInMinFlag = true;
                } else {
                    startRecord();
                    touchInMinFlag = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_MOVE");
                if (recording && !touchInMinFlag) {
                    int pointY = (int) event.getY();
                    // getY is relative to this panel and is negative above its top. With a wave
                    // view 200 high and tips text 40 high, the cancel state starts once the finger
                    // is above -240.
                    if (pointY < 0 - (recordWaveView.getHeight() + recordTipsTextView.getHeight())) {
                        recordCancelable = true;
                        changeToCancelRedBg();
                    } else {
                        recordCancelable = false;
                        changeToRecordYellowdBg();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_UP");
                // Covers presses where recording never started or has already ended, for example
                // after a max-duration callback; only the idle look is restored.
                if (!recording) {
                    changeToRecordWhiteBg();
                } else if (!touchInMinFlag) {
                    // Set before finishRecord so its duration check measures this press. A press
                    // at 5000 and release at 5600 give 600 ms, which is under the minimum, so a
                    // too-short toast is shown and the recording is discarded.
                    lastMoveUpTime = DateUtil.getNowTimestamp();
                    finishRecord();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_CANCEL");
                // Marked cancelable first, so finishRecord skips the too-short check, which would
                // otherwise read a stale lastMoveUpTime.
                recordCancelable = true;
                finishRecord();
                break;
            default:
                break;
        }
        return true;
    }

    private void finishRecord() {
        if (recording) {
            // A short recording is turned into a cancel, so the flag passed to the wave view and
            // later read by its callback both report it as canceled.
            if (lastMoveUpTime - nowMoveDownTime < MIN_INTERVAL_TIME && !recordCancelable) {
                Toast.makeText(getContext(), getContext().getString(R.string.chat_voice_tooshort_msg), Toast.LENGTH_SHORT).show();
                recordCancelable = true;
            }
            recordWaveView.finishRecord(recordCancelable);
            changeToRecordWhiteBg();
            hiddenRecordWaveView();
            // Also cleared by every listener callback, so whichever side ends the recording first
            // leaves the panel idle.
            recording = false;
        }
    }

    private void startRecord() {
        // Set before starting so that recordFailed, through finishRecord, runs its cleanup instead
        // of returning early.
        recording = true;
        recordCancelable = false;
        recordMsg = null;
        if (!recordWaveView.startRecord()) {
            recordFailed();
        } else {
            // Reset after a successful start, so the minimum-length check measures from the actual
            // start of recording.
            nowMoveDownTime = DateUtil.getNowTimestamp();
            changeToRecordYellowdBg();
            show();
            // recordMsg is only built when a listener exists; otherwise it stays null and the
            // callbacks pass null on.
            if (onChatRecordListener != null) {
                recordMsg = new VoiceData();
                recordMsg.localId = SecurityUtil.generateRandomUUID();
                recordMsg.recordState = 1;
                recordMsg.isFromMe = true;
                recordMsg.timestamp = System.currentTimeMillis();
                onChatRecordListener.onStartRecord(recordMsg);
            }
        }
    }

    private void show() {
        recordWaveView.setVisibility(View.VISIBLE);
        chatActionBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs finishRecord with the cancel flag set, so no too-short toast is shown and the wave view
     * gets a cancel.
     */
    private void recordFailed() {
        ToastUtil.showToast(getContext(), getContext().getString(R.string.chat_voice_recordfailed_msg), true);
        changeToRecordWhiteBg();
        hiddenRecordWaveView();
        recordCancelable = true;
        finishRecord();
    }

    public boolean isRecording() {
        return recording;
    }

    public void hidden() {
        setVisibility(View.GONE);
        hiddenRecordWaveView();
    }

    // 改变背景颜色
    private void changeToCancelRedBg() {
        changeBg(instance.getResources().getColor(R.color.red),
                instance.getResources().getDrawable(R.drawable.round_red_bg_shape),
                instance.getResources().getColor(R.color.white),
                instance.getResources().getString(R.string.chat_voicecancel_instruct_msg2),
                instance.getResources().getColor(R.color.red));
        recordWaveView.changeToRecordRedBg();
    }

    private void changeToRecordYellowdBg() {
        changeBg(instance.getResources().getColor(R.color.mg_text_yellow_color),
                instance.getResources().getDrawable(R.drawable.round_yellow_bg_shape),
                instance.getResources().getColor(R.color.base_bg_dark_blue),
                instance.getResources().getString(R.string.chat_voicecancel_instruct_msg1),
                instance.getResources().getColor(R.color.base_text_color_grey));
        recordWaveView.changeToRecordYellowdBg();
    }

    /**
     * Used for both the recording and cancel states; only the background shape and the tip text
     * and color differ between them.
     */
    private void changeBg(int bgColor, Drawable roundBgDrawable, int forgColor, String tipsString, int tipsColor) {
        recordTipsTextView.setVisibility(View.VISIBLE);
        charRecordStartImageView.setImageDrawable(instance.getResources().getDrawable(R.mipmap.chat_recording));
        charRecordStartImageBgView.setImageDrawable(roundBgDrawable);
        recordTipsTextView.setText(tipsString);
        recordTipsTextView.setTextColor(tipsColor);
    }

    /**
     * Idle look: yellow icon on a white shape, with the tip cleared and hidden but still taking up
     * space.
     */
    private void changeToRecordWhiteBg() {
        charRecordStartImageView.setImageDrawable(instance.getResources().getDrawable(R.mipmap.chat_recording_yellow));
        charRecordStartImageBgView.setImageDrawable(instance.getResources().getDrawable(R.drawable.round_white_bg_shape));
        recordTipsTextView.setText("");
        recordTipsTextView.setVisibility(View.INVISIBLE);
    }

    public void hiddenRecordWaveView() {
        recordWaveView.setVisibility(View.GONE);
        chatActionBar.setVisibility(View.VISIBLE);
    }

    public void setOnChatRecordListener(OnChatRecordListener recordListener) {
        this.onChatRecordListener = recordListener;
    }

    public void setChatActionBar(ChatActionBar chatActionBar) {
        this.chatActionBar = chatActionBar;
    }

    public void setRecordWaveView(RecordWaveView recordWaveView) {
        this.recordWaveView = recordWaveView;
        if (null != recordWaveView) {
            // Translates wave view outcomes into OnChatRecordListener calls using the shared
            // recordMsg and recordCancelable.
            recordWaveView.setOnFinishedRecordPanelListener(new OnFinishedRecordPanelListener() {
                @Override
                public void onFinishedRecord(String audioPath) {
                    if (onChatRecordListener != null) {
                        // recordCancelable still holds the value set at release or by the
                        // too-short check, so a recording released in the red zone is reported as
                        // canceled here.
                        if (recordCancelable) {
                            onChatRecordListener.onCanceledRecord(recordMsg);
                        } else {
                            if (null != recordMsg) {
                                recordMsg.recordState = 2;
                            }
                            onChatRecordListener.onFinishedRecord(recordMsg, audioPath);
                        }
                    }
                    recording = false;
                }

                @Override
                public void onCanceledRecord() {
                    if (onChatRecordListener != null) {
                        onChatRecordListener.onCanceledRecord(recordMsg);
                    }
                    recording = false;
                }

                @Override
                public void noVolumeRecord() {
                    if (onChatRecordListener != null) {
                        onChatRecordListener.noVolumeRecord(recordMsg);
                    }
                    recording = false;
                }

                @Override
                public void onMediaRecorderInfoMaxDurationReached(String audioPath) {
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    // Calls the onFinishedRecord above, so reaching the limit sends the recording
                    // unless cancel was already flagged. A later release then finds recording
                    // false and only resets the look.
                    onFinishedRecord(audioPath);
                }

                @Override
                public void onMediaRecorderInfoMaxFilesizeReached(String audioPath) {
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    onFinishedRecord(audioPath);
                }

                @Override
                public void onMediaRecorderInfoUnknown() {
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    // Flags cancel before finishRecord so the wave view discards the recording and
                    // the too-short toast is skipped.
                    recordCancelable = true;
                    ChatRecordPanel.this.finishRecord();
                }
            });
            // Passes the listener held right now, so a listener set later through
            // setOnChatRecordListener does not reach the wave view through this call.
            recordWaveView.setOnStopPreVoicePlayerListener(onChatRecordListener);
        }
    }
}
