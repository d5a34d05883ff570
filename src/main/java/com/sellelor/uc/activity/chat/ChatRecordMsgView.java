/*
 * Shows a voice chat message as a play/stop icon, a duration label, a circular progress indicator
 * and a sampled waveform, and animates them during playback. setMsg must run first: it stores the
 * message and its media content, fills the waveform samples, computes the tick count and draws the
 * idle state. startPlay schedules a Timer task every 50 ms that posts to a Handler, so each tick
 * advances sendCount and redraws on the handler's thread. stopPlay ends the timer and redraws the
 * idle state. drawRecordView is the one place that pushes time, play point, colours, icon and
 * progress into the child views.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MediaContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRecordMsgView extends RelativeLayout {

    private String TAG = ChatRecordMsgView.class.getName();

    private Context context;
    private ImageView recordPlayIV;
    private TextView msgLengthTextView;
    private ChatRecordView chatRecordView;
    private CircleProgressView circleProgressView;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Created in initView with the no-argument Handler constructor, so it is bound to the looper
     * of the thread that builds the view; Timer callbacks reach the views only through this
     * handler.
     */
    private Handler chatRecordHandler;

    private String timeString;
    private MediaContent content;
    /**
     * timer 延时的时间,系统设置50ms发送一次message
     */
    private int delayMills = 50;
    /**
     * Number of 50 ms ticks in the whole clip, set by setMsg; e.g. a 3 s clip gives 3000 / 50 =
     * 60.
     */
    private int peroid = 0;
    /**
     * Waveform samples as strings; the same list is handed to ChatRecordView, so the play point
     * computed here indexes into it.
     */
    private List<String> sampleBuf = new ArrayList<String>();
    /**
     * Ticks handled since playback started; stopPlay resets it to 0, startPlay does not.
     */
    int sendCount = 0;
    /**
     * 默认音频采样数据
     */
    private static String default_media_Thumb = "24,30,36,42,48,72,96,93,96,90,85,80,72,65,60,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48";

    public int rateX = 0;
    public int rateY = 0;
    private Message msg;
    /**
     * Set by stopPlay so that tick messages still queued on the handler after the timer is
     * cancelled do not redraw the playing state.
     */
    private boolean stopPlayFlag = false;

    int divider = 10;

    public ChatRecordMsgView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChatRecordMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatRecordMsgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        this.initView();
    }

    private void initView() {
        // Inflates with attachToRoot true, so the layout's children become children of this view
        // and the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.chat_record_msg_view, this, true);
        recordPlayIV = (ImageView) this.findViewById(R.id.chat_record_play_iv);
        msgLengthTextView = (TextView) this.findViewById(R.id.chat_msg_length_tv);
        chatRecordView = (ChatRecordView) this.findViewById(R.id.chat_msg_record_sv);
        circleProgressView = (CircleProgressView) this.findViewById(R.id.chat_record_progress_bar);
        chatRecordHandler = new ChatRecordHandler();
        sendCount = 0;
        stopPlayFlag = false;
    }

    private String createMediaThumb() {
        return default_media_Thumb;
    }

    /**
     * Reads content.media_duration, so setMsg must have run. Redraws with play point and tick
     * count 0, which gives progress 0, the play icon and the full duration label.
     */
    public void stopPlay() {
        stopPlayFlag = true;
        if (timerTask != null) {
            timer.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer = null;
        }
        sendCount = 0;
        timeString = DateUtil.formatSecondDuration(content.media_duration * 1000);
        drawRecordView(timeString, 0, 0);
    }

    /**
     * The task fires at once and then every 50 ms on the Timer's own thread; it only posts a
     * what=0 message, leaving all view work to ChatRecordHandler. An existing timer is reused.
     */
    public void startPlay() {
        stopPlayFlag = false;
        if (timer == null) {
            timer = new Timer();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                android.os.Message msg = new android.os.Message();
                msg.what = 0;
                chatRecordHandler.sendMessage(msg);
            }
        };

        timer.schedule(timerTask, 0, delayMills);
    }

    class ChatRecordHandler extends Handler {

        @Override
        public void handleMessage(android.os.Message msg) {
            // One tick: once sendCount passes peroid the clip is over and playback stops;
            // otherwise elapsed time is sendCount * 50 ms, e.g. tick 30 gives 1500 ms, which is
            // shown as the label and mapped to a waveform index.
            sendCount++;
            if (sendCount > peroid) {
                stopPlay();
            } else {
                if (!stopPlayFlag) {
                    int timeMils = sendCount * delayMills;
                    drawRecordView(DateUtil.formatSecondDuration(timeMils), getPlayPoint(timeMils), sendCount);
                }
            }
        }
    }

    /**
     * Moves the waveform's play point and picks the sent or received colour set from msg, so msg
     * must already be set.
     */
    private void setDrawPaint(int playPoint) {
        chatRecordView.setPlayPoint(playPoint);
        if (msg.isFromMe()) {
            setDrawPaint(context.getResources().getColor(R.color.base_bg_chat), context.getResources().getColor(R.color.chat_from_time_color),context.getResources().getColor(R.color.mg_text_yellow_color));
        } else {
            setDrawPaint(context.getResources().getColor(R.color.base_bg_white), context.getResources().getColor(R.color.base_text_hint_grey_color),context.getResources().getColor(R.color.mg_text_yellow_color));
        }
    }

    private void setDrawPaint(int paintBgColor, int paintColor,int playingColor) {
        chatRecordView.setPaintBgColor(paintBgColor);
        chatRecordView.setPaintColor(paintColor);
        chatRecordView.setPlayingColor(playingColor);
    }

    /**
     * Progress is the share of ticks done out of peroid, capped at 100; e.g. 30 of 60 gives 50.
     * Only a value strictly between 0 and 100 shows the stop icon, so both the idle state (0) and
     * the end (100) show the play icon.
     */
    private void drawRecordView(String timeString, int playPoint, int sendCount) {
        LogUtil.d(TAG,
                " drawRecordView-> timeString:%s,playPoint:%d,sendCount=%d ",
                timeString, playPoint, sendCount);
        msgLengthTextView.setText(timeString);
        setDrawPaint(playPoint);
        double progress = sendCount * 100.0 / peroid;
        if (progress > 100) {
            progress = 100;
        }
        if (progress > 0 && progress < 100) {
            if (msg.isFromMe()) {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.record_stop_from));
            } else {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.record_stop_receive));
            }
        } else {
            if (msg.isFromMe()) {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.record_play_from));
            } else {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(R.drawable.record_play_receive));
            }
        }
        circleProgressView.setProgress((int) progress);
        // The waveform setters only store values, so this invalidate is what makes ChatRecordView
        // redraw.
        chatRecordView.invalidate();
    }

    /**
     * Scales elapsed time to a sample index: e.g. 200 samples, a 3 s clip and 1500 ms elapsed give
     * 200 * 1500 / 3000 = 100, so the first 100 samples use the playing colour.
     */
    private int getPlayPoint(int playingTime) {
        return playingTime == 0 ? 0 : sampleBuf.size() * playingTime / (content.media_duration * 1000);
    }

    /**
     * 填充采样数据 sampleBuf，无数据时使用默认采样
     */
    private void checkMediaThumb() {
        if (VerifyUtil.isNull(content.media_thumb)) {
            content.media_thumb = createMediaThumb();
        }
        // Arrays.asList returns a fixed-size list backed by the split array; entries stay strings
        // and are parsed when drawn.
        sampleBuf = Arrays.asList(content.media_thumb.split(","));
        chatRecordView.setBuf(sampleBuf);
    }

    /**
     * The order matters: content must be set before the thumbnail and tick count are derived, and
     * peroid before drawRecordView divides by it.
     */
    public void setMsg(Message msg) {
        this.msg = msg;
        content = (MediaContent) msg.getChatContent();
        // With a play point of 0 this sets the play icon and the sender- or receiver-specific
        // label colour.
        recordPlayIV(0, 0);
        checkMediaThumb();
        peroid = content.media_duration * 1000 / delayMills;
        timeString = DateUtil.formatSecondDuration(content.media_duration * 1000);
        drawRecordView(timeString, 0, 0);
    }

    /**
     * Shows the stop icon only while playback has started (play point not 0) and has not reached
     * the last tick; the label colour changes only when the play point is 0.
     */
    private void recordPlayIV(int playPoint, int sendCount) {
        if (msg.isFromMe()) {
            if (playPoint != 0 && sendCount != peroid) {
                recordPlayIV.setImageResource(R.drawable.record_stop_from);
            } else {
                recordPlayIV.setImageResource(R.drawable.record_play_from);
            }
            if (playPoint == 0) {
                msgLengthTextView.setTextColor(context.getResources().getColor(R.color.base_bg_white));
            }
        } else {
            if (playPoint != 0 && sendCount != peroid) {
                recordPlayIV.setImageResource(R.drawable.record_stop_receive);
            } else {
                recordPlayIV.setImageResource(R.drawable.record_play_receive);
            }
            if (playPoint == 0) {
                msgLengthTextView.setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
            }
        }
    }
}
