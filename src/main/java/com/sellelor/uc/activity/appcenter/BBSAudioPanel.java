/*
 * Records voice into AMR-NB fragment files with MediaRecorder, lets the user pause and resume,
 * previews what has been recorded, and merges the fragments into one file that is handed to a
 * listener. Each resume opens a new fragment file. Each pause adds the closed fragment's path to
 * nameList, and both play and save join the listed fragments with genCombinedAudio. Three
 * java.util.Timer instances drive the display through the handler or view posts. Flags such as
 * isInPause, isPausePressed and needResavePlayFile carry state between clicks, and reset returns
 * everything to the initial view.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@NBSInstrumented
public class BBSAudioPanel extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Views found by id in initView after inflation; the click handlers switch their visibility to
     * show the idle, recording, paused and playing states.
     */
    private RelativeLayout leftPanel;
    private RelativeLayout rightPanel;
    private ImageView icPlay;
    private ImageView icPause;
    private ImageView icStartRec;
    private ImageView icStopRec;
    private ImageView icSave;
    private RelativeLayout icReset;
    private TextView tvCurPlayTime;
    private TextView tvTotalPlayTime;
    private RelativeLayout rlTimeTip;
    private TextView tvDur;
    private TextView tvTip;
    private SeekBar seekBar;

    /**
     * At most one player exists at a time: playVoice stops and releases the previous one first,
     * and stopPlay sets this to null.
     */
    private MediaPlayer player;
    /**
     * Recorder for the fragment being written; startRec creates a new one per fragment and
     * stopRecorder releases it and sets it to null.
     */
    private MediaRecorder recorder;

    /**
     * Every fragment, preview and merged file is written into this directory.
     */
    private File audioDir;
    /**
     * The fragment the recorder is writing now; after a save that involved pauses, it is replaced
     * by the merged file.
     */
    private File curRecFile;
    /**
     * Merged preview built by doTempSaveForPlay for playback while paused; deleted once doSave
     * finishes.
     */
    private File playFile;
    /**
     * Elapsed recording time in milliseconds across all fragments; once a track is prepared for
     * playback it is overwritten with that track's duration.
     */
    private long msecs;
    /**
     * Wall-clock start of the current fragment, used by RecTimeTasker to add this fragment's time
     * to the base.
     */
    private long startRecTime;

    private Timer recTimer;
    private Timer playTimer;
    private Timer proTimer;
    /**
     * Paths of closed fragments in recording order; each path is added at most once, and this
     * order is the merge order.
     */
    private ArrayList<String> nameList;
    private ArrayList<String> recordFiles;
    /**
     * Duration in milliseconds of the track last prepared by playVoice.
     */
    private int totalDur;
    /**
     * Position in milliseconds to resume playback from; -1 means no stored position, so onPrepared
     * derives it from the seek bar.
     */
    private int seekTime;
    private boolean isInRecord;
    private boolean isInStop;
    private boolean isInPlay;
    /**
     * Set once pause/resume has been used, meaning the recording is split into fragments that must
     * be merged.
     */
    private boolean isPausePressed;
    /**
     * True while recording is paused between fragments; doStopRec branches on it to pause or
     * resume.
     */
    private boolean isInPause;
    /**
     * Set only by recPause, so recContinue resumes only a pause it made itself.
     */
    private boolean isPauseByTel;
    /**
     * Cleared on every click and set again by startRec, so it is true only while the last action
     * started a live fragment.
     */
    private boolean isRec;
    /**
     * Set when a pause closes a fragment, telling the next doPlay to rebuild the preview.
     */
    private boolean needResavePlayFile;
    /**
     * Limit in milliseconds checked by RecTimeTasker; 0 disables the limit.
     */
    private int maxRecTime;
    private static final int PLAY_UPDATE_WHAT = 1;
    private static final int PROGRESS_UPDATE_WHAT = 2;

    /**
     * Timer threads must not touch views, so they send messages here; the handler uses the looper
     * of the thread that built the panel.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_UPDATE_WHAT:
                    // arg1 holds total seconds and arg2 current seconds, as filled in by the play
                    // timer.
                    tvTotalPlayTime.setText(DateUtil.getDurationTime(msg.arg1, false));
                    tvCurPlayTime.setText(DateUtil.getDurationTime(msg.arg2, false));
                    break;
                case PROGRESS_UPDATE_WHAT:
                    if (player != null) {
                        int position = player.getCurrentPosition();
                        int totalTime = player.getDuration();
                        int maxProgress = seekBar.getMax();
                        if (totalTime > 0 && position >= 0) {
                            // Scales the position to the bar range, multiplying before dividing to
                            // keep integer precision. For example, 3000 ms of a 12000 ms track
                            // with max 100 gives progress 25.
                            seekBar.setProgress(position * maxProgress / totalTime);
                        }
                    } else {
                        // Without a player the bar goes back to the start.
                        seekBar.setProgress(0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private static final String TAG = BBSAudioPanel.class.getSimpleName();
    /**
     * Read by doStartRec to decide whether the reset control is shown.
     */
    private boolean showResetBtn;
    private OnAudioPanelListener onAudioPanelListener;

    public void setShowResetBtn(boolean showResetBtn) {
        this.showResetBtn = showResetBtn;
    }

    public void setMaxRecTime(int maxRecTime) {
        this.maxRecTime = maxRecTime;
    }

    public void setOnAudioPanelListener(OnAudioPanelListener onAudioPanelListener) {
        this.onAudioPanelListener = onAudioPanelListener;
    }

    /**
     * Only user drags with a loaded file matter. While playing, the player restarts from the file,
     * and with seekTime at -1 onPrepared seeks to the new bar progress. While paused, the progress
     * is taken as a percentage and stored for the next play. For example, totalDur 20000 ms at
     * progress 40 gives seekTime 8000 ms, shown as 8 s of 20 s.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && playFile != null && player != null) {
            if (isInPlay) {
                seekTime = -1;
                stopPlay();
                playVoice(playFile.getAbsolutePath());
            } else {
                int sec = totalDur / 1000;
                seekTime = totalDur * progress / 100;
                tvTotalPlayTime.setText(DateUtil.getDurationTime(sec, false));
                tvCurPlayTime.setText(DateUtil.getDurationTime(seekTime / 1000, false));
            }
        } else {
            // Changes made in code, such as resetting the bar to 0, drop any stored position.
            seekTime = -1;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public BBSAudioPanel(Context context) {
        this(context, null);
    }

    public BBSAudioPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView must run before initListener, which attaches handlers to the views it found;
     * initView also puts the panel into its idle look.
     */
    public BBSAudioPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.bbs_audio_panel, this, true);
        initView();
        initListener();
        initData();
    }

    /**
     * Clears counters and flags, replaces nameList with an empty list and creates the fragment
     * directory if needed; reset calls it again to start a new session.
     */
    private void initData() {
        msecs = 0;
        startRecTime = 0;
        isInRecord = false;
        isInStop = false;
        isInPlay = false;
        isPausePressed = false;
        isInPause = false;
        isPauseByTel = false;
        isRec = false;
        nameList = new ArrayList<String>();

        String pathStr = Configuration.getUserVoiceDirectoryPath() + "fragments/";
        audioDir = new File(pathStr);
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
    }

    private void initView() {
        tvDur = (TextView) findViewById(R.id.tv_dur);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        leftPanel = (RelativeLayout) findViewById(R.id.left_panel);
        icPlay = (ImageView) findViewById(R.id.ic_play);
        icPause = (ImageView) findViewById(R.id.ic_pause);
        icStartRec = (ImageView) findViewById(R.id.ic_start_rec);
        icStopRec = (ImageView) findViewById(R.id.ic_stop_rec);
        rightPanel = (RelativeLayout) findViewById(R.id.right_panel);
        icSave = (ImageView) findViewById(R.id.ic_save);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        icReset = (RelativeLayout) findViewById(R.id.rl_reset);
        rlTimeTip = (RelativeLayout) findViewById(R.id.rl_time_tip);
        tvCurPlayTime = (TextView) findViewById(R.id.tv_cur_time);
        tvTotalPlayTime = (TextView) findViewById(R.id.tv_total_time);

        resetView();
    }

    private void initListener() {
        icPlay.setOnClickListener(this);
        icPause.setOnClickListener(this);
        icStartRec.setOnClickListener(this);
        icStopRec.setOnClickListener(this);
        icSave.setOnClickListener(this);
        icReset.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // A long press also starts recording; returning true consumes the event so no click
        // follows.
        icStartRec.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                NBSActionInstrumentation.onLongClickEventEnter(view, this);
                doStartRec();
                NBSActionInstrumentation.onLongClickEventExit();
                return true;
            }
        });
    }

    /**
     * Every click first shows the duration label and clears isRec; only a handler that starts a
     * fragment sets isRec back to true. The instrumentation calls bracket the handling.
     */
    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        tvDur.setVisibility(View.VISIBLE);
        rlTimeTip.setVisibility(View.INVISIBLE);
        isRec = false;
        int viewId = view.getId();
        if (viewId == R.id.ic_play) {
            doPlay();
        } else if (viewId == R.id.ic_pause) {
            doPause();
        } else if (viewId == R.id.ic_start_rec) {
            doStartRec();
        } else if (viewId == R.id.ic_save) {
            doSave();
        } else if (viewId == R.id.ic_stop_rec) {
            doStopRec();
        } else if (viewId == R.id.rl_reset) {
            reset();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 暂停播放语音
     */
    private void doPause() {
        // The current position is saved before pausing so the next doPlay resumes there. If the
        // position can't be read, -1 makes onPrepared fall back to the seek bar.
        isInPlay = false;
        stopPlayTimer();
        stopProTimer();
        if (player != null) {
            try {
                seekTime = player.getCurrentPosition();
                LogUtil.i(TAG, "doPause -> seekTime = " + seekTime);
                player.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                seekTime = -1;
            }
        }
        icPause.setVisibility(View.GONE);
        icPlay.setVisibility(View.VISIBLE);
        tvDur.setVisibility(View.GONE);
        rlTimeTip.setVisibility(View.VISIBLE);

        updatePlayUI(true);
    }

    /**
     * 播放语音
     */
    private void doPlay() {
        // The preview is rebuilt only after a pause has closed a new fragment, so repeated plays
        // reuse one merged file.
        if (needResavePlayFile) {
            doTempSaveForPlay();
        }
        needResavePlayFile = false;
        // With no preview file nothing plays and the controls stay as they are.
        if (playFile != null) {
            LogUtil.i(TAG, "->doPlay");
            playVoice(playFile.getAbsolutePath());
            isInPlay = true;
            icPlay.setVisibility(View.GONE);
            icPause.setVisibility(View.VISIBLE);
            tvDur.setVisibility(View.GONE);
            rlTimeTip.setVisibility(View.VISIBLE);
            updatePlayUI(true);
        }
    }

    /**
     * 开始录音
     */
    private void doStartRec() {
        // A new recording drops the fragment list and the elapsed time; this is done before
        // startRec so the record timer's base is 0.
        msecs = 0;
        startRecTime = 0;
        nameList.clear();
        MediaRecorder recorder = startRec();
        // startRec returns null when setting up or starting the recorder throws; the toast then
        // shows the no-permission message.
        if (recorder == null) {
            PromptUtil.showToastMessage(getContext().getString(R.string.uc_camera_shoot_no_record_permission), getContext(), true);
        } else {
            tvDur.setTextColor(getResources().getColor(R.color.warm_grey_two));
            leftPanel.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.VISIBLE);
            icStartRec.setVisibility(View.GONE);
            icStopRec.setVisibility(View.VISIBLE);
            icPlay.setVisibility(View.VISIBLE);
            icPause.setVisibility(View.GONE);
            // Play stays disabled until a pause closes a fragment that can be merged.
            icPlay.setEnabled(false);
            tvTip.setText(R.string.media_audio_pause_record_label);
            if (showResetBtn) {
                icReset.setVisibility(View.VISIBLE);
            }
            updatePlayUI(false);
        }
    }

    /**
     * 暂停或继续录音
     */
    private void doStopRec() {
        // One button toggles between pausing and resuming, and isInPause decides which.
        isPausePressed = true;
        isInPlay = false;
        seekBar.setProgress(0);
        // Resuming stops any preview playback and starts a new fragment file. initRecTimer carries
        // msecs forward, so the time keeps counting from the paused value.
        if (isInPause) {
            LogUtil.i(TAG, "-> doStopRec: continue rec...");
            icPlay.setVisibility(View.VISIBLE);
            icPause.setVisibility(View.GONE);
            icPlay.setEnabled(false);
            stopPlay();
            stopPlayTimer();
            tvDur.setText(DateUtil.getDurationTime((int) (msecs / 1000), true));
            startRec(); // 暂停后继续录音
            isInPause = false;
            icStopRec.setImageResource(R.drawable.ibroad_voice_record_stop_record);
            tvTip.setText(R.string.media_audio_pause_record_label);
        } else {
            LogUtil.i(TAG, "-> doStopRec: pause rec...");
            // Pausing records the fragment path once, and stopRecTimer also stops the recorder so
            // the fragment is complete before any merge reads it.
            if (!nameList.contains(curRecFile.getPath())) {
                nameList.add(curRecFile.getPath());
            }
            isInPause = true;
            stopRecTimer();
            icStopRec.setImageResource(R.drawable.ibroad_voice_record_start_record);
            tvTip.setText(R.string.media_audio_continue_record_label);
            icPlay.setEnabled(true);
            needResavePlayFile = true;
        }
        updatePlayUI(false);
    }

    /**
     * 保存录音文件，合并片段
     */
    private void doSave() {
        LogUtil.i(TAG, "-> doSave");
        // The record timer is cancelled first so it cannot update the label or trigger the limit
        // dialog during the save.
        recTimer.cancel();
        stopPlay();
        isInStop = true;
        isInRecord = false;

        // Three cases. If paused, the listed fragments are merged. If recording after a resume,
        // the recorder is stopped, the live fragment is added and all are merged. If never paused,
        // the recorder is stopped and the single fragment is used as it is.
        if (isPausePressed) {
            if (isInPause) {
                stopRecTimer();
                curRecFile = genCombinedAudio(true, nameList, false);
            } else {
                if (recorder != null) {
                    stopRecorder();
                }
                if (!nameList.contains(curRecFile.getPath())) {
                    nameList.add(curRecFile.getPath());
                }
                curRecFile = genCombinedAudio(true, nameList, true);
            }
            isPausePressed = false;
            isInPause = false;
        } else if (curRecFile != null && recorder != null) {
            stopRecorder();
        }

        LogUtil.i(TAG, "->doSave: curRecFile =" + curRecFile.getAbsolutePath());
        icPlay.setEnabled(true);
        updatePlayUI(false);
        // Once the final file exists, the preview is no longer needed.
        if (playFile != null && playFile.exists()) {
            playFile.delete();
        }

        // The listener gets the merged file after pauses, or otherwise the single fragment.
        if (onAudioPanelListener != null) {
            onAudioPanelListener.onAudioSave(curRecFile);
        }
    }

    /**
     * 临时保存录音片段，用于播放
     */
    private void doTempSaveForPlay() {
        LogUtil.i(TAG, "-> doTempSaveForPlay");
        // While paused, the old preview is deleted unless it is itself a listed fragment, then a
        // fresh merge replaces it without deleting the fragments, so recording can still continue.
        if (isPausePressed) {
            if (isInPause) {
                if (playFile != null && !nameList.contains(playFile.getPath())) {
                    playFile.delete();
                }
                playFile = genCombinedAudio(false, nameList, false);
            }
        } else if (curRecFile != null && recorder != null) {
            // Never paused: the recorder is stopped and the single fragment is played directly.
            stopRecorder();
            playFile = curRecFile;
        }
    }

    /**
     * 更新界面
     *
     * @param showSeekBar
     */
    private void updatePlayUI(boolean showSeekBar) {
        // Larger time text while recording, smaller beside the seek bar; hiding the bar also stops
        // the progress timer because its updates have nowhere to show.
        if (showSeekBar) {
            tvDur.setTextSize(25);
            seekBar.setVisibility(View.VISIBLE);
        } else {
            tvDur.setTextSize(40);
            seekBar.setVisibility(View.INVISIBLE);
            stopProTimer();
        }
        tvDur.setTextColor(getResources().getColor(R.color.warm_grey_two));
    }

    /**
     * 开始录音
     *
     * @return MediaRecorder
     */
    private MediaRecorder startRec() {
        try {
            // Each call opens a new, uniquely named fragment, so resuming never overwrites earlier
            // audio.
            curRecFile = new File(audioDir, UniqueKeyUtil.generateRandomUUID() + ".amr");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Every fragment uses the same AMR-NB format, which lets genCombinedAudio join them by
            // concatenating bytes.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(curRecFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // startRecTime marks this fragment's start; RecTimeTasker adds the time since then to
            // the base carried over from earlier fragments.
            startRecTime = System.currentTimeMillis();
            initRecTimer();
            isInRecord = true;
            isInStop = false;
            isRec = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "startRec -> error, exception = %s", e);
            // null tells doStartRec that starting failed; the resume path in doStopRec does not
            // check the result.
            return null;
        }
        return recorder;
    }

    /**
     * 合并音频文件
     *
     * @param isSave false表示临时保存用于播放，true表示保存
     * @param fileList
     */
    private File genCombinedAudio(boolean isSave, List fileList, boolean isAddLastRecord) {
        // The output gets its own random name in the fragment directory, so it never collides with
        // an input.
        File file = new File(audioDir, UniqueKeyUtil.generateRandomUUID() + ".amr");
        FileOutputStream fileOutputStream = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] myByte;
        // Fragments are appended in list order, and each one is read into a single buffer sized by
        // available().
        for (int i = 0; i < fileList.size(); i++) {
            File tempFile = new File((String) fileList.get(i));
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(tempFile);
                myByte = new byte[fileInputStream.available()];
                int length = myByte.length;
                // The first fragment is copied whole, header included, so the result has one
                // header followed by the frames of each fragment in turn. For example, fragments
                // of 1006 and 2006 bytes give 1006 + 2000 = 3006 bytes.
                if (i == 0) {
                    while ((fileInputStream.read(myByte)) != -1) {
                        fileOutputStream.write(myByte, 0, length);
                    }
                } else {
                    // 跳过后续片段的6字节文件头
                    while ((fileInputStream.read(myByte)) != -1) {
                        fileOutputStream.write(myByte, 6, length - 6);
                    }
                }
                fileOutputStream.flush();
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only a final save removes the inputs; a preview merge keeps them for later resumes and
        // saves.
        if (isSave) {
            delVoiceFragments(isAddLastRecord);
        }
        return file;
    }

    /**
     * 删除临时目录中的片段文件，isAddLastRecord为true时同时删除curRecFile
     */
    private void delVoiceFragments(boolean isAddLastRecord) {
        // Deletes each listed fragment that still exists. Here curRecFile is still the live
        // fragment, because the caller assigns the merged result only after this returns.
        for (int i = 0; i < nameList.size(); i++) {
            File file = new File(nameList.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
        if (isAddLastRecord) {
            curRecFile.delete();
        }
    }

    private void playVoice(final String path) {
        // Any earlier player is released first so only one plays.
        stopPlay();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // When prepared, the duration becomes the displayed total and also replaces
                    // msecs.
                    totalDur = mp.getDuration();
                    LogUtil.i(TAG, "playVoice -> path = " + path + "duration = " + totalDur + "tick msecs = "
                            + msecs);
                    msecs = totalDur;
                    stopProTimer();
                    stopPlayTimer();
                    // A stored position inside the track is used. Otherwise the seek bar's
                    // percentage decides: progress 50 on a 10000 ms track starts at 5000 ms, and
                    // progress 0 starts at the beginning.
                    if (seekTime > 0 && seekTime <= totalDur) {
                        mp.seekTo(seekTime);
                    } else {
                        seekTime = totalDur * seekBar.getProgress() / 100;
                        mp.seekTo(seekTime);
                    }
                    mp.start();
                    // The timers start only after playback has started, so their first ticks
                    // already read a live position.
                    initPlayTimer();
                    initProTimer();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the player is released, the timers stop, the play button
                    // returns, and both the bar and the current-time label go back to zero.
                    mp.release();
                    stopPlayTimer();
                    stopProTimer();
                    isInPlay = false;
                    icPlay.setVisibility(View.VISIBLE);
                    icPause.setVisibility(View.GONE);

                    if (playFile != null && playFile.exists()) {
                        tvCurPlayTime.setText(DateUtil.getDurationTime(0, false));
                    }
                    seekBar.setProgress(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            isInPlay = false;
            LogUtil.e(TAG, "path = " + path + "exception = ", e);
        }
    }

    /**
     * Every 500 ms, posts total and current seconds. If the position can't be read it falls back
     * to seekTime, and with no player both values stay 0.
     */
    private void initPlayTimer() {
        playTimer = new Timer();
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = PLAY_UPDATE_WHAT;
                if (player != null) {
                    try {
                        msg.arg1 = totalDur / 1000;
                        msg.arg2 = player.getCurrentPosition() / 1000;
                    } catch (Exception e) {
                        LogUtil.e(TAG, "update time exception: ", e);
                        msg.arg2 = seekTime / 1000;
                    }
                }
                handler.sendMessage(msg);
            }
        }, 0, 500);
    }

    /**
     * Any earlier progress timer is stopped so only one ticks. Every 100 ms it asks the handler to
     * refresh the bar, but only while playing and while the bar is shown.
     */
    private void initProTimer() {
        stopProTimer();
        proTimer = new Timer();
        proTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (player != null && player.isPlaying() && seekBar.getVisibility() == View.VISIBLE) {
                        handler.sendEmptyMessage(PROGRESS_UPDATE_WHAT);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "progress update exception: ", e);
                }
            }
        }, 0, 100);
    }

    /**
     * Captures msecs as the base for this fragment. For example, pausing at 7000 ms and then
     * recording 2500 ms more shows 9500 ms. It ticks every 50 ms.
     */
    private void initRecTimer() {
        long baseMsecs = msecs;
        recTimer = new Timer();
        recTimer.schedule(new RecTimeTasker(baseMsecs), 0, 50);
    }

    private void stopPlayTimer() {
        if (null != playTimer) {
            playTimer.cancel();
            playTimer = null;
        }
    }

    private void stopProTimer() {
        if (null != proTimer) {
            proTimer.cancel();
            proTimer = null;
        }
    }

    /**
     * Cancels the record timer and, unless doSave has already marked the state stopped, stops the
     * recorder, which completes the current fragment.
     */
    private void stopRecTimer() {
        if (null != recTimer) {
            recTimer.cancel();
        }
        if (null != recorder && !isInStop) {
            stopRecorder();
        }
    }

    private class RecTimeTasker extends TimerTask {
        private long baseMsecs = 0;

        public RecTimeTasker(long baseMsecs) {
            this.baseMsecs = baseMsecs;
        }

        @Override
        public void run() {
            // With a base of 0 both branches give the same result: the time since this fragment
            // started.
            if (baseMsecs == 0) {
                msecs = (System.currentTimeMillis() - startRecTime);
            } else {
                msecs = (baseMsecs + System.currentTimeMillis() - startRecTime);
            }
            // The label is updated through a post because this runs on the timer thread.
            tvDur.post(new Runnable() {
                @Override
                public void run() {
                    tvDur.setText(DateUtil.getDurationTime((int) (msecs / 1000), true));
                }
            });

            // Past the limit, the UI thread pauses recording and shows an alert whose OK button
            // saves by clicking the save button.
            if (maxRecTime != 0 && msecs > maxRecTime) {
                icSave.post(new Runnable() {
                    @Override
                    public void run() {
                        BBSAudioPanel.this.recPause();
                        PromptUtil.showCustomAlertMessage(null, getContext().getString(R.string.bbs_task_audio_reached_limit_tip), getContext().getString(R.string.uc_common_ok), null, getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                icSave.performClick();
                            }
                        }, null, false);
                    }
                });
            }
        }
    }

    /**
     * stop can throw a RuntimeException; either way the recorder is released and cleared so the
     * next startRec begins fresh.
     */
    private void stopRecorder() {
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Stops playback and all timers, including a live recorder, then restores the data and the
     * view to the idle state.
     */
    public void reset() {
        LogUtil.i(TAG, "reset");
        stopPlay();
        stopPlayTimer();
        stopProTimer();
        stopRecTimer();
        initData();
        resetView();
    }

    public boolean isInRecord() {
        return isInRecord;
    }

    public ImageView getIcStartRec() {
        return icStartRec;
    }

    private void resetView() {
        leftPanel.setVisibility(GONE);
        rightPanel.setVisibility(GONE);
        icReset.setVisibility(View.GONE);
        icStartRec.setVisibility(VISIBLE);
        icStopRec.setVisibility(GONE);
        icStopRec.setImageResource(R.drawable.ibroad_voice_record_stop_record);
        tvTip.setText(R.string.media_audio_pause_record_label);
        updatePlayUI(false);

        tvDur.setText(R.string.uc_bbs_media_init_time);
        tvDur.setTextColor(getResources().getColor(R.color.white_three));
        tvTip.setText(R.string.uc_bbs_click_to_record);
    }

    /**
     * For interruptions such as a phone call: pauses only a live recording, through the same click
     * path as the button, and marks the pause so recContinue can undo it.
     */
    public void recPause() {
        if (!isRec) {
            LogUtil.d(TAG, "recPause -> wasn't recording, return");
            return;
        }
        icStopRec.performClick();
        isRec = false;
        isPauseByTel = true;
        LogUtil.i(TAG, "recPause -> was recording, now is paused.");
    }

    /**
     * Resumes only a pause made by recPause, again through the pause/resume button's click.
     */
    public void recContinue() {
        if (isRec || !isPauseByTel) {
            LogUtil.d(TAG, "recContinue -> wasn't paused or not paused by phone call, return");
            return;
        }
        LogUtil.i(TAG, "recContinue -> was paused, now is recording...");
        icStopRec.performClick();
        isRec = true;
        isPauseByTel = false;
    }

    /**
     * After reset, any recorder that stopRecTimer skipped because the state was already stopped is
     * stopped here too.
     */
    public void destroy() {
        LogUtil.i(TAG, "onDestroy");
        reset();
        if (null != recorder) {
            stopRecorder();
        }
    }

    /**
     * As in stopRecorder, the player is released and cleared even if stop throws, so playVoice can
     * create a new one.
     */
    private void stopPlay() {
        if (null != player) {
            try {
                player.stop();
                player.release();
                player = null;
            } catch (IllegalStateException e) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * Implemented by the host to receive the final audio file from doSave.
     */
    public interface OnAudioPanelListener {
        void onAudioSave(File audioFile);
    }
}
