/*
 * Plays one voice clip from a local path or a server address inside a custom LinearLayout, showing
 * play and stop icons, elapsed time and a progress bar. A play tap goes through playVoice. It
 * plays a path starting with "/" directly, plays a cached local copy, or downloads the clip first
 * behind a loading popup, and then hands the path to startPlay. startPlay prepares a MediaPlayer
 * asynchronously. Once it is prepared, two java.util.Timer tasks post messages to a Handler that
 * redraws the time text and the progress bar. The player, both timers and the popup are shared
 * fields, so stopVoice, reset and destroy cancel the timers and release the player to tear
 * playback down.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Timer;
import java.util.TimerTask;

// 语音播放条
@NBSInstrumented
public class BBSAudioBar extends LinearLayout implements View.OnClickListener {
    private static final String TAG = BBSAudioBar.class.getSimpleName();
    // 语音播放时间刷新
    private static final int VOICE_PLAY_TIME_UPDATE = 0x001;
    // 播放进度条更新
    private static final int PROGRESS_UPDATE = 0x002;
    private LinearLayout llBg; // 播放条背景
    private ImageView icPlay; // 语音播放图标
    private ImageView icStop; // 语音停止图标
    private TextView tvTime; // 语音播放时间
    private ProgressBar proBar; // 播放进度条
    /**
     * Starts as the value given to setDuration and is overwritten with the player's real length
     * once it is prepared; resetUI shows it as the idle label.
     */
    private int second; // 语音时长（秒）
    private MediaPlayer player; // 语音播放器
    private OnAudioBarListener onAudioBarListener;
    /**
     * A value starting with "/" is treated as a local file and anything else as a server address;
     * an empty or null value makes playVoice show a toast and makes stopVoice return early.
     */
    private String url;
    private Timer playTimer; // 语音播放时间计时器
    private Timer proTimer;
    /**
     * Read only when initProTimer schedules its task, so a new period takes effect from the next
     * playback.
     */
    private int proUpdatePeriod = 100;
    /**
     * Loading popup shown during a download; dismissing it cancels that download task.
     */
    private PopupWindow pop;

    public BBSAudioBar(Context context) {
        this(context, null);
    }

    public BBSAudioBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BBSAudioBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating with attachToRoot true adds the layout's children to this bar, which initView
        // needs before its findViewById calls.
        LayoutInflater.from(context).inflate(R.layout.bbs_audio_bar, this, true);

        initView();
    }

    private void initView() {
        llBg = (LinearLayout) findViewById(R.id.ll_bg);
        icPlay = (ImageView) findViewById(R.id.iv_play);
        icStop = (ImageView) findViewById(R.id.iv_stop);
        tvTime = (TextView) findViewById(R.id.tv_time);
        proBar = (ProgressBar) findViewById(R.id.progress_bar);

        icPlay.setOnClickListener(this);
        icStop.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The enter and exit instrumentation calls bracket the dispatch; both icons share this
        // listener and are told apart by view id.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.iv_play) {
            playVoice();
        } else if (id == R.id.iv_stop) {
            stopVoice();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * For example, 75 is passed to DateUtil.getDurationTime and shown at text size 15, the same
     * size resetUI uses.
     */
    public void setDuration(int second) {
        this.second = second;

        tvTime.setTextSize(15);
        tvTime.setText(DateUtil.getDurationTime(second, false));
    }

    // 播放指定语音
    public void play(String url) {
        this.url = url;

        playVoice();
    }

    public void setOnAudioBarListener(OnAudioBarListener onAudioBarListener) {
        this.onAudioBarListener = onAudioBarListener;
    }

    /**
     * 设置播放进度条更新周期（毫秒）
     *
     * @param proUpdatePeriod
     */
    public void setProUpdatePeriod(int proUpdatePeriod) {
        this.proUpdatePeriod = proUpdatePeriod;
    }

    /**
     * 播放语音
     */
    private void playVoice() {
        if (TextUtils.isEmpty(url)) {
            PromptUtil.showToastMessage(icPlay.getContext().getString(R.string.chat_voice_playfail_msg), true);
            LogUtil.e(TAG, "audio url is empty, toast -> audio is broken.");
            return;
        }

        // The playing look is applied before any file is ready, so the stop icon shows during a
        // download; every failure path calls resetUI to undo it.
        setPlayUI();

        if (url.startsWith("/")) {
            // 本地语音，文件路径开头是"/"
            startPlay(url);
        } else {
            // 服务器端语音
            String localPath = VoiceUtil.getVoiceLocalPath(url);
            if (FileUtil.fileExists(localPath)) {
                startPlay(localPath);
            } else {
                // 本地不存在，从服务器端下载语音
                LogUtil.i(TAG, "audio url isn't exist in local, start load from server...");
                downloadVoice(url, localPath);
            }
        }
    }

    private void setPlayUI() {
        proBar.setProgress(0);
        icPlay.setVisibility(View.GONE); // 语音播放关闭
        icStop.setVisibility(View.VISIBLE); // 语音停止打开
        llBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_bg_50dp_corner_no_border));
    }

    // 通过FS任务下载语音
    private void downloadVoice(String downUrl, final String localPath) {
        LogUtil.i(TAG, "downloadVoice -> start, downUrl: " + downUrl);
        // A random task id from 0 to 9999 is passed here, but the id later used for cancelling is
        // read from rm.body.
        ReturnMessage rm = FileTransportManager.instance().fsDownload(downUrl, null, localPath,
                (long) (Math.random() * 10000), new FileTransportFS.FSDownloadCallBack() {
            @Override
            public void callBack(long taskId, String downURL, final String localSavePath, int result, int percent) {
                // A zero result with a percent below 100 is only a progress report and is ignored;
                // playback starts only at 100 or more.
                if (result == 0) {
                    if (percent >= 100) {
                        // 语音下载成功
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Dismissing the popup fires its dismiss listener, which cancels
                                // the task and calls resetUI; onPrepared later reapplies the
                                // playing look.
                                dismissPop();

                                LogUtil.i(TAG, "downloadVoice -> success, localSavePath: " + localSavePath);

                                startPlay(localSavePath);
                            }
                        });
                    }
                } else {
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The dismiss listener resets the UI here, so only the toast is left
                            // to show.
                            dismissPop();

                            // 语音下载失败
                            // 播放时则恢复成没播放状态。
                            PromptUtil.showToastMessage(icPlay.getContext().getString(R.string.chat_voice_playfail_msg),
                                    true);
                        }
                    });

                    LogUtil.e(TAG, "downloadVoice -> failed, toast -> audio is broken, result = %d", result);
                }
            }
        });

        // The popup is shown only when the task was created. Any later dismissal cancels the task
        // by the parsed id.
        if (rm.isSuccessFul()) {
            LogUtil.i(TAG, "downloadVoice -> fs task success");

            final int taskId = StringUtil.parseStringToInt(String.valueOf(rm.body));
            pop = PromptUtil.showProgressMsg(getContext(), this, getContext().getString(R.string.bbs_loading));
            // This runs for every dismissal, whether by the user or by dismissPop after success or
            // failure.
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    FileTransportManager.instance().cancelFSDownloadByTaskId(taskId);
                    LogUtil.i(TAG, "downloadVoice -> pop dismiss, task has been canceled");

                    resetUI();
                }
            });
        } else {
            LogUtil.i(TAG, "downloadVoice -> fs task error: %d", rm.errorCode);
            // Undoes the earlier setPlayUI before ErrorHandler reports the error code.
            resetUI();

            ErrorHandler.handleErrorCode(getContext(), rm.errorCode, null);
        }
    }

    /**
     * pop keeps its reference after dismissal, so later calls dismiss the same popup again.
     */
    private void dismissPop() {
        if (pop != null) {
            pop.dismiss();
        }
    }

    // 开始对应的播放语音功能
    private void startPlay(String url) {
        // Covers the cached-file path, where a popup from an earlier download may still be set.
        dismissPop();

        // Stop and release the previous player before making a new one. If stop throws
        // IllegalStateException, the player is still released and the reference is dropped.
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (IllegalStateException e) {
                player.release();
                player = null;
            }
        }
        // Each playback gets a fresh player; the listeners below drive the UI once preparation
        // finishes.
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // 准备播放
            player.prepareAsync();
            // 准备完成后
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Reapplies the playing look, which the download path's dismiss listener may
                    // have reset.
                    setPlayUI();

                    // 开始播放
                    mp.start();

                    // Integer division turns milliseconds into whole seconds, for example 75400
                    // becomes 75; resetUI later shows this value.
                    second = player.getDuration() / 1000;

                    initPlayTimer();

                    initProTimer();

                    if (onAudioBarListener != null) {
                        onAudioBarListener.onAudioPlay(true, false);
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player, stops both timers, tells the listener playback ended,
                    // then restores the idle look.
                    mp.release();

                    stopPlayTimer();
                    stopProTimer();

                    if (onAudioBarListener != null) {
                        onAudioBarListener.onAudioPlay(false, true);
                    }

                    resetUI();
                }
            });

            LogUtil.i(TAG, "startPlay -> audio url = %s", url);
        } catch (Exception e) {
            // A failure while setting the source or the stream type releases the new player,
            // clears the field, resets the UI and shows the failure toast.
            e.printStackTrace();
            LogUtil.e(TAG, "startPlay -> exception: %s", e.toString());
            player.release();
            player = null;
            resetUI();
            PromptUtil.showToastMessage(icPlay.getContext().getString(R.string.chat_voice_playfail_msg), true);
        }
    }

    // 停止语音播放
    public void stopVoice() {
        // With no url nothing has played, so the timers and player are left alone.
        if (TextUtils.isEmpty(url))
            return;

        stopPlayTimer();
        stopProTimer();

        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (IllegalStateException e) {
                player.release();
                player = null;
            }

            // The listener hears about the end only when a player existed.
            if (onAudioBarListener != null) {
                onAudioBarListener.onAudioPlay(false, true);
            }
        }

        resetUI();
    }

    /**
     * Restores the idle look: grey background, play icon, zero progress and the total length at
     * size 15.
     */
    private void resetUI() {
        tvTime.setTextSize(15);
        tvTime.setText(DateUtil.getDurationTime(second, false));

        icStop.setVisibility(View.GONE); // 语音停止关闭
        icPlay.setVisibility(View.VISIBLE); // 语音播放打开
        proBar.setProgress(0);

        llBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_bg_50dp_corner_no_border));
    }

    // 初始化语音播放时间计时器
    private void initPlayTimer() {
        // Cancelling first keeps at most one play timer running.
        stopPlayTimer();

        playTimer = new Timer();
        // Every 500 ms this builds "current/total" text; if the player is null or a query throws,
        // msg.obj stays null.
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = VOICE_PLAY_TIME_UPDATE;

                if (player != null) {
                    try {
                        String totalTime = DateUtil.getDurationTime(player.getDuration() / 1000, false);
                        String currentTime = DateUtil.getDurationTime(player.getCurrentPosition() / 1000, false);

                        msg.obj = currentTime + "/" + totalTime;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "update time exception: " + e.getMessage());
                    }
                }

                // The timer runs on its own thread, so view updates go through the handler.
                handler.sendMessage(msg);
            }
        }, 0, 500);
    }

    private void initProTimer() {
        stopProTimer();

        proTimer = new Timer();
        proTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Progress messages are posted only while the player reports it is playing; an
                    // exception from a released player is caught and logged.
                    if (player != null && player.isPlaying()) {
                        handler.sendEmptyMessage(PROGRESS_UPDATE);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "progress update exception: ", e);
                }
            }
        }, 0, proUpdatePeriod);

    }

    private void stopPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    private void stopProTimer() {
        if (proTimer != null) {
            proTimer.cancel();
            proTimer = null;
        }
    }

    /**
     * Clearing url makes a later stopVoice return early and means play needs a new address.
     */
    public void reset() {
        LogUtil.i(TAG, "onReset");

        url = null;
        resetUI();

        destroy();
    }

    /**
     * Unlike stopVoice, this neither resets the UI nor notifies the listener; reset calls resetUI
     * itself first.
     */
    public void destroy() {
        LogUtil.i(TAG, "onDestroy");

        dismissPop();

        // 停止语音时间刷新
        stopPlayTimer();

        stopProTimer();

        // 停止语音播放
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "destroy audioBar -> IllegalStateException: ", e);
        }
    }

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the view.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VOICE_PLAY_TIME_UPDATE:
                    tvTime.setTextSize(12);
                    tvTime.setText((String) msg.obj);
                    break;
                case PROGRESS_UPDATE:
                    if (player != null) {
                        try {
                            int currentTime = player.getCurrentPosition();
                            int totalTime = player.getDuration();
                            int maxProgress = proBar.getMax();

                            // Multiplying before dividing keeps integer precision, for example
                            // 3000 ms of 12000 ms with a maximum of 100 gives 3000*100/12000 = 25.
                            proBar.setProgress(currentTime * maxProgress / totalTime);

                            if (onAudioBarListener != null) {
                                onAudioBarListener.onAudioProgressUpdate(totalTime, currentTime, proBar.getProgress());
                            }
                        } catch (IllegalStateException e) {
                            LogUtil.e(TAG, "handler -> progress update exception: ", e);
                        }
                    } else {
                        // Without a player the bar is set back to zero.
                        proBar.setProgress(0);
                    }
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        };
    };

    /**
     * Callbacks for playback start and end, and for each progress update with times in
     * milliseconds.
     */
    public static interface OnAudioBarListener {
        void onAudioPlay(boolean playBegin, boolean playEnd); // 语音播放状态(是否开始播放或结束播放)

        void onAudioProgressUpdate(int totalTime, int currentTime, int progress); // 进度条更新(总时长，当前时长，进度)
    }
}
