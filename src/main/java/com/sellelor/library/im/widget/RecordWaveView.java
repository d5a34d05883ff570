/*
 * Records microphone audio to a temporary AMR file and draws a live bar waveform with the elapsed
 * time on a SurfaceView while recording. startRecord configures a MediaRecorder and launches
 * RecordTask. RecordTask's background loop polls the peak amplitude every 80 ms, converts it to a
 * decibel-like value and appends it to recordInBuf. Its UI-thread progress callback trims that
 * buffer to the surface width and redraws. finishRecord, the MediaRecorder info callback and
 * drawing failures end a recording through Stop or Cancel, which share isRecording, the recorder
 * and the buffer with the task and report the outcome to OnFinishedRecordPanelListener. The task
 * also ends its loop by itself after sustained silence.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.listener.OnFinishedRecordPanelListener;
import com.sellelor.library.im.listener.OnStopVoicePlayerListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 录音的波形图
 */
public class RecordWaveView extends LinearLayout implements MediaRecorder.OnInfoListener
{
    private String TAG = RecordWaveView.class.getSimpleName();
    private Context context;
    private String mFileName = null;

    public int rateX = 30;

    private boolean isRecording = false;
    private boolean isWriting = false;
    private boolean isCanceled = false;
    private boolean cancelable;

    /**
     * Minimum gap in ms between redraws. The task publishes roughly every 80 ms, so an update is
     * skipped whenever less than 100 ms have passed since the last draw, and the wave redraws
     * about every second update.
     */
    int draw_time = 100;
    /**
     * A recording whose measured duration is above zero but under this many ms is flagged as
     * canceled when the polling loop ends.
     */
    int min_record_time = 1000;
    /**
     * Horizontal pixel spacing between wave bars; it also bounds the buffer to surface width /
     * divider samples, e.g. 800 px wide holds 100 samples.
     */
    int divider = 8;
    /**
     * Timestamp of the last redraw; since it starts at 0, the first update draws at once.
     */
    long c_time ;

    /**
     * Set when recording starts and reset to 0 by Stop; record_during only advances while this is
     * above zero.
     */
    long startRecordTime = 0;
    /**
     * Elapsed ms, written on the UI thread in onProgressUpdate and read by the background loop for
     * the short-recording check.
     */
    long record_during = 0;

    private RecordTask recordTask;
    private OnFinishedRecordPanelListener finishedRecordPanelListener; //完成录音时调用的接口
    
    private Paint mPaint;
    private SurfaceView sfv;
    private LinearLayout recordWaveLayout;
    private MediaRecorder mediaRecorder;

    private String timeString = "0:00";

    // 录入到缓冲数组
    private ArrayList<Integer> recordInBuf = new ArrayList<Integer>();
    /**
     * Set by changeBg and read by SimpleDraw on every redraw.
     */
    private int paintBgColor ; //画布背景
    private int paintColor; //线色
    private OnStopVoicePlayerListener onStopPreVoicePlayerListener;


    public RecordWaveView(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public RecordWaveView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RecordWaveView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void setOnFinishedRecordPanelListener(OnFinishedRecordPanelListener finishedRecordPanelListener)
    {
        this.finishedRecordPanelListener = finishedRecordPanelListener;
    }

    public int getRecordWaveViewHeight() {
        return (int) this.getContext().getResources().getDimension(R.dimen.BaseWaveViewHeight);
    }

    public void setSavePath(String savePath)
    {
        mFileName = savePath;
    }

    /**
     * The inflated layout must contain both views, because every drawing call and background
     * change dereferences sfv and recordWaveLayout.
     */
    private void init()
    {
        LayoutInflater.from(context).inflate(R.layout.im_record_wave_view, this, true);

        sfv = (SurfaceView) findViewById(R.id.record_surface_view);
        recordWaveLayout = (LinearLayout)findViewById(R.id.record_wave_ly);
    }

    public void changeToRecordRedBg() {
        changeBg(context.getResources().getColor(R.color.red), context.getResources().getDrawable(R.drawable.round_red_bg_shape),
                context.getResources().getColor(R.color.white), context.getResources().getString(R.string.chat_voicecancel_instruct_msg2),
                context.getResources().getColor(R.color.red));
    }

    public void changeToRecordYellowdBg() {
        changeBg(context.getResources().getColor(R.color.mg_text_yellow_color), context.getResources().getDrawable(R.drawable.round_yellow_bg_shape),
                context.getResources().getColor(R.color.base_bg_dark_blue), context.getResources().getString(R.string.chat_voicecancel_instruct_msg1),
                context.getResources().getColor(R.color.base_text_color_grey));
    }


    /**
     * Only the layout background changes at once; the surface picks up paintBgColor and paintColor
     * on the next SimpleDraw.
     */
    private void changeBg(int bgColor, Drawable roundBgDrawable, int forgColor, String tipsString, int tipsColor) {
        recordWaveLayout.setBackgroundColor(bgColor);


        paintBgColor  = bgColor;
        paintColor = forgColor;

    }

    /**
     * A true argument deletes the file and reports a cancel. A false argument stops and hands the
     * file path to the listener, or reports a cancel when the stop left no file. In both cases a
     * still-running polling task is canceled afterwards.
     */
    public void finishRecord(boolean recordCancelable)
    {
        LogUtil.d(TAG, "finishRecord");
        cancelable = recordCancelable;
        if (cancelable)
        {
            Cancel();
            if (finishedRecordPanelListener != null)
            {
                finishedRecordPanelListener.onCanceledRecord();
            }
        }
        else
        {
            Stop();
            if (finishedRecordPanelListener != null)
            {
                // A missing file after Stop means nothing usable was recorded (Stop deletes the
                // file when stop fails), so it is reported as a cancel; a null path skips this
                // check.
                if (mFileName != null && !new File(mFileName).exists())
                {
                    finishedRecordPanelListener.onCanceledRecord();
                }
                else
                {
                    finishedRecordPanelListener.onFinishedRecord(mFileName);
                }
            }
        }
        cancelable = false;

        // This runs after Stop or Cancel has cleared isRecording, so the loop would end anyway;
        // cancel(true) also interrupts its sleep, which ends the loop through the
        // InterruptedException branch.
        if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            recordTask.cancel(true);
            recordTask = null;
        }
    }

