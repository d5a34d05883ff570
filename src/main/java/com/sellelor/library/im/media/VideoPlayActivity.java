/*
 * Plays one chat video passed in the launching Intent, either straight from a local path or after
 * downloading it to a local file, and lets the user pause, resume and copy it to the phone's DCIM
 * folder. onCreate finds the views, creates one MediaPlayer and resolves the media path. Once
 * mPath is set, startPlay prepares the player synchronously, starts it, and starts a one-second
 * CountDownTimer that shows the time left. Downloads report through a DownloadCallBack into
 * downHandler, which shows a progress popup and then either calls startPlay or shows an error
 * dialog that closes the screen. Back, pause and destroy stop the player, cancel the timer or
 * download and release the player, while onStart and onStop take and give back audio focus.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.file.DownloadCallBack;
import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.JobHandler;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.BottomMenu;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.util.ChatFileUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener itself, so the play button, the save button and the mask around
 * the video all route into the single onClick switch.
 */
@NBSInstrumented
/**视频播放界面*/
public class VideoPlayActivity extends BaseSlideActivity implements View.OnClickListener{

	
	private static final  String TAG = "VideoPlayActivity";
	public NBSTraceUnit _nbs_trace;
    /**
     * Same object as this, kept as a Context for the dialog, toast and helper calls.
     */
    private Context instance;
	/**
	 * Created once in initData and reused for every play through reset.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Local file to play; it stays null until initMediaPath or a successful download sets it, and
	 * startPlay does nothing while it is empty.
	 */
	private String mPath;
	/**
	 * Read from the "extra_media_data" parcelable extra; its local key identifies the download for
	 * progress checks and cancelling.
	 */
	private VideoData content;
	private SurfaceHolder mSurfaceHolder;
	/**预览控制 View*/
	private SurfaceView mSurfaceView;
	private View  mVideoMask;
	/**控制按钮*/
	private ImageView mControllBtn;
	/**剩余时间*/
	private TextView remainTimeTv;
	/**保存视频*/
	private TextView mSaveVideoBtn;
	/**视频时长*/
	private int totalTime;
	/**
	 * Rebuilt by initTimer on every start or resume, since a CountDownTimer's length is fixed when
	 * it is constructed.
	 */
	private CountDownTimer countDownTimer;
	/**等待视图*/
	private PopupWindow waitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.im_chat_video_view);
		instance = this;
		initView();
		initData();
		initListenter();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.common_media_surface);
		mControllBtn = (ImageView) findViewById(R.id.video_play_control_btn);
		mSaveVideoBtn = (TextView)findViewById(R.id.video_save_btn);
		remainTimeTv = (TextView) findViewById(R.id.surplus_time_txt);
		mVideoMask = findViewById(R.id.video_preview_mask);
	}

	private void initData() {
		mSurfaceHolder = mSurfaceView.getHolder();
		mediaPlayer = new MediaPlayer();
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// surfaceChanged on this callback calls startPlay, so playback starts again whenever the
		// surface gets its size, even if a local file already started it in initMediaPath.
		mSurfaceView.getHolder().addCallback(new playCallBack());
		
		// 在这里进行待播放视频的下载
		content = (VideoData) getIntent().getParcelableExtra("extra_media_data");
		// The Intent must carry this extra, since content is used without a null check; resolving
		// the path here either starts playback at once or begins the download flow.
		initMediaPath(content);
	}

	/**
	 * A local path plays directly; otherwise the expected local file is reused only if it exists
	 * and holds at least mediaSize bytes, so a shorter file left on disk is downloaded again.
	 */
	private void initMediaPath(VideoData content) {
		if (FileUtil.isLocalPath(content.mediaDownUrl)) {
			mPath = content.mediaDownUrl;
			startPlay();
		} else {
			//进行视频的下载
			String localPath = UrlPathHelper.getUrlPath(content.mediaFileName, content.mediaDownUrl);
			long fileSize = FileUtil.getFileSize(localPath);
			LogUtil.i(TAG, "video localPath: " + localPath);

			// For example, mediaSize 2000000 with 1500000 bytes on disk fails the size test and
			// goes to startMediaDownLoad.
			if (FileUtil.fileExists(localPath) && fileSize >= content.mediaSize) { // 文件已存在
				LogUtil.i(TAG, "media file exist.");
				mPath = localPath;
				startPlay();
			} else {
				// 开始下载
				startMediaDownLoad(content, localPath);
			}
		}
	}

	private void startMediaDownLoad(final VideoData content, final String localPath) {
	    long length = content.mediaSize;
	    LogUtil.i(TAG, "start download media file, length = " + length);
        // On Wi-Fi, or when mediaSize is at most 1048576 bytes (1 MiB), the download starts
        // without asking; otherwise a dialog shows the size formatted by TxtUtil.getFileLength and
        // waits for the user.
        if(NetworkUtil.isWifi(instance)||(length<=1048576L)){
            downloadMedia(content.mediaDownUrl,localPath); // 直接下载
        } else{//非Wi-Fi下载
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					// Negative leaves through onBackPressed, which also stops the player and
					// cancels any download for this item; positive starts the download.
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							onBackPressed();
							break;
						case DialogInterface.BUTTON_POSITIVE:
							downloadMedia(content.mediaDownUrl, localPath);
							break;
						default:
							break;
					}
                }
            };
            DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                    getString(R.string.chat_largemedia_send_prompt_msg,TxtUtil.getFileLength(length)),instance,
                    listener,listener, false);
        }
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		// The toggle decides by the player's own state, so it stays in step after onPause or after
		// playback completes.
		if (id == R.id.video_play_control_btn) {
			if (mediaPlayer.isPlaying()) {
				mControllBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
				mediaPlayer.pause();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				// Shows the frozen remaining time with one second added: totalTime 4500 displays 5
				// seconds (4500 / 1000 + 1).
				remainTimeTv.setText(DateUtil.getDurationTime(totalTime / 1000 + 1, false));
			}else {
				mControllBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_stop_btn));
				mediaPlayer.start();
				// A new timer is needed because the old one was cancelled; it is built from the
				// reduced totalTime, so the countdown continues from where it paused.
				initTimer();
				countDownTimer.start();
			}
		} else if (id == R.id.video_save_btn) {
			saveToDCIM();
		} else if (id == R.id.video_preview_mask) {
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Cancels any running timer first so two timers never tick at once; it returns the new timer,
	 * but callers use the field. With totalTime 10000 it ticks about once a second from 10 seconds
	 * down.
	 */
	private CountDownTimer initTimer() {
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(totalTime,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                // Displays whole seconds left, truncated, from the timer's own count.
                remainTimeTv.setText(DateUtil.getDurationTime((int)(millisUntilFinished/1000),false));
                totalTime = totalTime - 1000;
            }

            @Override
            public void onFinish() {
                remainTimeTv.setText(DateUtil.getDurationTime(0,false));
				if (mediaPlayer != null) {
					// Resets totalTime to the full length so playing again counts down from the
					// start.
					totalTime = mediaPlayer.getDuration();
				}
            }
        };
        return countDownTimer;
    }

	private void initListenter() {
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
				// Only the icon changes here; the next tap finds the player not playing and starts
				// it again.
				mControllBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
            }
        });
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				LogUtil.d(TAG, "media width: " + width + ", height: " + height);
				// Scales the surface height to keep the aspect ratio at the screen width: a
				// 640x480 stream on a 1080-pixel-wide screen gives ratio 1.333 and height 810. A
				// zero width or height is only logged.
				if (width != 0 && height != 0) {
					float videoRatio = (float)width / (float)height;
					/* 获取屏幕分辨率 */
					int screenWidth = DeviceUtil.getScreenWidth((Activity)instance);
					float resizeHeight = (float)screenWidth / videoRatio;
					ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
					lp.height = (int)resizeHeight;
					LogUtil.i(TAG, "resize height: " + lp.height);
					mSurfaceView.setLayoutParams(lp);
				} else {
					LogUtil.e(TAG, "invalid video stream");
				}
			}
		});
		// The mask closes the screen through onBackPressed.
		mVideoMask.setOnClickListener(this);
		mControllBtn.setOnClickListener(this);
		mSaveVideoBtn.setOnClickListener(this);
	}

    @Override
    public void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		LogUtil.d(TAG, "onStart");
		/* 获取系统音频服务 */
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		/* 请求音频焦点 */
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// The focus requested just above is transient, on STREAM_MUSIC and with no listener, so
		// focus changes caused by other apps are not reported to this activity.
		super.onStart();
		NBSFragmentSession.fragmentStartEnd(getClass().getName(), VideoPlayActivity.class.getName());
    }

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		LogUtil.d(TAG, "onStop");
		/* 释放系统音频焦点 */
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Passing null matches the null listener used in onStart, which is how this release is
		// paired with that request.
		mAudioManager.abandonAudioFocus(null);
		super.onStop();
	}

	@Override
	public void onPause() {
		LogUtil.d(TAG, "onPause");
		// Only a playing video is paused and its timer cancelled; the icon switches to play so the
		// next tap resumes.
		if (mediaPlayer.isPlaying()) {
			mControllBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_play_btn));
			mediaPlayer.pause();
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
	    mediaPlayer.release();
		// Cleared after release; startPlay and onFinish check for null before using it.
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		LogUtil.d(TAG, "onBackPressed");
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// An unfinished download for this item is cancelled by its local key before leaving.
		if (FileTransportManager.instance().isFileDownloading(content.getLocalKey())) {
			FileTransportManager.instance().cancelFSDownload(content.getLocalKey());
		}
		
		// The progress popup is dismissed and dropped along with the screen.
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		super.onBackPressed();
	}

	/*************************************************************************
	 * 方法名称：startPlay
	 * 方法描述：开始播放
	 *************************************************************************/
	private void startPlay() {
		LogUtil.d(TAG, "startPlay, mPath = %s", mPath);
		// Needs both a live player and a path; otherwise it only logs, which is what happens on
		// surfaceChanged while a download is still running.
		if (mediaPlayer != null && !TextUtils.isEmpty(mPath)) {
			// reset returns the player to idle so setDataSource is allowed on every call,
			// including repeat calls from surfaceChanged; each call restarts the video from the
			// beginning.
			mediaPlayer.reset();
			try {
				LogUtil.d(TAG, "start play record");
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(mPath);
				mediaPlayer.setDisplay(mSurfaceHolder);
				// prepare blocks the calling thread until the file is ready; any exception in this
				// sequence is only logged, leaving the icon and timer unchanged.
				mediaPlayer.prepare();
				mediaPlayer.start();
				mControllBtn.setImageDrawable(getResources().getDrawable(R.mipmap.icon_video_stop_btn));
				// getDuration is read after prepare, in milliseconds, and seeds the countdown.
				totalTime = mediaPlayer.getDuration();
				LogUtil.d(TAG, "totalTime: " + totalTime);
				initTimer();
				countDownTimer.start();
			} catch (Exception e) {
				LogUtil.e(TAG, "mediaPlayer play exception, %s", e.getMessage());
			}
		} else {
			LogUtil.e(TAG, "invalid mediaPlayer");
		}
	}


	/**
	 * 用户下载取消执行的操作逻辑
	 */
	private void cancelDownloadMedia(){
		// Negative shows the progress popup again only when it still exists and the download is
		// still running; positive cancels the download by local key and finishes the screen.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						if (null != waitDialog && FileTransportManager.instance().isFileDownloading(content.getLocalKey())) {// 先进行waitDialog的展示
							waitDialog.showAsDropDown(getWindow().getDecorView());
						}
					break;
					case DialogInterface.BUTTON_POSITIVE:
						//取消当前结束当前VideoPlayActivity
						FileTransportManager.instance().cancelFSDownload(content.getLocalKey());
						LogUtil.i(TAG, "cancel download video file, localKey: %s", content.getLocalKey());
						VideoPlayActivity.this.finish();
					break;
					default:
				}
			}
		};
		DialogUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.common_video_downloading_msg),
		instance, listener, listener, false);
	}
	/*************************************************************************
	 * 方法描述：downloadMedia
	 * 方法名称：下载媒体文件
	 *************************************************************************/
	private  void downloadMedia(String downUrl, String localPath){
		// Starts a download keyed by content's local key; a zero return means it was accepted and
		// the progress popup opens, while any other code goes straight to the failure path.
		LogUtil.i(TAG, "downloadMedia->downUrl = %s, localPath = %s", downUrl, localPath);
		DownloadCallBack callBack = new DownloadCallBack() {
			@Override
			public void onResultCallBack(Object localKey, String downURL, String localSavePath, int result) {
				if (0 == result) {
					// mPath is set before the success message so that succeed's startPlay finds
					// it.
					mPath = localSavePath;
					downHandler.sendSuccessMsg(result);
				} else {
					downHandler.sendFailedMsg(result);
				}
			}
			
			@Override
			public void onPercentCallBack(Object localKey, int percent) {
				downHandler.sendProgressMsg(localKey, percent);
			}
		};
		int resultCode = FileTransportManager.instance().fsDownload(downUrl, null, localPath, content.getLocalKey(), callBack);
		if (resultCode == 0) {
			downHandler.sendStartMsg(resultCode);
		} else {
			downHandler.sendFailedMsg(resultCode);
		}
	}
	
	/**
	 * Receives the download stages sent by downloadMedia and its callback: start creates the popup
	 * and progressTv, succeed and failed close it, and progress only updates text while progressTv
	 * is set.
	 */
	JobHandler downHandler = new JobHandler() {

		private TextView progressTv;
		private String waitMsg;

		@Override
		protected void start(Object object) {
			LogUtil.i(TAG, "downHandler->start->object = %s", object);
			// waitMsg is kept so progress can append the percent to it; 42 gives the message
			// followed by "42%".
			waitMsg = instance.getString(R.string.common_waiting_msg);
			waitDialog = DialogUtil.showProgressMsg((Activity)instance, waitMsg);
			progressTv = (TextView)waitDialog.getContentView().findViewById(R.id.common_progress_msg);
			super.start(object);
		}
		
		@Override
		protected void succeed(Object object) {
			LogUtil.i(TAG, "downHandler->succeed->object = %s", object);
			closeDialog();
			startPlay();
			super.succeed(object);
		}
		
		@Override
		protected void failed(Object jObject) {
			LogUtil.i(TAG, "downHandler->failed->object = %s", jObject);
			// The code is an Integer result from fsDownload or the callback. 170 gets the
			// no-network text and every other code the generic network error; either way the error
			// dialog finishes the activity when confirmed.
			int errorCode = (Integer) jObject;
			switch (errorCode) {
			case 170:
				showErrorMsg(getString(R.string.common_nonetwork_msg));
				closeDialog();
				break;

			default:// 所有非网络异常均提示网络错误
				closeDialog();
				showErrorMsg(getString(R.string.common_network_error_msg));
				break;
			}
			super.failed(jObject);
		}
		
		@Override
		protected void progress(Object jObject, int progress) {
			LogUtil.i(TAG, "downHandler->progress->object = %s", jObject);
			// Zero percent is skipped, leaving the plain waiting text.
			if (progress > 0 && progressTv != null) {
				progressTv.setText(String.format(waitMsg + "%d%%", progress));
			}
			super.progress(jObject, progress);
		}
	};

	/*************************************************************************
	 * 方法描述：showErrorMsg
	 * 方法名称：显示错误消息框
	 *************************************************************************/
	private void showErrorMsg(String errorMsg){
	    // The one listener supplied finishes the activity, so every download failure ends the
	    // screen once the dialog is answered.
	    LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", errorMsg);
	    DialogUtil.showAlertMessage(null,errorMsg, instance,
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
							VideoPlayActivity.this.finish();
					}
			},null,false);
	}

	/**
	 * Surface callback in which only surfaceChanged acts, calling startPlay with whatever path is
	 * set by then.
	 */
	private class playCallBack implements SurfaceHolder.Callback{
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            startPlay();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

	/*************************************************************************
	 * 方法描述：closeDialog
	 * 方法名称：关闭等待视图
	 *************************************************************************/
	private void closeDialog(){
		// The null check lets closeDialog run from both succeed and failed, and after
		// onBackPressed has already cleared the popup.
		if(waitDialog != null){
			waitDialog.dismiss();
			waitDialog = null;
		}
	}
    
	/**
	 * Builds a two-item bottom menu: position 0 starts the player if it is not playing, and
	 * position 1 saves the video to DCIM.
	 */
	private void showPopupMenu() {
		List<String> menus = new ArrayList<String>();
		menus.add(getString(R.string.chat_mediaview_menu_replay_title));
		menus.add(getString(R.string.chat_mediaview_menu_save_title));

		BottomMenu bottomMenu = new BottomMenu(instance, menus,
				new BottomMenu.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(View view, int position,
							String Item) {
						if (position == 0) {
							if (!mediaPlayer.isPlaying()) {
								mediaPlayer.start();
							}
						} else if (position == 1) {
							saveToDCIM();
						}
					}
				});
		bottomMenu.show();
	}

	/**
	 * 保存视频到手机目录DCIM下
	 */
	public void saveToDCIM(){
		// Copies the file at mPath, and the returned code picks the toast: 0 carries the saved
		// path and shows its folder, -1, 150, 151 and 152 each have their own message, and any
		// other code shows nothing.
		ReturnData rm = ChatFileUtil.saveToDCIM(instance, mPath);
		
		switch (rm.getCode()) {
		case -1:
			ToastUtil.showToast(instance, getString(R.string.chat_media_save_failure_msg), true);
			break;

		case 0:
			String pathInPhone = (String)rm.getData();
			String msg = getString(R.string.chat_video_savetophone_msg,
					FileUtil.getFileDir(pathInPhone));
			ToastUtil.showToast(instance, msg, true);
			break;
			
		case 150:
			ToastUtil.showToast(instance, getString(R.string.common_sdcard_full_msg), true);
			break;
			
		case 151:
			ToastUtil.showToast(instance, getString(R.string.common_sdcard_notfound_msg), true);
			break;
			
		case 152:
			ToastUtil.showToast(instance, getString(R.string.chat_mediasave_notfound_msg), true);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are recorded and then handled by the default behaviour, so Back still
		// reaches onBackPressed.
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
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
		// Only tracing hooks wrap the default resume; playback is not restarted here, so a video
		// paused in onPause waits for a tap.
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}
}
