/*
 * Records a video clip through VideoRecorderView and then opens VideoPreviewActivity with the
 * file. The shoot button silences the ringer, starts recording and starts a one-second timer, and
 * the timer's ticks update the elapsed-time label through uiHandler. A finished recording also
 * goes through uiHandler; shared flags decide whether the file is kept and previewed or discarded.
 * Stops that come too early, pauses and back presses delete the partial file and restore the
 * ringer to normal mode.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.library.im.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制界面
 */
@SuppressWarnings("deprecation")
@NBSInstrumented
public class VideoCaptureActivity extends BaseSlideActivity implements View.OnClickListener {
    // signals
    private static final int RESULT_TIME_UPDATE = 1;
    private static final int RESULT_RECORD_END = 2;
    // constants
    private static String TAG = "VideoCaptureActivity";
    public NBSTraceUnit _nbs_trace;
    private VideoRecorderView mRecorderView;
    private ImageView mShootBtn;
    private ImageView mStopBtn;
    private ImageView changeCamBtn;
    private ImageView changeLightBtn;
    private ImageView recordPointImg;
    private LinearLayout recordTimeLayout;
    private TextView duraionTv;
    /**
     * Gates finishRecord; onResume sets it back to true.
     */
    private boolean isFinish = true;
    private String mPath;
    /**
     * True once a recording has ended in a way that should be kept. It stops a second end message
     * being sent, and cleanCameraResource skips a recording that was kept.
     */
    private boolean success = false;
    private AudioManager am;
    private Timer tickTimer;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the activity, the main thread. Timer ticks and recorder callbacks post here so that
     * views are only changed on that thread.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case RESULT_TIME_UPDATE: {
                    int recordTime = message.arg1;

                    String displayTime = DateUtil.getDurationTime(recordTime, true);
                    duraionTv.setText(displayTime);
                }
                break;

