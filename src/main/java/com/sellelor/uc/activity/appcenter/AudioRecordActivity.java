/*
 * Records a voice clip into a new AMR file and plays it back, or plays an existing clip given as a
 * local path or a URL. An intent extra read in init picks the mode; in record mode, clicks drive
 * the MediaRecorder through VoiceUtil while a one-second Timer counts the seconds and ends
 * recording at the limit. Playback uses a MediaPlayer with two timers, one per second for the
 * elapsed-time text and one every 100 ms for the seek bar. Timer tasks run on background threads
 * and only post messages to mHandler, which makes every view change. The complete button hands the
 * file path and duration back as the activity result, and onDestroy releases the recorder, the
 * player and all three timers.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@NBSInstrumented
public class AudioRecordActivity extends BaseActivity implements View.OnClickListener, MediaRecorder.OnInfoListener
{
    /**
     * Message codes for mHandler, read from msg.what; the timer tasks below choose which one to
     * send.
     */
    private final static int PROGRESS_UPDATE = 0X02;
    private final static int RECORD_TIME_UPDATE = 0X03;
    private final static int RECORD_REACH_MAXTIME_LIMIT = 0X04;//label:current recording has reached max time limit:5 minutes.
    private static String TAG = "AudioRecordActivity";
    private final static int VOICE_PLAY_TIME_UPDATE = 0X01;
    //voice recorder
    private MediaRecorder audioRecord;
    
    private MediaPlayer mPlayer;
    
    //audio path created for store local audio files.
    private String audioPath;
    
    /**
     * Public trace field of the instrumentation library; nothing else in this class reads or
     * writes it.
     */
    public NBSTraceUnit _nbs_trace;
    
    private ImageView backBtn;
    
    private Button completeBtn;
    
    //layout holding the restart and complete buttons
    private LinearLayout controlCompleteLy;
    
    //record time updated over one second; reset time when start recording again.
    private TextView durationTv;
    
    /**
     * Set once in init from the extra_is_voice_record extra: true means record mode, false means
     * playback of a given clip.
     */
    private boolean isRecord = false;
    
    /**
     * Set true by the player's completion listener and reset by playVoice; once it is true, the
     * play button makes a new player instead of resuming the released one.
     */
    private boolean isCompleted = false;
    
    //the first time to play the audio file
    private boolean isFirstPlay = true;
    
    // audio player and recorder related handler,timer
    private Timer playTimer;
    
    private Timer progressTimer;
    
    private TextView progressTv;
    
    private ImageView recordResumeBtn;
    
    //voice record timer
    private Timer recordTimer;
    
    private Button restartBtn;
    
    //handle all ui related operations.
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // update playing time
                case VOICE_PLAY_TIME_UPDATE:
                    // arg1 holds whole seconds of playback, filled by initPlayTimer.
                    progressTv.setText(DateUtil.getDurationTime((msg.arg1), false));
                    break;
                
                case RECORD_TIME_UPDATE:
                    // arg1 holds the recording second count, filled by initRecordTimer.
                    durationTv.setText(DateUtil.getDurationTime((msg.arg1), false));
                    break;
                
                case PROGRESS_UPDATE:
                    if(mPlayer != null)
                    {
                        int position = mPlayer.getCurrentPosition();
                        int totalTime = mPlayer.getDuration();
                        int maxProgress = seekBar.getMax();
                        // Scales playback position to the seek bar range, e.g. 1500 ms of a 6000
                        // ms clip with a max of 100 gives 1500 * 100 / 6000 = 25.
                        int progress = position * maxProgress / totalTime;
                        seekBar.setProgress(progress);
                    }
                    break;
                // Sent by the record timer task after it has already stopped the recorder, so only
                // the UI is moved to the playback state here and the timer is cancelled.
                case RECORD_REACH_MAXTIME_LIMIT:
                    pauseRecordBtn.setVisibility(View.GONE);
                    voicePlayBtn.setVisibility(View.VISIBLE);
                    recordTipTv.setText(getString(R.string.media_play_audio_label));
                    controlCompleteLy.setVisibility(View.VISIBLE);
                    limitTimeTv.setVisibility(View.VISIBLE);
                    // cancel leaves the field set; stopRecordTimer later cancels it again, which
                    // Timer allows.
                    recordTimer.cancel();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
    private LinearLayout seekProgressLy;
    
    private ImageView startRecordBtn;
    
    //record tip label
    private TextView recordTipTv;
    
    // seekbar show the percent of voice playing
    private SeekBar seekBar;
    
    private ImageView pauseRecordBtn;
    
    /**
     * Static, so the count is shared by every instance of this activity; initRecordTimer resets it
     * to zero each time recording starts.
     */
    private static int record_time = 0;
    
    //max recoding time limit label;
    private TextView limitTimeTv;
    
    private TextView titleTv;
    
    /**
     * Clip length from the extra_audio_duration extra, shown as text in playback mode only.
     */
    private int voiceDuration;
    
    private ImageView voicePauseBtn;
    
    //playing and pause button in player
    private ImageView voicePlayBtn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Instrumentation calls around super and the layout; setContentView must run before the
        // findViewById lookups, and init needs every view looked up first.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_audio_record_layout);
        titleTv = (TextView)findViewById(R.id.common_title_tv);
        backBtn = (ImageView)findViewById(R.id.common_back_btn);
        startRecordBtn = (ImageView)findViewById(R.id.record_control_start_btn);
        pauseRecordBtn = (ImageView)findViewById(R.id.record_control_stop_btn);
        voicePlayBtn = (ImageView)findViewById(R.id.voice_play_btn);
        voicePauseBtn = (ImageView)findViewById(R.id.voice_pause_btn);
        recordTipTv = (TextView)findViewById(R.id.audio_record_tip);
        durationTv = (TextView)findViewById(R.id.record_duration_txt);
        progressTv = (TextView)findViewById(R.id.voice_play_time_progress_txt);
        restartBtn = (Button)findViewById(R.id.restart_record_action_btn);
        completeBtn = (Button)findViewById(R.id.complete_record_btn);
        controlCompleteLy = (LinearLayout)findViewById(R.id.voice_control_complete_layout);
        seekProgressLy = (LinearLayout)findViewById(R.id.seek_progress_bar_layout);
        seekBar = (SeekBar)findViewById(R.id.seek_progress_bar);
        limitTimeTv = (TextView)findViewById(R.id.max_record_time_limit_tip_tv);
        titleTv.setText(R.string.phone_call_sound_records_title);
        backBtn.setVisibility(View.VISIBLE);
        init();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void init()
    {
        // indicate two way of operation, record or view the saved audio file.
        isRecord = getIntent().getBooleanExtra("extra_is_voice_record", false);
        if(isRecord)
        {
            audioRecord = new MediaRecorder();
            // New random file name under the user voice folder, so each recording gets its own
            // file; the MediaRecorder made here is released and replaced when the start button is
            // pressed.
            audioPath = Configuration.getUserVoiceDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".amr";
        }
        else
        {
            // need to download the audio file based on url if no local path,
            // otherwise play the local audio file directly.
            audioPath = getIntent().getStringExtra("voice/");
            voiceDuration = getIntent().getIntExtra("extra_audio_duration", 0);
            titleTv.setText(getString(R.string.media_play_voice_label));
            durationTv.setText(DateUtil.getDurationTime(voiceDuration, false));
            
            seekProgressLy.setVisibility(View.VISIBLE);
            startRecordBtn.setVisibility(View.GONE);
            voicePauseBtn.setVisibility(View.VISIBLE);
            recordTipTv.setVisibility(View.INVISIBLE);
            // Playback begins at once, without a click; the pause button is shown because the clip
            // is about to play.
            startPlaying(audioPath);
        }
        
        // The restart and complete buttons stay hidden until a recording is stopped.
        controlCompleteLy.setVisibility(View.GONE);
        
        LogUtil.i(TAG, "audio path: " + audioPath);
        
        backBtn.setOnClickListener(this);
        startRecordBtn.setOnClickListener(this);
        pauseRecordBtn.setOnClickListener(this);
        
        voicePlayBtn.setOnClickListener(this);
        voicePauseBtn.setOnClickListener(this);
        
        completeBtn.setOnClickListener(this);
        
        restartBtn.setOnClickListener(this);
        
    }
    
    // voice 5 minute time record func
    private void initRecordTimer()
    {
        // Resets the shared counter and cancels any older timer first, so two tasks never count at
        // once.
        record_time = 0;
        stopRecordTimer();
        recordTimer = new Timer();
        recordTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = Message.obtain();
                msg.what = RECORD_TIME_UPDATE;
                // Post-increment: the first tick, fired at once, sends 0 and leaves the counter at
                // 1, so the text shows seconds done.
                msg.arg1 = record_time++;//current voice record time
                // The counter passes 300 on the tick that sends arg1 = 300, about 300 seconds
                // after start; that tick stops the recorder on this timer thread and turns the
                // message into the limit code.
                if(record_time > 300)//label: current recording has reach max time limit 5 minutes.
                {
                    msg.what = RECORD_REACH_MAXTIME_LIMIT;
                    VoiceUtil.stopRecord(audioRecord, audioPath);//current record file has reach max limit 5 minutes.
                }
                mHandler.sendMessage(msg);
                LogUtil.i(TAG, "current record time: " + msg.arg1);
                
            }
        }, 0, 1 * 1000L);
    }
    
    @Override
    public void onClick(View view)
    {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if(id == R.id.common_back_btn)
        {
            // Each branch ends at the shared onClickEventExit call below; branches that return
            // early call it themselves so enter and exit stay paired.
            onBackPressed();
        }
        else if(id == R.id.record_control_start_btn)
        {
            // voice record start button clicked.
            if(audioRecord != null)
            {
                // Drops the recorder made in init, since VoiceUtil.startRecord hands back a new
                // one for the same audioPath.
                audioRecord.release();
            }
            audioRecord = VoiceUtil.startRecord(audioPath, this);
            // A null result is treated as the recording permission being denied: a toast is shown
            // and the UI stays in its idle state.
            if(audioRecord == null)
            {
                PromptUtil.showToastMessage(getString(R.string.uc_camera_shoot_no_record_permission), this, true);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            startRecordBtn.setVisibility(View.GONE);
            
            pauseRecordBtn.setVisibility(View.VISIBLE);
            
            recordTipTv.setText(getString(R.string.media_audio_pause_record_label));
            
            initRecordTimer();
            
        }
        else if(id == R.id.record_control_stop_btn)
        {
            // for recording stop operation.
            LogUtil.i(TAG, "stop voice record");
            pauseRecordBtn.setVisibility(View.GONE);
            voicePlayBtn.setVisibility(View.VISIBLE);
            recordTipTv.setText(getString(R.string.media_play_audio_label));
            controlCompleteLy.setVisibility(View.VISIBLE);
            
            // The recorder is stopped before the timer, and durationTv keeps the last second shown
            // as the clip length.
            VoiceUtil.stopRecord(audioRecord, audioPath);
            stopRecordTimer();
            
            seekBar.setProgress(0);// update seekbar progress
            
        }
        else if(id == R.id.restart_record_action_btn)
        {
            // for recording restart operation.
            LogUtil.i(TAG, "restart voice record");
            if(mPlayer != null)
            {
                // stopVoice needs a non-null player, hence the check; the timers are stopped apart
                // from the player because they may still run after it completes.
                stopVoice();
            }
            stopPlayTimer();
            stopProgressTimer();
            // Deletes the previous take so discarded recordings do not pile up; it must run before
            // audioPath is replaced with the new name.
            clearRecordFile();
            
            audioPath = Configuration.getUserVoiceDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".amr";
            audioRecord = VoiceUtil.startRecord(audioPath, this);
            if(audioRecord == null)
            {
                PromptUtil.showToastMessage(getString(R.string.uc_camera_shoot_no_record_permission), this, true);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            durationTv.setText(getString(R.string.media_init_timevalue_text));
            recordTipTv.setVisibility(View.VISIBLE);
            recordTipTv.setText(getString(R.string.media_audio_pause_record_label));
            pauseRecordBtn.setVisibility(View.VISIBLE);
            voicePlayBtn.setVisibility(View.GONE);
            controlCompleteLy.setVisibility(View.GONE);
            seekProgressLy.setVisibility(View.GONE);
            limitTimeTv.setVisibility(View.GONE);
            voicePauseBtn.setVisibility(View.GONE);
            voicePlayBtn.setVisibility(View.GONE);
            
            //restart record timer
            initRecordTimer();
            // Makes the next play press release the new recorder and build a fresh player for the
            // new file.
            isFirstPlay = true;
        }
        else if(id == R.id.voice_play_btn)
        {
            voicePlayBtn.setVisibility(View.GONE);
            voicePauseBtn.setVisibility(View.VISIBLE);
            limitTimeTv.setVisibility(View.GONE);
            // for play start operation.
            if(isFirstPlay)
            {
                //release the recorder before the first playback.
                if(audioRecord != null)
                {
                    audioRecord.release();
                    audioRecord = null;
                }
                stopRecordTimer();
                recordTipTv.setVisibility(View.INVISIBLE);
                seekProgressLy.setVisibility(View.VISIBLE);
                
            }
            // Resume only a player that was paused: not the first play and not finished. Otherwise
            // playVoice makes a new player, since completion releases the old one.
            if(!isFirstPlay && !isCompleted)
            {
                //resume the paused playback.
                mPlayer.start();
                
                // Both timers are restarted because each start cancels any earlier one; pausing
                // leaves them running, but the progress task posts nothing while the player is not
                // playing.
                initPlayTimer();
                
                updateProgressThread();
                
            }
            else
            {
                playVoice(audioPath);
            }
            isFirstPlay = false;
            
        }
        else if(id == R.id.voice_pause_btn)
        {
            voicePlayBtn.setVisibility(View.VISIBLE);
            voicePauseBtn.setVisibility(View.GONE);
            // Only the player is paused; timers go on, and the play-time text keeps showing the
            // same paused position.
            if(mPlayer != null)
                mPlayer.pause();
        }
        else if(id == R.id.complete_record_btn)
        {
            LogUtil.i(TAG, "complete record to send to server");
            Intent data = new Intent();
            data.putExtra("extra_audio_path", audioPath);
            // The duration is measured from the file by VoiceUtil rather than taken from the
            // record counter, so it holds after a restart too.
            data.putExtra("extra_audio_duration", VoiceUtil.getVoiceDuration(audioPath));
            setResult(RESULT_OK, data);
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    /**
     * Required by MediaRecorder.OnInfoListener; events such as max duration are ignored here, and
     * the record timer enforces the limit instead.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra)
    {
        
    }
    
    // Start playing into the audio file ,first local path played firstly ,otherwise
    // will download the audio file according to the url in audio path.
    private void startPlaying(String audioPath)
    {
        LogUtil.i(TAG, "play voice: " + audioPath);
        
        // With no path there is nothing to play, so the toast is shown and the activity closes.
        if(TextUtils.isEmpty(audioPath))
        {
            PromptUtil.showToastMessage(getString(R.string.chat_voice_playfail_msg), true);
            finish();
        }
        else if(audioPath.startsWith("/"))
        {
            playVoice(audioPath);
        }
        else
        {
            //check if audio file exists in the local storage.
            String localVoicePath = VoiceUtil.getVoiceLocalPath(audioPath);
            if(FileUtil.fileExists(localVoicePath))
            {
                playVoice(localVoicePath);
            }
            else
            {
                LogUtil.i(TAG, "downUrl isn't exist in local, start load from server.");
                // download the audio file to the specified path.
                downloadVoice(audioPath, localVoicePath);
            }
        }
    }
    
    private void playVoice(String localVoicePath)
    {
        // A new player every call; the caller must have released any earlier one, as the
        // completion listener and stopVoice do.
        mPlayer = new MediaPlayer();
        isCompleted = false;
        try
        {
            mPlayer.setDataSource(localVoicePath);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // start play the local audio file
            mPlayer.prepareAsync();
            
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    mPlayer.start();
                    initPlayTimer();
                }
            });
            
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // On completion the player is released and nulled, and the UI goes back to
                    // zero; isCompleted makes the next play press call playVoice again.
                    mPlayer.release();
                    mPlayer = null;
                    seekBar.setProgress(0);
                    progressTv.setText(getString(R.string.media_init_timevalue_text));
                    stopPlayTimer();
                    isCompleted = true;
                    voicePauseBtn.setVisibility(View.GONE);
                    voicePlayBtn.setVisibility(View.VISIBLE);
                }
            });
            
            // Started at once; it posts only while isPlaying is true, so it stays silent until
            // onPrepared starts the player.
            updateProgressThread();
        }
        catch(IOException e1)
        {
            LogUtil.e(TAG, "startPlaying failed");
            // Releases the half-set-up player so mPlayer does not point at a broken instance.
            stopVoice();
        }
    }
    
    // stop and release the current player.
    private void stopVoice()
    {
        // Precondition: mPlayer is non-null; every caller checks this first.
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }
    
    private void downloadVoice(final String downUrl, final String localVoicePath)
    {
        FileTransportFS.FSDownloadCallBack callback = new FileTransportFS.FSDownloadCallBack()
        {
            
            @Override
            public void callBack(long userData, String downurl, final String localSavePath, int result, int percent)
            {
                // result 0 means the transfer is going fine; any other value is a failure and only
                // a toast is shown.
                if(result == 0)
                {
                    // Progress calls below 100 percent are ignored; playback starts only once the
                    // whole file is saved.
                    if(percent >= 100)
                    {
                        LogUtil.i(TAG, "downloadVoice->callBack->result = %d, percent = %d", result, percent);
                        TimerUtil.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // play voice file
                                LogUtil.i(TAG, "localSavePath: " + localSavePath);
                                playVoice(localSavePath);
                            }
                        });
                    }
                }
                else
                {
                    TimerUtil.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PromptUtil.showToastMessage(getString(R.string.chat_voice_playfail_msg), true);
                        }
                    });
                    LogUtil.e(TAG, "downloadVoice->callBack->download failed, result = %d", result);
                }
            }
        };
        // Random tag from 0 to 9999 passed with the request and returned to the callback as
        // userData; the callback does not read it.
        long userData = (long)(Math.random() * 10000);
        // download voice message
        FileTransportManager.instance().fsDownload(downUrl, null, localVoicePath, userData, callback);
    }
    
    private void updateProgressThread()
    {
        // Cancels any earlier progress timer so only one posts updates; ticks run every 100 ms
        // starting at once.
        stopProgressTimer();
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask()
        {
            
            @Override
            public void run()
            {
                // isPlaying can throw IllegalStateException once the player is released, such as
                // from the completion listener between ticks, so errors are logged and the tick
                // skipped.
                try
                {
                    if((mPlayer != null) && (mPlayer.isPlaying()))
                    {
                        mHandler.sendEmptyMessage(PROGRESS_UPDATE);
                    }
                }
                catch(Exception ex)
                {
                    LogUtil.e(TAG, "progress update exception: " + ex);
                }
                
            }
        }, 0L, 100L);
    }
    
    // voice play time progress update by seconds.
    private void initPlayTimer()
    {
        stopPlayTimer();
        playTimer = new Timer();
        playTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Message msg = Message.obtain();
                msg.what = VOICE_PLAY_TIME_UPDATE;
                if(mPlayer != null)
                {
                    try
                    {
                        // Milliseconds to whole seconds, e.g. 2500 ms gives 2; if mPlayer is null
                        // or the call throws, arg1 stays 0 and the text shows zero.
                        msg.arg1 = mPlayer.getCurrentPosition() / 1000;
                        LogUtil.i(TAG, "position: " + mPlayer.getCurrentPosition());
                    }
                    catch(Exception e)
                    {
                        LogUtil.e(TAG, "update time exception: " + e.getMessage());
                    }
                }
                
                mHandler.sendMessage(msg);
            }
        }, 0, 1 * 1000L);
    }
    
    // stop play timer
    private void stopPlayTimer()
    {
        if(playTimer != null)
        {
            playTimer.cancel();
            playTimer = null;
        }
    }
    
    // stop progress timer
    private void stopProgressTimer()
    {
        if(progressTimer != null)
        {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
    
    // remove the recorded voice file if exists
    private void clearRecordFile()
    {
        // The check and delete both use audioPath, so this must run before audioPath is given a
        // new name.
        File file = new File(audioPath);
        if(FileUtil.fileExists(audioPath))
        {
            LogUtil.i(TAG, "discard recorded voice file: " + audioPath);
            file.delete();
        }
    }
    
    // stop record timer
    private void stopRecordTimer()
    {
        if(recordTimer != null)
        {
            recordTimer.cancel();
            recordTimer = null;
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Releases whatever is still held in any mode: the recorder if playback never began, the
        // player if still open, and all three timers so no task posts to the handler after the
        // activity is gone.
        if(audioRecord != null)
        {
            audioRecord.release();
            audioRecord = null;
        }
        if(mPlayer != null)
        {
            stopVoice();
        }
        stopPlayTimer();
        stopProgressTimer();
        stopRecordTimer();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key events only pass through instrumentation to the base class; the back key keeps its
        // default behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart()
    {
        // The lifecycle overrides below only wrap the super calls in instrumentation begin and end
        // calls and change no behaviour.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
