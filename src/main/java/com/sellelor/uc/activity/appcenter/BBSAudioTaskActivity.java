/*
 * Drives one voice-recording subtask screen: it shows either a recording panel or a playback bar,
 * depending on whether the subtask already has an audio URL. Each saved recording is uploaded in
 * the background, and the attachment is then submitted or deleted through the inherited task flow.
 * A finished recording reaches onAudioSave, which stores the file and starts FSUploadTask; once
 * the upload reports 100 percent, its progress handler sets downUrl and swaps the panel for the
 * bar. executeTask then builds a one-element JSON array holding either the uploaded URL or a
 * delete action. handleResult copies the server's answer back into subTask and hands control to
 * BBSTaskHelper.
 */
package com.sellelor.uc.activity.appcenter;

import android.Manifest;
import android.app.Service;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Description: 语音任务界面<br>
 */
@NBSInstrumented
public class BBSAudioTaskActivity extends BBSBaseActivity implements BBSAudioBar.OnAudioBarListener,
        BBSAudioPanel.OnAudioPanelListener
{
    public NBSTraceUnit _nbs_trace;
    private BBSAudioPanel audioPanel;
    private BBSAudioBar audioBar;
    private TelephonyManager telManager;
    private PhoneStateListener callStateListener;

    /**
     * True when subTask has no audio URL, so a new recording is needed; recomputed on every
     * initTaskData call.
     */
    private boolean isRecord;
    private LinearLayout icRe;
    private LinearLayout icDel;
    private RelativeLayout rlTips;
    private TextView tvState;
    /**
     * Last recording reported by onAudioSave; read by re-upload, by the duration lookup in
     * executeTask and by the restore branch of initTaskData, and cleared when an unsaved recording
     * is deleted.
     */
    private File file;
    /**
     * URL returned by the upload service at 100 percent; cleared whenever an upload starts, so an
     * empty value means no finished upload and blocks submission in redo and update modes.
     */
    private String downUrl;
    /**
     * Progress popup shown while FSUploadTask runs; dismissed on both the success and the failure
     * update.
     */
    private PopupWindow pop;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and is closed by activityCreateEndIns at the end of
        // this method.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.bbs_audio_task);
        TAG = BBSAudioTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");

        initView();
        initListener();

        // Both init calls run once the permission request completes, whatever the Boolean result,
        // so the screen is filled even if access is refused.
        new RxPermissions(this).request(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception
                    {
                        initData();
                        initTaskData();
                    }
                });

        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    @Override
    protected void onStart()
	{
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		super.onStart();
		
		// Registered in onStart; initTelManager returns early once a listener exists, so repeated
		// starts never add a second listener.
		initTelManager();
		
		NBSAppInstrumentation.activityStartEndIns();
	}

    @Override
    protected void initView()
    {
        super.initView();
        
        audioPanel = (BBSAudioPanel)findViewById(R.id.audio_panel);
        audioBar = (BBSAudioBar)findViewById(R.id.audio_bar);
        rlTips = (RelativeLayout)findViewById(R.id.rl_tips);
        tvState = (TextView)findViewById(R.id.tv_state);
        icRe = (LinearLayout)findViewById(R.id.ll_re_upload);
        icDel = (LinearLayout)findViewById(R.id.ll_del);
        
        audioPanel.setShowResetBtn(true);
        audioPanel.setMaxRecTime(7200000);
    }

    @Override
    protected void initListener()
    {
        super.initListener();
        audioBar.setOnAudioBarListener(this);
        audioPanel.setOnAudioPanelListener(this);
        // Both action rows route to this activity's onClick, which tells them apart by view id.
        icDel.setOnClickListener(this);
        icRe.setOnClickListener(this);
    }

    @Override
    protected void initData()
    {
        super.initData();
        // Resetting both widgets clears any recording or playback state before initTaskData
        // decides which one to show.
        audioPanel.reset();
        audioBar.reset();
    }

    @Override
    protected void initTaskData()
    {
        super.initTaskData();

        // 根据是否有语音文件, 显示AudioBar或AudioPanel
        isRecord = TextUtils.isEmpty(subTask.audioUrl);

        rlTips.setVisibility(View.GONE);
        icDel.setVisibility(View.GONE);
        icRe.setVisibility(View.GONE);
        tvState.setVisibility(View.GONE);

        // Saved audio goes to the bar only when it exists and the task is not being redone; redo
        // falls through to the recording panel so a new clip can replace the old one. Duration is
        // divided by 1000 for the bar, e.g. a stored 65400 is passed as 65.
        if (!isRecord && !isRedoing)
        {
            audioPanel.setEnabled(canEdit);
            audioPanel.setVisibility(View.GONE);
            audioBar.setVisibility(View.VISIBLE);
            audioBar.setUrl(subTask.audioUrl);
            audioBar.setDuration(subTask.audioDuration / 1000);
            if (canEdit)
            {
                rlTips.setVisibility(View.VISIBLE);
                setStateSaved();
                icDel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            audioPanel.setEnabled(true);
            audioPanel.setVisibility(View.VISIBLE);
            audioBar.setVisibility(View.GONE);

            // When a recording from onAudioSave still exists on disk, the panel is hidden again
            // and the bar plays that local file, marked as saved with the delete row shown.
            if (file != null && file.exists())
            {
                // 录音完成，设置audioBar可用，录音按钮不可用
                audioPanel.setVisibility(View.GONE);
                audioBar.setVisibility(View.VISIBLE);
                audioBar.setUrl(file.getAbsolutePath());
                audioBar.setDuration(VoiceUtil.getVoiceDuration(file.getAbsolutePath()) / 1000);
                rlTips.setVisibility(View.VISIBLE);
                setStateSaved();
                icDel.setVisibility(View.VISIBLE);
            }
        }
        
        // Recording is blocked for previews and for subtasks that cannot be modified, even if the
        // panel was enabled above; getIcStartRec may return null, hence the check.
        if (isPreviewTask || !subTask.canModify)
        {
            ImageView icStartRec = audioPanel.getIcStartRec();
            if (icStartRec != null)
                icStartRec.setEnabled(false);
        }
    }

    @Override
    protected void redoTask()
    {
        // Playback stops before the base redo flow runs, so the old clip is not still playing when
        // the base class takes over.
        audioBar.stopVoice();
        super.redoTask();
    }

    @Override
    protected void showApproval()
    {
        // An unfinished recording needs confirmation: confirming resets the panel, discarding the
        // recording, then opens the base approval view; cancelling leaves everything unchanged.
        if (audioPanel.isInRecord())
        {
            PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_audio_not_saved_alert), instance,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            audioPanel.reset();
                            // The qualified super call is needed because a plain super inside the
                            // anonymous listener would refer to the listener's own superclass.
                            BBSAudioTaskActivity.super.showApproval();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }, false);
        }
        else
        {
            audioBar.stopVoice();
            super.showApproval();
        }
    }

    private void initTelManager()
    {
        // The guard makes registration happen once per activity; onDestroy removes the same
        // listener.
        if (callStateListener != null)
            return;
        telManager = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                // Call events are ignored while the panel is hidden, that is, while the bar is
                // shown and no recording is possible.
                if (audioPanel.getVisibility() == View.GONE)
                {
                    LogUtil.i(TAG, "onCallStateChanged -> audioPanel is hidden, return");
                    return;
                }
                switch (state)
                {
                // Answering needs no action here, because recording was already paused when the
                // phone rang.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.i(TAG, "onCallStateChanged -> CALL_STATE_IDLE");
                    // Returning to idle resumes recording; Android also reports the current state
                    // right after listen is called, so this can run at registration without any
                    // call having taken place.
                    audioPanel.recContinue();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.i(TAG, "onCallStateChanged -> CALL_STATE_RINGING");
                    audioPanel.recPause();
                    break;
                default:
                    break;
                }
            }
        };
        telManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onClick(View v)
    {
    	NBSActionInstrumentation.onClickEventEnter(v, this);
    	super.onClick(v);
        int id = v.getId();
        // Re-upload resends the last saved file; this row becomes visible only after a failed
        // upload, by which point onAudioSave has set file.
        if (id == R.id.ll_re_upload)
        {// 重新上传
            new FSUploadTask(file.getAbsolutePath()).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        else if (id == R.id.ll_del)
        {// 删除录音
            showDelDialog();
        }
        
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showDelDialog()
    {
        PromptUtil.showAlertMessage(null, instance.getString(R.string.bbs_task_attach_delete_tip), instance,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        // When redoing, or when the subtask has no audio URL, nothing is stored on
                        // the server, so deleting only clears local state and redraws; otherwise
                        // the saved attachment must be removed through the task request.
                        if (isRedoing || TextUtils.isEmpty(subTask.audioUrl))
                        {
                            file = null;
                            downUrl = null;
                            audioPanel.reset();
                            audioBar.reset();
                            initTaskData();
                        }
                        else
                        {
                            setDeleteMode();
                            // In delete mode, executeTask builds an action-delete payload; the -1
                            // id reaches handleResult, where a failure does not close the screen
                            // because -1 is not 0.
                            executeTask(-1);// 调接口，移除已保存的录音
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }, false);
    }

    @Override
    protected void executeTask(final int btnId)
    {
        // A call made while isSubmiting is set sends nothing; it only switches back to update
        // mode.
        if (isSubmiting)
        {// 重置提交flag
            setUpdateMode();
            return;
        }
        if (audioPanel.isInRecord())
        {
        	scrollBack();
        	
            // 提示保存
            PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_audio_not_saved_alert), instance,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    // destroy discards the unfinished recording, so the task
                                    // continues without it and nothing is uploaded.
                                    audioPanel.destroy();
                                    // 继续提交任务
                                    BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }, false);
        }
        else
        {
            // Redo needs a finished upload; update mode needs edit rights and a finished upload;
            // any other mode, such as delete, needs only edit rights. For example, an edit whose
            // upload failed has an empty downUrl, so the task is passed on unchanged.
            boolean canSubmit;
            if (isRedoing)
                canSubmit = !TextUtils.isEmpty(downUrl);
            else if (isUpdateMode())
                canSubmit = canEdit && !TextUtils.isEmpty(downUrl);
            else
                canSubmit = canEdit;

            if (!canSubmit)
            {// 没有修改任务
                BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                setUpdateMode();
            }
            else
            {// 提交
                // Set before the request starts, so a repeat call is stopped by the guard at the
                // top of this method.
                isSubmiting = true;
                JSONArray subTasks = new JSONArray();
                JSONObject attach = new JSONObject();
                try
                {
                    // 重做和更新时，id保持不变
                    if (!TextUtils.isEmpty(subTask.attachId))
                        attach.put("id", subTask.attachId);
                    if (isUpdateMode())
                    {
                        attach.put("src", downUrl);
                        // The server file name is a fresh random UUID with .amr appended; duration
                        // is read from the local file and sent undivided, unlike the divided value
                        // shown in the bar, so file must still be set here.
                        attach.put("file_name", UniqueKeyUtil.generateRandomUUID() + ".amr");
                        attach.put("duration", VoiceUtil.getVoiceDuration(file.getAbsolutePath()));
                    }
                    else
                    { // 设置action为delete执行删除操作
                        attach.put("action", "delete");
                    }
                    subTasks.put(attach);
                }
                catch (JSONException e)
                {
                    // A JSON error is only printed; since the attachment is added to the array
                    // last, the request then runs with an empty array.
                    e.printStackTrace();
                }
                new DataLoadTask(btnId).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, subTasks);
            }
        }
    }

    @Override
    protected void handleResult(ReturnMessage rm, int btnId)
    {
        if (rm.isSuccessFul())
        {
            BBSTaskHelper.getInstance().notifyRefreshWebView();
            // A successful delete clears the URL and redraws the panel, then returns without
            // calling handleIntent.
            if (isDeleteMode())
            {
                subTask.audioUrl = null;
                initTaskData();
                setUpdateMode();
                LogUtil.i(TAG, "handleResult -> delete audio success");
                return;
            }

            JSONObject obj = (JSONObject)rm.body;
            LogUtil.i(TAG, "handleResult-> success, json = ", obj instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(obj) : obj.toString());
            JSONArray data = obj.optJSONArray("data");
            if (data != null)
            {
                // Each entry overwrites the same three subTask fields, so with several entries the
                // last one wins.
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject attach = data.optJSONObject(i);
                    subTask.attachId = attach.optString("id");
                    subTask.audioUrl = attach.optString("src");
                    subTask.audioDuration = attach.optInt("duration");
                }
            }

            // 接口执行成功，根据需要处理任务
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            LogUtil.i(TAG, "handleResult -> submit task success");
        }
        else
        {
            LogUtil.e(TAG, "handleResult -> failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            // A failure on button id 0 closes the screen; other ids, including the delete
            // request's -1, keep it open.
            if (btnId == 0)
                finish();
        }
        // Reached after a successful submit and after every failure; the delete-success path sets
        // update mode before its early return.
        setUpdateMode();
    }

    @Override
    public void onAudioPlay(boolean isPlaying, boolean isEnd)
    {
        // With edit rights, the delete row hides during playback so a clip cannot be removed while
        // it plays, and reappears when playback stops or ends; without edit rights it is left
        // alone.
        if (canEdit)
        {
            if (isPlaying)
                icDel.setVisibility(View.GONE);
            else
                icDel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAudioProgressUpdate(int totalMillis, int currentMillis, int progress)
    {
    }

    @Override
    public void onAudioSave(File file)
    {
        // A missing file is logged and dropped, leaving file and the visible widgets as they were.
        if (file == null || !file.exists())
        {
            LogUtil.e(TAG, "onAudioSave -> failed, audio file is null or not exists!");
            return;
        }

        this.file = file;

        // 上传录音文件到FS服务器
        new FSUploadTask(file.getAbsolutePath()).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Uploads one file and turns the service's callbacks into progress updates: type 0 carries the
     * percent and download URL, type 1 marks failure. Both are handled in onProgressUpdate on the
     * UI thread.
     */
    public class FSUploadTask extends AsyncTask<Void, Object, ReturnMessage>
    {
        String filePath;

        public FSUploadTask(String path)
        {
            filePath = path;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Clearing downUrl first means executeTask treats the recording as not submittable
            // until this upload reaches 100 percent.
            downUrl = null;
            rlTips.setVisibility(View.VISIBLE);
            pop = PromptUtil.showProgressMsg(instance, audioPanel, getString(R.string.bbs_uploading));
            pop.setOutsideTouchable(false);
        }

        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            // The ReturnMessage result is not examined; success and failure are decided only from
            // the callback values.
            return FileTransportManager.instance().fsUpload(filePath, 0L, 8,
                    new FileTransportFS.FSUploadCallBack() {
                        @Override
                        public void callBack(long taskId, String serverURL, String localSavePath, int result, int percent,
                                String downURL, String cvtDownloadURL)
                        {
                            // publishProgress hands each callback to onProgressUpdate on the UI
                            // thread, where views may be touched.
                            if (result == 0)
                                publishProgress(0, percent, downURL);// 上传进度
                            else
                                publishProgress(1);// 上传文件失败
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            int type = (Integer)values[0];
            switch (type)
            {
            case 0:
                int progress = (Integer)values[1];
                // Intermediate percentages are ignored; e.g. 40 does nothing, while 100 stores the
                // URL, dismisses the popup and shows the bar with the saved state.
                if (progress >= 100)
                {// 上传成功，更新播放条
                    downUrl = (String)values[2];
                    pop.dismiss();
                    audioPanel.setVisibility(View.GONE);
                    audioBar.setVisibility(View.VISIBLE);
                    audioBar.reset();
                    audioBar.setUrl(filePath);
                    audioBar.setDuration(VoiceUtil.getVoiceDuration(filePath) / 1000);
                    setStateSaved();
                    icDel.setVisibility(View.VISIBLE);
                    icRe.setVisibility(View.GONE);
                    LogUtil.i(TAG, "FSUploadTask -> success, filePath = %s", filePath);
                }
                break;
            // On failure the local file stays playable in the bar, downUrl stays empty and the
            // re-upload row appears, which resends the same file.
            case 1:// 上传失败，更新播放条
                pop.dismiss();
                audioPanel.setVisibility(View.GONE);
                audioBar.setVisibility(View.VISIBLE);
                audioBar.reset();
                audioBar.setUrl(filePath);
                audioBar.setDuration(VoiceUtil.getVoiceDuration(filePath) / 1000);
                setStateFailed();
                icDel.setVisibility(View.VISIBLE);
                icRe.setVisibility(View.VISIBLE);
                LogUtil.e(TAG, "FSUploadTask -> failed, filePath = %s", filePath);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Blue "saved" label, used both after a finished upload and when existing audio is shown for
     * editing.
     */
    private void setStateSaved()
    {
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.uc_common_saved);
        tvState.setTextColor(getResources().getColor(R.color.base_text_color_blue));
    }

    /**
     * Failure label in a different colour, shown together with the re-upload row.
     */
    private void setStateFailed()
    {
        tvState.setVisibility(View.VISIBLE);
        tvState.setText(R.string.uc_common_upload_failed);
        tvState.setTextColor(getResources().getColor(R.color.grape_fruit));
    }

    @Override
    protected void onDestroy()
    {
        // Both widgets release their resources, and the call listener is unregistered so no
        // further call events reach these views.
        super.onDestroy();
        audioPanel.destroy();
        audioBar.destroy();
        if (telManager != null && callStateListener != null)
            telManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Key presses are reported to the tracing library before normal key handling.
    	NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart()
    {
    	NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
    	super.onRestart();
    	NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume()
    {
    	// Resume is bracketed by begin and end trace calls around the base handling.
    	NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
    	super.onResume();
    	NBSAppInstrumentation.activityResumeEndIns();
    }
	
	@Override
	protected void onStop()
	{
		// Stop is reported to the state monitor before the base handling, pairing with the start
		// report in onStart.
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		super.onStop();
	}
}
