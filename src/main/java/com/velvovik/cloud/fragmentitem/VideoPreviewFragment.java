/*
 * Plays a cloud file's video in a fragment, from a local cache copy when one exists or else from a
 * URL fetched from the server. Once storage read permission is granted, setUpView binds the views
 * and, after a short delay, initData reads the file details from the host activity's intent and
 * picks the source. A shared loading/info view sits in the content layout: it is shown while
 * preparing, removed when playback is ready, and re-added to carry error text. The orientation
 * flag and system-UI flags decide whether touches toggle the navigation bars and the action bar.
 * Lifecycle methods are wrapped in third-party tracing and session calls.
 */
package com.velvovik.cloud.fragmentitem;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileUrlData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;

@NBSInstrumented
public class VideoPreviewFragment extends BaseFragment implements HttpEngine.DataListener {
	private static final String TAG = "VideoPreviewActivity";

	public NBSTraceUnit _nbs_trace;
	/**
	 * Kept only so onDetach can cancel a pending URL lookup; stays null when a cached copy is
	 * played.
	 */
	private AsyncTask mFileUrlTask;

	private int mPreviewType;
	private VideoView mVideoView;
	private RelativeLayout mRL_contentView;
	/**
	 * Starts false and changes only in onConfigurationChanged, so it reflects the last reported
	 * orientation, not the one at launch.
	 */
	private boolean isOrientationLandScape;
	private MediaController mMediaController;
	private FileData mFileData;
	/**
	 * Set only when a URL comes from the server; read only by the error listener to choose the
	 * inner-server message.
	 */
	private boolean isInnerServer;
	/**
	 * Read from the intent extra "file_read"; gates the share menu and the share action itself.
	 */
	private boolean isFileRead;
	/**
	 * Inflated once and reused, so it can be removed on prepare and added back on error.
	 */
	private View mInfoView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
				"com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.activity_video_preview, container, false);
		NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
				"com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When this returns true the views are set up at once; otherwise setup waits for
		// onRequestPermissionsResult with the same request code.
		boolean isPermission = YKUtil.checkPermissionInFragment(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUESTCODE_PERMISSION_REQUEST_READ);
		if (isPermission) {
			setUpView();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case Constants.REQUESTCODE_PERMISSION_REQUEST_READ:
				// Only one permission is requested, so the first grant result decides; a denial
				// leaves the screen without video views bound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setUpView();
				}
				break;
		}

	}

	private void setUpView() {
		initView();
		// The delay runs initData later; the activity check skips it if the fragment was detached
		// meanwhile.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					initData();
				}
			}
		}, 300L);
	}

	private void initView() {
		mRL_contentView = (RelativeLayout) getView().findViewById(R.id.video_preview_content_rl);
		mVideoView = (VideoView) getView().findViewById(R.id.video_preview_view_content_vv);
	}


	private void initData() {
		Intent intent = getActivity().getIntent();

		// Intent keys are "filedata", "file_read" and "preview_type"; preview type defaults to 0.
		mFileData = intent.getParcelableExtra("filedata");
		isFileRead = intent.getBooleanExtra("file_read", false);
		mPreviewType = intent.getIntExtra("preview_type", 0);
		int mountId = mFileData.getMountId();
		getActivity().setTitle(mFileData.getFilename());
		// A cache hit plays locally and no network request is made, so mFileUrlTask stays null.
		boolean isCacheFileExist = YKUtil.isCacheFileExist(mFileData.getFilehash(), mFileData.getFilesize(), mFileData.getFilename());
		if (isCacheFileExist) {
			String localFilePath = YKConfig.getLocalFilePath(mFileData.getFilehash());
			String outputPath = YKConfig.getOpenTempPdfPath(mFileData.getFilehash());
			// Only encrypted cache files are decrypted into the temp path, which is then played.
			// Unencrypted cache files are played in place.
			if (CacheEncryptHelper.getInstance().isEncryptedFile(localFilePath)) {
				CacheEncryptHelper.getInstance().decrypt(new File(localFilePath), new File(outputPath));
				playVideo(outputPath);
			} else {
				playVideo(localFilePath);
			}
		} else {
			// Passing this as listener routes the result to onReceivedData.
			mFileUrlTask = YKHttpEngine.getInstance().getUrlByFileHash(mountId, mFileData.getFilehash(), "", true, this);
		}
		// Rebuilds the options menu, because onCreateOptionsMenu may have run before isFileRead
		// was read.
		getActivity().supportInvalidateOptionsMenu();
	}

	public void playVideo(String path) {
		DebugFlag.logInfo(TAG, "playVideo path is " + path);

		try {
			mVideoView.setVisibility(View.VISIBLE);
			// Shows the spinner in the info view until the prepared or error callback replaces it.
			setViewProgress(true);
			getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
			mMediaController = new MediaController(getActivity());
			Uri uri = Uri.parse(path);
			mVideoView.setMediaController(mMediaController);
			mVideoView.setVideoURI(uri);
			mVideoView.setZOrderOnTop(true);
			// Playback starts only once the media is prepared, which also clears the loading view
			// and shows the bars.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					removeInfoControl();
					setNavVisibility(true);
					mVideoView.start();
				}
			});

			// The error callback removes the loading view, but onError then adds it back to show
			// the message text. Returning false leaves the error unhandled, so the platform's
			// default error handling still runs.
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					removeInfoControl();
					mVideoView.setVisibility(View.GONE);
					if(isInnerServer){
						VideoPreviewFragment.this.onError(getString(R.string.yk_file_preview_error_inner_server));
					}
					return false;
				}
			});

			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// isHide is true when the hide-navigation flag is clear, meaning the bars are
					// showing, so each touch flips them. Returning false lets the touch reach the
					// media controller.
					boolean isHide = ((getActivity().getWindow().getDecorView()
							.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
					setNavVisibility(!isHide);
					return false;
				}
			});
		} catch (Exception e) {
			onError(getString(R.string.tip_play_video_error));
			DebugFlag.logException(TAG, "Video Play Error :" + e.getMessage());
		}
	}

	private void setNavVisibility(boolean visible) {
		// Landscape base flags lay content out under the bars; portrait starts from fully visible.
		// Hiding adds low-profile, fullscreen and hide-navigation on top of either base.
		int newVis = isOrientationLandScape ? (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) : View.SYSTEM_UI_FLAG_VISIBLE;
		if (!visible) {
			newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View
					.SYSTEM_UI_FLAG_FULLSCREEN | View
					.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		getActivity().getWindow().getDecorView().setSystemUiVisibility(newVis);

		if (getActivity() instanceof AppCompatActivity
				&& ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
			// In landscape the action bar is left alone here; onConfigurationChanged hides it.
			if (!isOrientationLandScape) {
				if (visible) {
					((AppCompatActivity) getActivity()).getSupportActionBar().show();
				} else {
					((AppCompatActivity) getActivity()).getSupportActionBar().hide();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than portrait and landscape leave the flag unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				|| newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isOrientationLandScape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Turning back to portrait only clears the flag; bars reappear on the next touch
			// toggle.
			if (isOrientationLandScape) {
				setNavVisibility(false);
				if (getActivity() instanceof AppCompatActivity
						&& ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
					((AppCompatActivity) getActivity()).getSupportActionBar().hide();
				}
			}
		}
	}

	@Override
	public void onReceivedData(int apiId, Object obj, int errorId) {
		// ERROR_NETWORK_UNAVAILABLE is reported as no network before the result object is looked at.
		if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
			onError(getString(R.string.tip_net_is_not_available));
		} else if (obj != null) {
			FileUrlData data = (FileUrlData) obj;

			// Only code 200 with at least one URL plays; the first URL is used and any others are
			// ignored.
			if (data.getCode() == 200) {
				String[] urls = data.getUrls();
				if (urls != null && urls.length > 0) {
					String url = urls[0];
					playVideo(url);
					// Set after playVideo returns; the prepared and error callbacks come later on
					// the main thread, so the error listener sees this value.
					isInnerServer=YKConfig.isInnerServerSite(url);
				} else {
					onError(getString(R.string.tip_connect_server_failed));
				}
			} else {
				onError(data.getErrorMsg());
			}
		} else {
			onError(getString(R.string.tip_connect_server_failed));
		}
	}

	/**
	 * Adds the info view to the content layout only if its root id is not already found there,
	 * since adding a view that already has a parent throws. -1 is RelativeLayout.TRUE, which turns
	 * on centering.
	 */
	private void checkInitInfoView() {
		if (mRL_contentView != null) {
			if (mInfoView == null) {
				mInfoView = getActivity().getLayoutInflater().inflate(R.layout.video_preview_loading_info_view, null);
			}

			if (mRL_contentView.findViewById(R.id.view_preview_loading_info_view_ll) == null) {
				mRL_contentView.addView(mInfoView);
				((RelativeLayout.LayoutParams) mInfoView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			}
		}
	}

	private void setViewProgress(boolean bVisibility) {
		checkInitInfoView();
		// The spinner lives inside the info view, so checkInitInfoView must run first to make sure
		// it is attached.
		View pb = mRL_contentView.findViewById(com.velvovik.cloud.R.id.progress_view_progress_pb);

		pb.setVisibility(bVisibility ? View.VISIBLE : View.GONE);
	}

	private void removeInfoControl() {
		if (mRL_contentView != null) {
			mRL_contentView.removeView(mInfoView);
		}
	}

	private void onError(String messageString) {
		// Re-attaches the info view, hides the spinner and writes the message into its description
		// text.
		setViewProgress(false);
		TextView textView = (TextView) mRL_contentView.findViewById(com.velvovik.cloud.R.id.progress_view_description_tv);
		textView.setText(messageString);
	}

	private void pauseVideo() {
		if (mVideoView != null) {
			mVideoView.pause();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels with interruption and drops the reference, so a late result is not delivered to
		// a detached fragment.
		if (mFileUrlTask != null) {
			mFileUrlTask.cancel(true);
			mFileUrlTask = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Without read permission no menu is inflated, so the share item is absent.
		if(this.isFileRead){
			inflater.inflate(R.menu.menu_preview_video, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
		int itemId = item.getItemId();
		if (itemId == com.velvovik.cloud.R.id.btn_send_another_app) {//分享到其他应用
			pauseVideo();
			if(isFileRead){
				// Pauses first so playback stops behind the dialog; the preview type is mapped to
				// a download type through Constants.DOWNLOAD_TYPE_MAP.
				HandleFileDialogManger.getInstance().handle(getActivity(), this.mFileData, 0, Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType));
			}else{
				UtilDialog.showNormalToast(R.string.tip_you_need_to_have_download_permission);
			}
		}

		// The superclass is called for every item, including the share item, and its result is
		// returned.
		boolean handled = super.onOptionsItemSelected(item);
		NBSActionInstrumentation.onOptionsItemSelectedExit();
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The lifecycle overrides from here on only surround the superclass calls with tracing and
		// session begin and end hooks.
		NBSTraceEngine.startTracingInFragment(getClass().getName());
		super.onCreate(savedInstanceState);
		NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
	}

	@Override
	public void onPause() {
		NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
		super.onPause();
	}

	@Override
	public void onResume() {
		NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
				"com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
		super.onResume();
		NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
				"com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
	}

	@Override
	public void onStart() {
		NBSFragmentSession.getInstance()
				.fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
		super.onStart();
		NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.VideoPreviewFragment");
	}
}
