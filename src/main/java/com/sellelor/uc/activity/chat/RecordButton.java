/*
 * Turns a button into a press-and-hold voice recorder. Pressing starts a MediaRecorder that writes
 * an AMR file and shows a centered indicator dialog; sliding above the button arms cancellation;
 * releasing either hands the file path to the finished-record listener or discards the file. While
 * recording, a background thread polls the recorder's amplitude every 200 ms and posts messages to
 * a handler, which swaps the level image or, after a long silence, stops recording and shows a
 * permission alert. The recorder, polling thread and dialog views are shared fields, and
 * stopRecording can run more than once because it nulls what it tears down.
 */
package com.sellelor.uc.activity.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;

import java.io.File;
import java.io.IOException;

public class RecordButton extends Button implements MediaRecorder.OnInfoListener{
    private String TAG = RecordButton.class.getSimpleName();
    /**
     * Shortest recording, in milliseconds, that finishRecord passes to the listener; shorter ones
     * are deleted.
     */
    private static final int MIN_INTERVAL_TIME = 1000;
    /**
     * Output path of the current recording; startRecording replaces it on every press, so a path
     * given to setSavePath is overwritten when the next recording starts.
     */
    private String mFileName = null;
    private MediaRecorder recorder;
    /**
     * True only between a successful startRecording and the next stopRecording; finish, cancel and
     * no-volume paths return early when it is false.
     */
    private boolean recording;
    private View micInstructView;
    private ImageView micInstructIV;
    private TextView micInstructTV;
    private ImageView micIconIV;
    private Dialog recordIndicator;
    private OnFinishedRecordListenerOld finishedListener;
    /**
     * Set by ACTION_MOVE when the finger is above the button's top edge, and read on ACTION_UP to
     * choose between cancelRecord and finishRecord.
     */
    private boolean cancelable;
    private ObtainDecibelThread thread;
    private ShowVolumeHandler volumeHandler;
    private OnStopPreVoicePlayerListener onStopPreVoicePlayerListener;
    private long startTime;
    private int recordBtnHeight;
    private int screenHeight;
    /**
     * The two message codes the polling thread sends; the handler's switch matches them as the
     * literals 1 and 2.
     */
    private int msg_volume_value = 1;
    private int msg_volume_zero = 2;
    
    private DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener()
    {
        // Dismissing the dialog stops recording and drops the view references, so late handler
        // messages find micInstructIV null and only log. A dismiss from an older dialog is
        // ignored, so it cannot stop a newer recording.
        public void onDismiss(DialogInterface dialog)
        {
            if (dialog == recordIndicator)
            {
                stopRecording();
                micInstructView = null;
                micInstructIV = null;
                micInstructTV = null;
                micIconIV = null;
            }
            else
            {
                LogUtil.d(TAG, "onDismiss->dismissing dialog not the current dialog");
            }
        }
    };
    
    public interface OnFinishedRecordListenerOld
    {
        public void onFinishedRecord(String audioPath);
    }
    
    public RecordButton(Context context)
    {
        super(context);
        init();
    }
    
    public RecordButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    
    public RecordButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    public OnStopPreVoicePlayerListener getOnStopPreVoicePlayerListener()
    {
        return onStopPreVoicePlayerListener;
    }
    
    public void setOnStopPreVoicePlayerListener(OnStopPreVoicePlayerListener onStopPreVoicePlayerListener)
    {
        this.onStopPreVoicePlayerListener = onStopPreVoicePlayerListener;
    }
    
    public void setSavePath(String path)
    {
        mFileName = path;
    }
    
    public void setOnFinishedRecordListener(OnFinishedRecordListenerOld listener)
    {
        finishedListener = listener;
    }
    
