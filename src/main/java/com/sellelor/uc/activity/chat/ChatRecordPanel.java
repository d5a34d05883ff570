/*
 * Turns press, drag and release on the record button into the start, cancel or finish of a voice
 * recording, with the recording itself done by a RecordWaveView supplied by the caller. A press
 * starts recording unless it comes within a second of the previous release; dragging far enough
 * upward switches the panel to the red cancel state, and release or a system cancel ends the
 * recording. While recording, the wave view is shown and the ChatActionBar hidden. Results come
 * back from the wave view through a listener and are forwarded to OnChatRecordListener with a
 * placeholder audio message built at start; setRecordWaveView and setChatActionBar must be called
 * before the first touch.
 */
package com.sellelor.uc.activity.chat;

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

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgsender.MediaMessageBuilder;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

public class ChatRecordPanel extends LinearLayout implements View.OnTouchListener {

    private static final int MIN_INTERVAL_TIME = 1000;

    private Context instance;

    /**
     * True when the current recording should be discarded: set by an upward drag, a system cancel,
     * a too-short press, a failed start or an unknown recorder event, and read when the wave view
     * reports the result.
     */
    private boolean recordCancelable = false;

    private String TAG = ChatRecordPanel.class.getName();

    private TextView recordTipsTextView;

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

    private ImageView charRecordStartImageBgView;

    private ImageView charRecordStartImageView;

    private void init() {
        LayoutInflater.from(instance).inflate(R.layout.chat_record_panel, this, true);
        recordTipsTextView = (TextView) this.findViewById(R.id.record_tips_tv);
        charRecordStartImageBgView = (ImageView) this.findViewById(R.id.record_btn_bg_iv);
        charRecordStartImageView = (ImageView) this.findViewById(R.id.record_btn_iv);
        // Only the background image listens for touches; the foreground icon just reflects the
        // state.
        charRecordStartImageBgView.setOnTouchListener(this);
    }

    private ChatActionBar chatActionBar;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true so the button keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_DOWN");
                nowMoveDownTime = DateUtil.getNowTimestamp();
                long during = nowMoveDownTime - lastMoveUpTime;
                recordCancelable = false;
                // A press less than minRecordDuring after the last release is ignored: e.g.
                // release at 10000 ms and press at 10400 ms gives 400 < 1000, so touchInMinFlag is
                // set and no recording starts; the move and up events of that gesture are then
                // skipped.
                if (lastMoveUpTime > 0 && during > 0 && during < minRecordDuring) {
                    touchInMinFlag = true;
                    break;
                }
                startRecord();
                touchInMinFlag = false;

