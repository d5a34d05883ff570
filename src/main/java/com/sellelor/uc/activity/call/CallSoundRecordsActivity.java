/*
 * Shows a screen of call sound records and plays a selected record through a bound MediaService.
 * onCreate builds the views, binds the service and then reads the CallRecord extra and attaches
 * the adapter. onServiceConnected hands the service the current earphone flag. The play, pause and
 * stop helpers drive both the service and the current row holder's play button, seek bar and time
 * label. Service callbacks and user seek-bar drags feed back into those helpers, while isPlaying
 * records the last command sent and onPause pauses playback when the screen leaves the foreground.
 */
package com.sellelor.uc.activity.call;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.media.MediaService;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * sound record
 */
@NBSInstrumented
public class CallSoundRecordsActivity extends BaseActivity implements View.OnClickListener,
        SwipeMenuListView.OnMenuItemClickListener1, ServiceConnection,
        AdapterView.OnItemClickListener, SoundRecordAdapter.SoundRecordItemListener,
        MediaService.OnPlayStateChangeListener {
  private final static String TAG = "CallSoundRecordsActivity";

  /**
   * Alias of this activity used as Context by helpers and toasts; cleared in onDestroy.
   */
  private Context instance;
  private ImageView backBtn;
  private TextView titleTV;
  private ImageView speakerBtn;
  private PullToRefreshListView pullView;
  private SwipeMenuListView soundRecordsLV;
  private SoundRecordAdapter adapter;
  private CallRecord extraRecord;

  private MediaService mService;
  private int displayPosition = -1;
  /**
   * Row whose play button, seek bar and time label the playback helpers update; startPlay,
   * pausePlay and stopPlay dereference it unchecked, so callers test it for null first.
   */
  private SoundRecordAdapter.SoundRecordHolder displayHolder;
  /**
   * Set true only by a successful startPlay and false by pause or stop; onClick uses it to decide
   * whether the play button pauses or resumes.
   */
  private boolean isPlaying = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(this.getClass().getName());
    LogUtil.i(TAG, "onCreate->");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_sound_records);
    instance = this;
    // initView must run first because initData sets the adapter on soundRecordsLV, which initView
    // looks up.
    initView();
    doBindService();
    initData();
    NBSAppInstrumentation.activityCreateEndIns();
  }

  private void initView() {
    backBtn = (ImageView) findViewById(R.id.common_back_btn);
    titleTV = (TextView) findViewById(R.id.common_title_tv);
    speakerBtn = (ImageView) findViewById(R.id.common_option_btn);
    // The icon follows the shared static earphone flag, so the screen opens showing the mode left
    // by any earlier toggle.
    speakerBtn.setImageResource(Constants.CHATVOICE_EARPHONE_SWITCH ? R.drawable.call_sound_earphone_icon :
            R.drawable.call_sound_speaker_icon);
    speakerBtn.setVisibility(View.VISIBLE);
    backBtn.setVisibility(View.VISIBLE);
    titleTV.setText(R.string.phone_call_sound_records_title);
    // sound-record list
    pullView = (PullToRefreshListView) this.findViewById(R.id.call_sound_record_listview);
    // The swipe menu and click listeners go on the inner list returned by the pull-to-refresh
    // wrapper, not on the wrapper itself.
    soundRecordsLV = (SwipeMenuListView) pullView.getRefreshableView();
    soundRecordsLV.setMenuCreator(new ListViewSwipeMenuCreate(instance));
    soundRecordsLV.setOnMenuItemClickListener(this);
    soundRecordsLV.setOnItemClickListener(this);

    backBtn.setOnClickListener(this);
    speakerBtn.setOnClickListener(this);
  }

  private void initData() {
    extraRecord = (CallRecord) getIntent().getSerializableExtra("extra_data");
    // Without the "extra_data" record the activity logs an error and finishes.
    if (extraRecord == null) {
      LogUtil.e(TAG, "initData->invalid param of extraRecord null");
      finish();
    }
    adapter = new SoundRecordAdapter(instance, this);
    soundRecordsLV.setAdapter(adapter);
  }

  @Override
  protected void onStart() {
    NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
    LogUtil.i(TAG, "onStart->");
    super.onStart();
    NBSAppInstrumentation.activityStartEndIns();
  }

  @Override
  protected void onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
    super.onResume();
    NBSAppInstrumentation.activityResumeEndIns();
  }

  @Override
  protected void onPause() {
    // pausePlay dereferences both displayHolder and mService, so it runs only when both exist.
    if (displayHolder != null && mService != null) {
      pausePlay();
    }
    super.onPause();
  }

  @Override
  protected void onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
    LogUtil.i(TAG, "onStop->");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    LogUtil.i(TAG, "onDestroy->");
    // The adapter is recycled and dropped before the service is unbound and the remaining
    // references are cleared.
    if (adapter != null) {
      adapter.recycle();
      adapter = null;
    }
    doUnbindService();
    displayHolder = null;
    mService = null;
    extraRecord = null;
    pullView = null;
    soundRecordsLV = null;
    instance = null;

    super.onDestroy();
  }

  @Override
  public boolean isEnableSildingFinishLayout() {
    return false;
  }

  @Override
  public boolean isLeftOnlySildingFinishLayout() {
    return true;
  }

  @Override
  public void onClick(View v) {
    NBSActionInstrumentation.onClickEventEnter(v, this);
    int id = v.getId();
    switch (id) {
      case R.id.common_back_btn:
        onBackPressed();
        break;
      case R.id.common_option_btn:
        // Flips the current shared flag, so each tap alternates between earphone and speaker.
        updateEarphoneMode(!Constants.CHATVOICE_EARPHONE_SWITCH);
        break;
      case R.id.call_sound_item_saveynnku_btn:
        break;
      case R.id.call_sound_item_forward_btn:
        break;
      case R.id.call_sound_item_del_btn:
        break;
      case R.id.call_sound_item_play_btn:
        // Play clicks are ignored until a row holder is set and the service is connected.
        if (displayHolder == null || mService == null) {
          LogUtil.w(TAG, "onClick-> invalid displayHolder or mService null");
        } else if (isPlaying) {
          pausePlay();
        } else {
          startPlay();
        }
        break;
    }
    NBSActionInstrumentation.onClickEventExit();
  }

  @Override
  public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
    return false;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    NBSActionInstrumentation.onItemClickEnter(view, position, this);
    NBSActionInstrumentation.onItemClickExit();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // The cast assumes MediaService returns its LocalBinder, which works for an in-process bound
    // service.
    mService = ((MediaService.LocalBinder) service).getService();
    // Applies the earphone flag as it stands at connection time, covering toggles made before the
    // service connected.
    mService.initSettings(this, true, Constants.CHATVOICE_EARPHONE_SWITCH);
    LogUtil.i(TAG, "onServiceConnected->name = %s", name);
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    LogUtil.i(TAG, "onServiceDisconnected, name = %s", name);
    // Once cleared, every playback path guarded by an mService null check is skipped until a new
    // connection arrives.
    mService = null;
  }

  private void doBindService() {
    Intent intent = new Intent(instance, MediaService.class);
    boolean ret = this.bindService(intent, this, Context.BIND_AUTO_CREATE);
    // if binding failed, try to start the service and bind again
    if (ret == false) {
      LogUtil.w(TAG, "doBindService-> bind media service failure");
      try {
        startService(intent);
      } catch (Exception e) {
        LogUtil.w(TAG, "startService -> failed, exception :", e);
      }
      this.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
  }

  private void doUnbindService() {
    unbindService(this);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    LogUtil.d(TAG, "onPorgressChanged-> progress = %d, fromUser = %b", progress, fromUser);
    // setProgress from onPlayProgressUpdate also fires this callback with fromUser false, so only
    // real drags seek, which keeps progress updates from seeking the player again.
    if (fromUser) {
      if (mService == null) {
        LogUtil.w(TAG, "onProgressChanged-> invalid mService null");
      } else {
        mService.seekTo(progress);
        updatePlayTime(progress);
        // A drag resumes playback from the new point even if playback was paused.
        startPlay();
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // nothing to do
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // nothing to do
  }

  // ///////////////////////////////////////////////////////////////////////
  // ================ media service play state callbacks ================ //
  // ///////////////////////////////////////////////////////////////////////
  @Override
  public void onPlayStart() {
    LogUtil.d(TAG,"onPlayStart");
  }

  @Override
  public void onPlayComplete() {
    if (mService == null) {
      LogUtil.w(TAG, "onPlayComplete-> invalid mService null");
    } else if (displayHolder != null) {
      // Completion uses pausePlay, so the icon returns to play and isPlaying becomes false; the
      // next startPlay rewinds because the bar sits at its max.
      pausePlay();
    } else {
      LogUtil.w(TAG, "onPlayComplete-> invalid displayHolder null");
    }
  }

  @Override
  public void onPlayError() {
    if (mService == null) {
      LogUtil.w(TAG, "onPlayComplete-> invalid mService null");
    } else if (displayHolder != null) {
      // Errors stop the service rather than pause it.
      stopPlay();
    } else {
      LogUtil.w(TAG, "onPlayComplete-> invalid displayHolder null");
    }
  }

  @Override
  public void onPlayProgressUpdate(int position) {
    if (displayHolder != null) {
      // Clamps the reported position into 0..max, e.g. max 120 with position 130 shows 120 and
      // position -5 shows 0.
      if (position < 0) {
        LogUtil.w(TAG, "onPlayProgressUpdate->invalid position: %d", position);
        position = 0;
      } else if (position > displayHolder.seekBar.getMax()) {
        LogUtil.w(TAG, "onPlayProgressUpdate->invalid max = %d", displayHolder.seekBar.getMax());
        position = displayHolder.seekBar.getMax();
      }
      LogUtil.d(TAG, "onPlayProgressUpdate-> position = %d", position);
      displayHolder.seekBar.setProgress(position);
      updatePlayTime(position);
    } else {
      LogUtil.w(TAG, "onPlayProgressUpdate->invalid displayHolder null, pos = %d", displayPosition);
    }
  }

  private void resetService() {
    if (mService == null) {
      LogUtil.w(TAG, "onProgressChanged-> invalid mService null");
    } else {
      mService.stop(true);
      isPlaying = false;
    }
  }

  private void startPlay() {
    // The button is disabled for the switch and always re-enabled at the end, even when the
    // service has no data yet.
    displayHolder.playBtn.setEnabled(false);
    // Without initialised data in the service nothing changes: the icon stays on play and
    // isPlaying stays false.
    if (mService.isDataInited()) {
      // A bar at or past its max means the last play finished, so playback restarts from zero,
      // e.g. progress 120 of max 120 seeks to 0.
      if (displayHolder.seekBar.getProgress() >= displayHolder.seekBar.getMax()) {
        mService.seekTo(0);
        displayHolder.seekBar.setProgress(0);
      }
      displayHolder.playBtn.setImageResource(R.drawable.common_pause_icon);
      mService.resume();
      isPlaying = true;
    }
    displayHolder.playBtn.setEnabled(true);
  }

  private void pausePlay() {
    displayHolder.playBtn.setEnabled(false);
    displayHolder.playBtn.setImageResource(R.drawable.common_play_icon);
    mService.pause();
    isPlaying = false;
    displayHolder.playBtn.setEnabled(true);
  }

  private void stopPlay() {
    displayHolder.playBtn.setEnabled(false);
    // Same steps as pausePlay, except that the service is stopped instead of paused.
    displayHolder.playBtn.setImageResource(R.drawable.common_play_icon);
    mService.stop(true);
    isPlaying = false;
    displayHolder.playBtn.setEnabled(true);
  }

  private void updatePlayTime(int progress) {
    if (displayHolder != null) {
      displayHolder.playTimeTV.setText(DateUtil.formatSecondDuration(progress));
    } else {
      LogUtil.w(TAG, "updatePlayTime->progress = %d", progress);
    }
  }

  private void updateEarphoneMode(boolean isEnable) {
    // Writes the shared static flag, so the choice outlives this screen. mService is updated only
    // once connected; otherwise onServiceConnected applies the flag.
    Constants.CHATVOICE_EARPHONE_SWITCH = isEnable;
    if (mService != null) {
      mService.setStreamType(isEnable);
    }
    if (isEnable) {
      speakerBtn.setImageResource(R.drawable.call_sound_earphone_icon);
      PromptUtil.showToastMessage(instance.getString(R.string.chat_voice_switch_earphone_msg), false);
    } else {
      speakerBtn.setImageResource(R.drawable.call_sound_speaker_icon);
      PromptUtil.showToastMessage(instance.getString(R.string.chat_voice_switch_speaker_msg), false);
    }
  }

  /**
   * The task registers with the activity through addTask in onPreExecute and unregisters on both
   * completion and cancellation.
   */
  class SoundRecordAsyncTask extends AsyncTask<Object, Integer, ReturnMessage> {
    private int taskType;

    public SoundRecordAsyncTask(int taskType) {
      this.taskType = taskType;
    }

    @Override
    protected void onPreExecute() {
      addTask(this);
      super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
      removeTask(this);
      // Ends any pull-to-refresh spinner after the task, whether it finished or was cancelled.
      restorePullUI();
      super.onPostExecute(rm);
    }

    @Override
    protected void onCancelled() {
      removeTask(this);
      restorePullUI();
      super.onCancelled();
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
      return null;
    }

    // restore pull-down-to-refresh view
    private void restorePullUI() {
      if (pullView.isRefreshing())
        pullView.onRefreshComplete();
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

  public NBSTraceUnit _nbs_trace;
}