    /**
     * Synchronized on this view so the recorder cannot be released while the polling loop is
     * inside its locked getMaxAmplitude call. The loop rechecks isRecording under the same lock,
     * so after Stop it never reads the released recorder.
     */
    private synchronized void Stop()
    {
        if (mediaRecorder != null)
        {
            try
            {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // e.g. when it is called right after start. The output is then unusable, so it is
                // deleted.
                mediaRecorder.stop();
            }
            catch (RuntimeException e)
            {
                LogUtil.d(TAG, "stopRecording->exception: %s", e.getMessage());
                FileUtil.deleteFile(mFileName);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        // Clearing isRecording ends the polling loop on its next check; resetting startRecordTime
        // freezes record_during.
        isRecording = false;
        startRecordTime = 0;
        synchronized (recordInBuf)
        {
            recordInBuf.clear();
        }
    }

    /**
     * Stop runs first so the recorder has released the file before it is deleted.
     */
    private void Cancel()
    {
        isCanceled = true;
        Stop();
        FileUtil.deleteFile(mFileName);
    }

    /**
     * Returns false when prepare or start throws, after releasing the recorder; the task is
     * started only on success. Each call picks a new temp path, replacing any path set through
     * setSavePath.
     */
    public boolean startRecord()
    {
        boolean started = true;
        LogUtil.d(TAG, "startRecording start");
        cancelable = false;

        mFileName = LocalFileHelper.getTempFilePathWithSuffix("amr");
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.base_bg_dark_blue));
        mPaint.setStrokeWidth(4);
        mPaint.setTextSize(context.getResources().getDimension(R.dimen.LargerTextSize));

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Reaching the 60000 ms cap arrives in onInfo as MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        mediaRecorder.setMaxDuration(60000);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOutputFile(mFileName);

         // 要求：录音状态下背景为黄色
         changeToRecordYellowdBg();

        // Called before the recorder is prepared, so other voice playback is told to stop first.
        if (onStopPreVoicePlayerListener != null) {
             onStopPreVoicePlayerListener.onStopPlayVoice();
         }

        // Taken before prepare and start, so the measured duration counts from this point.
        startRecordTime = DateUtil.getNowTimestamp();
        record_during = 0;
        try
        {
            mediaRecorder.prepare();
            mediaRecorder.start();
        }
        catch (IOException e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            return false;
        }
        // The task constructor sets isRecording to true, and the task keeps its own reference to
        // this recorder.
        recordTask = new RecordTask(mediaRecorder, mPaint);
        recordTask.execute();
        LogUtil.d(TAG, "startRecording over");
        return started;
    }

    /**
     * Bridges the background amplitude loop and UI-thread drawing; each publishProgress lets
     * onProgressUpdate redraw from recordInBuf.
     */
    class RecordTask extends AsyncTask<Object, Object, Object>
    {
        private MediaRecorder audioRecord;
        private Paint mPaint;
        /**
         * Counts consecutive polls that returned amplitude 0; any non-zero reading resets it.
         */
        private int noVolumerCount = 0; // 无声计数器
        /**
         * Set when silence ended the loop, so the final progress update reports noVolumeRecord.
         */
        private boolean noVolumerFlag = false;