                break;
            case MotionEvent.ACTION_UP:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_UP");
                // If nothing is recording, such as after an ignored press or a failed start, the
                // button is just reset to its idle look.
                if (recording) {
                    if (!touchInMinFlag) {
                        // The release time is stored before finishRecord, which compares it with
                        // the press time.
                        lastMoveUpTime = DateUtil.getNowTimestamp();
                        finishRecord();
                    }
                } else {

                    changeToRecordWhiteBg();
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_MOVE");
                if (recording) {
                    if (!touchInMinFlag) {
                        // getY is relative to the touched view, so it goes negative above it.
                        int pointY = (int) event.getY();
                        // 手指上滑超过波形区域和提示文字时进入取消状态
                        if (pointY < (0 - (recordWaveView.getHeight() + recordTipsTextView.getHeight()))) {
                            // With a 200 px wave view and a 40 px tip label the threshold is -240;
                            // moving back below it returns to the yellow recording state.
                            recordCancelable = true;
                            changeToCancelRedBg();
                            break;
                        }
                        recordCancelable = false;
                        changeToRecordYellowdBg();
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtil.d(TAG, " onTouch-> MotionEvent.ACTION_CANCEL");
                // A gesture taken over by the system is always treated as cancelled.
                recordCancelable = true;
                finishRecord();
                break;
        }
        return true;
    }

    private long lastMoveUpTime = 0;// 上次ActionUp时间(用户连续快速录制)
    private long nowMoveDownTime = 0;
    /**
     * Minimum gap in ms between a release and the next press that may start a recording.
     */
    private long minRecordDuring = 1000;
    /**
     * True while the current gesture began inside that gap; move and up events then do nothing.
     */
    private boolean touchInMinFlag = false;

    /**
     * True from startRecord until finishRecord or one of the wave view callbacks clears it.
     */
    boolean recording = false;

    /**
     * Does nothing unless recording. A press held under one second, e.g. 600 ms, is turned into a
     * cancel with a toast; a recording already marked for cancel gets no toast. The wave view is
     * then told whether to discard, and the panel returns to idle.
     */
    private void finishRecord() {
        if (recording) {
            if (lastMoveUpTime - nowMoveDownTime < 1000L) {
                if (!recordCancelable) {
                    Toast.makeText(this.getContext(),this.getContext().getString(R.string.chat_voice_tooshort_msg), Toast.LENGTH_SHORT).show();
                    recordCancelable = true;
                }
            }
            recordWaveView.finishRecord(recordCancelable);
            changeToRecordWhiteBg();
            hiddenRecordWaveView();
            recording = false;
        }
    }

    private void startRecord() {
        // Set before the recorder starts so that the finishRecord reached through recordFailed
        // still runs its cleanup.
        recording = true;
        recordCancelable = false;
        recordMsg = null;
        // A false return is shown to the user as missing record permission and cancels at once.
        if(!recordWaveView.startRecord()){
            recordFailed();
        }else {
            // The press time is taken again here, after the recorder has started, so the
            // one-second minimum counts from this point.
            nowMoveDownTime = DateUtil.getNowTimestamp();
            changeToRecordYellowdBg();
            show();
            VoicePlayer.stopAll();
            // The placeholder audio message is built only when a listener exists, so recordMsg may
            // stay null; each callback below checks it.
            if (onChatRecordListener != null) {
                MediaContent content = new MediaContent();
                content.media_type = ChatMediaType.MediaTypeAudio;
    
                recordMsg = MediaMessageBuilder.getInstance().build(chatSession, content);
                // msgState is 1 while recording and is set to 2 in onFinishedRecord when the
                // recording is kept.
                recordMsg.msgState = 1;
                onChatRecordListener.onStartRecord(recordMsg);
            }
        }
    }

    private void show() {
        recordWaveView.setVisibility(View.VISIBLE);
        chatActionBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets the UI, then marks the recording cancelled and goes through finishRecord so the wave
     * view is told to discard and recording becomes false.
     */
    private void recordFailed(){
        PromptUtil.showToastMessage(getContext().getString(R.string.uc_camera_shoot_no_record_permission),getContext(), true);
        changeToRecordWhiteBg();
        hiddenRecordWaveView();
        recordCancelable = true;
        finishRecord();
    }

    public void hidden() {
        this.setVisibility(View.GONE);
        hiddenRecordWaveView();
    }

    private void changeToCancelRedBg() {
        changeBg(instance.getResources().getColor(R.color.base_bg_red), 
                instance.getResources().getDrawable(R.drawable.round_red_bg_shape), 
                instance.getResources().getColor(R.color.base_bg_white), 
                instance.getResources().getString(R.string.chat_voicecancel_instruct_msg2),
                instance.getResources().getColor(R.color.base_bg_red));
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
     * Shared by the red and yellow states: shows the tip with its text and colour and swaps the
     * button drawables.
     */
    private void changeBg(int bgColor, Drawable roundBgDrawable, int forgColor,String tipsString,int tipsColor) {
        recordTipsTextView.setVisibility(View.VISIBLE);
        charRecordStartImageView.setImageDrawable(instance.getResources().getDrawable(R.drawable.chat_recording));
        charRecordStartImageBgView.setImageDrawable(roundBgDrawable);
        recordTipsTextView.setText(tipsString);
        recordTipsTextView.setTextColor(tipsColor);
    }

    private Message recordMsg;

    /**
     * Idle look: yellow icon on a white circle, tip text cleared and hidden.
     */
    private void changeToRecordWhiteBg() {
        charRecordStartImageView.setImageDrawable(instance.getResources().getDrawable(R.drawable.chat_recording_yellow));
        charRecordStartImageBgView.setImageDrawable(instance.getResources().getDrawable(R.drawable.round_white_bg_shape));
        recordTipsTextView.setText("");
        recordTipsTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs chatActionBar set; swaps the wave view back for the action bar.
     */
    public void hiddenRecordWaveView() {
        recordWaveView.setVisibility(View.GONE);
        chatActionBar.setVisibility(View.VISIBLE);
    }

    public void setOnChatRecordListener(OnChatRecordListener recordListener) {
        onChatRecordListener = recordListener;
    }

    private OnChatRecordListener onChatRecordListener;

    private ChatRoomSession chatSession = null;

    public void setChatSession(ChatRoomSession chatSession) {
        this.chatSession = chatSession;
    }

    public void setChatActionBar(ChatActionBar chatActionBar) {
        this.chatActionBar = chatActionBar;
    }

    private RecordWaveView recordWaveView;

    /**
     * Installs the listeners through which the wave view reports results; passing null stores null
     * and registers nothing.
     */
    public void setRecordWaveView(RecordWaveView recordWaveView) {
        this.recordWaveView = recordWaveView;
        if (null != recordWaveView) {
            recordWaveView.setOnFinishedRecordPanelListener(new OnFinishedRecordPanelListener() {

                @Override
                public void onFinishedRecord(String audioPath) {
                    // The cancel flag decides the outcome: a cancelled recording has its message
                    // content cleared and is reported as cancelled, a kept one gets msgState 2 and
                    // is reported with the file path. recording is cleared either way, even
                    // without a listener.
                    if (null != onChatRecordListener) {
                        if (recordCancelable) {
                            if (null != recordMsg) {
                                recordMsg.content = null;
                            }
                            onChatRecordListener.onCanceledRecord(recordMsg);
                        } else {
                            if (null != recordMsg) {
                                recordMsg.msgState = 2;
                            }
                            onChatRecordListener.onFinishedRecord(recordMsg, audioPath);
                        }
                    }

                    recording = false;
                }

                @Override
                public void noVolumeRecord() {
                    if (null != onChatRecordListener) {
                        // A recording with no detected volume is reported on its own path, neither
                        // finished nor cancelled.
                        onChatRecordListener.noVolumeRecord(recordMsg);
                    }

                    recording = false;
                }

                @Override
                public void onCanceledRecord() {
                    if (null != onChatRecordListener) {
                        if (null != recordMsg) {
                            recordMsg.content = null;
                        }
                        onChatRecordListener.onCanceledRecord(recordMsg);
                    }
                    recording = false;

                }

                @Override
                public void onMediaRecorderInfoMaxDurationReached(String audioPath) {
                    // Reaching the recorder's duration limit resets the panel and then goes
                    // through onFinishedRecord on this same listener, so the file is kept unless
                    // the cancel flag was already set; the size limit below works the same way.
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    this.onFinishedRecord(audioPath);
                }

                @Override
                public void onMediaRecorderInfoMaxFilesizeReached(String audioPath) {
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    this.onFinishedRecord(audioPath);
                }

                @Override
                public void onMediaRecorderInfoUnknown() {
                    // An unknown recorder event discards the recording through finishRecord.
                    changeToRecordWhiteBg();
                    hiddenRecordWaveView();
                    recordCancelable = true;
                    finishRecord();
                }

            });
            recordWaveView.setOnStopPreVoicePlayerListener(new OnStopPreVoicePlayerListener() {

                @Override
                public void onStopPreVoice() {
                    // Lets the wave view stop other voice playback on its own.
                    VoicePlayer.stopAll();
                }
            });
        }
    }
}