    /**
     * The handler is created here, so it binds to the Looper of the thread that constructs the
     * button, which lets the polling thread's messages touch views.
     */
    private void init()
    {
        volumeHandler = new ShowVolumeHandler();
        recordBtnHeight = (int) getContext().getResources().getDimension(R.dimen.ChatFooterBarHeight);
        // If the global params have no screen height, screenHeight stays 0; both heights are read
        // here and logged.
        Integer temp = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_heigthpx");
        if (temp != null)
        {
            screenHeight = temp;
        }
        LogUtil.d(TAG, "init->recordBtnHeight = %d, screenHeight = %d", recordBtnHeight, screenHeight);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                setText(R.string.chat_voicebtn_longclick_title);
                setTextColor(getContext().getResources().getColor(R.color.white));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.chat_voice_btn_pressed));
                initDialogAndStartRecord();
                break;
            case MotionEvent.ACTION_UP:
                setTextColor(getContext().getResources().getColor(R.color.darkgrey));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.chat_voice_btn_normal));
                if (cancelable)
                {
                    cancelRecord();
                }
                else
                {
                    finishRecord();
                }
                setText(R.string.chat_voicebtn_notclick_title);
                break;
            case MotionEvent.ACTION_MOVE:
                // The y coordinate is relative to the button, so a negative value means the finger
                // is above its top edge; for example y = -20 sets cancelable, while y = 5 clears
                // it and restores the normal prompt.
                int pointY = (int) event.getY();
                if (micInstructView == null)
                {
                    LogUtil.w(TAG, "onTouchEvent->micInstructView is null");
                    break;
                }
                
                if (pointY < 0)
                {
                    cancelable = true;
                    micInstructTV.setText(R.string.chat_voicecancel_instruct_msg2);
                    micInstructTV.setBackgroundResource(R.drawable.chat_mic_cancel_bg);
                    micInstructIV.setVisibility(View.GONE);
                    micIconIV.setImageResource(R.drawable.chat_mic_cancel_icon);
                }
                else
                {
                    cancelable = false;
                    micInstructTV.setText(R.string.chat_voicecancel_instruct_msg1);
                    micInstructTV.setBackgroundResource(0);
                    micInstructIV.setVisibility(View.VISIBLE);
                    micIconIV.setImageResource(R.drawable.chat_mic_icon);
                }
                break;
            // A cancelled gesture always discards the recording, whatever cancelable holds.
            case MotionEvent.ACTION_CANCEL:
                setTextColor(getContext().getResources().getColor(R.color.darkgrey));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.chat_voice_btn_normal));
                cancelRecord();
                setText(R.string.chat_voicebtn_notclick_title);
                break;
            default:
                break;
        }
        
        return true;
    }
    
    private void initDialogAndStartRecord()
    {
        // Builds a fresh dialog and views for each press, resets cancelable, asks any registered
        // player to stop earlier voice playback, then starts recording. The dialog is shown only
        // if recording started; otherwise recordFailed shows a toast and the dialog is never
        // shown.
        LogUtil.d(TAG, "initDialogAndStartRecord->start");
        recordIndicator = new Dialog(getContext(), R.style.like_toast_dialog_style);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        micInstructView = inflater.inflate(R.layout.chat_voice_mic, null);
        micInstructIV = (ImageView) micInstructView.findViewById(R.id.chat_mic_instruct_iv);
        micInstructTV = (TextView) micInstructView.findViewById(R.id.chat_mic_instruct_tv);
        micIconIV = (ImageView) micInstructView.findViewById(R.id.chat_mic_icon);
        micInstructIV.setImageResource(R.drawable.mic_01);
        micInstructIV.setVisibility(View.VISIBLE);
        micInstructTV.setText(R.string.chat_voicecancel_instruct_msg1);
        micInstructTV.setBackgroundResource(0);
        micIconIV.setImageResource(R.drawable.chat_mic_icon);
        recordIndicator
                .setContentView(micInstructView, new WindowManager.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        recordIndicator.setOnDismissListener(onDismiss);
        recordIndicator.getWindow().getAttributes().gravity = Gravity.CENTER;
        cancelable = false;
        if (onStopPreVoicePlayerListener != null)
        {
            onStopPreVoicePlayerListener.onStopPreVoice();
        }
        if (!startRecording())
        {
            recordFailed();
        }
        else
        {
            recordIndicator.show();
            LogUtil.i(TAG, "initDialogAndStartRecording->over");
        }
    }

    /**
     * The dialog is dismissed before the recording check, so a release after a failed start still
     * closes the indicator state and returns here without touching a file.
     */
    private void finishRecord()
    {
        LogUtil.d(TAG, "finishRecord");
        recordIndicator.dismiss();
        
        if (!recording)
        {
            LogUtil.i(TAG, "finishRecord->not need to finish, recording: %b", recording);
            return;
        }

        // The end time is taken before stopRecording so the stop call's duration is not counted.
        // For example, a press of 800 ms is below 1000, so a toast is shown and the file deleted;
        // a press of 1500 ms reaches the listener.
        long endTime = System.currentTimeMillis();
        stopRecording();
        if ((endTime - startTime) < MIN_INTERVAL_TIME)
        {
            Toast.makeText(getContext(), getContext().getString(R.string.chat_voice_tooshort_msg), Toast.LENGTH_SHORT).show();
            File file = new File(mFileName);
            file.delete();
        }
        else
        {
            // The listener is told only when the file still exists, since stopRecording deletes it
            // when recorder.stop() fails.
            if (finishedListener != null && new File(mFileName).exists())
            {
                finishedListener.onFinishedRecord(mFileName);
            }
        }
    }
    
    private void cancelRecord()
    {
        LogUtil.d(TAG, "cancelRecord");
        recordIndicator.dismiss();
        
        if (!recording)
        {
            LogUtil.i(TAG, "cancelRecord->not need to cancel, recording: %b", recording);
            return;
        }
        
        stopRecording();
        Toast.makeText(getContext(), getContext().getString(R.string.chat_voicecancel_msg), Toast.LENGTH_SHORT).show();
        FileUtil.deleteFile(mFileName);
    }
    
    /**
     * Called from the handler after about two seconds of zero amplitude; it discards the file and
     * shows an alert about missing recording permission.
     */
    private void noVolumeRecord()
    {
        LogUtil.d(TAG, "cancelRecord");
        recordIndicator.dismiss();
        
        if (!recording)
        {
            LogUtil.i(TAG, "cancelRecord->not need to cancel, recording: %b", recording);
            return;
        }
        
        stopRecording();
        FileUtil.deleteFile(mFileName);
        PromptUtil.showAlertMessage(getContext().getString(R.string.chat_media_no_record_permission_title),getContext().getString(R.string.chat_media_no_record_permission_msg),getContext());
    }
    
    private boolean startRecording()
    {
        // started is never changed, so a successful path always returns true and every failure
        // returns false from a catch block.
        boolean started=true;
    
        LogUtil.d(TAG, "startRecording start");
    
        // A random UUID under the user voice directory makes every recording's file name distinct.
        mFileName = Configuration.getUserVoiceDirectoryPath().concat(UniqueKeyUtil.generateRandomUUID()).concat(".amr");

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Capped at 60000 ms; when the cap is hit, onInfo receives
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED and finishes the recording.
        recorder.setMaxDuration(60000);
        recorder.setOnInfoListener(this);
        recorder.setOutputFile(mFileName);

        try
        {
            // Any failure in prepare or start releases the recorder and leaves recording false, so
            // the caller reports failure and later finish or cancel calls return early.
            recorder.prepare();
            recorder.start();
        }
        catch (IOException e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            recorder.release();
            recorder = null;
            return false;
        }
        catch (IllegalStateException e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            recorder.release();
            recorder = null;
            return false;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "startRecording->exception: %s", e.getMessage());
            recorder.release();
            recorder = null;
            return false;
        }

        // startTime, the polling thread and the recording flag are set only after start succeeds.
        // This keeps the flag false on every failure path.
        startTime = System.currentTimeMillis();
        thread = new ObtainDecibelThread();
        thread.start();
        recording = true;

        LogUtil.d(TAG, "startRecording over");
        return started;
    }
    
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        LogUtil.i(TAG, "onInfo->what = %d, extra = %d", what, extra);
        switch (what)
        {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                finishRecord();
                setText(R.string.chat_voicebtn_notclick_title);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                finishRecord();
                setText(R.string.chat_voicebtn_notclick_title);
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                finishRecord();
                setText(R.string.chat_voicebtn_notclick_title);
                break;
        }
    }

    private void stopRecording()
    {
        LogUtil.d(TAG, "stopRecording start");
        
        // The polling thread is told to exit before the recorder is released; it also breaks out
        // on its own if it sees a null recorder or an IllegalStateException.
        if(thread != null)
        {
            thread.exit();
            thread = null;
        }
        
        if (recorder != null)
        {
            try{
                recorder.stop();
            }catch(RuntimeException e){
                //停止失败时删除无效的录音文件，再释放资源
                LogUtil.d(TAG, "stopRecording->exception: %s", e.getMessage());
                FileUtil.deleteFile(mFileName);
            }
            // release runs whether or not stop threw, and nulling the field makes a second call
            // skip this block.
            recorder.release();
            recorder = null;
        }
        recording = false;
        
        LogUtil.d(TAG, "stopRecording over");
    }
    
    private void recordFailed()
    {
        PromptUtil.showToastMessage(getContext().getString(R.string.uc_camera_shoot_no_record_permission), getContext(), true);
    }
    
    class ShowVolumeHandler extends Handler{
        /**
         * Case 1 maps the thread's level index to an image in res; case 2 is the silence signal.
         * Image updates are skipped once the dialog views have been cleared.
         */
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1:
                    if(micInstructIV != null) {
                        int i = (Integer)msg.obj;
                        micInstructIV.setImageResource(res[i]);
                    }else{
                        LogUtil.w(TAG, "handleMsg->micInstructIV is null");
                    }
                    break;
                case 2:
                    noVolumeRecord();
                    break;
                default:
                    break;
            }
        }
    }
    
    //轮询录音音量的线程，连续无音量时通知界面
    private class ObtainDecibelThread extends Thread{
        /**
         * Volatile so exit(), called from the UI thread, is seen by the loop on its next check.
         */
        private volatile boolean running = true;
        
        /**
         * Counts consecutive 200 ms polls with zero amplitude and is reset by any nonzero reading,
         * so ten in a row, about two seconds, trigger the silence message.
         */
        private int noVolumerCount = 0;
        
        public void exit(){
            running = false;
        }
        
        public void run() {
            noVolumerCount = 0;
            while(running){
                try {
                    // An interrupt only cuts the sleep short; the loop goes on to check running
                    // and the recorder.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The recorder field is copied to a local so a concurrent stopRecording that nulls
                // it cannot cause a null dereference between the check and the call.
                MediaRecorder current = recorder;
                if (current == null || !running){
                    break;
                }
                int amplitude;
                try {
                    // getMaxAmplitude reports the peak since the previous call, so each reading
                    // covers the preceding sleep.
                    amplitude = current.getMaxAmplitude();
                } catch (IllegalStateException e) {
                    break;
                }
                if(amplitude == 0){
                    noVolumerCount++;
                    if(noVolumerCount < 10){
                        continue;
                    }
                    
                    LogUtil.w(TAG, " ObtainDecibelThread-> noVolumerCount = %d ", noVolumerCount);
                    Message msg = new Message();
                    msg.what = msg_volume_zero;
                    volumeHandler.sendMessage(msg);
                    // The thread ends after sending the silence message, because the handler stops
                    // the recording.
                    break;
                }
                
                noVolumerCount = 0;
                // 将振幅换算为分贝值
                int f = (int) (10 * Math.log(amplitude) / Math.log(10));

                LogUtil.d(TAG, "mic f = %d",f);
                // Four decibel steps per image. For example, amplitude 1000 gives f = 30 and i = 7
                // (mic_08); the largest 16-bit amplitude, 32767, gives f = 45 and i = 11, and any
                // larger index is clamped to the last entry.
                int i = f/4;
                if (i >= res.length){
                    i = res.length-1;
                }

                Message msg = new Message();
                msg.what = msg_volume_value;
                msg.obj = i;
                volumeHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Twelve level images in rising order, indexed 0 to 11 by the polling thread's computed level.
     */
    static int[] res = new int[]{
        R.drawable.mic_01, R.drawable.mic_02, R.drawable.mic_03, R.drawable.mic_04, R.drawable.mic_05, R.drawable.mic_06,
            R.drawable.mic_07,R.drawable.mic_08, R.drawable.mic_09, R.drawable.mic_10, R.drawable.mic_11, R.drawable.mic_12
    };
}
