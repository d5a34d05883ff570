/*
 * Shows a swipeable full-screen gallery of media items and lets the user check or uncheck each
 * one, with a cap on how many can be picked and a duration limit for videos, then hands the picks
 * back to the caller or converts them and delivers them. processExtra builds two lists from intent
 * extras and MemoryCache: allMediaList, which the pager pages over, and selectedMediaList, which
 * the checkbox edits. Paging syncs the checkbox and the "n/total" title, and checking updates the
 * selection and the send-button count. On send, the selection is either pushed back into
 * MemoryCache with RESULT_OK or run through MediaConvertTask to selectForWhat.onFinish; back
 * pushes it too, with RESULT_CANCELED.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.base.local.MemoryCache;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.touchgallery.GalleryWidget.BasePagerAdapter;
import com.sellelor.base.touchgallery.GalleryWidget.FilePagerAdapter;
import com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.listener.OnTaskFinishListener;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 图片预览选择界面
 *
 */
@NBSInstrumented
public class ImageSelectPreviewActivity extends BaseSlideActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = ImageSelectPreviewActivity.class.getSimpleName();
	public NBSTraceUnit _nbs_trace;
	Context instance;

	/**
	 * Page index to open on, read from the intent and used only by initData.
	 */
	int curPosition;
	/**
	 * 0 pages over a cached list with nothing preselected, 1 pages over the caller's selection
	 * with every item selected, and any other value shows the single file at extra_file_path,
	 * selected.
	 */
	int previewType;
	/**
	 * At send time this decides whether results return through setResult and MemoryCache or
	 * through its own onFinish after conversion.
	 */
	private SelectForWhat selectForWhat;
	private int maxSelectCount;
	/**
	 * Compared directly with MediaInfo.duration for videos, so both must use the same unit.
	 */
	private int maxDuration;

	/**
	 * Membership tests on these lists use MediaInfo.equals, which compares only id;
	 * selectedMediaList is also passed to MediaConvertTask, which runs on a background pool.
	 */
	List<MediaInfo> allMediaList;
	List<MediaInfo> selectedMediaList;

	View actionBar;
	TextView titleTV;
	ImageView backBtn;
	CheckBox selectBox;
	Button sendBtn;
	ImageView videoMaskIV;
	GalleryViewPager viewPager;

	/** 顶部层与底部层 */
	private View topBar, bottomBar;
	/** 控制层显示状态, 默认显示 */
	private boolean showControlBar = true;

	FilePagerAdapter<MediaInfo> pagerAdapter;

	/**
	 * The setup order matters: initListener needs the views from initView and the allMediaList
	 * from processExtra, and initData needs the adapter that initListener creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.im_albums_media_preview);

		this.instance = this;

		processExtra();
		initView();
		initListener();
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void processExtra()
	{
		// If extras are absent, the type defaults to 1, the duration limit to 60 and the count
		// limit to 8.
		this.previewType = getIntent().getIntExtra("extra_image_preview_type", 1);
		this.maxDuration = getIntent().getIntExtra("extra_media_max_duration", 60);
		this.maxSelectCount = getIntent().getIntExtra("extra_media_max_count", 8);

		this.curPosition = getIntent().getIntExtra("extra_preview_clicked_position", 0);
		this.selectForWhat = (SelectForWhat)getIntent().getSerializableExtra("extra_select_for_what");
		//all list存放所有左右滑动显示的media信息，而selected list存放被选中的media信息
		if (this.previewType == 0)
		{
			// This type pulls only allMediaList; selectedMediaList starts empty.
			this.allMediaList = (List<MediaInfo>)MemoryCache.instance().pull("extra_preview_all_medialist");
			this.selectedMediaList = new CopyOnWriteArrayList<MediaInfo>();
		}
		else if (this.previewType == 1)
		{
			// allMediaList is a separate copy, so unchecking keeps the item pageable; with three
			// cached items, unchecking the second leaves 3 pages and a selection of 2.
			List<MediaInfo> originMediaList = (List<MediaInfo>)MemoryCache.instance().pull("extra_preview_selected_medialist");
			this.selectedMediaList = new CopyOnWriteArrayList<MediaInfo>(originMediaList);
			this.allMediaList = new ArrayList<MediaInfo>(this.selectedMediaList);
		}
		else
		{
			// The item built here has only its path set, so its id stays 0, which is what equals
			// compares.
			String photoPath = getIntent().getStringExtra("extra_file_path");
			MediaInfo info = new MediaInfo();
			info.data = photoPath;
			this.selectedMediaList = new CopyOnWriteArrayList<MediaInfo>();
			this.selectedMediaList.add(info);
			this.allMediaList = new ArrayList<MediaInfo>(this.selectedMediaList);
		}
	}

	private void initView()
	{
		this.viewPager = (GalleryViewPager)findViewById(R.id.albums_gallery_view);
		this.actionBar = findViewById(R.id.common_top_bar);
		this.titleTV = (TextView)findViewById(R.id.common_title_tv);
		this.backBtn = (ImageView)findViewById(R.id.common_back_btn);
		this.selectBox = (CheckBox)findViewById(R.id.media_select_box);
		// 发送按钮
		this.sendBtn = (Button)findViewById(R.id.common_select_confirm_btn);

		this.videoMaskIV = (ImageView)findViewById(R.id.albums_video_mask);

		// These two bars are what showControlBar hides and shows.
		this.topBar = findViewById(R.id.common_action_bar);
		this.bottomBar = findViewById(R.id.common_bottom_bar);
	}

	private void initListener()
	{
		this.backBtn.setOnClickListener(this);
		this.sendBtn.setOnClickListener(this);
		this.selectBox.setOnCheckedChangeListener(this);

		// Each page takes its file path from data and its display kind from mediaType.
		this.pagerAdapter = new FilePagerAdapter<MediaInfo>(this, this.allMediaList) {
			@Override
			public String getMediaPathOrUrl(MediaInfo t)
			{
				return t.data;
			}

			@Override
			public int getMediaType(MediaInfo t)
			{
				return t.mediaType;
			}
		};

		this.pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
			@Override
			public void onItemChange(int currentPosition)
			{
				// setChecked fires onCheckedChanged only when the state flips, and that handler
				// adds only absent items and removing an absent one does nothing, so syncing the
				// box never changes the selection.
				if (currentPosition < allMediaList.size())
				{
					MediaInfo mediaInfo = allMediaList.get(currentPosition);
					if (mediaInfo != null && selectedMediaList.indexOf(mediaInfo) >= 0)
					{
						selectBox.setChecked(true);
					}
					else
					{
						selectBox.setChecked(false);
					}

					// For example, page index 0 of 5 items shows "1/5".
					titleTV.setText(String.format("%d/%d", currentPosition + 1, allMediaList.size()));
				}
			}
		});


		// The video preview gets all of this activity's extras, with extra_file_path replaced by
		// the current item's path; a position of -1 or one past the end is only logged.
		this.pagerAdapter.setOnPlayBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				NBSActionInstrumentation.onClickEventEnter(view, this);
				int curPosition = pagerAdapter.getCurrentPosition();
				if (curPosition >= 0 && curPosition < allMediaList.size())
				{
					MediaInfo curItem = allMediaList.get(curPosition);
					Intent intent = new Intent(instance, VideoPreviewActivity.class);
					Bundle bundle = getIntent().getExtras();
					if (bundle != null)
					{
						intent.putExtras(bundle);
					}
					intent.putExtra("extra_file_path", curItem.data);
					startActivity(intent);
				}
				else
				{
					LogUtil.w(TAG, "onClick->clickVideoMask->error curposition = %d", curPosition);
				}
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		this.pagerAdapter.setContentViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				NBSActionInstrumentation.onClickEventEnter(view, this);
				showControlBar();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
	}

	private void initData()
	{
		// Keeps up to three pages on each side of the current one alive.
		this.viewPager.setOffscreenPageLimit(3);
		this.viewPager.setAdapter(this.pagerAdapter);
		// Page 0 is already the pager's default, so only a later page needs to be set.
		if (this.curPosition > 0)
		{
			this.viewPager.setCurrentItem(this.curPosition);
		}
	}

	@Override
	public void onClick(View v)
	{
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int viewId = v.getId();
		if (viewId == R.id.common_back_btn)
		{
			onBackPressed();
		}
		else if (viewId == R.id.common_select_confirm_btn)
		{
			// The early return also ends the click trace, so every enter call stays paired with an
			// exit call.
			if (this.selectedMediaList.size() <= 0)
			{
				Toast.makeText(this.instance, getString(R.string.chat_albums_selectedmedia_null_msg), Toast.LENGTH_LONG)
						.show();
				NBSActionInstrumentation.onClickEventExit();
				return;
			}

			if (this.selectForWhat.isReturnForResult())
			{
				setSelectedResult();
			}
			else
			{
				returnCallBack();
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public void onBackPressed()
	{
		// The edited selection is pushed even on cancel, under the same key that type 1 reads
		// from, so the caller can pick up changes.
		MemoryCache.instance().push("extra_preview_selected_medialist", this.selectedMediaList);
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);

		super.onBackPressed();
	}

	/**
	 * Converts the current selection to BaseData on the shared pool with a progress popup; a
	 * failure is only logged here, because MediaConvertTask itself shows the toast or the no-space
	 * alert, and the activity stays open either way.
	 */
	private void returnCallBack()
	{
		new MediaConvertTask(instance, MediaConvertTask.DATA_TYPE_MEDIAINFO_LIST, new OnTaskFinishListener<ReturnData>() {
			@Override
			public void onFinish(ReturnData result)
			{
				if (!result.isSuccess())
				{
					LogUtil.e(TAG, "returnCallBack->invalid compress result: %d", result.getCode());
				}
				else
				{
					selectForWhat.onFinish(instance, getIntent().getExtras(), (List<BaseData>)result.getData());
				}
			}
		}, this.selectForWhat.isAutoCompress()).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, this.selectedMediaList);
	}

	@Override
	protected void onStart()
	{
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		// The send button title is refreshed on every start, including on return from the video
		// preview.
		int selectedCount = selectedMediaList != null ? selectedMediaList.size() : 0;
		setSendBtnTitle(selectedCount);

		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	/**
	 * Three picks, for example, show the send title followed by "(3)"; zero shows the bare title.
	 */
	private void setSendBtnTitle(int selectedCount)
	{
		/* 已选择的数量 */
		if (selectedCount > 0)
		{
			this.sendBtn.setText(String.format("%s(%d)", getString(R.string.common_send_btn_title), selectedCount));
		}
		else
		{
			this.sendBtn.setText(getString(R.string.common_send_btn_title));
		}
	}

	@Override
	protected void onDestroy()
	{
		LogUtil.i(TAG, "onDestroy");
		// Clears both hand-off keys so later screens do not read stale lists.
		MemoryCache.instance().remove("extra_preview_all_medialist");
		MemoryCache.instance().remove("extra_preview_selected_medialist");
		super.onDestroy();
	}

	@Override
	public boolean isLeftOnlySlidingFinishLayout()
	{
		return true;
	}

	/**
	 * 控制控制层的显示与隐藏
	 *
	 */
	private void showControlBar()
	{
		// INVISIBLE keeps the bars' layout space, so the pager does not resize when they toggle.
		if (showControlBar)
		{
			topBar.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
		}
		else
		{
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
		}
		showControlBar = !showControlBar;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		LogUtil.d(TAG, "onCheckedChanged->checked = %b", isChecked);
		int curPosition = this.pagerAdapter.getCurrentPosition();
		LogUtil.d(TAG, "onCheckedChanged->curPosition = %d", curPosition);
		// The selection is edited through the adapter's current page, not through any index stored
		// on the box.
		if (curPosition >= 0 && curPosition < this.allMediaList.size())
		{
			MediaInfo media = this.allMediaList.get(curPosition);
			if (isChecked)
			{
				if (!this.selectedMediaList.contains(media))
				{
					// Checking a ninth item when the limit is 8 shows the toast and resets the
					// box, which re-enters this method with false and makes removing the absent
					// item a no-op.
					if (this.selectedMediaList.size() >= this.maxSelectCount)
					{
						Toast.makeText(this.instance,
								getString(R.string.chat_mediaselect_max_count_msg, this.maxSelectCount),
								Toast.LENGTH_LONG).show();
						buttonView.setChecked(false);
					}
					else if (media.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
							&& media.duration > this.maxDuration)
					{
						Toast.makeText(this.instance, getString(R.string.chat_mediaselect_max_duration_msg),
								Toast.LENGTH_LONG).show();
						buttonView.setChecked(false);
					}
					else
					{
						this.selectedMediaList.add(media);
					}
				}
			}
			else
			{
				this.selectedMediaList.remove(media);
			}
			// The count is refreshed after every change, including rejected ones.
			setSendBtnTitle(this.selectedMediaList.size());
		}
	}

	private void setSelectedResult()
	{
		// The caller reads the picks from MemoryCache, so the result intent carries no data.
		MemoryCache.instance().push("extra_preview_selected_medialist", this.selectedMediaList);
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

    /**
     * This override and the lifecycle overrides after it only add tracing calls around the default
     * behavior.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());

        return super.onKeyDown(keyCode, event);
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

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