        public RecordTask(MediaRecorder audioRecord, Paint mPaint) {
            this.audioRecord = audioRecord;
            this.mPaint = mPaint;
            noVolumerFlag = false;
            isRecording = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try{

                // Each pass sleeps 80 ms and then reads one amplitude sample. The loop ends when
                // isRecording is cleared, when the sleep is interrupted or fails, or when silence
                // lasts 20 polls.
                while (isRecording)
                {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        LogUtil.i(TAG, "Thread.sleep InterruptedException = %s", e1.getMessage());
                        isRecording = false;
                        break;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        LogUtil.i(TAG, "Thread.sleep exception = %s", e1.getMessage());
                        isRecording = false;
                        break;
                    }


                    // Checked again after the sleep because Stop may have run in the meantime.
                    if (!isRecording) {
                        LogUtil.i(TAG, "after sleep isRecording = %s", isRecording);
                        break;
                    }

                    if (audioRecord == null) {
                        break;
                    }

                    /**
                     * 取MIC的声音分贝值
                     * 使用MediaRecorder的 int getMaxAmplitude()，它返回一段时间中的最大振幅
                     * 这里按 10 * log10(getMaxAmplitude()) 计算
                     */
                    // getMaxAmplitude 获取范围在 0～32767 之间。
                    int x;
                    // Locks the view as Stop does, so the recorder cannot be released between the
                    // isRecording check and the read.
                    synchronized (RecordWaveView.this) {
                        if (!isRecording) {
                            break;
                        }
                        x = audioRecord.getMaxAmplitude();
                    }

                    if (x != 0)
                    {
                        noVolumerCount = 0;

                        // 10 * log10 of the peak amplitude: 10000 gives 40, 100 gives 20 and 1
                        // gives 0, and the top value 32767 gives 45.
                        int f = (int)(10 * Math.log(x) / Math.log(10));
                        LogUtil.d(TAG, "mic f = %d", f);

                        synchronized (recordInBuf)
                        {
                            recordInBuf.add(f);
                        }

                    }
                    else
                    {
                        noVolumerCount++;
                        if (noVolumerCount >= 20) // 20 * sleep(80) = 1600ms
                        {
                            LogUtil.w(TAG, " ObtainDecibelThread-> noVolumerCount = %d ", noVolumerCount);
                            noVolumerFlag = true; // 设置标志位：当前录音的为没有采集到声音数据。
                            isRecording = false;
                            break;
                        }

                    }

                    publishProgress();

                }
                // 录音时长过短则视为取消
                if ((record_during > 0) && (record_during < min_record_time)) {
                    // A record_during of 0 means no update measured a duration, so the
                    // short-recording check does not apply.
                    isCanceled = true;
                }
                // This final update runs with isRecording false, which clears the surface and
                // reports silence if it was flagged.
                publishProgress();
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            // 录音停止时清除背景（即背景为黄色）
            if (!isRecording) {

                // 创建了一个幕布，清除之前绘画的内容
                initSurfaceView();

                //如果当前录音的为没有采集到声音数据。
                if (noVolumerFlag){
                    noVolumerCount = 0;
                    if (finishedRecordPanelListener != null)
                    {
                        finishedRecordPanelListener.noVolumeRecord();
                    }

                }

            } else{

                /**
                 * 整个录音开始，到录音结束的时间
                 */
                long time = DateUtil.getNowTimestamp();
                // startRecordTime is 0 after Stop, so record_during keeps its last value.
                if (startRecordTime > 0) {
                    record_during = time - startRecordTime;
                }

                // 每隔draw_time毫秒重绘一次
                if (time - c_time >= draw_time)
                {
                    timeString = DateUtil.formatSecondDuration(record_during) ;

                    ArrayList<Integer> buf = new ArrayList<Integer>();

                    synchronized (recordInBuf) // 同步处理，对recordInBuf能不能读的判定与读的操作紧挨在一起。
                    {

                        // An empty buffer returns without drawing or updating c_time, so the next
                        // update tries again at once.
                        if (recordInBuf.size() == 0)
                        {
                            return;
                        }



                        // Drops the oldest samples from the front until the rest fit at divider
                        // spacing, e.g. 800 px / 8 leaves 100 samples.
                        while (recordInBuf.size() > sfv.getWidth()/divider)
                        {
                            recordInBuf.remove(0);
                        }
                        // Drawing works on a copy, so the lock is released before the canvas work
                        // and the task can keep appending.
                        buf = (ArrayList<Integer>)recordInBuf.clone();
                    }

                    //update wave
                    SimpleDraw(buf);

                    c_time = DateUtil.getNowTimestamp();
                }
                super.onProgressUpdate(values);
            }

        }

