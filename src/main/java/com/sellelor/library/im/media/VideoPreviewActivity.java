/*
 * Plays a video file named by an intent extra and lets the user watch it, send it or retake it.
 * onCreate finds the views, attaches a VideoController and the player listeners, then reads the
 * preview type and path and starts playback at once. For type 1 the retake and send buttons are
 * hidden; for type 2 the back key leads to the retake confirmation. Sending pauses playback and,
 * when off Wi-Fi with a file over 1 MiB, first asks the user; it then runs a MediaConvertTask and
 * returns the resulting VideoData with RESULT_OK. Confirming a retake deletes the file and returns
 * result code 1.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class VideoPreviewActivity extends BaseSlideActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener {

    private static final String TAG = VideoPreviewActivity.class.getSimpleName();

    /**
     * The activity itself, stored as a Context in onCreate and used for dialogs, the network check
     * and the conversion task.
     */
    private Context instance;

    private VideoView mPreview;
    private Button reTakeBtn;
    private Button sendBtn;
    private ImageView videoCtlBtn;

    /**
     * Path from the "extra_file_path" extra: the same path is played, deleted on retake and handed
     * to the conversion task on send.
     */
    private String mPath;
    /**
     * Read from "extra_video_preview_type", default 1; 1 hides retake and send in onStart, 2 makes
     * back ask for a retake.
     */
    private int previewType;
    /**
     * Created in initListener, so onPrepared, onStop and the touch handlers depend on initListener
     * having run.
     */
    private VideoController mController;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { NBSTraceEngine.startTracing(getClass().getName()); super.onCreate(savedInstanceState); setContentView(R.layout.im_chat_video_preview);
        instance = this;

        initView();
        initListener();
        initData();

        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mPreview = (VideoView) findViewById(R.id.common_media_surface);
        reTakeBtn = (Button) findViewById(R.id.common_retake_btn);
        sendBtn = (Button) findViewById(R.id.common_send_btn);
        videoCtlBtn = (ImageView) findViewById(R.id.video_play_control_btn);
    }

    private void initListener() {
        sendBtn.setOnClickListener(this);
        reTakeBtn.setOnClickListener(this);
        videoCtlBtn.setOnClickListener(this);

        // The controller is anchored to the same VideoView it drives as its player.
        mController = new VideoController(mPreview.getContext(), false);
        mController.setAnchorView(mPreview);
        mController.setMediaPlayer(mPreview);
        // A 40dp-tall bar whose bottom margin is the screen height minus 30dp; on a 1920px screen
        // at density 3 that gives a height of 120px and a margin of 1830px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimenUtil.dip2px(this, 40));
        layoutParams.bottomMargin = DeviceUtil.getScreenHeight(this) - DimenUtil.dip2px(this, 30);
        mController.setLayoutParams(layoutParams);
        mPreview.setMediaController(mController);

        mPreview.setOnErrorListener(this);
        mPreview.setOnCompletionListener(this);
        mPreview.setOnPreparedListener(this);
        mPreview.setKeepScreenOn(true);
        // Returning true consumes every touch, so the VideoView's own touch handling never runs;
        // each touch shows the controller with no timeout.
        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mController.show(0);
                return true;
            }
        });
        mPreview.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                LogUtil.d(TAG, "onSystemUIVisibility->visibility = %d", visibility);
                // The controller is shown again whenever the navigation bar comes back, that is,
                // when the hide-navigation flag is cleared.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    mController.show(0);
                }
            }
        });
    }

    private void initData() {
        previewType = getIntent().getIntExtra("extra_video_preview_type", 1);
        mPath = getIntent().getStringExtra("extra_file_path");

        showMedia();
    }

    @Override
    public void onClick(View view) { NBSActionInstrumentation.onClickEventEnter(view, this);
        // Dispatches on the clicked view's id; ids that match no branch do nothing.
        int id = view.getId();
        if (id == R.id.common_send_btn) {
            sendMedia();
        } else if (id == R.id.common_retake_btn) {
            retakeMedia();
        } else if (id == R.id.video_play_control_btn) {
            playOrPausePreview();
        }else if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        // In type 2, back does not close the screen directly: the activity finishes only if the
        // user confirms the retake.
        if (previewType == 2) {
            retakeMedia();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() { NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.d(TAG, "onStart");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // No focus listener is passed, so focus loss is not observed; transient focus is requested
        // on every start and given up in onStop.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // Re-applied on each start; outside type 1 only retake is made visible, and send keeps
        // whatever visibility the layout gives it.
        if (previewType == 1) {
            reTakeBtn.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
        } else {
            reTakeBtn.setVisibility(View.VISIBLE);
        }

        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.library.im.media.VideoPreviewActivity");
    }

    @Override
    protected void onStop() { NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        // Hides the controller as the activity stops.
        mController.hide();
        LogUtil.i(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onPause() {
        // Pausing and resetting the icon to "play" keeps the control button in step with the
        // paused player.
        pausePlay();
        videoCtlBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
        LogUtil.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() { NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        // Asks the VideoView to resume when the activity returns to the foreground.
        mPreview.resume();

        LogUtil.i(TAG, "onResume");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.library.im.media.VideoPreviewActivity");
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Stops playback and releases the player when the activity is destroyed.
        mPreview.stopPlayback();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        LogUtil.i(TAG, "onPrepared");
        // A timeout of 0 keeps the controller visible until something hides it.
        mController.show(0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        LogUtil.i(TAG, "onCompletion");
        // Resetting to the play icon lets the next tap restart playback through
        // playOrPausePreview.
        videoCtlBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
    }

    private void playOrPausePreview() {
        // Toggles on the player's live state; while playing, the button shows the stop icon.
        if (mPreview.isPlaying() == false) {
            videoCtlBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_stop_btn));
            mPreview.start();
        } else {
            videoCtlBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
            pausePlay();
        }
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LogUtil.e(TAG, "onError, what: " + what + ", extra: " + extra);
        showErrorMsg(getString(R.string.chat_mediaview_playerror_msg));
        // Returning true marks the error as handled, so neither VideoView's own error dialog nor
        // the completion listener is triggered.
        return true;
    }

    private void  showMedia() {
        LogUtil.i(TAG, "showMedia, mPath = %s", mPath);
        // Playback starts as soon as the path is set.
        mPreview.setVideoPath(mPath);
        mPreview.requestFocus();
        mPreview.start();
    }

    private void retakeMedia() {
        LogUtil.i(TAG, "retakeMedia");
        // The same listener serves both dialog buttons; only the positive one deletes the file,
        // sets result 1 and finishes, and any other button just dismisses.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        FileUtil.deleteFile(mPath);
                        setResult(1);
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };

        DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                getString(R.string.chat_video_retake_prompt_msg), instance, listener, listener, false);
    }

    private void pausePlay() {
        // Guard so pause is only issued to a view that is actually playing.
        if (mPreview.isPlaying())
            mPreview.pause();
    }

    private void sendMedia() {
        LogUtil.i(TAG, "sendMedia->mPath = %s", mPath);
        pausePlay();

        // The size limit applies only off Wi-Fi; on Wi-Fi any size goes straight to conversion.
        if (NetworkUtil.isWifi(instance) == false) {
            long mediaSize = FileUtil.getFileSize(mPath);
            // 1048576 bytes is 1 MiB; a 3 MiB file on mobile data opens a prompt showing the
            // formatted size, and only the positive button continues.
            if (mediaSize > 1048576L) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                compressAndUseMedia();
                                break;

                            default:
                                break;
                        }
                    }
                };

                DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                        getString(R.string.chat_largemedia_send_prompt_msg, TxtUtil.getFileLength(mediaSize)),
                        instance, listener, listener, false);
                // Returning here means conversion runs only from the dialog's positive button.
                return;
            }
        }

        compressAndUseMedia();
    }

    private void compressAndUseMedia() {
        LogUtil.i(TAG, "compressAndUseMedia->set result ok, mPath: %s", mPath);

        // The conversion runs on the shared common thread pool with mPath as its only argument,
        // and the callback handles its result.
        new MediaConvertTask(instance, 2, new OnTaskFinishListener<ReturnData>() {
            @Override
            public void onFinish(ReturnData result) {
                if (result.isSuccess()) {
                    VideoData videoData = (VideoData) result.getData();
                    Intent data = new Intent();

                    // All incoming extras are copied first, so the caller gets back its own
                    // parameters together with "extra_media_data".
                    if (getIntent().getExtras() != null) {
                        data.putExtras(getIntent().getExtras());
                    }

                    data.putExtra("extra_media_data", videoData);

                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    // On failure the activity stays open and only the result code is logged, so
                    // the user can press send again.
                    LogUtil.e(TAG, "compressAndUseMedia->unknown compress result:%d", result.getCode());
                }
            }
        }, true).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, mPath);
    }

    private void showErrorMsg(String errorMsg) {
        LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", errorMsg);
        // Any dismissal of the error dialog closes the activity, because the video cannot be
        // played.
        DialogUtil.showAlertMessage(null, errorMsg, null, null, instance, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
                finish();
            }
        }, null, false);
    }

    @Override
    public boolean isEnableSlidingFinishLayout() {
        // Turns off the base class's sliding finish layout for this screen.
        return false;
    }

	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // Records the key code, then leaves key handling to the superclass.
        return super.onKeyDown(keyCode, event);
    }

	@Override
    protected void onRestart() {
        // Restart hooks bracket the superclass call, one before and one after it.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();  NBSAppInstrumentation.activityRestartEndIns();
    }

	public NBSTraceUnit _nbs_trace;
}
