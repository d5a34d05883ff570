/*
 * Draws a voice message bubble with a sample bar view, a duration label, a play or stop icon and a
 * circular progress, and animates them while playback progresses. setMsg must run first: it loads
 * the sample list, computes the number of 50 ms ticks in the clip and draws the idle state.
 * startPlay schedules a Timer task that posts a message to a Handler on each tick. The handler
 * advances sendCount, redraws the time, play point and progress, and calls stopPlay once the count
 * passes the total. stopPlay cancels the timer and redraws the idle state showing the full
 * duration.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VoiceData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRecordMsgView extends RelativeLayout
{

    private String TAG = ChatRecordMsgView.class.getName();

    /**
     * Fallback sample list, used when a message carries no thumb. checkMediaThumb splits it on
     * commas into strings for chatRecordView.
     */
    private static String default_media_Thumb = "24,30,36,42,48,72,96,93,96,90,85,80,72,65,60,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,42,36,30,24,24,24,32,40,48,32,28,24,32,40,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48,44,40,35,32,30,24,32,38,42,44,48,52,58,62,68,72,68,62,55,50,48";
    private CircleProgressView circleProgressView;

    private ChatRecordView chatRecordView;

    private TextView msgLengthTextView;

    /**
     * Created in initView with no Looper argument, so it is bound to the constructing thread's
     * Looper. Ticks posted from the Timer thread are therefore handled on that thread.
     */
    private Handler chatRecordHandler;

    private VoiceData msg;

    private Context context;

    private String timeString;

    private Timer timer;

    private TimerTask timerTask;

    private ImageView recordPlayIV;

    private int delayMills = 50; // 每50毫秒运行一次

    private int peroid = 0; // 该段声音一共运行的次数

    /**
     * Holds one entry per comma-separated thumb value. Its size scales the play point in
     * getPlayPoint.
     */
    private List<String> sampleBuf = new ArrayList<String>();

    /**
     * Counts the ticks handled since playback began. stopPlay resets it to 0.
     */
    int sendCount = 0;

    /**
     * Set by stopPlay, so ticks already queued on the handler do not redraw after playback stops.
     */
    private boolean stopPlayFlag = false;

    public ChatRecordMsgView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public ChatRecordMsgView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatRecordMsgView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public int rateX = 0;

    public int rateY = 0;

    int divider = 10;

    private void init()
    {
        initView();
    }

    private void initView()
    {
        LayoutInflater.from(context).inflate(R.layout.im_chat_record_msg_view, this, true);
        recordPlayIV = (ImageView)this.findViewById(R.id.chat_record_play_iv);
        msgLengthTextView = (TextView)this.findViewById(R.id.chat_msg_length_tv);
        chatRecordView = (ChatRecordView)this.findViewById(R.id.chat_msg_record_sv);
        circleProgressView = (CircleProgressView)this.findViewById(R.id.chat_record_progress_bar);

        chatRecordHandler = new ChatRecordHandler();
        sendCount = 0;
        stopPlayFlag = false;
    }

    private String createMediaThumb()
    {
        return default_media_Thumb;
    }

    /**
     * Cancels the Timer itself because a cancelled java.util.Timer cannot schedule again. Clearing
     * the field makes startPlay build a new one. The view is then redrawn at play point 0 with
     * zero progress.
     */
    public void stopPlay()
    {
        stopPlayFlag = true;
        if (timerTask != null)
        {
            timer.cancel();
            timerTask = null;
        }
        if (timer != null)
        {
            timer = null;
        }

        sendCount = 0;
        // Reads msg.mediaDuration, so setMsg must have run first.
        timeString = DateUtil.formatSecondDuration(msg.mediaDuration * 1000);
        drawRecordView(timeString, 0, 0);
    }

    /**
     * Cancels any pending task first, so two tasks never tick at the same time. An existing timer
     * is reused when there is one.
     */
    public void startPlay()
    {
        stopPlayFlag = false;
        if (timerTask != null)
        {
            timerTask.cancel();
        }
        if (timer == null)
        {
            timer = new Timer();
        }

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = new Message();
                msg.what = 0;
                chatRecordHandler.sendMessage(msg);
            }
        };
        // The first tick fires immediately, and later ticks follow every delayMills milliseconds.
        timer.schedule(timerTask, 0, delayMills);
    }

    /**
     * Sets how many samples count as played, then picks the colour set according to whether the
     * message is outgoing.
     */
    private void setDrawPaint(int playPoint)
    {
        // 设置当前绘图进行到的rect索引
        this.chatRecordView.setPlayPoint(playPoint);
        if (this.msg.isFromMe())
        {
            setDrawPaint(context.getResources().getColor(R.color.base_bg_chat),
                context.getResources().getColor(R.color.chat_from_time_color),
                context.getResources().getColor(R.color.mg_text_yellow_color));
        }
        else
        {
            setDrawPaint(context.getResources().getColor(R.color.white),
                context.getResources().getColor(R.color.base_text_hint_grey_color), // 灰色
                context.getResources().getColor(R.color.mg_text_yellow_color));
        }
    }

    /**
     * 自动适应不同背景色
     * 
     * @param paintBgColor 背景颜色
     * @param paintColor 绘制颜色
     * @param playingColor 播放中颜色
     */
    private void setDrawPaint(int paintBgColor, int paintColor, int playingColor)
    {
        this.chatRecordView.setPaintBgColor(paintBgColor);
        this.chatRecordView.setPaintColor(paintColor);
        this.chatRecordView.setPlayingColor(playingColor);
    }

    private void drawRecordView(String timeString, int playPoint, int sendCount)
    {
        LogUtil.d(TAG, " drawRecordView-> timeString:%s,playPoint:%d,sendCount=%d ", timeString, playPoint,
            sendCount);
        this.msgLengthTextView.setText(timeString);

        setDrawPaint(playPoint);

        // Progress is the share of ticks done, in percent. With a 3 s clip, peroid is 60, so tick
        // 30 gives 30 * 100 / 60 = 50. Values above 100 are capped.
        double progress = sendCount * 100.0 / peroid;
        if (progress > 100)
        {
            progress = 100;
        }
        // The stop icon appears only strictly between 0 and 100. The idle state and the final tick
        // at exactly 100 both show the play icon.
        if (progress > 0 && progress < 100)
        {
            if (msg.isFromMe())
            {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(
                    R.mipmap.record_stop_from));
            }
            else
            {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(
                    R.mipmap.record_stop_receive));
            }
        }
        else
        {
            if (msg.isFromMe())
            {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(
                    R.mipmap.record_play_from));
            }
            else
            {
                recordPlayIV.setImageDrawable(context.getResources().getDrawable(
                    R.mipmap.record_play_receive));
            }
        }
        // The capped percentage is truncated to an int for the progress ring.
        circleProgressView.setProgress((int)progress);

        // Invalidating makes chatRecordView redraw with the new play point and colours.
        chatRecordView.invalidate();
    }

    /**
     * Maps elapsed milliseconds onto a sample index by proportion, using integer division. With
     * 100 samples, a 3 s clip and 1500 ms elapsed, it gives 100 * 1500 / 3000 = 50. Zero elapsed
     * time returns 0 without dividing.
     */
    private int getPlayPoint(int playingTime)
    {
        return playingTime == 0 ? 0 : (sampleBuf.size() * playingTime /
            (msg.mediaDuration * 1000));
    }

    /**
     * When the message's own thumb is empty, writes the fallback into it, then splits it on
     * commas. Arrays.asList returns a fixed-size list backed by the split array, and
     * chatRecordView shares that list.
     */
    private void checkMediaThumb()
    {
        if (TxtUtil.isEmpty(msg.mediaThumb))
        {
            msg.mediaThumb = createMediaThumb();
        }
        String[] msgTxtSplit = msg.mediaThumb.split(",");
        this.sampleBuf = Arrays.asList(msgTxtSplit);
        this.chatRecordView.setBuf(sampleBuf);
    }

    /**
     * Must run before startPlay or stopPlay, because both read msg. peroid and the thumb samples
     * are set here before the first draw.
     */
    public void setMsg(VoiceData msg)
    {
        this.msg = msg;
        recordPlayIV(0, 0);
        checkMediaThumb();

        // Counts the total ticks. A 3 s clip gives 3000 / 50 = 60, and integer division drops any
        // remainder.
        peroid = this.msg.mediaDuration * 1000 / delayMills;
        timeString = DateUtil.formatSecondDuration(this.msg.mediaDuration * 1000);
        drawRecordView(timeString, 0, 0);
    }

    /**
     * Picks the play icon at the start or after the last tick, and the stop icon otherwise, with
     * separate images for sent and received messages. The label colour is reset only at play point
     * 0. setMsg passes zeros, which always selects the play icon.
     */
    private void recordPlayIV(int playPoint, int sendCount)
    {
        if (msg.isFromMe())
        {
            if (playPoint == 0 || sendCount == peroid)
            {
                recordPlayIV.setImageResource(R.mipmap.record_play_from);
            }
            else
            {
                recordPlayIV.setImageResource(R.mipmap.record_stop_from);
            }

            if (playPoint == 0)
            {
                msgLengthTextView.setTextColor(context.getResources().getColor(R.color.white));
            }
        }
        else
        {
            if (playPoint == 0 || sendCount == peroid)
            {
                recordPlayIV.setImageResource(R.mipmap.record_play_receive);
            }
            else
            {
                recordPlayIV.setImageResource(R.mipmap.record_stop_receive);
            }

            if (playPoint == 0)
            {
                msgLengthTextView.setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
            }
        }
    }

    class ChatRecordHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            sendCount++;

            // Playback ends one tick past peroid. With peroid 60, tick 60 still draws at 100
            // percent and tick 61 calls stopPlay.
            if (sendCount > peroid)
            {
                stopPlay();
            }
            else
            {
                if (!stopPlayFlag)
                {
                    // Elapsed time comes from the tick count, not from a clock. Tick 30 at 50 ms
                    // per tick is 1500 ms.
                    int timeMils = sendCount * delayMills;
                    String timeString = DateUtil.formatSecondDuration(timeMils);
                    drawRecordView(timeString, getPlayPoint(timeMils), sendCount);
                }
            }
        }
    }

}
