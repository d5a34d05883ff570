/*
 * Records a voice clip from the microphone into an AMR file and draws a live level graph with
 * elapsed time on an embedded SurfaceView. startRecord starts a MediaRecorder and launches
 * RecordTask, which polls peak amplitude on a background thread, stores a decibel-like value in
 * the shared recordInBuf list and publishes progress so the UI thread can redraw. finishRecord,
 * the recorder's info callback and failure paths all go through Stop, which clears isRecording so
 * the poll loop exits, then stops and releases the recorder under the same view lock the poll
 * holds. Outcomes reach the caller through OnFinishedRecordPanelListener.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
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

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecordWaveView extends LinearLayout implements MediaRecorder.OnInfoListener {
    private String TAG = RecordWaveView.class.getSimpleName();
    private String mFileName = null;

    public int rateX = 30;
    private boolean isRecording = false;
    private boolean isWriting = false;
    private boolean isCanceled = false;
    int draw_time = 100;                    //画时间间隔
    int min_record_time = 1000;            //最短时间
    /**
     * Also caps how many samples are kept and drawn at view width / divider, e.g. 800 px / 8 = 100
     * bars.
     */
    int divider = 8;                        //每个画间隔
    /**
     * Timestamp of the last redraw, compared against draw_time; it starts at 0, so the first
     * progress update always draws.
     */
    long c_time;

    long startRecordTime = 0L;            //开始录音时间
    long record_during = 0L;                //录音时长

    private String timeString = "0:00";
    /**
     * Shared by the poll thread (adds), the UI thread (trims and copies) and Stop (clears); every
     * access synchronizes on the list itself.
     */
    private ArrayList<Integer> recordInBuf = new ArrayList<Integer>();

    private RecordTask recordTask;

    private MediaRecorder mediaRecorder;

    private SurfaceView sfv;

    private Paint mPaint;
    private int paintBgColor;
    private int paintColor;

    private LinearLayout recordWaveLayout;

    private Context context;

    private OnFinishedRecordPanelListener finishedRecordPanelListener;
    private OnStopPreVoicePlayerListener onStopPreVoicePlayerListener;

    /**
     * Holds the finishRecord argument only for the length of that call; it is reset to false
     * afterwards and again in startRecord.
     */
    private boolean cancelable;

    public RecordWaveView(final Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RecordWaveView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RecordWaveView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    public void setOnFinishedRecordPanelListener(OnFinishedRecordPanelListener listener) {
        finishedRecordPanelListener = listener;
    }

    public int getRecordWaveViewHeight() {
        return (int) MyApplication.getInstance().getResources().getDimension(R.dimen.BaseWaveViewHeight);
    }

    public void setSavePath(String s) {
        mFileName = s;
    }

    /**
     * Inflates into this view with attachToRoot true, so the surface and wrapper lookups search
     * this view's own children; every constructor runs it.
     */
    private void init() {
        LayoutInflater.from(context).inflate(R.layout.record_wave_view, this, true);
        sfv = (SurfaceView) findViewById(R.id.record_surface_view);
        recordWaveLayout = (LinearLayout) findViewById(R.id.record_wave_ly);
    }

    public void changeToRecordRedBg() {
        changeBg(context.getResources().getColor(R.color.base_bg_red),
                context.getResources().getDrawable(R.drawable.round_red_bg_shape),
                context.getResources().getColor(R.color.base_bg_white),
                context.getResources().getString(R.string.chat_voicecancel_instruct_msg2),
                context.getResources().getColor(R.color.base_bg_red));
    }

    public void changeToRecordYellowdBg() {
        changeBg(context.getResources().getColor(R.color.mg_text_yellow_color),
                context.getResources().getDrawable(R.drawable.round_yellow_bg_shape),
                context.getResources().getColor(R.color.base_bg_dark_blue),
                context.getResources().getString(R.string.chat_voicecancel_instruct_msg1),
                context.getResources().getColor(R.color.base_text_color_grey));
    }

    /**
     * Stores the background and foreground colors that SimpleDraw applies on each frame, so the
     * graph takes the new scheme on its next redraw.
     */
    private void changeBg(int bgColor, Drawable roundBgDrawable, int forgColor, String tipsString, int tipsColor) {
        recordWaveLayout.setBackgroundColor(bgColor);
        paintBgColor = bgColor;
        paintColor = forgColor;
    }

    /**
     * cancelable picks the outcome. True deletes the file and reports a cancel; false keeps the
     * file and passes its path on, or reports a cancel when the stop left no file. The listener is
     * called only after the recorder is stopped and released.
     */
    public void finishRecord(boolean cancelable) {
        LogUtil.d(TAG, "finishRecord");

        this.cancelable = cancelable;

        if (this.cancelable) {
            Cancel();
            if (finishedRecordPanelListener != null) {
                finishedRecordPanelListener.onCanceledRecord();
            }
        } else {
            Stop();
            if (finishedRecordPanelListener != null) {
                if (mFileName != null && !new File(mFileName).exists()) {
                    finishedRecordPanelListener.onCanceledRecord();
                } else {
                    finishedRecordPanelListener.onFinishedRecord(mFileName);
                }
            }
        }

        this.cancelable = false;

        //任务取消
        if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the poll thread's sleep, and that path also clears
            // isRecording; a task that is no longer RUNNING is left alone.
            recordTask.cancel(true);
            recordTask = null;
        }
    }

    /**
     * Safe to call more than once: a null recorder skips the stop/release block, and the counters
     * and buffer are simply reset again.
     */
    private void Stop() {
        synchronized (this) {
            // Cleared inside the lock, so a poll that takes the lock next sees false and breaks
            // before touching the released recorder.
            isRecording = false;
            if (mediaRecorder != null) {
                try {
                    // stop() throws a RuntimeException when no valid audio was captured, e.g.
                    // right after start; the catch deletes the unusable file and the recorder is
                    // still released.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    LogUtil.d(TAG, "stopRecording->exception: %s", e.getMessage());
                    FileUtil.deleteFile(mFileName);
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
        isRecording = false;
        startRecordTime = 0;
        record_during = 0;
        // Locked because the poll thread may be adding to the list at this moment.
        synchronized (recordInBuf) {
            recordInBuf.clear();
        }
    }

    /**
     * Marks the recording canceled, stops it, then deletes the output file whether or not Stop
     * already removed it.
     */
    private void Cancel() {
        isCanceled = true;
        Stop();
        FileUtil.deleteFile(mFileName);
    }

    /**
     * Returns true only once the recorder has started and the poll task is launched. It returns
     * false when the permission is missing or prepare/start fails, and in the failure case Stop
     * has already released the recorder. The permission is requested and checked only when the
     * context is an Activity; any other context goes straight on.
     */
    public boolean startRecord() {
        LogUtil.d(TAG, "startRecording start");
        if (getContext() instanceof Activity) {
            UCPermission.requestRecordAudio((Activity) getContext());
            if (!UCPermission.checkRecordAudio()) {
                return false;
            }
        }
        cancelable = false;
        // Every recording gets a fresh random file name, replacing any path given through
        // setSavePath.
        mFileName = Configuration.getUserVoiceDirectoryPath().concat(UniqueKeyUtil.generateRandomUUID()).concat(".amr");

        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.base_bg_dark_blue));
        mPaint.setStrokeWidth(4);
        mPaint.setTextSize(context.getResources().getDimension(R.dimen.LargerTextSize));

        // MediaRecorder needs the source, then the output format, then the encoder, all before
        // prepare; the 60 000 ms limit later arrives as MAX_DURATION_REACHED in onInfo.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setMaxDuration(60 * 1000);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOutputFile(mFileName);

        changeToRecordYellowdBg();

        // Lets the caller stop any voice that is playing before the microphone opens.
        if (onStopPreVoicePlayerListener != null) {
            onStopPreVoicePlayerListener.onStopPreVoice();
        }

        startRecordTime = DateUtil.getNowTimestamp();
        record_during = 0;

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

        } catch (IOException ex) {
            LogUtil.e(TAG, "startRecording->exception: %s", ex.getMessage());
            Stop();
            return false;
        } catch (IllegalStateException ex) {
            LogUtil.e(TAG, "startRecording->exception: %s", ex.getMessage());
            Stop();
            return false;
        } catch (Exception ex) {
            LogUtil.e(TAG, "startRecording->exception: %s", ex.getMessage());
            Stop();
            return false;
        }

        // The RecordTask constructor sets isRecording to true, so the flag turns on only after
        // start succeeded.
        recordTask = new RecordTask(mediaRecorder, mPaint);
        recordTask.execute();

        LogUtil.d(TAG, "startRecording over");
        return true;
    }

    /**
     * doInBackground polls the recorder off the UI thread; onProgressUpdate runs on the UI thread
     * and does all drawing and listener calls.
     */
    class RecordTask extends AsyncTask<Object, Object, Object> {
        private Paint mPaint;
        private MediaRecorder audioRecord;
        /**
         * Counts consecutive zero-amplitude polls; noVolumerFlag records that silence ended the
         * loop, so the final progress update can report noVolumeRecord.
         */
        private int noVolumerCount = 0;
        private boolean noVolumerFlag = false;

        public RecordTask(MediaRecorder audio, Paint paint) {
            audioRecord = audio;
            mPaint = paint;
            noVolumerFlag = false;
            isRecording = true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                while (isRecording == true) {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogUtil.i(TAG, "Thread.sleep InterruptedException = %s", e.getMessage());
                        isRecording = false;
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i(TAG, "Thread.sleep exception = %s", e.getMessage());
                        isRecording = false;
                        break;
                    }
                    if (!isRecording) {
                        LogUtil.i(TAG, "after sleep isRecording = %s", isRecording);
                        break;
                    }
                    if (audioRecord == null)
                        break;
                    //根据振幅计算分贝值
                    int x;
                    // Same lock as Stop; isRecording is checked again inside it because Stop may
                    // have run during the sleep.
                    synchronized (RecordWaveView.this) {
                        if (!isRecording)
                            break;
                        x = audioRecord.getMaxAmplitude();
                    }
                    if (x != 0) {
                        noVolumerCount = 0; // 有声音数据
                        // f = 10·log10(x), e.g. x = 1000 gives 30 and the 16-bit peak 32767 gives
                        // about 45.
                        int f = (int) (10 * Math.log(x) / Math.log(10));
                        LogUtil.d(TAG, "mic f = %d", f);
                        synchronized (recordInBuf) {
                            recordInBuf.add(f);
                        }
                    } else {
                        noVolumerCount++;
                        // With an 80 ms sleep per poll, 20 zero readings in a row mean at least
                        // 1.6 s without sound.
                        if (noVolumerCount >= 20) { // 大约2S没声音了，录音无数据
                            LogUtil.w(TAG, " ObtainDecibelThread-> noVolumerCount = %d ", noVolumerCount);
                            noVolumerFlag = true;
                            isRecording = false;
                            break;
                        }
                    }
                    // Carries no values; it only triggers onProgressUpdate.
                    publishProgress();
                }

                // Uses the record_during last set by onProgressUpdate; a recording between 1 and
                // 999 ms is marked canceled. The final publishProgress arrives with isRecording
                // false, which blanks the surface and reports silence if that ended the loop.
                if (record_during > 0 && record_during < min_record_time) {
                    isCanceled = true;
                }
                publishProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Once recording has stopped, the surface is filled yellow and the silence report goes
            // out once, with the counter reset.
            if (!isRecording) {
                initSurfaceView();
                if (noVolumerFlag) {
                    noVolumerCount = 0;
                    if (finishedRecordPanelListener != null) {
                        finishedRecordPanelListener.noVolumeRecord();
                    }
                }
            } else {
                long time = DateUtil.getNowTimestamp();
                //画时间
                if (startRecordTime > 0) {
                    // E.g. a start 4500 ms ago gives record_during 4500, which is then formatted
                    // into timeString.
                    record_during = time - startRecordTime;
                }
                //画时间间隔
                if (time - c_time >= draw_time) {
                    timeString = DateUtil.formatSecondDuration(record_during);
                    ArrayList<Integer> buf = new ArrayList<Integer>();
                    synchronized (recordInBuf) {
                        if (recordInBuf.size() == 0) {
                            // Returns before drawing and without updating c_time, so the next
                            // update tries again right away.
                            return;
                        }
                        // size 过长移除旧的
                        while (recordInBuf.size() > sfv.getWidth() / divider) {
                            recordInBuf.remove(0);
                        }
                        // The copy is taken under the lock so drawing runs without holding the
                        // list while the poll thread keeps adding.
                        buf = (ArrayList<Integer>) recordInBuf.clone();
                    }
                    //有新的就画一次
                    SimpleDraw(buf);
                    c_time = DateUtil.getNowTimestamp();
                }
                super.onProgressUpdate(values);
            }

        }

        /**
         * Clears the whole surface to the idle yellow; a null canvas, e.g. when the surface is not
         * ready, simply skips the paint.
         */
        private void initSurfaceView() {
            try {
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
         * Repaints the whole surface: background color, elapsed time at the left, then one
         * vertical bar per sample, right-aligned so the newest sample sits at the right edge.
         */
        void SimpleDraw(ArrayList<Integer> sampling) {
            try {
                if (sfv != null && mPaint != null) {
                    if (sampling == null) {
                        return;
                    }
                    // Maps the 0–100 level range onto the view height, e.g. 200 px gives 2.0; only
                    // a height of 0 yields 0, which falls back to 1.
                    double rateY = sfv.getHeight() / 100.0;
                    int baseLine = sfv.getHeight() / 2;
                    if (rateY == 0)
                        rateY = 1;
                    Canvas canvas = sfv.getHolder().lockCanvas(new Rect(0, 0, sfv.getWidth(), sfv.getHeight()));
                    //确保父容器不覆盖背景
                    if (sfv.getBackground() != null) {
                        sfv.setBackgroundDrawable(null);
                    }
                    if (canvas != null) {
                        canvas.drawColor(paintBgColor);
                        mPaint.setColor(paintColor);
                        canvas.drawText(timeString, 0, timeString.length(), 21, baseLine + 10, mPaint);
                        // 录音时间字体
                        int leftPadding = (int) mPaint.measureText(timeString) + 42;
                        //前面部分为空白，已经画的部分从右边开始画
                        int start = sfv.getWidth() - sampling.size() * divider;
                        //画线
                        for (int i = 0; i < sampling.size(); i++) {
                            int y = zoomIn(sampling.get(i), rateY);
                            float startX = i * divider + start;
                            // Bars at or left of the text width plus 42 px are skipped so they
                            // never overlap the time label.
                            if (startX <= leftPadding) {
                                continue;
                            }
                            // The bar is centered on the vertical middle: with y = 72 and baseLine
                            // 100 it runs from 64 to 136.
                            canvas.drawLine(startX, baseLine - y / 2, startX, baseLine + y / 2, mPaint);
                        }
                        sfv.getHolder().unlockCanvasAndPost(canvas);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any drawing error cancels the whole recording, which deletes the file and
                // reports onCanceledRecord.
                finishRecord(true);
            }
        }
    }

    /**
     * Caps the level at 100 and scales it by param × 1.2, e.g. value 30 with param 2.0 gives 72
     * px.
     */
    private int zoomIn(int value, double param) {
        if (value > 100) {
            value = 100;
        }
        int iValue = (int) (value * param * 1.2);
        return iValue;
    }

    /**
     * The three handled cases differ in order. An unknown event is reported and then canceled,
     * which deletes the file. At max duration the recorder is stopped first, so the file is closed
     * before its path is handed over. At max file size the path is reported before stopping.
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
            default:
                break;
        }
    }

    public void setOnStopPreVoicePlayerListener(OnStopPreVoicePlayerListener listener) {
        onStopPreVoicePlayerListener = listener;
    }

}
