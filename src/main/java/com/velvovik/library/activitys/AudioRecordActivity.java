/*
 * Records audio through MP3RecorderUtil, showing a live waveform and an hh:mm:ss timer, and
 * returns the path of the saved MP3 to the caller. onCreate reads a root folder and the existing
 * file names from the launching Intent, checks the microphone permission, and wires the buttons
 * only once that permission is granted. Button presses move the state field between not started,
 * recording and paused. Finishing opens a naming dialog that checks the name, renames the recorded
 * file, stops the recorder and sets the result. Back and home open a quit confirmation, and
 * onDestroy deletes the recorder's folder.
 */
package com.velvovik.library.activitys;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.library.R;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.MP3RecorderUtil;
import com.velvovik.library.util.Util;
import com.velvovik.library.views.WaveformView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@NBSInstrumented
public class AudioRecordActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * The state values are only compared for equality, so the numbers carry no meaning beyond
     * being distinct.
     */
    private static final int STATE_NOT_START = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_PAUSE = 3;

    /**
     * The same code is passed to Util.checkPermission and matched in onRequestPermissionsResult,
     * so the two must stay equal.
     */
    private static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 122;

    public NBSTraceUnit _nbs_trace;

    private ImageView mIV_Start;
    private ImageView mIV_Finish;
    private ImageView mIV_Cancel;
    private Chronometer mChronometer_Time;

    private WaveformView mRealTimeWaveformView;

    private Dialog mConfirmQuitDialog;
    private Dialog mConfirmDialog;

    /**
     * Created at the end of onCreate and kept for the activity's life; onBackPressed and the home
     * handler treat a non-null recorder as a reason to confirm before leaving.
     */
    private MP3RecorderUtil mRecorder;
    /**
     * Set in the naming dialog from the recorder's current file, then renamed to the chosen name.
     */
    private File finalFile;
    /**
     * Comes from the launching Intent and is the parent folder for the final file and for
     * mergeRecordFile's output.
     */
    private String mRootPath = null;
    /**
     * Replaced in initData by the Intent's list; entries are compared against the typed name after
     * ".mp3" is added.
     */
    private ArrayList<String> fileNameList = new ArrayList<>();

    /**
     * Holds base minus now at pause time, which is minus the elapsed time. Paused after 5000 ms it
     * is -5000, and on resume at time T continueAudio sets base to T - 5000, so the display
     * carries on from 00:00:05.
     */
    private long timeWhenStopped = 0;
    private int state = STATE_NOT_START;

    @Override
    protected void onCreate(Bundle icicle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(icicle);
        setContentView(R.layout.yk_activity_audio_record);
        // The chronometer is set up apart from initView, so the timer text shows even before the
        // permission is granted.
        initChronometer();
        initData();

        setTitle(getString(R.string.audio_record));

        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // When the permission is not granted here, the buttons stay unwired until
        // onRequestPermissionsResult reports a grant for this request code.
        boolean hasRecordAudioPermission = Util.checkPermission(this, permissions, REQUEST_CODE_PERMISSION_RECORD_AUDIO);
        if (hasRecordAudioPermission) {
            initView();
        }

        // Each buffer of samples goes straight to the waveform view; this relies on initView
        // having found that view, which is true because recording starts only from a wired button.
        mRecorder = new MP3RecorderUtil(new MP3RecorderUtil.AudioDataReceivedListener() {
            @Override
            public void onAudioDataReceived(short[] shorts) {
                mRealTimeWaveformView.setSamples(shorts);
            }
        });
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initChronometer() {
        mChronometer_Time = (Chronometer) findViewById(R.id.audio_chronometer);
        mChronometer_Time.setText("00:00:00");
        mChronometer_Time.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Worked example: 3,725,000 ms gives hh = 1, mm = (3,725,000 - 3,600,000) / 60000
                // = 2, and ss = (125,000 - 120,000) / 1000 = 5, shown as "01:02:05".
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                // Each part is built as a string and parsed back with Integer.valueOf for the next
                // subtraction; padding adds a zero only below two digits, so 100 hours shows
                // three.
                String hh = (int) (time / 3600000) + "";
                String mm = (int) (time - 3600000 * Integer.valueOf(hh)) / 60000 + "";
                String ss = (int) (time - 3600000 * Integer.valueOf(hh) - 60000 * Integer.valueOf(mm)) / 1000 + "";
                if (hh.length() < 2) {
                    hh = "0" + hh;
                }
                if (mm.length() < 2) {
                    mm = "0" + mm;
                }
                if (ss.length() < 2) {
                    ss = "0" + ss;
                }
                chronometer.setText(hh + ":" + mm + ":" + ss);
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // The extra keys must match the caller's exactly as spelled here.
        mRootPath = intent.getStringExtra("extra_aduio_root_path");
        fileNameList = intent.getStringArrayListExtra("extra_audio_filename_list");
    }

    private void initView() {
        mIV_Start = (ImageView) findViewById(R.id.audio_start_iv);
        mIV_Finish = (ImageView) findViewById(R.id.audio_finish_iv);
        mIV_Cancel = (ImageView) findViewById(R.id.audio_cancel_iv);
        mRealTimeWaveformView = (WaveformView) findViewById(R.id.audio_waveformview);

        mIV_Start.setOnClickListener(this);
        mIV_Finish.setOnClickListener(this);
        mIV_Cancel.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RECORD_AUDIO:
                // Only the first result is checked, because the request asked for the single
                // RECORD_AUDIO permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initView();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // The start button cycles the state: NOT_START starts, RECORDING pauses, PAUSE resumes.
        // Each branch updates the state with the matching call, so the next press picks the
        // next step. A start that fails sets the state back to NOT_START.
        if (id == R.id.audio_start_iv) {
            if (state == STATE_NOT_START) {
                state = STATE_RECORDING;
                startAudio();
            } else if (state == STATE_RECORDING) {
                pauseAudio();
                state = STATE_PAUSE;
            } else if (state == STATE_PAUSE) {
                continueAudio();
                state = STATE_RECORDING;
            }

        } else if (id == R.id.audio_finish_iv) {
            // A running recording is paused first, so the timer and recorder stand still while the
            // naming dialog is open. The state becomes PAUSE so that a later start press resumes.
            if (state == STATE_RECORDING || state == STATE_PAUSE) {
                if (mRecorder.isRecording()) {
                    pauseAudio();
                }
                finishAudio();
                state = STATE_PAUSE;
            }

        } else if (id == R.id.audio_cancel_iv) {
            // cancelAudio repeats this state check itself, so it stays correct if called from
            // elsewhere.
            if (state == STATE_RECORDING || state == STATE_PAUSE) {
                cancelAudio();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void startAudio() {
        // The pause icon and the waveform are shown before starting, and the failure branch below
        // puts both back.
        mIV_Start.setImageResource(R.drawable.ic_audio_pause);
        mRealTimeWaveformView.setVisibility(View.VISIBLE);

        mRecorder.setRootPath(mRootPath);
        try {
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            mIV_Start.setImageResource(R.drawable.ic_audio_play);
            mRealTimeWaveformView.setVisibility(View.GONE);
            state = STATE_NOT_START;
            return;
        }
        // The base is set only after a successful start, so the timer begins at 00:00:00.
        mChronometer_Time.setBase(SystemClock.elapsedRealtime());
        mChronometer_Time.start();

    }

    private void pauseAudio() {
        if (mRecorder != null) {
            // The offset must be read before stop() so it reflects the exact pause moment.
            timeWhenStopped = mChronometer_Time.getBase() - SystemClock.elapsedRealtime();
            mChronometer_Time.stop();

            mIV_Start.setImageResource(R.drawable.ic_audio_play);
            mRecorder.pause();
        }
    }

    private void finishAudio() {
        // Auto-dismiss is turned off below, so an invalid or duplicate name leaves the dialog open
        // with the check text shown.
        View alertView = getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText editText = (EditText) alertView.findViewById(R.id.dialog_edit);
        // The recorder's origin name is offered as the default file name.
        editText.setText(mRecorder.getOriginName());
        final TextView textView_Check = (TextView) alertView.findViewById(R.id.dialog_check);

        DialogHelper dialogCreator = DialogHelper.build(AudioRecordActivity.this);
        dialogCreator.setTitle(getString(R.string.name_file)).setView(alertView);
        dialogCreator.setAutoDismiss(false);
        dialogCreator.setOnNegativeListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
            }
        }).setOnPositiveListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // finalFile is updated only when the recorder reports a file, otherwise it keeps
                // its earlier value.
                if (mRecorder.getRecordFile() != null) {
                    finalFile = mRecorder.getRecordFile();
                }
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name.trim())) {
                    textView_Check.setVisibility(View.VISIBLE);
                    textView_Check.setText(R.string.name_invalid_file_name);
                } else {
                    // The extension is added before the duplicate check, so typing "talk" is
                    // compared as "talk.mp3" against the list.
                    name = name + ".mp3";
                    int size = fileNameList.size();
                    for (int i = 0; i < size; i++) {
                        String listName = fileNameList.get(i);
                        if (listName.equals(name)) {
                            textView_Check.setVisibility(View.VISIBLE);
                            textView_Check.setText(R.string.same_file_name_exist);
                            return;
                        }
                    }
                    File sdcardFile = new File(mRootPath);
                    File file = new File(sdcardFile, name);
                    // The rename runs only when both the root folder and the recorded file exist;
                    // a failed rename shows the invalid-name text and keeps the dialog open.
                    if (!TextUtils.isEmpty(name) && sdcardFile.exists() && finalFile.exists()) {
                        if (!finalFile.renameTo(file)) {
                            textView_Check.setVisibility(View.VISIBLE);
                            textView_Check.setText(R.string.name_invalid_file_name);
                            return;
                        }
                    }
                    // The recorder is stopped only after the rename step, and the result carries
                    // the absolute path of the target file in the root folder.
                    mRecorder.stop();
                    Intent i = new Intent();
                    i.putExtra("extra_audio_path", file.getAbsolutePath());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }).setAutoDismiss(false);

        mConfirmDialog = dialogCreator.create();
        mConfirmDialog.show();
    }

    private void continueAudio() {
        // Adding the stored negative offset to now restores the elapsed time shown at pause.
        mChronometer_Time.setBase(SystemClock.elapsedRealtime() + timeWhenStopped);
        mChronometer_Time.start();
        mIV_Start.setImageResource(R.drawable.ic_audio_pause);

        mRecorder.resume();
    }

    // Joins the recorded segments into one file; every segment after the first skips its first 4 bytes.
    private File mergeRecordFile() {
        // The merged file takes the recorder's origin name inside the root folder.
        File sdcardFile = new File(mRootPath);
        File realFile = new File(sdcardFile, mRecorder.getOriginName());

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(realFile);
            int size = mRecorder.getFileList().size();
            for (int i = 0; i < size; i++) {
                File fileIn = mRecorder.getFileList().get(i);
                FileInputStream fileInputStream = new FileInputStream(fileIn);
                // The buffer is sized from available(), so a segment is normally copied with a
                // single read.
                int length = fileInputStream.available();
                byte[] size_byte = new byte[length];
                int len = size_byte.length;

                if (i == 0) {
                    while (fileInputStream.read(size_byte) != -1) {
                        fileOutputStream.write(size_byte, 0, len);
                    }
                } else {
                    while (fileInputStream.read(size_byte) != -1) {
                        fileOutputStream.write(size_byte, 4, len - 4);
                    }
                }

                fileOutputStream.flush();
                fileInputStream.close();
            }
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The segment files are deleted once merging ends, leaving only the merged file.
        for (File _file : mRecorder.getFileList()) {
            if (_file.exists()) {
                _file.delete();
            }
        }
        return realFile;
    }

    private void cancelAudio() {
        if (state == STATE_RECORDING || state == STATE_PAUSE) {
            DialogHelper dialogHelper = DialogHelper.build(AudioRecordActivity.this);
            dialogHelper.setTitle(getString(R.string.tip));
            dialogHelper.setMessage(getString(R.string.audio_dialog_message_cancel));
            dialogHelper.setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                @Override
                public void onClick(DialogInterface dialog) {
                    // Confirming deletes the current recording, resets the icon, timer text and
                    // waveform, and stops the recorder. Setting the state back to NOT_START makes
                    // the next start press begin a fresh recording.
                    File file = mRecorder.getRecordFile();
                    if (file != null) {
                        Util.deleteFile(file.getAbsolutePath());
                    }
                    mIV_Start.setImageResource(R.drawable.ic_audio_play);
                    mChronometer_Time.stop();
                    mChronometer_Time.setText("00:00:00");
                    mRecorder.stop();
                    state = STATE_NOT_START;
                    mRealTimeWaveformView.setVisibility(View.GONE);
                }
            }).setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                @Override
                public void onClick(DialogInterface dialog) {
                    // Declining only closes the dialog, so the recording keeps whatever running or
                    // paused state it had.
                    dialog.dismiss();
                }
            });

            dialogHelper.create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        // Returns true for every item, so all menu selections are treated as handled here.
        if (item.getItemId() == android.R.id.home) {
            if (mRecorder != null) {
                confirmQuitDialog();
            } else {
                finish();
            }
        }
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return true;
    }

    private void confirmQuitDialog() {
        DialogHelper dialogHelper = DialogHelper.build(AudioRecordActivity.this);
        dialogHelper.setTitle(getString(R.string.tip));
        dialogHelper.setMessage(getString(R.string.audio_dialog_message_exit));
        dialogHelper.setOnPositiveListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Leaving this way stops the timer and recorder and finishes without setting a
                // result.
                mChronometer_Time.stop();
                mRecorder.stop();
                finish();
            }
        }).setOnNegativeListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Marks the waveform view as activated again if it is not, before closing the
                // dialog.
                if (mRealTimeWaveformView != null && !mRealTimeWaveformView.isActivated()) {
                    mRealTimeWaveformView.setActivated(true);
                }
                dialog.dismiss();
            }
        });
        mConfirmQuitDialog = dialogHelper.create();
        mConfirmQuitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the recorder's working folder through Util.deleteFile when the recorder reports
        // one.
        String recordFolder = mRecorder.getRecordFolderPath();
        if (recordFolder != null) {
            Util.deleteFile(recordFolder);
        }
    }

    @Override
    public void onBackPressed() {
        // mRecorder is assigned in onCreate, so after creation back always goes through the quit
        // confirmation.
        if (mRecorder != null) {
            confirmQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Lifecycle overrides wrap the superclass call with the tracing agent's begin and end
        // hooks and add no behaviour of their own.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