                case RESULT_RECORD_END:
                    // The tick timer is stopped first so that no late tick overwrites the final
                    // time.
                    stopTickTimer();
                    mShootBtn.setVisibility(View.VISIBLE);
                    mStopBtn.setVisibility(View.GONE);
                    if (success) {
                        finishRecord();
                        resumeAudioNormal();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_video_record_layout);
        // Keeps the screen on while recording; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRecorderView = findViewById(R.id.movieRecorderView);
        mShootBtn = findViewById(R.id.shoot_button);
        mStopBtn = findViewById(R.id.video_stop_btn);
        recordPointImg = findViewById(R.id.recording_point_img);
        duraionTv = findViewById(R.id.recording_time_text);
        recordTimeLayout = findViewById(R.id.recording_time_layout);
        changeCamBtn = findViewById(R.id.change_camera_surface_btn);
        changeLightBtn = findViewById(R.id.change_camera_light_btn);
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mShootBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        changeCamBtn.setOnClickListener(this);
        changeLightBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        isFinish = true;
        // Deletes any file left from an earlier recording before a new one can start.
        if (mRecorderView.getRecordFile() != null)
            mRecorderView.getRecordFile().delete();
        NBSFragmentSession.fragmentSessionResumeEnd(this.getClass().getName(), "com.sellelor.library.im.media.VideoCaptureActivity");
    }

    private void finishRecord() {
        if (isFinish) {
            LogUtil.i(TAG, "finishRecord action");
            mRecorderView.stop();
            mRecorderView.freeCameraResource();
            mPath = mRecorderView.getRecordFile().getPath();
            File tmpFile = mRecorderView.getRecordFile();
            // A zero-length file has no video in it, so it is deleted and the screen closes with a
            // message instead of opening the preview.
            if (tmpFile != null && tmpFile.length() <= 0) {
                Toast.makeText(this, getString(R.string.chat_video_invalid_file_error), Toast.LENGTH_LONG).show();
                LogUtil.i(TAG, "delete size 0 file!");
                tmpFile.delete();
                success = false;
                finish();
                return;
            }

            Intent intent = new Intent(this, VideoPreviewActivity.class);
            intent.putExtra("extra_video_preview_type", 2);
            intent.putExtra("extra_file_path", mPath);
            // FORWARD_RESULT passes the preview screen's result to whichever activity started this
            // one. The caller's extras are copied after the two keys, so caller extras with the
            // same keys replace them.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            Bundle sourceExtra = getIntent().getExtras();
            if (sourceExtra != null) {
                intent.putExtras(sourceExtra);
            }
            startActivity(intent);
            finish();
        }
        // Reset on every call, so a later stop can send a new end message.
        success = false;
    }

    private void resumeAudioNormal() {
        // 直接恢复为Normal模式
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Sets the ring stream to level 5 with no UI flags, whatever the level was before
        // recording.
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.change_camera_light_btn) {
            // The light and camera-switch buttons do nothing while ViewUtil.isFastClick(3000)
            // reports a repeat click. Each early return calls onClickEventExit so that it pairs
            // with onClickEventEnter.
            if (ViewUtil.isFastClick(3000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            String currentMode = mRecorderView.changeLightMode();
            // A null mode means the flash mode did not change, so the icon is left as it is. Any
            // mode other than off shows the "on" icon.
            if (currentMode == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            if (currentMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
                changeLightBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_camera_light_off_btn));
            } else {
                changeLightBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_camera_light_on_btn));
            }
        } else if (id == R.id.change_camera_surface_btn) {
            if (ViewUtil.isFastClick(3000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            mRecorderView.changeCamera();
        } else if (id == R.id.shoot_button) {
            onStartBtnClick();
        } else if (id == R.id.video_stop_btn) {
            onStopBtnClick();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void sendRecordingEnd() {
        success = true;
        // Marks the recorder idle before posting, so cleanCameraResource will not delete this file
        // while the end message is queued.
        mRecorderView.isRecording = false;
        Message message = Message.obtain();
        message.what = RESULT_RECORD_END;
        uiHandler.sendMessage(message);
    }

    @Override
    public boolean isEnableSlidingFinishLayout() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cleanCameraResource();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
        LogUtil.i(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i(TAG, "onPause");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Leaving the screen while recording discards the unfinished clip.
        cleanCameraResource();
    }

    private void cleanCameraResource() {
        // Acts only on a recording still in progress that has not been kept; a kept recording is
        // left for the RESULT_RECORD_END handler.
        if (mRecorderView.isRecording && !success) {
            mRecorderView.stop();
            mRecorderView.freeCameraResource();
            mRecorderView.getRecordFile().delete();
            success = false;
            resumeAudioNormal();
        }
    }

    private void onStartBtnClick() {
        mShootBtn.setVisibility(View.GONE);
        mStopBtn.setVisibility(View.VISIBLE);
        recordTimeLayout.setVisibility(View.VISIBLE);
        changeCamBtn.setVisibility(View.GONE);
        changeLightBtn.setVisibility(View.GONE);
        // Blinks the recording dot. Alpha goes from 1.0 to 0.1 in 500 ms and then reverses, so one
        // full blink takes one second, repeating until the animation is cleared.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        recordPointImg.startAnimation(alphaAnimation);
        // The ringer stays silent while recording and is set back by resumeAudioNormal.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mRecorderView.record(new VideoRecorderView.OnRecordFinishListener() {
            @Override
            public void onRecordFinish() {
                sendRecordingEnd();
            }
        });
        // Any earlier timer is cancelled first, so repeated starts never run two timers at once.
        stopTickTimer();
        tickTimer = new Timer();
        // The first tick comes after 1000 ms and then one arrives every 1000 ms on the Timer's own
        // thread. Each tick posts the recorder's count minus one, so a count of 3 shows as an
        // elapsed time of 2.
        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = RESULT_TIME_UPDATE;
                message.arg1 = mRecorderView.getTimeCount() - 1;
                uiHandler.sendMessage(message);
            }
        }, 1000, 1000);
    }

    private void onStopBtnClick() {
        // A count above 1 keeps the clip; the success check sends the end message only once. A
        // count of 1 or less counts as too short: the file is deleted, recording and timer stop,
        // and the shoot button comes back.
        if (mRecorderView.getTimeCount() > 1) {
            if (!success)
                sendRecordingEnd();
        } else {
            success = false;
            LogUtil.i(TAG, "temp record file: " + mRecorderView.getRecordFile().toString());
            if (mRecorderView.getRecordFile() != null)
                mRecorderView.getRecordFile().delete();
            mRecorderView.stop();
            stopTickTimer();
            recordPointImg.clearAnimation();
            mShootBtn.setVisibility(View.VISIBLE);
            mStopBtn.setVisibility(View.GONE);
            // 无法保存录制的视频
            Toast.makeText(this, getString(R.string.chat_video_recording_too_short), Toast.LENGTH_SHORT).show();
            resumeAudioNormal();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the blink animation and the timer, which could outlive the screen otherwise.
        recordPointImg.clearAnimation();
        stopTickTimer();
    }

    private void stopTickTimer() {
        if (tickTimer != null) {
            tickTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // onStartBtnClick creates a new one.
            tickTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
}
