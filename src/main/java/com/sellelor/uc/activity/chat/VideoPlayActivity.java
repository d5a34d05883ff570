/*
 * Plays the video attached to a chat message in a SurfaceView, either straight from a local path
 * or after downloading it into the user's video directory. initData reads the message from the
 * intent and picks the source: a local path plays at once, a cached file of full size plays at
 * once, and anything else goes through downloadMedia (after a confirmation prompt off Wi-Fi for
 * files over 1 MB). The download callback posts messages to downHandler, which shows progress in a
 * dialog and calls startPlay once mPath holds the saved file. startPlay prepares the player
 * synchronously and starts a CountDownTimer that shows the remaining time. That timer shares
 * totalTime with the pause, resume and lifecycle code. Audio focus is taken in onStart and given
 * up in onStop, and the player is paused in onPause and released in onDestroy.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;

/**
 * Description: 视频播放
 */
@NBSInstrumented
public class VideoPlayActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "VideoPlayActivity";

    public NBSTraceUnit _nbs_trace;

    /**
     * Created in initData and released then set to null in onDestroy; startPlay and the timer's
     * onFinish check it for null for that reason.
     */
    private MediaPlayer mediaPlayer;

    private ImageView mControllBtn;

    private TextView mSaveVideoBtn;

    private TextView remainTimeTv;

    private SurfaceView mSurfaceView;

    private SurfaceHolder mSurfaceHolder;

    /**
     * Path of the file to play, set from a local message URL, an already cached file, or the
     * download callback; startPlay does nothing while it is empty.
     */
    private String mPath;

    private View mVideoMask;

    /**
     * Rebuilt by initTimer on each start or resume and cancelled on pause, on back, and on
     * destroy, so only one timer ticks at a time.
     */
    private CountDownTimer countDownTimer;

    /**
     * Milliseconds still to play: set to the duration in startPlay, lowered by 1000 on each tick
     * and reset to the duration on finish, so a timer built after a pause counts down from where
     * playback stopped.
     */
    private int totalTime;

    private MsgPopupMenu pMenu;

    /**
     * Progress dialog shown while a download runs; closeDialog and onBackPressed clear it.
     */
    private Dialog waitDialog;

    /**
     * Id of the running download; zero means none is active, which cancelDownloadMedia uses to
     * decide whether to reopen the progress dialog.
     */
    private long downloadTaskId = 0;

    /**
     * The activity itself, kept as a Context for dialogs and utilities called from anonymous
     * classes.
     */
    private Context instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.chat_video_view);
        this.instance = this;
        // initView must run first because initData reads mSurfaceView, and initListenter must
        // follow initData because it attaches listeners to the player created there.
        this.initView();
        this.initData();
        this.initListenter();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mSurfaceView = (SurfaceView) this.findViewById(R.id.common_media_surface);
        mControllBtn = (ImageView) this.findViewById(R.id.video_play_control_btn);
        mSaveVideoBtn = (TextView) this.findViewById(R.id.video_save_btn);
        remainTimeTv = (TextView) this.findViewById(R.id.surplus_time_txt);
        mVideoMask = this.findViewById(R.id.video_preview_mask);
    }

    private void initData() {
        mSurfaceHolder = mSurfaceView.getHolder();
        mediaPlayer = new MediaPlayer();
        // Older platform versions need the push-buffers type for a MediaPlayer to draw into the
        // surface; later versions set it automatically.
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The callback calls startPlay from surfaceChanged, so playback also starts once the
        // surface has its size.
        mSurfaceView.getHolder().addCallback(new playCallBack());

        // A missing message or content that is not MediaContent ends in the error dialog, which
        // closes the activity when dismissed.
        Message msg = (Message) this.getIntent().getSerializableExtra("extra_message");
        if (msg != null && msg.getChatContent() instanceof MediaContent) {
            final MediaContent content = (MediaContent) msg.getChatContent();

            // 替换clouddownurl地址
            content.media_down_url = UCSDK.replaceFsUrl(content.media_down_url);
            LogUtil.i(TAG, "media_url: " + content.media_down_url);
            // Only video media is played here; any other media type shows the not-found message.
            if (content.media_type.getValue() != ChatMediaType.MediaTypeVideo.getValue()) {
                this.showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
                return;
            }

            // A leading slash is taken as an absolute path on the device, so no download is
            // needed.
            if (content.media_down_url.startsWith("/")) { // 本地视频
                mPath = content.media_down_url;
                this.startPlay();
            } else { // 远程视频
                // The cache name is the MD5 of the URL plus ".mp4", so the same URL maps to the
                // same file each time the screen opens.
                final String localPath = Configuration.getUserVideoDirectoryPath() + UniqueKeyUtil.generateMD5(content.media_down_url) + ".mp4";
                long fileSize = FileUtil.getFileSize(localPath);
                LogUtil.i(TAG, "video localPath: " + localPath);
                // A file counts as complete only when its size reaches media_filesize; a shorter
                // file, such as one left by an interrupted download, is fetched again.
                if (FileUtil.fileExists(localPath) && (fileSize >= content.media_filesize)) { // 视频已存在，直接播放
                    LogUtil.i(TAG, "media file exist.");
                    mPath = localPath;
                    this.startPlay();
                } else {
                    long length = content.getMedia_filesize();
                    LogUtil.i(TAG, "download media file, length = " + length);
                    // 1 * 1024 * 1024 is 1048576 bytes: a 3 MB video on mobile data asks first,
                    // while one on Wi-Fi or of 1 MB or less downloads at once.
                    if (!NetworkUtil.isWifi(instance) && length > 1 * 1024 * 1024) { // 视频大于1M，在非wifi情况下弹出提示
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The negative button leaves the screen without downloading; the
                                // positive button starts the download.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        VideoPlayActivity.this.onBackPressed();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        VideoPlayActivity.this.downloadMedia(content.media_down_url, localPath);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.chat_largemedia_send_prompt_msg, StringUtil.getFileLength(length)), instance, listener, listener, false);
                    } else {
                        this.downloadMedia(content.media_down_url, localPath);
                    }
                }
            }
        } else {
            this.showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
        }
    }

    @Override
    public void onClick(View src) {
        NBSActionInstrumentation.onClickEventEnter(src,this);
        int id = src.getId();
        // Toggles playback: pausing cancels the timer and redraws the time, and resuming builds a
        // fresh timer from the remaining totalTime.
        if (id == R.id.video_play_control_btn) {
            if (mediaPlayer.isPlaying()) {
                mControllBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play_btn));
                mediaPlayer.pause();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Whole seconds are shown rounded up by adding one, e.g. totalTime 12500 gives 12
                // + 1 = 13.
                remainTimeTv.setText(DateUtil.getDurationTime(totalTime / 1000 + 1, false));
            } else {
                mControllBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_stop_btn));
                mediaPlayer.start();
                // initTimer only builds the timer, so it must be started here.
                this.initTimer();
                countDownTimer.start();
            }
        } else if (id == R.id.video_save_btn) {
            this.saveToDCIM();
        } else if (id == R.id.video_preview_mask) {
            this.onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Cancels any earlier timer so that two never tick together, then builds one that spans
     * totalTime with one-second ticks; the caller must start it.
     */
    private CountDownTimer initTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(totalTime, 1000) {
            public void onTick(long millisUntilFinished) {
                // Seconds are floored here, e.g. 9400 ms left shows 9.
                remainTimeTv.setText(DateUtil.getDurationTime((int) (millisUntilFinished / 1000), false));
                // Keeps totalTime in step with the display so that pausing can redraw the same
                // remaining time and resuming can continue from it.
                totalTime -= 1000;
            }

            public void onFinish() {
                // 归零
                remainTimeTv.setText(DateUtil.getDurationTime(0, false));
                if (mediaPlayer != null) {
                    // Restores the full duration so the next play counts down the whole video
                    // again.
                    totalTime = mediaPlayer.getDuration();
                }
            }
        };
        return countDownTimer;
    }

    private void initListenter() {
        // 添加listener
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error is handled, so the completion
                // listener is not called after an error.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Only the button icon is reset here; the countdown ends on its own timer.
                mControllBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play_btn));
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                LogUtil.d(TAG, "media width: " + width + ", height: " + height);
                // A width or height of zero means the size is unknown or there is no video track,
                // so the layout is left alone.
                if (width != 0 && height != 0) {
                    float videoRatio = (float) width / height;
                    int screenWidth = DeviceUtil.getScreenWidth((Activity) instance);
                    // The view keeps the screen width and takes the height from the aspect ratio,
                    // e.g. 1280x720 gives a ratio of about 1.778, and a 1080 px screen gives
                    // 607.5, truncated to 607.
                    float resizeHeight = screenWidth / videoRatio;
                    ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
                    lp.height = (int) resizeHeight;
                    LogUtil.i(TAG, "resize height: " + lp.height);
                    mSurfaceView.setLayoutParams(lp);
                } else {
                    LogUtil.e(TAG, "invalid video stream");
                }
            }
        });

        // 遮罩层
        mVideoMask.setOnClickListener(this);
        mControllBtn.setOnClickListener(this);
        mSaveVideoBtn.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        LogUtil.d(TAG, "onStart");
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Takes transient focus on the music stream with no listener, so later focus changes are
        // not observed; onStop gives it back.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(this.getClass().getName(), "com.sellelor.uc.activity.chat.VideoPlayActivity");
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        LogUtil.d(TAG, "onStop");
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // The null listener matches the one used in the request in onStart.
        audioManager.abandonAudioFocus(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause");
        // The icon and time are updated only when playback was running, but pause is called either
        // way.
        if (mediaPlayer.isPlaying()) {
            mControllBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_video_play_btn));
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            remainTimeTv.setText(DateUtil.getDurationTime(totalTime / 1000 + 1, false));
        }
        mediaPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // After release the field is set to null, so startPlay and the timer's onFinish skip the
        // released player.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Cancels the progress dialog so it does not outlive the activity when leaving during a
        // download.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.cancel();
            waitDialog = null;
        }
        super.onBackPressed();
    }


    /**
     * Links the player to the surface's lifecycle: only size or format changes act, by calling
     * startPlay.
     */
    private class playCallBack implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // startPlay resets the player first, so each call here starts the video again from the
            // beginning.
            startPlay();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Plays mPath from the start: the player is reset to idle, given the file and the surface,
     * prepared synchronously on the calling thread, started, and the countdown is begun from its
     * duration; any exception is only logged.
     */
    private void startPlay() {
        LogUtil.d(TAG, "startPlay, mPath = %s", mPath);
        if (mediaPlayer != null && !TextUtils.isEmpty(mPath)) {
            // setDataSource is allowed only in the idle state, so reset is needed when the player
            // has been used before.
            mediaPlayer.reset();
            try {
                LogUtil.d(TAG, "start play record");
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(mPath);
                mediaPlayer.setDisplay(mSurfaceHolder);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // The duration is in milliseconds and is known only after prepare.
                totalTime = mediaPlayer.getDuration();
                LogUtil.d(TAG, "totalTime: " + totalTime);
                this.initTimer();
                countDownTimer.start();
            } catch (Exception ex) {
                LogUtil.e(TAG, "mediaPlayer play exception!");
            }
        } else {
            LogUtil.e(TAG, "invalid mediaPlayer");
        }
    }

    // 下载媒体文件（video）
    JobHandler downHandler = new JobHandler() {
        // Text view inside the progress dialog; it may be null, which progress checks before
        // writing.
        private TextView progressTv;
        private String waitMsg;

        // Opens the progress dialog; cancelling it asks whether to stop the download.
        protected void start(Object object) {
            LogUtil.i(TAG, "downHandler->start->object = %s", object);
            waitMsg = instance.getString(R.string.common_waiting_msg);
            waitDialog = PromptUtil.showProgressMessage(waitMsg, instance, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelDownloadMedia();
                }
            });
            progressTv = (TextView) waitDialog.findViewById(R.id.common_progress_msg);
            super.start(object);
        }

        // Closes the dialog and plays mPath, which the download callback sets before it posts the
        // success message.
        protected void succeed(Object object) {
            LogUtil.i(TAG, "downHandler->succeed->object = %s", object);
            closeDialog();
            startPlay();
            super.succeed(object);
        }

        protected void failed(Object jObject) {
            LogUtil.i(TAG, "downHandler->failed->object = %s", jObject);
            // The error code arrives boxed as an Integer; 170 shows the no-network message and
            // every other code shows the general network error, and both close the activity when
            // their dialog is dismissed.
            int errorCode = (Integer) jObject;
            switch (errorCode) {
                case 170:
                    showErrorMsg(getString(R.string.common_nonetwork_msg));
                    closeDialog();
                    break;
                default:
                    closeDialog();
                    showErrorMsg(getString(R.string.common_network_error_msg));
                    break;
            }
            super.failed(jObject);
        }

        protected void progress(Object jObject) {
            LogUtil.i(TAG, "downHandler->progress->object = %s", jObject);
            // Zero progress leaves the text unchanged; 45, for example, shows the waiting message
            // followed by "45%".
            int curProgress = (Integer) jObject;
            if (curProgress > 0 && progressTv != null) {
                progressTv.setText(String.format(waitMsg + "%d%%", curProgress));
            }
            super.progress(curProgress);
        }
    };

    /**
     * 取消下载视频
     */
    private void cancelDownloadMedia() {
        // Runs after the progress dialog is cancelled: the negative button reopens it only while a
        // download is still active, and the positive button cancels the task and closes the
        // screen.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (waitDialog != null && downloadTaskId > 0) {
                            waitDialog.show();
                        }
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        FileTransportManager.instance().cancelFSDownloadByTaskId(downloadTaskId);
                        LogUtil.i(TAG, "cancel download video file, id: " + downloadTaskId);
                        VideoPlayActivity.this.finish();
                        break;
                    default:
                        break;
                }
            }
        };
        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.project_video_download_now), instance, listener, listener, false);
    }

    /**
     * 下载视频文件
     *
     * @param downUrl
     * @param localPath
     */
    private void downloadMedia(String downUrl, String localPath) {
        // Starts a file-service download to localPath and reports its stages to downHandler as
        // messages: 0 with the task id when started, 3 with the percent while running, 2 when done
        // and 4 with the result code on failure.
        LogUtil.i(TAG, "downloadMedia->downUrl = %s, localPath = %s", downUrl, localPath);
        FileTransportFS.FSDownloadCallBack callBack = new FileTransportFS.FSDownloadCallBack() {
            @Override
            public void callBack(long taskId, String downURL, String localSavePath, int result, int percent) {
                LogUtil.i(TAG, "downloadMedia->taskId = %d, result = %d, percent = %d", taskId, result, percent);
                // A result of 0 means progress or completion; any other value is passed on as a
                // failure code.
                switch (result) {
                    case 0:
                        if (percent >= 100) {
                            // mPath is set before the message is posted so that succeed reads the
                            // downloaded file.
                            mPath = localSavePath;
                            downHandler.sendMessage(android.os.Message.obtain(downHandler, 2));
                            // Zero marks that no download is active any more.
                            downloadTaskId = 0;
                            // 通知系统图库更新
                            DeviceUtil.galleryAddMedia(instance, mPath);
                        } else {
                            downHandler.sendMessage(android.os.Message.obtain(downHandler, 3, percent));
                        }
                        break;
                    default:
                        downHandler.obtainMessage(4, result).sendToTarget();
                        downloadTaskId = 0;
                        break;
                }
            }
        };
        ReturnMessage rm = FileTransportManager.instance().fsDownload(downUrl, null, localPath, (long) (Math.random() * 10000), callBack);
        if (rm.isSuccessFul()) {
            // On success the body holds the task id as a Long, which is kept for cancelling and
            // posted to open the progress dialog.
            downloadTaskId = (Long) rm.body;
            downHandler.sendMessage(android.os.Message.obtain(downHandler, 0, downloadTaskId));
            LogUtil.i(TAG, "downloadTask id: " + downloadTaskId);
        } else {
            // When the request itself fails, ErrorHandler reports the code and no progress dialog
            // is shown.
            ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
        }
    }

    /**
     * 关闭进度条弹出框
     */
    private void closeDialog() {
        // The null check and reset make repeated calls harmless, as succeed and failed may both
        // call it.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * 显示错误提示信息
     *
     * @param errorMsg
     */
    private void showErrorMsg(String errorMsg) {
        LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", errorMsg);
        // Dismissing the error dialog finishes the activity, so each error shown here ends the
        // screen.
        PromptUtil.showProgressResult(instance, errorMsg, -1, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
                VideoPlayActivity.this.finish();
            }
        });
    }

    /**
     * 显示操作菜单（重播、保存）
     */
    private void showOptionsMenu() {
        // Popup offering replay and save; after any button the menu is dismissed and the field
        // cleared.
        pMenu = new MsgPopupMenu(this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View src) {
                NBSActionInstrumentation.onClickEventEnter(src, this);
                int id = src.getId();
                if (id == R.id.common_menu_btn1) {
                    // Replay calls start only when the player is not already playing.
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                } else if (id == R.id.common_menu_btn2) {
                    saveToDCIM();
                } else if (id == R.id.common_menu_btn3) {
                }
                pMenu.dismiss();
                pMenu = null;
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        pMenu.setTitle("");
        pMenu.setMenu1(getString(R.string.chat_mediaview_menu_replay_title), listener);
        pMenu.setMenu2(getString(R.string.chat_mediaview_menu_save_title), listener);
        pMenu.show();
    }


    /**
     * 保存视频文件到DCIM
     */
    public void saveToDCIM() {
        // Copies mPath into the DCIM folder and shows a toast for each known code: 0 success, 202
        // no SD card, 201 card full, -1 save failure, 203 file not found; other codes show
        // nothing.
        ReturnMessage rm = ImageUtil.saveToDCIM(instance, mPath);
        switch (rm.errorCode) {
            case 0:
                String pathInPhone = (String) rm.body;
                // Only the directory is shown, e.g. "/sdcard/DCIM/v.mp4" becomes "/sdcard/DCIM".
                String msg = getString(R.string.chat_video_savetophone_msg, pathInPhone.substring(0, pathInPhone.lastIndexOf(File.separatorChar)));
                PromptUtil.showToastMessage(msg, VideoPlayActivity.this, true);
                break;
            case 202:
                PromptUtil.showToastMessage(getString(R.string.common_sdcard_notfound_msg), VideoPlayActivity.this, true);
                break;
            case 201:
                PromptUtil.showToastMessage(getString(R.string.common_sdcard_full_msg), VideoPlayActivity.this, true);
                break;
            case -1:
                PromptUtil.showToastMessage(getString(R.string.chat_media_save_failure_msg), VideoPlayActivity.this, true);
                break;
            case 203:
                PromptUtil.showToastMessage(getString(R.string.chat_mediasave_notfound_msg), VideoPlayActivity.this, true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key event is reported to the tracing hooks before the default handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