        /**
         * 创建了一个幕布，清除之前绘画的内容
         */
        private void initSurfaceView() {
            try {
                // Fills the whole surface with the yellow color, whatever paintBgColor holds.
                Canvas canvas = sfv.getHolder().lockCanvas(new Rect(0, 0, sfv.getWidth(), sfv.getHeight()));
                if (canvas != null) {
                    canvas.drawColor(context.getResources().getColor(R.color.mg_text_yellow_color));
                    sfv.getHolder().unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, " initSurfaceView Exception-> ", e.toString());
            }
        }

        /**
         * 画线
        * @param buf
        */
        void SimpleDraw(ArrayList<Integer> buf)
        {
            try
            {
                if (sfv != null && mPaint != null && buf != null) {

                    /**
                     * 最大振幅
                      */
                    double rateY = sfv.getHeight() / 100.0; // 100 振幅除100得到倍函数关系
                    int baseLine = sfv.getHeight() / 2; //Y轴基线
                    // A surface of height 0 gives rateY 0, which is replaced by 1.
                    if (rateY == 0)
                    {
                        rateY = 1;
                    }

                    //创建画布
                    Canvas canvas = sfv.getHolder().lockCanvas(new Rect(0, 0, sfv.getWidth(), sfv.getHeight()));
                    //最好能set一个透明的背景，不要影响到其他组件
                    if (sfv.getBackground() != null)
                    {
                        sfv.setBackgroundDrawable(null);
                    }

                    if (canvas != null)
                    {

                        //画背景

                            canvas.drawColor(paintBgColor);



                        // Replaces the dark blue set in startRecord with the color chosen by
                        // changeBg.
                        mPaint.setColor(paintColor);

                        //画文字
                        canvas.drawText(timeString, 0, timeString.length(), 21, baseLine + 10, mPaint);

                        //起始位置 X轴
                        int startX = (int) mPaint.measureText(timeString) + 42;

                        // The newest sample lands at the right edge. With width 800, 30 samples
                        // and divider 8, start is 560 and bars sit at 560, 568, … 792.
                        int start = sfv.getWidth() - (buf.size()) * divider;

                        // 画波形
                        for (int i = 0; i < buf.size(); i++)
                        {

                            int y = zoomIn(buf.get(i), rateY);

                            float X = start + (i) * divider; // i*divider 刷新是往左边刷的，即新数据挤压旧数据，因此最右边是起点。
                            if (X <= startX) // 该点的位置落到时间内了，不绘制  // 起点是当前时间后所以右移动。
                            {
                                continue;
                            }

                            //画笔触也就是画的时候画笔的宽度
                            canvas.drawLine(X, baseLine - y / 2, X, y / 2 + baseLine, mPaint);

                        }

                        sfv.getHolder().unlockCanvasAndPost(canvas);
                    }

                }

            } catch (Exception e) {
                // A drawing failure cancels the recording and is reported to the listener.
                e.printStackTrace();
                finishRecord(true);
            }
        }
    }
    /**
     * Caps value at 100 and scales it by rateY and 1.2. E.g. height 200 gives rateY 2.0, so value
     * 40 becomes 96, and the bar spans 48 px above and below the center line.
     */
    private int zoomIn(int value, double rateY){
        // 加权
        value = value > 100 ? 100 : value ; //护航
        int y = (int) (value * rateY * 1.2);
        return y;
    }

    /**
     * The unknown and file-size callbacks run before Cancel or Stop; the duration callback runs
     * after Stop, so the file is complete. The stop clears isRecording, so the polling loop ends
     * on its next check.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        LogUtil.i(TAG, "onInfo->what = %d, extra = %d", what, extra);
        switch (what) {

            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                if (finishedRecordPanelListener != null) {
                    finishedRecordPanelListener.onMediaRecorderInfoUnknown();
                }
                Cancel();
                break;

            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:


                Stop();
                if (finishedRecordPanelListener != null) {
                    finishedRecordPanelListener.onMediaRecorderInfoMaxDurationReached(mFileName);
                }

                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:

                if (finishedRecordPanelListener != null) {
                    finishedRecordPanelListener.onMediaRecorderInfoMaxFilesizeReached(mFileName);
                }
                Stop();
                break;
        }

    }

    public void setOnStopPreVoicePlayerListener(OnStopVoicePlayerListener onStopPreVoicePlayerListener)
    {
        this.onStopPreVoicePlayerListener = onStopPreVoicePlayerListener;
    }

}
