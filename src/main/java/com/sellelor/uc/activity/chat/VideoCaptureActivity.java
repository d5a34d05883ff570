/*
 * Runs a video recording screen. The shoot button silences the ringer, starts VideoRecorderView
 * recording, blinks a dot and starts a one-second Timer whose ticks are posted to uiHandler to
 * update the elapsed time. A recording ends through the recorder's finish callback, the stop
 * button or onPause; each of these goes through sendRecordingEnd, which sets success and posts
 * RESULT_RECORD_END. The handler then runs finishRecord, which stops the camera and either drops
 * an empty file or opens VideoPreviewActivity with the file path, forwarding the result, before
 * finishing. Pressing back during an unfinished recording frees the camera, deletes the file and
 * restores the ringer.
 */
package com.sellelor.uc.activity.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.IntentUtil;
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

@NBSInstrumented
public class VideoCaptureActivity extends BaseActivity implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    private VideoRecorderView mRecorderView;
    private ImageView mShootBtn, mStopBtn, recordPointImg;
    private String mPath;
    private static String TAG = "VideoCaptureActivity";
    private ChatRoomSession chatSession;
    private AudioManager am;
    /**
     * Gate checked by finishRecord; it is true from creation and is set true again on every
     * resume.
     */
    private boolean isFinish = true;
    private TextView duraionTv;
    private int maxSeconds;
    private ImageView changeCamBtn;
    private ImageView changeLightBtn;
    private LinearLayout recordTimeLayout;
    private Timer tickTimer;
    /**
     * True from sendRecordingEnd until finishRecord runs. The stop button and onPause check it so
     * they don't end a recording that is already ending, and cleanCameraResource skips cleanup
     * while it is set.
     */
    private boolean success = false;
    /**
     * True after the shoot button is pressed and false once the stop button is used; onPause reads
     * it to tell a user stop apart from leaving mid-recording.
     */
    private boolean isAbnormalStop = true;

    private static final int RESULT_TIME_UPDATE = 1;
    private static final int RESULT_RECORD_END = 2;
    /**
     * Static, so the debounce window is shared by both camera buttons and by every instance of
     * this activity.
     */
    private static long lastClickTime;

    /**
     * A Handler built without a looper argument binds to the thread that creates the activity, so
     * Timer ticks and end signals posted from other threads update views on that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case RESULT_TIME_UPDATE:
                    // arg1 carries the elapsed seconds computed in the Timer task.
                    String duration = DateUtil.getDurationTime(msg.arg1, true);
                    duraionTv.setText(duration);
                    break;
                case RESULT_RECORD_END:
                    cancelTickTimer();
                    mShootBtn.setVisibility(View.VISIBLE);
                    mStopBtn.setVisibility(View.GONE);
                    // Only a recording ended through sendRecordingEnd goes on to preview, and the
                    // ringer is restored afterwards.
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
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_record_layout);
        // Keeps the screen on while this screen is shown; onPause clears the flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRecorderView = (VideoRecorderView) findViewById(R.id.movieRecorderView);
        mShootBtn = (ImageView) findViewById(R.id.shoot_button);
        mStopBtn = (ImageView) findViewById(R.id.video_stop_btn);
        recordPointImg = (ImageView) findViewById(R.id.recording_point_img);
        duraionTv = (TextView) findViewById(R.id.recording_time_text);
        recordTimeLayout = (LinearLayout) findViewById(R.id.recording_time_layout);
        changeCamBtn = (ImageView) findViewById(R.id.change_camera_surface_btn);
        changeLightBtn = (ImageView) findViewById(R.id.change_camera_light_btn);

        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        // Reads the chat session and a maximum duration from the extras; 0, the default when that
        // extra is absent, leaves the recorder's own limit in place.
        chatSession = (ChatRoomSession) getIntent().getSerializableExtra("extra_chat_session");
        maxSeconds = getIntent().getIntExtra("extra_record_time", 0);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        mShootBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        changeCamBtn.setOnClickListener(this);
        changeLightBtn.setOnClickListener(this);
        // On a recorder error, this returns result code RESULT_RECORD_END to the caller, restores
        // the ringer and closes.
        mRecorderView.setOnExceptionListener(new VideoRecorderView.OnRecordExceptionListener() {
            @Override
            public void onRecordException() {
                setResult(RESULT_RECORD_END);
                resumeAudioNormal();
                finish();
            }
        });

        if (maxSeconds != 0) {
            mRecorderView.setRecordMaxTime(maxSeconds);
        }
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        isFinish = true;
        // On every resume, the file the recorder currently points at, if any, is deleted.
        if (mRecorderView.getRecordFile() != null) {
            mRecorderView.getRecordFile().delete();
        }
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.sellelor.uc.activity.chat.VideoCaptureActivity");
    }

    private void finishRecord() {
        if (isFinish) {
            LogUtil.i(TAG, "finishRecord action");
            mRecorderView.stop();
            mRecorderView.freeCameraResource();
            mPath = mRecorderView.getRecordFile().getPath();
            File tmpFile = mRecorderView.getRecordFile();
            // A zero-length file means nothing usable was captured, so it is deleted, a hint is
            // shown and the activity closes without a preview.
            if (tmpFile != null && tmpFile.length() <= 0) {
                Toast.makeText(this, getString(R.string.video_invalid_videofile_hint), Toast.LENGTH_LONG).show();
                LogUtil.i(TAG, "delete size 0 file!");
                tmpFile.delete();
                success = false;
                this.finish();
                return;
            }

            // Passes preview type 2 and the file path; FLAG_ACTIVITY_FORWARD_RESULT sends the
            // preview's result to whoever started this activity, which is why this activity
            // finishes right after.
            Intent intent = new Intent(this, VideoPreviewActivity.class);
            intent.putExtra("extra_video_preview_type", 2);
            intent.putExtra("extra_file_path", mPath);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            IntentUtil.setIntentSession(intent, getIntent());
            startActivity(intent);
            this.finish();
        }
        // Reset so that a later end signal starts from a clean state.
        success = false;
    }

    //还原铃声
    private void resumeAudioNormal() {
        // Undoes the silent mode set by the shoot button: normal ringer mode and a ring volume of
        // 5 with no UI flags, whatever the level was before.
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private void cancelTickTimer() {
        // Nulled after cancel so the repeated calls from the handler, the stop button and
        // onDestroy do nothing the second time.
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.change_camera_light_btn) {
            // The light and camera buttons share isFastClick, so a tap on either one makes both
            // ignore taps for the next 3000 ms.
            if (VideoCaptureActivity.isFastClick(3000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            String mode = mRecorderView.changeLightMode();
            // A null mode leaves the icon unchanged; "off" shows the off icon, and any other mode
            // shows the on icon.
            if (mode == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            } else if (mode.equals("off")) {
                changeLightBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_camera_light_off_btn));
            } else {
                changeLightBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.icon_camera_light_on_btn));
            }
        } else if (id == R.id.change_camera_surface_btn) {
            if (VideoCaptureActivity.isFastClick(3000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            mRecorderView.changeCamera();
        } else if (id == R.id.shoot_button) {
            NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 23 and later, if notification policy access is missing, the user is sent to
            // the settings screen and recording does not start, because the ringer is switched to
            // silent below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
                return ;
            }
            isAbnormalStop = true;
            mShootBtn.setVisibility(View.GONE);
            mStopBtn.setVisibility(View.VISIBLE);
            recordTimeLayout.setVisibility(View.VISIBLE);
            changeCamBtn.setVisibility(View.GONE);
            changeLightBtn.setVisibility(View.GONE);
            // Blinks the dot: opacity goes from 1 to 0.1 in 500 ms and back, repeating until
            // cleared, so one full cycle takes a second.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.1f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            recordPointImg.startAnimation(alphaAnimation);

            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            // The recorder's own finish callback takes the same end path as the stop button.
            mRecorderView.record(new VideoRecorderView.OnRecordFinishListener() {
                @Override
                public void onRecordFinish() {
                    sendRecordingEnd();
                }
            });

            // The first tick comes after one second and then every second after that; it runs on
            // the Timer thread, so it only posts getTimeCount() minus 1 to uiHandler.
            tickTimer = new Timer();
            tickTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = RESULT_TIME_UPDATE;
                    msg.arg1 = mRecorderView.getTimeCount() - 1;
                    uiHandler.sendMessage(msg);
                }
            }, 1000, 1000);
        } else if (id == R.id.video_stop_btn) {
            isAbnormalStop = false;
            // More than one counted tick is long enough to keep; the success check skips ending
            // again when the recorder's callback has already done so.
            if (mRecorderView.getTimeCount() > 1) {
                if (!success) {
                    sendRecordingEnd();
                }
            } else {
                // Too short: the file is deleted, recording is stopped, the ringer is restored,
                // and every control goes back to its pre-record state so the user can shoot again.
                success = false;
                if (mRecorderView.getRecordFile() != null) {
                    LogUtil.i(TAG, "temp record file: " + mRecorderView.getRecordFile().toString());
                    mRecorderView.getRecordFile().delete();
                }
                mRecorderView.stop();
                Toast.makeText(this, getString(R.string.video_recording_too_short), Toast.LENGTH_SHORT).show();

                resumeAudioNormal();
                cancelTickTimer();
                recordPointImg.clearAnimation();
                mShootBtn.setVisibility(View.VISIBLE);
                mStopBtn.setVisibility(View.GONE);
                recordTimeLayout.setVisibility(View.GONE);
                changeCamBtn.setVisibility(View.VISIBLE);
                changeLightBtn.setVisibility(View.VISIBLE);

            }

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Marks the recording as ending and clears the recorder's isRecording flag at once, then
     * leaves the UI work to the handler; posting lets this be called from any thread.
     */
    private void sendRecordingEnd() {
        success = true;
        mRecorderView.isRecording = false;
        Message msg = Message.obtain();
        msg.what = RESULT_RECORD_END;
        uiHandler.sendMessage(msg);
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Super finishes the activity first; cleanup then runs only if a recording is still in
        // progress.
        super.onBackPressed();
        cleanCameraResource();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        LogUtil.i(TAG, "onStop");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.i(TAG, "onPause");
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the user leaves mid-recording without the stop button, with more than one tick
        // recorded and no end pending, the recording is ended through the normal end path.
        if (isAbnormalStop && mRecorderView.getTimeCount() > 1 && !success) {
            sendRecordingEnd();
        }
    }

    private void cleanCameraResource() {
        // Frees the camera and discards the file only while still recording with no end pending;
        // once success is set, finishRecord handles the file.
        if (mRecorderView.isRecording && !success) {
            mRecorderView.stop();
            mRecorderView.freeCameraResource();
            mRecorderView.getRecordFile().delete();
            success = false;
            resumeAudioNormal();
        }
    }

    /**
     * Example with blocktime 3000: after an accepted click at 10000 ms, a click at 12000 is
     * rejected and does not move the window, and one at 13000 is accepted and becomes the new
     * start. synchronized guards the shared static timestamp.
     */
    public static synchronized boolean isFastClick(int blocktime) {
        long time = System.currentTimeMillis();
        boolean fastClick;
        if (time - lastClickTime < blocktime) {
            fastClick = true;
        } else {
            lastClickTime = time;
            fastClick = false;
        }
        return fastClick;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread so it no longer posts ticks to a destroyed activity, and ends the
        // blink.
        cancelTickTimer();
        recordPointImg.clearAnimation();
    }

    /**
     * This and the lifecycle overrides below only wrap the super call with instrumentation hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
}
