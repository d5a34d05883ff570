/*
 * Lets the user pick photos and MP4 videos from device storage, or take a new photo, and passes
 * the choice back to the caller or on to a chat. Once storage permission is granted, the launch
 * intent's action either opens the camera at once or sets up the grid from intent extras.
 * DataLoadTask then queries MediaStore for the media rows, while LoadAlbumTask builds the folder
 * list for the drop-down panel. Taps on the grid add to or remove from selectedAdapter, the one
 * record of the selection, which drives the thumbnail strip, check marks, numbering and button
 * text. On confirm, requestAction and imageForWhat decide what happens: picking modes return paths
 * or compressed MediaContent through setResult, chat and group-send targets compress and pass
 * MediaContent on, and other targets get the raw MediaInfo list.
 */
package com.sellelor.uc.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.contact.ImageForAvatar;
import com.sellelor.uc.activity.groupsend.ImageForGroupSend;
import com.sellelor.uc.adapter.CheckedImgAdapter;
import com.sellelor.uc.adapter.PhotoAlbumAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.media.AlbumsMediaInfo;
import com.sellelor.uc.base.media.ThumbnailHelper;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ExifUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.LocalBitmapLoader;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.widget.HorizontalListView;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 相册图片选择页面
 */
@NBSInstrumented
public class AlbumsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private static final String TAG = AlbumsActivity.class.getSimpleName();

	/**外部数据存储位置**/
	private static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
	/**
	 * Only videos with this MIME type are queried, both for the grid and for the video folder
	 * entry, so videos in other formats never appear.
	 */
	private static String SUPPORT_VIDEO_FORMAT_MP4 = "video/mp4";
	/**
	 * Bundle key under which onSaveInstanceState stores the loaded media list, so initData can
	 * show it again without a new query.
	 */
	private static final String EXTRA_DATASET = "media_dataset";
	/**
	 * Request code whose result branch expects the new photo to have been written to
	 * curShootFileName.
	 */
	public static final int REQUESTCODE_IMAGE_FROM_CAMERA = 2;

	/**预览界面返回码**/
	public static final int REQUEST_PHOTO_PREVIEW_CODE = 1;
	/**
	 * Extra holding a PicturePickenAction int value; it is read from the launch intent, passed to
	 * the preview screen and read back from its result.
	 */
	public static final String PicturePickenActionName = "picture_picken_action_name";
	/**
	 * Result extra holding a String array: local file paths when nothing is compressed, or the
	 * media_down_url of each MediaContent after compression.
	 */
	public static final String PicturePickenData = "picture_picken_data";
	/**
	 * Result extra holding the ArrayList of MediaContent; it is set only on the compressed paths.
	 */
	public static final String PicturePickenMediaContent = "picture_picken_media_content";

	public NBSTraceUnit _nbs_trace;

	/**选中的图片最大张数**/
	private int MAX_SELECTED_COUNT = 9;

	/**
	 * Same object as this, kept so listeners and the inner task classes can use it as a Context.
	 */
	private Context instance;
	private ListView listView;
	/**
	 * Folder list from LoadAlbumTask; null until setAlbumData runs, so the folder adapter is first
	 * built with null.
	 */
	private List<AlbumsMediaInfo> albumsSet;
	private View blank;

	private GridView mediaGV;
	private MediaListAdapter adapter;

	private PhotoAlbumAdapter albumAdapter;

	private TextView titleTV;
	private ImageButton folderBtn;
	private ImageView backBtn;
	private TextView selectTv;
	private View bottomBar;
	private Button selectConfirmBtn;
	private Button previewBtn;

	/**
	 * -1 means the combined "all photos" view; any other value is the MediaStore bucket id of the
	 * open folder. A DataLoadTask captures it when constructed, and setFolderName and showAlbums
	 * read it too.
	 */
	private int bucketID;
	/**
	 * MediaStore media type from the launch intent, image by default; it filters the folder query
	 * and the per-folder grid query, and check boxes show only for images.
	 */
	private int mediaType;
	/**
	 * Chat to open with a single taken photo; set only when the launch intent carries it.
	 */
	private ChatRoomSession chatSession;

	/**
	 * Synthetic "all photos" entry placed at the top of the folder list; it is built once, the
	 * first time the panel opens, from whatever list the grid holds then.
	 */
	private AlbumsMediaInfo summaryInfo;

	/**是否加载视频文件**/
	private boolean isLoadVideo = true;
	private HorizontalListView selectedBar;
	private CheckedImgAdapter<MediaInfo> selectedAdapter;

	private View folderView;
	/**
	 * Tracks whether the folder panel is open; showAlbums flips it on every toggle that gets past
	 * its early return.
	 */
	private boolean folderShowing = false;

	/**
	 * When true, only MP4 videos are listed, the folder drop-down is disabled, and large videos
	 * may still be selected.
	 */
	private boolean isOnlyVideo;
	/**
	 * Path chosen for the next camera photo; it is set before the camera permission check, so it
	 * may name a file that was never written.
	 */
	private String curShootFileName;
	/**
	 * Target of the selection. Its concrete class picks the confirm path and the confirm button
	 * text, and it defaults to ImageForChat when the intent has none.
	 */
	private ImageForWhat imageForWhat;
	/**
	 * When true, each selected grid cell shows its 1-based order in the selection.
	 */
	private boolean isShowNum;
	/**
	 * When true, only images whose EXIF data holds both coordinates and a date can be selected.
	 */
	private boolean isSelectExif;

	/** 发送附件类型*/
	public static enum MediaSizeType {
		ORIGINAL(0),		/** 原始*/
		COMPRESSED(1);	/** 压缩*/

		private final int intVal;

		private MediaSizeType(int val) {
			this.intVal = val;
		}

		public int getValue() {
			return this.intVal;
		}

		/**
		 * Maps a stored int back to a constant. Any value other than 0 or 1 gives null, and
		 * callers then take the uncompressed path, since they test for COMPRESSED only.
		 */
		public static MediaSizeType buildType(int value) {
			MediaSizeType type = null;
			switch (value) {
			case 0: {
				type = ORIGINAL;
				break;
			}
			case 1: {
				type = COMPRESSED;
				break;
			}
			default: {
				break;
			}
			}
			return type;
		}
	}

	/**原图 or 发送附件图片**/
	private MediaSizeType mediaSizeType;

	/**
	 * The int value, not the constant, travels in intents, so buildAction must map each value back
	 * to the same constant.
	 */
	public enum PicturePickenAction {
		CHOOSE_IMG(0),					/** 仅从相册选择图片*/
		TAKE_IMG(1),						/** 仅拍摄照片*/
		CHOOSE_IMG_AND_SEND(2),	/** 从相册选图片并发送到某个聊对话进行聊天*/
		TAKE_IMG_AND_SEND(3),		/** 拍摄照片并后发送到某个聊对话进行聊天*/
		TAKE_VIDEO(4),              /**拍摄视频**/
		DEFAULT(100);						/** 处理原来Intent 或 OnActvityResult的逻辑*/

		private final int intVal;

		private PicturePickenAction(int val) {
			this.intVal = val;
		}

		public int getValue() {
			return this.intVal;
		}

		/**
		 * Returns null for any int not listed. initAction calls it only when the extra is present,
		 * so the -1 default keeps DEFAULT, but an unknown value leaves requestAction null.
		 */
		public static PicturePickenAction buildAction(int value) {
			PicturePickenAction action = null;
			switch (value) {
			case 0: {
				action = CHOOSE_IMG;
				break;
			}
			case 1: {
				action = TAKE_IMG;
				break;
			}
			case 2: {
				action = CHOOSE_IMG_AND_SEND;
				break;
			}
			case 3: {
				action = TAKE_IMG_AND_SEND;
				break;
			}
			case 4: {
				action = TAKE_VIDEO;
				break;
			}
			case 100: {
				action = DEFAULT;
				break;
			}
			default: {
				break;
			}
			}
			return action;
		}
	}
	/**
	 * Stays DEFAULT unless the launch intent names an action; the back button, confirm and result
	 * handling all branch on it.
	 */
	private PicturePickenAction requestAction = PicturePickenAction.DEFAULT;
	/**
	 * One helper shared by the grid adapter and the folder adapter.
	 */
	private ThumbnailHelper mThumbnailHelper;
	private String takeImgePath;

	/**
	 * Startup runs in two stages: views and adapters are built at once, and data loading waits for
	 * the storage permission callback.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.albums_media_list);

		// Created before findView because both adapters built there take this helper.
		mThumbnailHelper = new ThumbnailHelper(this);

		// Views and adapters must exist before the permission callback runs, since initData writes
		// to them.
		findView();

		// Both storage permissions are requested together and the callback gets one combined
		// result; on denial nothing loads and the grid stays empty.
		new RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean granted) throws Exception {
				if (granted) {
					// In TAKE_IMG mode the camera opens at once and initData is skipped, so
					// imageForWhat stays null and the grid is never filled.
					boolean isShoot = initAction(getIntent());
					if (!isShoot) initData(savedInstanceState);
				} else {
					UCPermission.showDeniedToast(7);
				}
			}
		});
		NBSAppInstrumentation.activityCreateEndIns();
	}

	/**
	 * Looks up every view, wires the click listeners and builds the three adapters; initData later
	 * fills them.
	 */
	private void findView() {
		bottomBar = findViewById(R.id.common_bottom_bar);
		mediaGV = (GridView)findViewById(R.id.albums_media_list);
		listView = (ListView)findViewById(R.id.album_listView);
		folderView = findViewById(R.id.albums_folder_view);

		titleTV = (TextView)findViewById(R.id.common_title_tv);
		titleTV.setOnClickListener(this);

		selectTv = (TextView)findViewById(R.id.common_select_tv);
		backBtn = (ImageView)findViewById(R.id.common_back_btn);
		selectedBar = (HorizontalListView)findViewById(R.id.common_select_bar);
		selectConfirmBtn = (Button)findViewById(R.id.common_select_confirm_btn);
		previewBtn = (Button)findViewById(R.id.common_preview_btn);

		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(this);
		selectConfirmBtn.setOnClickListener(this);
		previewBtn.setOnClickListener(this);

		folderBtn = (ImageButton)findViewById(R.id.show_setting_btn);
		folderBtn.setOnClickListener(this);
		blank = findViewById(R.id.blank_listView);
		blank.setOnClickListener(this);

		// The grid adapter starts with no list; showDataSet fills it once loading finishes.
		adapter = new MediaListAdapter(instance, R.layout.albums_media_item, mThumbnailHelper);

		// Holds the selection in the order it was picked and also feeds the horizontal strip at
		// the bottom; each strip item shows a cached thumbnail or starts an async load into its
		// view.
		selectedAdapter = new CheckedImgAdapter<MediaInfo>(instance, new ArrayList<MediaInfo>(), new CheckedImgAdapter.OnItemShowListener<MediaInfo>() {
			@Override
			public void onItemShow(View itemView, TextView textView, MediaInfo item) {
				ImageView iv = (ImageView)itemView;
				// The strip shows only thumbnails, so the text label of each item is hidden.
				textView.setVisibility(View.GONE);
				if (item.data != null) {
					Bitmap thumb = LocalBitmapLoader.getBitmapFromCache(item.data);
					if (thumb != null) {
						iv.setImageBitmap(thumb);
						iv.setTag(item.data);
					} else {
						iv.setImageResource(R.drawable.albums_default_icon);
						LocalBitmapLoader.setBitmap(AlbumsActivity.this, item.data, iv, R.drawable.albums_default_icon);
					}
				} else {
					iv.setImageResource(R.drawable.albums_default_icon);
				}
			}
		});

		// Tapping a thumbnail in the strip deselects it; the grid is refreshed so the check mark
		// and mask on the matching cell clear too.
		selectedBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				NBSActionInstrumentation.onItemClickEnter(itemView, position, this);
				MediaInfo item = (MediaInfo) selectedAdapter.remove(position);
				if (item != null) {
					adapter.notifyDataSetChanged();
					updateConfirmBtnText();
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});

		mediaGV.setAdapter(adapter);
		mediaGV.setOnItemClickListener(this);
		mediaGV.setOnScrollListener(this);

		// albumsSet is still null at this point, so the folder list stays empty until setAlbumData
		// runs.
		albumAdapter = new PhotoAlbumAdapter(instance, albumsSet, mThumbnailHelper);
		listView.setAdapter(albumAdapter);
		listView.setOnItemClickListener(albumClickLister);
		listView.setOnScrollListener(this);
	}


	/**
	 * Reads every option from the launch intent, sets labels and visibility to match the target,
	 * then starts both loading tasks. It runs only after permission is granted and only when the
	 * camera was not opened at once.
	 */
	private void initData(Bundle savedInstanceState) {
		LogUtil.i(TAG, "initData");
		Intent intent = getIntent();
		mediaType = intent.getIntExtra("extra_media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		bucketID = intent.getIntExtra("extra_albums_bucketid", -1);
		// Videos are listed alongside images by default; avatar mode turns this off further down.
		isLoadVideo = intent.getBooleanExtra("extra_albums_is_load_video", true);
		isOnlyVideo = intent.getBooleanExtra("extra_albums_only_load_video", false);
		isShowNum = getIntent().getBooleanExtra("extra_albums_show_num", false);
		isSelectExif = getIntent().getBooleanExtra("extra_albums_select_exif", false);

		if (intent.hasExtra("extra_image_for_what")) {
			imageForWhat = (ImageForWhat)intent.getSerializableExtra("extra_image_for_what");
		} else {
			imageForWhat = new ImageForChat();
		}
		// Chat and group-send targets label the confirm button Send; avatar picking hides the
		// bottom bar, and any other target says Next step.
		if (imageForWhat instanceof ImageForChat || imageForWhat instanceof ImageForGroupSend) {
			selectConfirmBtn.setText(getString(R.string.common_send_btn_title));
		} else if (imageForWhat instanceof ImageForAvatar) {
			bottomBar.setVisibility(View.GONE);
			// Set after the extra is read, so avatar mode turns videos off whatever the caller
			// passed.
			isLoadVideo = false;
		} else {
			selectConfirmBtn.setText(getString(R.string.chatoption_group_next_step));
		}
		if (intent.hasExtra("extra_chat_session")) {
			chatSession = (ChatRoomSession)intent.getSerializableExtra("extra_chat_session");
		}

		// Must follow the read of bucketID, because the title depends on it.
		setFolderName();

		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			// Video mode has no multi-select controls, so the bottom bar is hidden.
			bottomBar.setVisibility(View.GONE);
		}
		// Check boxes show only when the media type is image, so video-type grids show no
		// selection marks.
		adapter.setCheckBoxVisible(mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		if(savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DATASET)) {
			// After recreation the saved list is shown again without a new query; the selection
			// was not saved and starts empty.
			showDataSet((List<MediaInfo>)savedInstanceState.get(EXTRA_DATASET));
		} else {
			// The task's field initializers capture mediaType and bucketID at construction, so
			// both must be set before this line.
			new DataLoadTask(isLoadVideo).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
		}
		// The folder list is always reloaded, even when the grid came from saved state.
		new LoadAlbumTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
	}

	/**
	 * Refreshes the button text and both lists on every start.
	 */
	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		updateConfirmBtnText();
		adapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();

		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the grid's media list is saved, and it is skipped when nothing has loaded yet.
		ArrayList<MediaInfo> albumsList = ((ArrayList<MediaInfo>)adapter.getDataSet());
		if (albumsList != null) {
			outState.putSerializable(EXTRA_DATASET, albumsList);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		// MediaListAdapter.clear empties the list object itself. The fields are nulled so a task
		// that finishes later finds a null adapter in showDataSet and only logs.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		if (selectedAdapter != null) {
			selectedAdapter.clear();
			selectedAdapter = null;
		}
		if (albumAdapter != null) {
			albumAdapter.clear();
			albumAdapter = null;
		}
		// Drops the bitmaps cached for grid and strip thumbnails.
		LocalBitmapLoader.release();
		super.onDestroy();
		System.gc();
	}

	/**
	 * A grid tap toggles the tapped item through selectMediaItem, passing that cell's check box
	 * and mask.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		NBSActionInstrumentation.onItemClickEnter(itemView, position, this);
		CheckBox box = (CheckBox) itemView.findViewById(R.id.albums_media_box);
		View selectedMask = (View) itemView.findViewById(R.id.albums_selected_mask);
		selectMediaItem(box, selectedMask, position);
		// 选择头像时直接进入下一步
		if (imageForWhat instanceof ImageForAvatar) {
			// Avatar mode moves on right after the tap; if the tap was a deselect, the selection
			// is empty and doNexStep only shows a toast.
			doNexStep();
		}
		NBSActionInstrumentation.onItemClickExit();
	}

	/**
	 * Opening a different folder reloads the grid with that folder's media type; picking the
	 * folder already shown only closes the panel.
	 */
	private AdapterView.OnItemClickListener albumClickLister = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			NBSActionInstrumentation.onItemClickEnter(itemView, position, this);
			AlbumsMediaInfo info = (AlbumsMediaInfo) albumAdapter.getItem(position);
			if (bucketID != info.albumsId) {
				// Updated before the task is built, because the task captures bucketID in its
				// query arguments at construction.
				bucketID = info.albumsId;
				titleTV.setText(info.albumsName);
				// For a video folder the task switches to an MP4-only query, so the bucket id does
				// not narrow the result.
				new DataLoadTask(isLoadVideo).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, info.albumsType);
			}
			// The panel is open whenever this list can be tapped, so this call closes it.
			showAlbums();
			NBSActionInstrumentation.onItemClickExit();
		}
	};

	/**
	 * Dispatches clicks from the title bar, the bottom bar and the dimmed area behind the folder
	 * list.
	 */
	@Override
	public void onClick(View view) {
		NBSActionInstrumentation.onClickEventEnter(view, this);
		int viewId = view.getId();
		if (viewId == R.id.common_back_btn) {
			// Pure picking modes return RESULT_CANCELED to the caller; other modes go back
			// normally.
			if (PicturePickenAction.CHOOSE_IMG.equals(requestAction) || PicturePickenAction.TAKE_IMG.equals(requestAction)) {
				cancelAndFinish();
			} else {
				onBackPressed();
			}
		} else if (viewId == R.id.common_complete_btn) {
			if (PicturePickenAction.CHOOSE_IMG.equals(requestAction) || PicturePickenAction.TAKE_IMG.equals(requestAction)) {
				cancelAndFinish();
			} else {
				onBackPressed();
			}
		} else if (viewId == R.id.common_preview_btn) { // 进入选中图片预览
			// With nothing selected, preview shows a toast and does not open.
			if (selectedAdapter.size() <= 0) {
				Toast.makeText(instance, getString(R.string.chat_albums_preview_null_msg), Toast.LENGTH_LONG).show();
			} else {
				// The selection goes through an app-level cache instead of the intent;
				// onActivityResult pulls it back under the same key when the preview returns the
				// DEFAULT action.
				MyApplication.getInstance().pushToCache("extra_preview_selected_medialist",
						selectedAdapter.getDataSet());
				Intent i = new Intent(instance, ChooseImagePreviewActivity.class);
				i.putExtra("extra_preview_type", 1);
				IntentUtil.setIntentSession(i, getIntent());

				i.putExtra(PicturePickenActionName, requestAction.getValue());
				i.putExtra("extra_image_for_what", imageForWhat);
				startActivityForResult(i, REQUEST_PHOTO_PREVIEW_CODE);
			}
		} else if (viewId == R.id.common_select_confirm_btn) { // 做出具体动作
			doNexStep();
		} else if (viewId == R.id.common_title_tv || viewId == R.id.blank_listView || viewId == R.id.show_setting_btn) {
			// The title, the folder button and the dimmed area around the folder list all toggle
			// the panel.
			showAlbums();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Acts on the current selection. Picking modes return a result; chat and group-send targets
	 * compress and send, after a size prompt when not on Wi-Fi; other targets get the raw
	 * MediaInfo list.
	 */
	private void doNexStep() {
			if (selectedAdapter.size() <= 0) {
				Toast.makeText(instance, getString(R.string.chat_albums_selectedmedia_null_msg), Toast.LENGTH_LONG).show();
			} else if (PicturePickenAction.CHOOSE_IMG.equals(requestAction) ||
                    PicturePickenAction.TAKE_IMG.equals(requestAction) ||
                    PicturePickenAction.TAKE_VIDEO.equals(requestAction)) {
				setAndFinish();
			} else {
				if (imageForWhat instanceof ImageForChat || imageForWhat instanceof ImageForGroupSend) {
					List<MediaInfo> mediaInfoList = selectedAdapter.getDataSet();
					// Running total of the selected byte sizes, used only for the size prompt.
					int fileSize = 0;
					for (MediaInfo mediaInfo : mediaInfoList) {
						fileSize += mediaInfo.size;
					}
					LogUtil.i(TAG, "select media size: " + StringUtil.getFileLength(fileSize));
					// Example: two images of 600000 and 500000 bytes make 1100000, which is over
					// 1000000, so on mobile data the user is asked before sending.
					if (!NetworkUtil.isWifi(instance) && fileSize > 1000000) {
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Declining closes the page without sending anything.
									finish();
									break;
								case DialogInterface.BUTTON_POSITIVE:
									sendMediaMsg();
									break;
								default:
									break;
								}
							}
						};

						// The same listener handles both buttons, and the message shows the total
						// size in readable form.
						PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
								getString(R.string.chat_largemedia_send_prompt_msg, StringUtil.getFileLength(fileSize)), instance, listener, listener, false);
					} else {
						sendMediaMsg();
					}
				} else {
					// Targets other than chat and group send get the uncompressed MediaInfo list
					// and no intent extras.
					imageForWhat.onFinish(instance, null, selectedAdapter.getDataSet());
				}

			}
		}

    /**
     * Sets the grid column count from the new orientation and redraws the cells.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setMediaGVNumColumns(newConfig.orientation);
        mediaGV.invalidateViews();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Called by the grid adapter for each cell, so the check marks follow selectedAdapter.
     */
    public boolean isItemSelected(MediaInfo item) {
        return selectedAdapter.contains(item);
    }

    /**
     * 0-based position in the selection, or -1 when the item is not selected; used for the number
     * badge.
     */
    private int getSelectedIndex(MediaInfo item) {
        List<MediaInfo> data = selectedAdapter.getDataSet();
        return data.indexOf(item);
    }

    /**
     * A fling turns off image showing in both adapters; touch scrolling turns it back on; going
     * idle turns it on and redraws only if it had been off.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                adapter.setCanShowImage(true);
                if (albumAdapter != null) {
                    albumAdapter.setCanShowImage(true);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (!adapter.isCanShowImage()) {
                    adapter.setCanShowImage(true);
                    adapter.notifyDataSetChanged();
                }
                if (albumAdapter != null && !albumAdapter.isCanShowImage()) {
                    albumAdapter.setCanShowImage(true);
                    albumAdapter.notifyDataSetChanged();
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                adapter.setCanShowImage(false);
                if (albumAdapter != null) {
                    albumAdapter.setCanShowImage(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Landscape gets 4 columns and any other orientation gets 2; this runs only from
     * onConfigurationChanged.
     */
    private void setMediaGVNumColumns(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mediaGV.setNumColumns(4);
        } else {
            mediaGV.setNumColumns(2);
        }
    }

    /**
     * Sets the title: the all-video title when only videos are shown, the all-photo title for
     * bucket -1, and otherwise the folder name of the newest item in that bucket.
     */
    private void setFolderName() {
        if (isOnlyVideo) {
            titleTV.setText(getText(R.string.chat_all_video_title));
            folderBtn.setVisibility(View.GONE);
            titleTV.setOnClickListener(null);
        } else {
            if (bucketID == -1) {
                titleTV.setText(getText(R.string.chat_all_photo_title));
            } else {
                // Limiting the sort to one row fetches a single name for the bucket; a missing or
                // empty result leaves the title blank.
                Cursor cursor = getContentResolver().query(mBaseUri,
                        new String[] { MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME }, "bucket_id=" + bucketID, null,
                        "datetaken DESC limit 1");
                if (cursor != null && cursor.moveToFirst()) {
                    String folderName = cursor.getString(0);
                    titleTV.setText(folderName);
                    cursor.close();
                } else {
                    titleTV.setText("");
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Opens the video preview for the grid item at the given position, passing its file path and
     * the current session.
     */
    private void previewVideoAlbum(int showPosition) {
        MediaInfo info = adapter.getItem(showPosition);
        Intent intent = new Intent(instance, VideoPreviewActivity.class);
        intent.putExtra("extra_video_preview_type", 1);
        intent.putExtra("extra_file_path", info.data);
        IntentUtil.setIntentSession(intent, getIntent());

        startActivity(intent);
    }
    
    /**
     * Package-private so the loading task can hand its result here; if the activity was destroyed
     * first, it only logs.
     */
    void showDataSet(List<MediaInfo> mediaList) {
        if (adapter != null) {
            adapter.setDataSet(mediaList, bucketID);
        } else {
            LogUtil.e(TAG, "showDataSet->adapter is null");
        }
    }

    /**
     * Toggles one grid item. The checks run in order: the count limit, then the EXIF rule, then
     * the video size rule, then single-select replacement. A deselect always succeeds, and the
     * button text and grid are refreshed in every case.
     */
    private void selectMediaItem(CheckBox box, View selectedMask, int position) {
        MediaInfo item = adapter.getItem(position);

        if (!isItemSelected(item)) {
            // Example: with the default limit of 9 and 9 items chosen, a tenth tap on an
            // unselected item only shows the limit toast.
            if (selectedAdapter.size() >= MAX_SELECTED_COUNT) {
                PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_count_msg, MAX_SELECTED_COUNT), instance, true);
            } else if (isSelectExif) { //论坛选择没有地理信息的提示
                // Both coordinates and the date must be known, which the helpers signal with
                // values other than -1; otherwise the item is refused with a tip.
                Double[] latLng = ExifUtil.getLatLng(item.data);
                long dateTime = ExifUtil.getDateTime(item.data);
                if (latLng[0] != -1 && latLng[1] != -1 && dateTime != -1) {
                    selectedAdapter.add(item);
                    box.setChecked(true);
                } else {
                    PromptUtil.showToastMessage(getString(R.string.bbs_select_exif_image_tip), instance, true);
                }
            } else {
                // Videos over 200000000 bytes are refused, except in only-video mode, where they
                // are accepted as they are.
                if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && item.size > 200000000L) { //选择视频大小不超过200M
                    if (isOnlyVideo) {
                        selectedAdapter.add(item);
                        box.setChecked(true);
                    } else {
                        PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_size_msg), instance, true);
                    }
                } else {
                    // When the target does not allow several items, the earlier pick is dropped
                    // first, so the selection holds one item.
                    if (!imageForWhat.comboxFlag) {
                        selectedAdapter.removeAll();
                    }

                    selectedAdapter.add(item);
                    box.setChecked(true);
                }
            }
        } else {
            selectedAdapter.remove(item);
            box.setChecked(false);
        }
        updateConfirmBtnText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Compresses a snapshot of the selection off the main thread, then hands the MediaContent list
     * and the launch extras to imageForWhat; on failure nothing further happens here.
     */
    private void sendMediaMsg() {
        // The array and the CopyOnWriteArrayList copy the selection, so later taps do not change
        // the list being compressed.
        Object mediaObject[] = selectedAdapter.getDataSet().toArray();
        List<MediaInfo> copyOnWriteMediaList = new CopyOnWriteArrayList(mediaObject);
        new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_MEDIAINFO, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (result.isSuccessFul()) {
                    @SuppressWarnings("unchecked")
                    ArrayList<MediaContent> mediaList = (ArrayList<MediaContent>) result.body;
                    imageForWhat.onFinish(instance, getIntent().getExtras(), mediaList);
                }
            }
        }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, copyOnWriteMediaList);
    }

    /**
     * With at least one item selected, shows the count and turns both buttons to their active
     * colours; with none, clears the text and greys both out.
     */
    public void updateConfirmBtnText() {
        int selectedCount = selectedAdapter.size();
        if (selectedCount > 0) {
            selectTv.setText(getString(R.string.chat_photo_select_msg, selectedCount));
            previewBtn.setTextColor(getResources().getColor(R.color.common_text_color));
            selectConfirmBtn.setTextColor(getResources().getColor(R.color.mg_text_yellow_color));
        } else {
            selectTv.setText("");
            previewBtn.setTextColor(getResources().getColor(R.color.mg_text_grey_color));
            selectConfirmBtn.setTextColor(getResources().getColor(R.color.mg_text_grey_color));
        }
    }

    /**
     * Grid adapter over a list it is handed. It overrides the count, item and position methods, so
     * the ArrayAdapter's own storage stays unused.
     */
    class MediaListAdapter extends ArrayAdapter<MediaInfo> {
        private List<MediaInfo> mediaList;
        private Context context;
        private int resourceId;
        private boolean checkBoxVisible;
        private boolean canShowImage = true;
        private ThumbnailHelper helper;
        /**
         * Folder id recorded with each list passed to setDataSet; -100 until the first list
         * arrives.
         */
        private int bucketId = -100;

        public MediaListAdapter(Context context, int resourceId, ThumbnailHelper helper) {
            // The layout id goes to the field instead of the superclass, because getView inflates
            // views itself.
            super(context, 0);
            this.context = context;
            this.resourceId = resourceId;
            this.checkBoxVisible = true;
            this.helper = helper;
        }

        public boolean isCanShowImage() {
            return canShowImage;
        }

        public void setCanShowImage(boolean canShowImage) {
            this.canShowImage = canShowImage;
        }

        public void setCheckBoxVisible(boolean checkBoxVisible) {
            this.checkBoxVisible = checkBoxVisible;
        }

        @Override
        public int getCount() {
            return mediaList != null ? mediaList.size() : 0;
        }

        @Override
        public MediaInfo getItem(int position) {
            // Out-of-range positions, and every position when no list is set, return null instead
            // of throwing.
            if (position < 0 || position >= getCount()) {
                return null;
            }

            return mediaList.get(position);
        }

        @Override
        public int getPosition(MediaInfo item) {
            return mediaList != null ? mediaList.indexOf(item) : -1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Keeps a reference to the given list rather than a copy, and redraws the grid.
         */
        public void setDataSet(List<MediaInfo> albumsList, int bucketId) {
            mediaList = albumsList;
            this.bucketId = bucketId;
            notifyDataSetChanged();
        }

        public List<MediaInfo> getDataSet() {
            return mediaList;
        }

        /**
         * Empties the held list in place and drops the reference, so anyone else holding that list
         * sees it emptied.
         */
        @Override
        public void clear() {
            if (mediaList != null) {
                recycle();
                mediaList.clear();
                mediaList = null;
            }
            super.clear();
        }

        private void recycle() {

        }

        /**
         * Reuses cells through the AlbumsItem holder. Video cells show duration and size,
         * thumbnails come from the cache or load async over a placeholder, and selection marks
         * follow selectedAdapter.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaInfo media = getItem(position);
            AlbumsItem itemHolder;
            if (convertView == null) {
                // The holder is created only with a new cell; recycled cells reuse the one stored
                // in their tag.
                convertView = LayoutInflater.from(context).inflate(resourceId, null);

                itemHolder = new AlbumsItem();
                itemHolder.contentIV = (ImageView) convertView.findViewById(R.id.albums_media_thumb);
                itemHolder.videoInfoLy = (RelativeLayout) convertView.findViewById(R.id.video_info_panel_layout);
                itemHolder.timeDurationTv = (TextView)convertView.findViewById(R.id.video_time_duration_tv);
                itemHolder.sizeInfoTv = (TextView)convertView.findViewById(R.id.video_size_tv);
                itemHolder.selectBox = (CheckBox) convertView.findViewById(R.id.albums_media_box);
                itemHolder.selectedMask = (View) convertView.findViewById(R.id.albums_selected_mask);

                convertView.setTag(itemHolder);
            } else {
                itemHolder = (AlbumsItem)convertView.getTag();
            }
            int maskVisibility;
            // The video panel and size label show only for videos and are hidden again when a
            // recycled cell shows an image.
            if (media.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                maskVisibility = View.VISIBLE;
            } else {
                maskVisibility = View.GONE;
            }
            itemHolder.videoInfoLy.setVisibility(maskVisibility);
            itemHolder.sizeInfoTv.setVisibility(maskVisibility);
            if (media.data != null) {
                String mediaPath = media.data;
                if (media.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    itemHolder.timeDurationTv.setText(DateUtil.getDurationTime(media.duration, false));
                    itemHolder.sizeInfoTv.setText(StringUtil.getFileLength(media.size));
                }
                if (mediaPath != null) {
                    // A cache hit sets the bitmap directly; a miss shows the placeholder first, so
                    // a recycled cell does not briefly keep the previous item's picture.
                    Bitmap bit = LocalBitmapLoader.getBitmapFromCache(mediaPath);
                    if (bit != null) {
                        itemHolder.contentIV.setImageBitmap(bit);
                        itemHolder.contentIV.setTag(media.data);
                    } else {
                        itemHolder.contentIV.setImageResource(R.drawable.albums_default_icon);
                        LocalBitmapLoader.setBitmap(AlbumsActivity.this, mediaPath, itemHolder.contentIV, R.drawable.albums_default_icon);
                    }
                }
            } else {
                itemHolder.contentIV.setImageResource(R.drawable.albums_default_icon);
            }
			// The box and mask show only on selected items and only in image mode.
			if (checkBoxVisible) {
                if (isItemSelected(media)) {
                    itemHolder.selectBox.setChecked(true);
					itemHolder.selectBox.setVisibility(View.VISIBLE);
                    itemHolder.selectedMask.setVisibility(View.VISIBLE);
                    if (isShowNum) {
                        itemHolder.selectBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_with_num_checkbox));
                        itemHolder.selectBox.setTextSize(14);
                        itemHolder.selectBox.setTextColor(getResources().getColor(R.color.white));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            itemHolder.selectBox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        // Shows the 1-based order in the selection; for example, the third item
                        // picked shows "3".
                        itemHolder.selectBox.setText("" + (getSelectedIndex(media) + 1));
                    }
				} else {
                    itemHolder.selectBox.setVisibility(View.GONE);
                    itemHolder.selectedMask.setVisibility(View.GONE);
				}
			} else {
                itemHolder.selectBox.setVisibility(View.GONE);
                itemHolder.selectedMask.setVisibility(View.GONE);
			}
            return convertView;
        }

        /**
         * Views of one grid cell, kept in the cell's tag so recycled cells skip findViewById.
         */
        class AlbumsItem {
            private ImageView contentIV;
            private RelativeLayout videoInfoLy;
            private TextView timeDurationTv;
            private TextView sizeInfoTv;
            private CheckBox selectBox;
            private View selectedMask;
        }

        /**
         * Adds or removes the item whose position is stored as an Integer in the check box tag.
         * When adding, it applies the count limit and refuses videos over 60 seconds, since
         * duration is kept in seconds.
         */
        private CheckBox.OnCheckedChangeListener checkListener = new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "onCheckedChanged, tag = %s, isChecked = %b", buttonView.getTag(), isChecked);
                Integer position = (Integer)buttonView.getTag();
                if (position != null) {
                    MediaInfo item = getItem(position);
                    if (item != null) {
                        if (isChecked) {
                            if (selectedAdapter.size() >= MAX_SELECTED_COUNT) {
                                PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_count_msg, MAX_SELECTED_COUNT),
                                        instance, true);
                            } else if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO &&
                                    item.duration > 60) { //视频时长不超过60秒
                                PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_duration_msg), instance, true);
                            } else {
                                selectedAdapter.add(item);
                            }
                        } else {
                            selectedAdapter.remove(item);
                        }
                        updateConfirmBtnText();
                    }
                }
            }
        };
    }

	/**媒体加载类**/
	class DataLoadTask extends AsyncTask<Integer, Void, ReturnMessage> {
		/**
		 * Progress dialog shown for the whole query, dismissed on both finish and cancel.
		 */
		private Dialog dialog;
		/**
		 * The column order fixes the cursor indexes 0 to 5 read in doInBackground; reordering
		 * either side breaks the mapping.
		 */
		private final String[] queryColumns = {
				BaseColumns._ID,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Files.FileColumns.SIZE,
				MediaStore.Files.FileColumns.DISPLAY_NAME,
				MediaStore.Files.FileColumns.DURATION,
				MediaStore.Files.FileColumns.DATA};
		/**
		 * Default filter: the chosen media type inside the chosen bucket.
		 */
		private String selection = String.format("%s = ? and %s = ?", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.BUCKET_ID);
		/**
		 * Field initializers run at construction, so these arguments hold the outer mediaType and
		 * bucketID from the moment the task is built.
		 */
		private String[] seletionArg = new String[] {String.valueOf(mediaType), String.valueOf(bucketID)};
		/**
		 * The limit is appended to the sort clause, so at most 1000 rows return, newest first.
		 */
		private String orderby = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC" + " limit 1000";

		/**
		 * Image unless a media type is passed to execute or only-video mode forces video.
		 */
		private int fileType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		private boolean isLoadVideo = false;

		public DataLoadTask(boolean isLoadVideo) {
			this.isLoadVideo = isLoadVideo;
		}

		/**
		 * Builds the filter for the current mode, queries MediaStore and turns each usable row
		 * into a MediaInfo. Code 0 carries the list, 158 means no cursor or no rows, and 159 means
		 * the query threw.
		 */
		@Override
		protected ReturnMessage doInBackground(Integer... params) {
			LogUtil.i(TAG, "dataLoadTask->background");
			// A folder tap passes its type here; the initial load passes nothing and keeps image.
			if (params != null && params.length != 0) {
				fileType = params[0].intValue();
			}
			if (isOnlyVideo) {
				fileType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
			}
			ReturnMessage rm = new ReturnMessage();
			if (instance == null) {
				rm.errorCode = -1;
			} else {
				// A video type replaces the bucket filter with an MP4-only filter across all
				// folders.
				if (fileType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
					selection = String.format("%s = ? and %s = ?", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE);
					seletionArg = new String[] {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), SUPPORT_VIDEO_FORMAT_MP4};
				}

				// In the all-media view the bucket filter is replaced again, unless only videos
				// are shown.
				if (bucketID == -1 && !isOnlyVideo) {
					if (isLoadVideo) {
						// AND binds before OR, so this reads as (video AND mp4) OR image: all MP4
						// videos plus all images.
						selection = String.format("%s = ? and %s = ? or %s = ?", MediaStore.Files.FileColumns.MEDIA_TYPE,
								MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE);
						seletionArg = new String[] {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), SUPPORT_VIDEO_FORMAT_MP4,
								String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
					} else {
						selection = String.format("%s = ?", MediaStore.Files.FileColumns.MEDIA_TYPE);
						seletionArg = new String[] {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
					}
				}
				Cursor cursor = null;
				try {
					cursor = instance.getContentResolver().query(mBaseUri, queryColumns, selection,
							seletionArg, orderby);
					List<MediaInfo> mediaList = new ArrayList<MediaInfo>();
					if (cursor != null && cursor.moveToFirst()) {
						do {
							MediaInfo media = new MediaInfo();
							media.id = cursor.getInt(0);
							media.mediaType = cursor.getInt(1);
							media.size = cursor.getLong(2);
							media.fileName = cursor.getString(3);
							// Stored duration is in milliseconds; integer division keeps whole
							// seconds, so 59999 becomes 59.
							media.duration = cursor.getInt(4)/1000;
							media.data = cursor.getString(5);
							if (media.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
								if (media.size <= 0 || media.duration <= 0) {
									// In a do-while, continue still jumps to moveToNext, so a
									// skipped row does not end the loop. Videos with no size or
									// duration are dropped.
									continue;
								}
							} else {
								File mediaFile = media.data != null ? new File(media.data) : null;
								// Images whose file is no longer on disk are dropped and logged.
								if (mediaFile == null || !mediaFile.exists()) {
									LogUtil.i(TAG, "media not exist: " + media.data);
									continue;
								}
							}

							mediaList.add(media);
						} while (cursor.moveToNext());
						// Closed here on success; the finally block closes the cursor on the other
						// paths.
						cursor.close();
						rm.errorCode = 0;
						rm.body = mediaList;
						LogUtil.i(TAG, "query media count: " + mediaList.size());
					} else {
						// A missing or empty cursor is reported as a failure code rather than as
						// an empty list.
						rm.errorCode = 158;
						LogUtil.w(TAG, "cursor is null or move to first fail, cursor = %s", cursor);
					}
				} catch (Exception e) {
					rm.errorCode = 159;
					LogUtil.e(TAG, "contentResolver exception: " + e);
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}

			return rm;
		}

		/**
		 * Closes the dialog, then shows the list or an error toast; on failure the previous grid
		 * content stays.
		 */
		@Override
		protected void onPostExecute(ReturnMessage result) {
			LogUtil.i(TAG, "dataloadTask->onPostExecute");
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (result.isSuccessFul()) {
				List<MediaInfo> mediaInfoList = (List<MediaInfo>)result.body;
				// A successful result with no usable rows means every row was filtered out; the
				// empty grid is still shown, with a toast.
				if (mediaInfoList.size() == 0) {
					PromptUtil.showToastMessage(getString(R.string.chat_albums_invalid_picture), instance, true);
				}
				showDataSet(mediaInfoList);
			} else {
				LogUtil.e(TAG, "dataloadTask->onPostExecute->error resultCode = %d", result.errorCode);
				PromptUtil.showToastMessage(getString(R.string.chat_albums_empty_msg), instance, true);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled(ReturnMessage rm) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			super.onCancelled();
		}

		/**
		 * Runs on the main thread before the query, so the dialog is up while doInBackground
		 * works.
		 */
		@Override
		protected void onPreExecute() {
			dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
		}
	}

	/**
	 * Builds the folder list: one entry per bucket for the chosen media type, plus, when videos
	 * are loaded, one MP4 entry, then sorts them.
	 */
	class LoadAlbumTask extends AsyncTask<Void, Object, ReturnMessage> {
		private final Uri mBaseUri = MediaStore.Files.getContentUri("external");
		private final String[] PROJECTION_BUCKET = {
				MediaStore.Files.FileColumns.BUCKET_ID,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Files.FileColumns.DATA,
				BaseColumns._ID,
				"count(_id)"};
		/**
		 * The text after the placeholder closes the where clause and groups rows by the first
		 * projected column, bucket_id, so count(_id) gives per-folder totals; only one placeholder
		 * is used, filled with mediaType.
		 */
		private String BUCKET_GROUP_BY = String.format("%s = ?", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) + ") GROUP BY ("+1;
		/**
		 * Within the query, folders with the newest item come first.
		 */
		private final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

		LoadAlbumTask() {
		}

		@Override
		protected ReturnMessage doInBackground(Void... params) {
			ReturnMessage rm = new ReturnMessage();
			if (instance == null) {
				rm.errorCode = -1;
			} else {
				List<AlbumsMediaInfo> albumsList = new ArrayList<AlbumsMediaInfo>();
				// The single argument is the activity's mediaType, so the folders follow the type
				// from the launch intent.
				Cursor cursor = instance.getContentResolver().query(mBaseUri, PROJECTION_BUCKET,
						BUCKET_GROUP_BY, new String[] {String.valueOf(mediaType)}, BUCKET_ORDER_BY);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						AlbumsMediaInfo albums = new AlbumsMediaInfo();
						albums.albumsId = cursor.getInt(0);
						albums.albumsType = cursor.getInt(1);
						albums.albumsName = cursor.getString(2);
						albums.data = cursor.getString(3);
						albums.id = cursor.getInt(4);
						albums.count = cursor.getInt(5);
						// Folders with no items are left out of the list.
						if (albums.count > 0) {
							albumsList.add(albums);
						}
					} while (cursor.moveToNext());
					// Success means at least one row; with no row, the error code stops the whole
					// list, video entry included, from reaching the adapter.
					rm.errorCode = 0;
				} else {
					rm.errorCode = 158;
					LogUtil.e(TAG, "cursor is null or move to first fail, cursor = %s", cursor);
				}
				if (cursor != null) {
					cursor.close();
				}

				if (isLoadVideo) {
					List<AlbumsMediaInfo> videoAlbums = traverseVideoFolder();
					albumsList.addAll(videoAlbums);

				}
				// Collections.sort is stable, so this places the camera, MEDIA100 and download
				// folders first, in that order, then video folders, and keeps the query order
				// among the rest.
				Collections.sort(albumsList, new Comparator<AlbumsMediaInfo>() {
					@Override
					public int compare(AlbumsMediaInfo lhs, AlbumsMediaInfo rhs) {
						int result = -1;
						if (lhs.albumsId == Constants.CAMERA_BUCKET_ID) {
							result = -1;
						} else if (rhs.albumsId == Constants.CAMERA_BUCKET_ID) {
							result = 1;
						} else if (lhs.albumsId == Constants.MEDIA100_BUCKET_ID) {
							result = -1;
						} else if (rhs.albumsId == Constants.MEDIA100_BUCKET_ID) {
							result = 1;
						} else if (lhs.albumsId == Constants.DOWNLOAD_BUCKET_ID) {
							result = -1;
						} else if (rhs.albumsId == Constants.DOWNLOAD_BUCKET_ID) {
							result = 1;
						} else {
							if (lhs.albumsType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
								result = -1;
							} else if (rhs.albumsType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
								result = 1;
							} else {
								result = 0;
							}
						}
						return result;
					}
				});
				rm.body = albumsList;
			}

			return rm;
		}

		/**
		 * With no grouping in this query, the aggregate count(_id) collapses all MP4 rows into
		 * one, so the result holds at most one entry, named by the video title string.
		 */
		private List<AlbumsMediaInfo> traverseVideoFolder() {
			final String[] VIDEO_PROJECTION = {
					MediaStore.Files.FileColumns.BUCKET_ID,
					MediaStore.Files.FileColumns.DATA,
					BaseColumns._ID,
					"count(_id)"};	 
			String selection = String.format("%s = ?", MediaStore.Files.FileColumns.MIME_TYPE);
			Cursor videoCursor = instance.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					VIDEO_PROJECTION, selection, new String[] {SUPPORT_VIDEO_FORMAT_MP4}, null);
			List<AlbumsMediaInfo> videoAlbumList = new ArrayList<AlbumsMediaInfo>();
			if (videoCursor != null && videoCursor.moveToFirst()) {
				do {
					AlbumsMediaInfo videoAlbum = new AlbumsMediaInfo();
					// Stored as the row's bucket id plus one; albumClickLister compares this value
					// with bucketID when the entry is tapped.
					videoAlbum.albumsId = videoCursor.getInt(0) + 1;
					videoAlbum.data = videoCursor.getString(1);
					videoAlbum.id = videoCursor.getInt(2);
					videoAlbum.count = videoCursor.getInt(3);
					videoAlbum.albumsName = getString(R.string.chat_mediaview_video_title);
					videoAlbum.albumsType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
					if (videoAlbum.count > 0) { // 过滤掉视频数量为0的相册
						videoAlbumList.add(videoAlbum);
					}
				} while (videoCursor.moveToNext());
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
			return videoAlbumList;
		}

		/**
		 * Hands the list to the folder adapter; on failure the panel keeps its earlier content.
		 */
		@Override
		protected void onPostExecute(ReturnMessage result) {
			if (result.isSuccessFul()) {
				setAlbumData((List<AlbumsMediaInfo>)result.body);
			} else {
				LogUtil.e(TAG, "dataloadTask->onPostExecute->error resultCode = %d", result.errorCode);

			}
		}

	}

	/**
	 * Keeps the list in the field too, since the folder click handler reads items back through the
	 * adapter.
	 */
	private void setAlbumData(List<AlbumsMediaInfo> data) {
		albumsSet = data;
		if (albumAdapter != null) {
			albumAdapter.setData(albumsSet);
		}
	}
	
	/**
	 * Handles three returns: the selection preview, the camera, and the result under request code
	 * 5 that carries a MediaContent or a retake request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PHOTO_PREVIEW_CODE:
			// Group-send preview can ask to send straight away, which runs the same confirm path
			// as the Send button.
			if (resultCode == 111 && imageForWhat instanceof ImageForGroupSend) {
				doNexStep();
			} else if (resultCode == Activity.RESULT_OK && data != null) {
                int actionVal = data.getIntExtra(PicturePickenActionName, -1);
                // DEFAULT means the preview only edited the selection, so it is read back from the
                // app cache and replaces the strip's data.
                if (actionVal == PicturePickenAction.DEFAULT.getValue()) {
                    @SuppressWarnings("unchecked")
                    List<MediaInfo> mediaList = (List<MediaInfo>)MyApplication.getInstance().pullFromCache("extra_preview_selected_medialist");
                    selectedAdapter.setData(mediaList);
		        } else {
                    // In compressed mode the preview's full returned list is compressed here, and
                    // the result is built the same way as in setAndFinish.
                    if (mediaSizeType != null && mediaSizeType.equals(MediaSizeType.COMPRESSED)) {
                        List<MediaInfo> mediaInfos = (ArrayList<MediaInfo>)data.getSerializableExtra("extra_preview_all_medialist");
                        if (mediaInfos != null) {
                            CopyOnWriteArrayList<MediaInfo> infos = new CopyOnWriteArrayList<MediaInfo>(mediaInfos);
                            new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_MEDIAINFO,
                                    new OnTaskFinishListener<ReturnMessage>() {
                                        @Override
                                        public void onFinish(ReturnMessage result) {
                                            if (result.isSuccessFul()) {
                                                Intent intent = new Intent();
                                                @SuppressWarnings("unchecked")
                                                ArrayList<MediaContent> mediaList = (ArrayList<MediaContent>) result.body;
                                                if (mediaList != null && mediaList.size() > 0) {
                                                    String[] data = new String[mediaList.size()];
                                                    int index = 0;
                                                    for (MediaContent content : mediaList) {
                                                        data[index++] = content.media_down_url;
                                                    }
                                                    intent.putExtra(PicturePickenData, data);
                                                    intent.putExtra(PicturePickenMediaContent, mediaList);
                                                }
                                                setResult(Activity.RESULT_OK, intent);
                                                finish();
                                            }
                                        }
                                    }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, infos);
                        } else {
                            // Returns without calling super when the preview returned no list.
                            return;
                        }
                    } else {
                        // Uncompressed mode passes the preview's path array straight back to the
                        // caller.
                        String[] fileArray = data.getStringArrayExtra(PicturePickenData);
                        setAndFinish(fileArray);
                    }
                }
            }
			break;
		case REQUESTCODE_IMAGE_FROM_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				// Nothing happens unless the photo file really exists.
				if (!TextUtils.isEmpty(curShootFileName) && FileUtil.fileExists(curShootFileName)) {
					if (imageForWhat instanceof ImageForAvatar) {//是头像
						Intent intent = new Intent();
						intent.putExtra("extra_file_name", curShootFileName);
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						previewTakenPhoto();
					}
				}
			} else {
				// When the page was opened only to take a photo, a cancelled camera closes it as
				// cancelled.
				if (requestAction.equals(PicturePickenAction.TAKE_IMG)) {//否则取消拍摄
					cancelAndFinish();
				}
			}
			break;
		case 5:
			if (resultCode == Activity.RESULT_OK) {
				// A null MediaContent counts as cancellation and closes the page in picking modes.
				final MediaContent content = (MediaContent) data.getSerializableExtra("extra_media_content");
				if (content != null) {
					if (requestAction.equals(PicturePickenAction.TAKE_IMG) || requestAction.equals(PicturePickenAction.CHOOSE_IMG)) {
						setAndFinish(new String[]{content.getMedia_down_url()});
					} else {
						// The send to the chat room is posted 300 ms later instead of running
						// inline.
						TimerUtil.execute(new Runnable() {
							@Override
							public void run() {
								sendMediaMsg(content);
							}
						}, 300);
					}
				} else {
					//取消时
					if (requestAction.equals(PicturePickenAction.TAKE_IMG) || requestAction.equals(PicturePickenAction.CHOOSE_IMG)) {
						cancelAndFinish();
					}
					LogUtil.e(TAG, "onActivityResult->preview image: content is null");
				}
			} else if (resultCode == 1) { // 预览重拍
				LogUtil.i(TAG, "onActviityResult->preview image: retake");
				shootImage();
			} else if (resultCode == Activity.RESULT_CANCELED) { // 预览取消
				LogUtil.i(TAG, "onActviityResult->preview image: canceled");
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Avatar photos go to cropping; others go to preview.
	 */
	private void previewTakenPhoto() {
		if (imageForWhat instanceof ImageForAvatar) {
			ImageUtil.doCropPhoto(this, curShootFileName);//裁剪图片
		} else {
			ImageUtil.doPreviewPhone(this, curShootFileName);
		}
	}

	/**
	 * Shows an alert and returns false when no SD card is present.
	 */
	private boolean hasSdcard() {
		boolean hasCard = false;
		if (!DeviceUtil.hasSDCard()) {
			LogUtil.w(TAG, "hasSdcard->sdcard not found");
			PromptUtil.showAlertMessage(null, instance.getString(R.string.common_sdcard_notfound_msg), instance);
		} else {
			hasCard = true;
		}
		return hasCard;
	}

	/**
	 * Opens the camera to write a new JPEG with a random UUID name in the temp directory; it stops
	 * at an alert when there is no card or no camera permission.
	 */
	public void shootImage() {
		LogUtil.i(TAG, "shootImage");
		if (hasSdcard()) {
			curShootFileName = com.sellelor.uc.base.common.Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
			boolean hasPermesion = DeviceUtil.checkDeviceCameraPermission();
			if (!hasPermesion) {
				PromptUtil.showAlertMessage(getString(R.string.no_camera_permission_prompt),
						getString(R.string.no_camera_open_permission_operation_tip), instance);
			} else {
				ImageUtil.takePhoto(this, curShootFileName);
			}
		}
	}

	/**
	 * Opens the chat room with a one-item MediaContent list and the saved session, then closes
	 * this page.
	 */
	public void sendMediaMsg(final MediaContent content) {
		ArrayList<MediaContent> mediaList = new ArrayList<MediaContent>();
		mediaList.add(content);
		Intent intent = new Intent(this, ChatRoomActivity.class);
		intent.putExtra("extra_media_content_list", mediaList);
		// CLEAR_TOP brings an existing chat room to the front instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		IntentUtil.setIntentSession(intent, chatSession, 1);
		startActivity(intent);
		finish();
	}

	/**
	 * Toggles the folder panel with an arrow animation. When opening, it makes sure the "all
	 * photos" summary sits at the top of the list.
	 */
	private void showAlbums() {
		if (folderShowing) {
			folderView.setVisibility(View.GONE);
			AnimationUtil.startCommonSettingAnimation(instance, folderBtn, R.anim.share_iv_down);
		} else {
			AnimationUtil.startCommonSettingAnimation(instance, folderBtn, R.anim.share_iv_up);
			// With no adapter, or an empty all-media grid, the panel stays closed; the up
			// animation has already started but folderShowing is not flipped.
			if (adapter == null || (bucketID == -1 && adapter.getCount() <= 0)) {
				return;
			} 
			MediaInfo fItem = adapter.getItem(0);
			// Built once from the first grid item and the grid's count, so later loads do not
			// update it.
			if (summaryInfo == null && fItem != null) {
				summaryInfo = new AlbumsMediaInfo();
				summaryInfo.albumsName = instance.getString(R.string.chat_all_photo_title);
				summaryInfo.albumsId = -1;
				summaryInfo.count = adapter.getCount();
				summaryInfo.albumsType = fItem.mediaType;
				summaryInfo.id = fItem.id;
				summaryInfo.data = fItem.data;
			}
			if (albumAdapter != null) {
                albumAdapter.setFirstItem(summaryInfo);
            }

			folderView.setVisibility(View.VISIBLE);			
		}
        folderShowing = !folderShowing;
	}

	@Override
	protected void onRestart() {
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

	/**
	 * Overridden with an empty body, so nothing from the base implementation runs for this page.
	 */
	@Override
	protected void setStatusBarBg(Activity activity) {
	}

    /**
     * Reads the limit, the size mode and the requested action from the intent. It returns true
     * only for TAKE_IMG, after opening the camera.
     */
    private boolean initAction(Intent intent) {
        boolean hasShoot = false;
        int actionVal = intent.getIntExtra(PicturePickenActionName, -1);
        // The caller can raise or lower the selection limit; 9 is used when the extra is absent.
        MAX_SELECTED_COUNT = intent.getIntExtra("extra_media_count", 9);
        // A missing extra gives 0, which maps to ORIGINAL.
        mediaSizeType = MediaSizeType.buildType(intent.getIntExtra("extra_media_size_type", 0));
        if (actionVal != -1) {
            requestAction = PicturePickenAction.buildAction(actionVal);
        }

        // The null check covers an unknown action value, which buildAction returns as null.
        if (requestAction != null && requestAction.equals(PicturePickenAction.TAKE_IMG)) {
            shootImage();
            hasShoot = true;
        }
        return hasShoot;
    }

    /**
     * 取消并结束页面，回调一般不需要处理
     */
    private void cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * 结束页面，回调一般需要保存选中图片
     */
    private void setAndFinish() {
        // Compressed mode returns download URLs and MediaContent; the page closes only if
        // compression succeeds.
        if (mediaSizeType != null && mediaSizeType.equals(MediaSizeType.COMPRESSED)) { //需压缩
            Object mediaObject[] = selectedAdapter.getDataSet().toArray();
            List<MediaInfo> copyOnWriteMediaList = new CopyOnWriteArrayList(mediaObject);
            new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_MEDIAINFO, new OnTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result) {
                    if (result.isSuccessFul()) {
                        Intent intent = new Intent();
                        @SuppressWarnings("unchecked")
                        ArrayList<MediaContent> mediaList = (ArrayList<MediaContent>) result.body;
                        if (mediaList != null && mediaList.size() > 0) {
                            String[] data = new String[mediaList.size()];
                            int index = 0;
                            for (MediaContent content : mediaList) {
                                data[index++] = content.media_down_url;
                            }
                            intent.putExtra(PicturePickenData, data);
                            intent.putExtra(PicturePickenMediaContent, mediaList);
                        }
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, copyOnWriteMediaList);
        } else { //不压缩
            // Uncompressed mode returns local file paths; an empty selection still returns
            // RESULT_OK, but with no data extra.
            Intent intent = new Intent();
            List<MediaInfo> list = selectedAdapter.getDataSet();
            if (list != null && list.size() > 0) {
                String[] data = new String[list.size()];
                int index = 0;
                for (MediaInfo info : list) {
                    data[index++] = info.data;
                }
                intent.putExtra(PicturePickenData, data);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Returns the given array as it is, which may be null, with RESULT_OK.
     */
    private void setAndFinish(String[] data) {
        Intent intent = new Intent();
        intent.putExtra(PicturePickenData, data);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode,event);
    }

    @Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}
}
