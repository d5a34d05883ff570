/*
 * Shows the device's media from MediaStore in a grid, lets the user switch albums from a folder
 * list, collects picks into a horizontal selected bar and hands the selection back. onCreate wires
 * views and adapters in findView, then initData reads options from a SelectForWhat, restores a
 * saved grid list or starts DataLoadTask, and always starts LoadAlbumTask. Grid taps go through
 * selectMediaItem into selectedAdapter, and the grid adapter calls back into isItemSelected to
 * draw check state. Preview hands the selection over through MemoryCache under one shared key and
 * pulls it back in onActivityResult. Confirming runs MediaConvertTask, then either finishes with a
 * result intent or delegates to selectForWhat.onFinish.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.LocalBitmapLoader;
import com.sellelor.base.local.MemoryCache;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.AnimationUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.HorizontalListView;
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
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own listener for button clicks, grid taps and scrolling of both lists,
 * renders the selected bar's thumbnails through onItemShow, and answers the grid adapter's
 * selection queries.
 */
@NBSInstrumented
public class AlbumsActivity extends BaseSlideActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, CheckedImgAdapter.OnItemShowListener<MediaInfo>,
        MediaListAdapter.IMediaSelectedListener {

    private static final String TAG = AlbumsActivity.class.getSimpleName();
    /**
     * 缓存dataset的键
     */
    private static final String EXTRA_DATASET = "media_dataset";
    /**
     * The Files table covers images and videos together; setFolderName queries it by bucket id.
     */
    private static final Uri mBaseUri = MediaStore.Files.getContentUri("external");
    /**
     * 是否加载视频
     */
    private boolean isLoadVideo = true;
    /**
     * 文件夹是否显示
     */
    private boolean folderShowing = false;
    /**
     * Always this activity; DataLoadTask casts it back to Activity to show the progress dialog.
     */
    private Context instance;
    private ImageView backBtn;
    private TextView titleTV, selectTv;
    private Button previewBtn;
    private ImageButton folderBtn;
    private View bottomBar, folderView, blank;
    private GridView mediaGV;
    private ListView albumsListView;
    private Button selectConfirmBtn;
    private MediaListAdapter adapter; // 媒体文件adapter
    private PhotoAlbumAdapter albumAdapter;// 媒体文件夹adapter
    private CheckedImgAdapter<MediaInfo> selectedAdapter; // 已选择列表的adapter
    private HorizontalListView selectedBar; // 已选择列表
    private ThumbnailHelper mThumbnailHelper; // 缩略图加载类
    /**
     * -1 means the all-media view. DataLoadTask reads this field when its background work runs, so
     * it must be set before a load starts.
     */
    private int bucketID; // 相册的ID
    private int mediaType; // 媒体文件类型
    /**
     * Taken from SelectForWhat; selectMediaItem refuses new picks once the selected bar holds this
     * many.
     */
    private int maxSelectCount;// 最大选择数
    /**
     * Null until LoadAlbumTask finishes, so findView hands PhotoAlbumAdapter a null list at first.
     */
    private List<AlbumsMediaInfo> albumsSet;
    /**
     * Synthetic "all" entry for the folder list, built once from the first grid item in
     * updateFolderShowing and reused after that.
     */
    private AlbumsMediaInfo albumsInfo;
    /**
     * A progress-dialog display deferred until the window has focus. onWindowFocusChanged runs it
     * once, and DataLoadTask clears it on finish or cancel so a late focus cannot open a dialog
     * after loading is over.
     */
    private Runnable uiTask;
    private SelectForWhat selectForWhat;

    /**
     * Reloads the grid only when a different album is tapped. bucketID is assigned before the task
     * starts because the background query reads it.
     */
    private AdapterView.OnItemClickListener albumClickLister = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            NBSActionInstrumentation.onItemClickEnter(view, position, this);
            AlbumsMediaInfo info = (AlbumsMediaInfo) albumAdapter.getItem(position);
            if (bucketID != info.albumsId) {
                bucketID = info.albumsId;
                titleTV.setText(info.albumsName);
                // The album's type is passed as the task parameter and replaces DataLoadTask's
                // default media type of 1.
                new DataLoadTask(isLoadVideo).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, info.albumsType);
            }
            // The folder list is open when it can be tapped, so this toggle closes it whether or
            // not the album changed.
            updateFolderShowing();
            NBSActionInstrumentation.onItemClickExit();
        }
    };
    public NBSTraceUnit _nbs_trace;

    /**
     * Order matters: the layout must be set before findView looks up views, mThumbnailHelper must
     * exist before findView hands it to the adapters, and initData needs the views and adapters
     * that findView creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.im_albums_media_list);

        mThumbnailHelper = new ThumbnailHelper(this);

        // 查找view
        findView();

        // 设置并读取数据
        initData(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Besides looking up views, creates the grid, selected-bar and album adapters and attaches
     * every listener.
     */
    private void findView() {
        bottomBar = findViewById(R.id.common_bottom_bar);
        mediaGV = (GridView) findViewById(R.id.albums_media_list);
        albumsListView = (ListView) findViewById(R.id.album_listView);
        folderView = findViewById(R.id.albums_folder_view);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setOnClickListener(this);
        selectTv = (TextView) findViewById(R.id.common_select_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        selectedBar = (HorizontalListView) findViewById(R.id.common_select_bar);
        selectConfirmBtn = (Button) findViewById(R.id.common_select_confirm_btn);
        previewBtn = (Button) findViewById(R.id.common_preview_btn);

        backBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        selectConfirmBtn.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        folderBtn = (ImageButton) findViewById(R.id.show_setting_btn);
        folderBtn.setOnClickListener(this);

        blank = findViewById(R.id.blank_listView);
        blank.setOnClickListener(this);

        // Passing this as IMediaSelectedListener lets the grid adapter ask isItemSelected for each
        // cell's check state.
        adapter = new MediaListAdapter(instance, R.layout.im_albums_media_item, mThumbnailHelper, this);

        // Starts empty; passing this as the show listener routes each selected-bar thumbnail
        // through onItemShow.
        selectedAdapter = new CheckedImgAdapter<MediaInfo>(instance, new ArrayList<MediaInfo>(), this);

        selectedBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // 从已选择Gallery中移除当前文件
                MediaInfo item = (MediaInfo) selectedAdapter.remove(position);
                // The grid and the count are refreshed only when the remove call returns an item.
                if (item != null) {
                    // 更新媒体文件列表
                    adapter.notifyDataSetChanged();
                    // 更新已选择文件数显示
                    updateConfirmBtnText();
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        mediaGV.setAdapter(adapter);
        mediaGV.setOnItemClickListener(this);
        // The same scroll listener is registered on both lists, so scrolling either one pauses or
        // resumes image loading in both adapters.
        mediaGV.setOnScrollListener(this);

        albumAdapter = new PhotoAlbumAdapter(instance, albumsSet, mThumbnailHelper);
        albumsListView.setAdapter(albumAdapter);
        albumsListView.setOnItemClickListener(albumClickLister);
        albumsListView.setOnScrollListener(this);
    }

    /**
     * Defaults when extras are absent: media type 1 and bucket -1, the all-media view.
     */
    private void initData(Bundle savedInstanceState) {
        LogUtil.i(TAG, "initData");
        mediaType = getIntent().getIntExtra("extra_media_type", 1);
        bucketID = getIntent().getIntExtra("extra_albums_bucketid", -1);

        if (getIntent().hasExtra("extra_select_for_what")) { // 对于选择媒体文件的用意
            selectForWhat = (SelectForWhat) getIntent().getSerializableExtra("extra_select_for_what");
        } else {
            // Without the extra, a default SelectForWhat supplies video loading, max count,
            // single-select and bottom-bar settings.
            selectForWhat = new SelectForWhat();
        }

        // LoadAlbumTask reads this field when it decides whether to append video folders.
        isLoadVideo = selectForWhat.isLoadVideo();
        maxSelectCount = selectForWhat.getMaxCount();

        // 底部预览和确定发送操作的显示
        if (selectForWhat.isShowBottomBar()) {
            if (TxtUtil.isEmpty(selectForWhat.getConfirmSelectBtnText())) {
                selectConfirmBtn.setText(getString(R.string.common_send_btn_title));
            } else {
                selectConfirmBtn.setText(selectForWhat.getConfirmSelectBtnText());
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        // 文件夹显示名称
        setFolderName();

        // 对于单选模式，没有当前页的复选框
        adapter.setCheckBoxVisible(!selectForWhat.isSingleSelect());

        // A restored list is shown without a new query, but the album list below is still reloaded
        // in both cases.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_DATASET)) {

            showDataSet((List<MediaInfo>) savedInstanceState.get(EXTRA_DATASET));
        } else {

            // It runs with no parameters, so doInBackground uses its local default of 1 rather
            // than the mediaType field.
            new DataLoadTask(selectForWhat.isLoadVideo()).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL);
        }
        new LoadAlbumTask().executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL);
    }

    /**
     * Refreshes the count and both lists each time the activity becomes visible, for example after
     * the preview screen returns with a changed selection.
     */
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // 更新已选择文件数显示
        updateConfirmBtnText();
        adapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs the deferred dialog only once, then drops it.
        if (hasFocus && uiTask != null) {
            uiTask.run();
            uiTask = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The current grid list is stored as a Serializable; if the adapter has no list, nothing
        // is stored and initData loads again.
        ArrayList<MediaInfo> list = (ArrayList<MediaInfo>) adapter.getDataSet();
        if (list != null) {
            outState.putSerializable(EXTRA_DATASET, list);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The adapters are cleared and nulled here; showDataSet and the scroll handler test for null
     * because a load task can finish after this point.
     */
    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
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

        // A static release of the shared local bitmap loader.
        LocalBitmapLoader.release();// 释放本地图片加载器资源
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View converView, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(converView, position, this);
        // The check box and mask are looked up inside the tapped cell so its state can change at
        // once, before the adapter refreshes.
        CheckBox box = (CheckBox) converView.findViewById(R.id.albums_media_box);
        View selectedMask = converView.findViewById(R.id.albums_selected_mask);
        selectMediaItem(box, selectedMask, position);
        // If the tap was refused by the count or size limit, the selection may be empty, and
        // returnResult then shows its empty-selection toast.
        if (selectForWhat.isSingleSelect()) {// 单选直接返回
            returnResult();
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) { // 返回上一级
            onBackPressed();
        } else if (id == R.id.common_preview_btn) { // 预览
            previewItem();
        } else if (id == R.id.common_select_confirm_btn) { // 确认选择
            returnResult();
        } else if (id == R.id.common_title_tv || id == R.id.blank_listView || id == R.id.show_setting_btn) {
            // 展开/折叠文件夹列表
            updateFolderShowing();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    // 预览已选择列表
    private void previewItem() {
        if (selectedAdapter.size() <= 0) {
            Toast.makeText(instance, getString(R.string.chat_albums_preview_null_msg), Toast.LENGTH_LONG).show();
            return;
        }
        // The selection travels through MemoryCache under this key instead of the intent;
        // onPreviewResult pulls the same key back.
        MemoryCache.instance().push("extra_preview_selected_medialist", selectedAdapter.getDataSet());
        Intent previewIntent = new Intent(instance, ImageSelectPreviewActivity.class);
        // The caller's extras are copied first, so the preview-type and SelectForWhat values
        // written after them take precedence.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            previewIntent.putExtras(extras);
        }
        previewIntent.putExtra("extra_image_preview_type", 1);
        previewIntent.putExtra("extra_select_for_what", selectForWhat);
        // Request code 19 is the one onActivityResult handles.
        startActivityForResult(previewIntent, 19);
    }

    // 发送选择文件请求
    private void returnResult() {

        if (selectedAdapter.size() <= 0) {
            Toast.makeText(instance, getString(R.string.chat_albums_selectedmedia_null_msg), Toast.LENGTH_LONG).show();
            return;
        }
        new MediaConvertTask(instance, 1, new OnTaskFinishListener<ReturnData>() {
            @Override
            public void onFinish(ReturnData result) {
                if (!result.isSuccess()) {
                    LogUtil.e(TAG, "returnCallBack->invalid compress result: %d", result.getCode());
                } else {
                    List<BaseData> dataList = (List<BaseData>) result.getData();
                    // Either finishes with the list as this activity's result or hands it to
                    // SelectForWhat together with the caller's extras.
                    if (selectForWhat.isReturnForResult()) {
                        setSelectedResult(dataList);
                    } else {
                        selectForWhat.onFinish(instance, getIntent().getExtras(), dataList);
                    }
                }
            }
        }, selectForWhat.isAutoCompress()).executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL, selectedAdapter.getDataSet());
    }

    /**
     * 屏幕方向改变调用此函数
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Four columns in landscape and two otherwise; the views are invalidated so cells are laid
        // out again at the new width.
        setMediaGVNumColumns(newConfig.orientation);
        mediaGV.invalidateViews();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean isItemSelected(MediaInfo item) {
        // Selection state lives only in selectedAdapter; the grid keeps no flags of its own.
        return selectedAdapter.contains(item);
    }

    // 根据屏幕方向改变媒体列表显示列数
    private void setMediaGVNumColumns(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mediaGV.setNumColumns(4);
        } else {
            mediaGV.setNumColumns(2);
        }
    }

    // 设置相册名
    private void setFolderName() {
        // -1 shows the all-media title without querying.
        if (bucketID == -1) {
            titleTV.setText(getText(R.string.chat_all_photo_title));
        } else {
            // Picks one row from the bucket, newest by date taken, with the limit appended to the
            // sort order. The query runs on the calling thread, which is the main thread during
            // initData.
            Cursor cursor =
                    getContentResolver().query(mBaseUri, new String[] { MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME },
                            MediaStore.Images.ImageColumns.BUCKET_ID + "=" + bucketID, null, "datetaken DESC limit 1");
            // The cursor is closed on both paths; with no matching row the title is left empty.
            if (cursor != null && cursor.moveToFirst()) {
                String folderName = cursor.getString(0);
                titleTV.setText(folderName);
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                titleTV.setText("");
            }
        }
    }

    /**
     * Opens the video preview for the grid item at showPosition, passing its file path along with
     * the caller's extras.
     */
    private void previewVideoAlbum(int showPosition) {
        MediaInfo info = adapter.getItem(showPosition);
        Intent intent = new Intent(instance, VideoPreviewActivity.class);
        intent.putExtra("extra_video_preview_type", 1);
        intent.putExtra("extra_file_path", info.data);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    // 媒体文件加载完后操作
    void showDataSet(List<MediaInfo> mediaList) {

        // The bucket id is handed to the adapter along with the list.
        if (adapter != null) {

            // Called from a task's onPostExecute as well, which can run after onDestroy has nulled
            // the adapter.
            adapter.setDataSet(mediaList, bucketID);
        } else {
            LogUtil.e(TAG, "showDataSet->adapter is null");
        }
    }

    // 选择一个文件项
    private void selectMediaItem(CheckBox box, View selectedMask, int position) {
        // Checks run in order: count limit, then video size, then add. Example: with
        // maxSelectCount 9 and 9 items already selected, any new tap only shows the max-count
        // toast.
        MediaInfo item = adapter.getItem(position);
        if (!isItemSelected(item)) {// 没有被选择
            if (selectedAdapter.size() >= maxSelectCount) {
                ToastUtil.showToast(instance,
                        getString(R.string.chat_mediaselect_max_count_msg, Integer.valueOf(maxSelectCount)), true);
            } else if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    && item.size > 209715200L) {
                ToastUtil.showToast(instance, getString(R.string.chat_mediaselect_max_size_msg), true);
            } else {
                // Single-select keeps at most one item by clearing the bar before adding.
                if (selectForWhat.isSingleSelect()) {// 单选从先清空已选择列表
                    selectedAdapter.removeAll();
                }
                // 加入已选择列表
                selectedAdapter.add(item);
                box.setChecked(true);
            }
        } else {// 从已选择列表中移除
            // Deselecting is never limited by count or size.
            selectedAdapter.remove(item);
            box.setChecked(false);
        }
        // 更新文件选择数和已选择文件列表选择状态
        updateConfirmBtnText();
        // 通知adapter更新
        adapter.notifyDataSetChanged();
    }

    // 更新文件选择数显示
    public void updateConfirmBtnText() {
        // With nothing selected, the count text is cleared and both buttons are greyed.
        int size = selectedAdapter.size();
        if (size > 0) {
            selectTv.setText(getString(R.string.chat_photo_select_msg, Integer.valueOf(size)));
            previewBtn.setTextColor(getResources().getColor(R.color.common_text_color));
            selectConfirmBtn.setTextColor(getResources().getColor(R.color.mg_text_yellow_color));
        } else {
            selectTv.setText("");
            previewBtn.setTextColor(getResources().getColor(R.color.mg_text_grey_color));
            selectConfirmBtn.setTextColor(getResources().getColor(R.color.mg_text_grey_color));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    // 列表滚动状态监听，滚动过程中暂停加载
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Flinging stops image loading in both adapters. Idle turns it back on and refreshes only
        // an adapter that was paused. Touch-scroll turns loading on without refreshing.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (!adapter.isCanShowImage()) {
                    adapter.setCanShowImage(true);
                    adapter.notifyDataSetChanged();
                }
                // albumAdapter is tested for null because onDestroy nulls it.
                if (albumAdapter != null && !albumAdapter.isCanShowImage()) {
                    albumAdapter.setCanShowImage(true);
                    albumAdapter.notifyDataSetChanged();
                }
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                adapter.setCanShowImage(true);
                if (albumAdapter != null) {
                    albumAdapter.setCanShowImage(true);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 暂时不加载图片，滚动停住时再显示
                adapter.setCanShowImage(false);
                if (albumAdapter != null) {
                    albumAdapter.setCanShowImage(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemShow(View itemView, TextView sizeView, MediaInfo item) {
        // The selected bar's item view must be an ImageView for this cast to hold.
        ImageView iv = (ImageView) itemView;

        // The size label is always hidden in the selected bar.
        sizeView.setVisibility(View.GONE);
        Bitmap bitmap = null;
        // A cached thumbnail held by the item is preferred. Otherwise a micro thumbnail is fetched
        // from MediaStore by id on the calling thread, choosing the video or image table by media
        // type.
        if (item.thumbRef != null && item.thumbRef.get() != null) {
            bitmap = item.thumbRef.get();
        } else if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), item.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
        } else {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), item.id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }

        // When no bitmap is found, the view keeps whatever image it already had.
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }
    }

    /**
     * 判断是否有SD卡
     *
     * @return true表示有SD卡,false表示没有
     */
    private boolean hasSdcard() {
        // Shows an alert when DeviceUtil reports no SD card, and returns false in that case.
        boolean has = false;
        if (!DeviceUtil.hasSDCard()) {
            LogUtil.w(TAG, "hasSdcard->sdcard not found");
            DialogUtil.showAlertMessage(null, instance.getString(R.string.common_sdcard_notfound_msg), instance);
        } else {
            has = true;
        }
        return has;
    }

    /**
     * Toggles the folder list. When opening, it returns early if the adapter is gone, or if the
     * view is all-media and the grid is empty; in that case folderShowing stays false even though
     * the up animation has started.
     */
    private void updateFolderShowing() {
        if (folderShowing) {
            folderView.setVisibility(View.GONE);
            AnimationUtil.startCommonSettingAnimation(instance, folderBtn, R.anim.share_iv_down);
        } else {
            AnimationUtil.startCommonSettingAnimation(instance, folderBtn, R.anim.share_iv_up);
            if (adapter == null || (bucketID == -1 && adapter.getCount() <= 0))
                return;
            MediaInfo itemInfo = adapter.getItem(0);
            // Built only once, so its count is the grid size at the first opening. Its type, id
            // and path come from the first grid item, which serves as the cover.
            if (albumsInfo == null && itemInfo != null) {
                albumsInfo = new AlbumsMediaInfo();
                albumsInfo.albumsName = instance.getString(R.string.chat_all_photo_title);
                albumsInfo.albumsId = -1;
                albumsInfo.count = adapter.getCount();
                albumsInfo.albumsType = itemInfo.mediaType;
                albumsInfo.id = itemInfo.id;
                albumsInfo.data = itemInfo.data;
            }
            if (albumAdapter != null) {
                // Puts the synthetic "all" entry at the top of the album list.
                albumAdapter.setFirstItem(albumsInfo);
            }
            folderView.setVisibility(View.VISIBLE);
        }
        folderShowing = !folderShowing;
    }

    /**
     * Loads albums for mediaType, appends video folders when the activity's isLoadVideo is set,
     * and sorts them by AlbumsMediaInfo's natural order.
     */
    class LoadAlbumTask extends AsyncTask<Void, Object, ReturnData> {

        @Override
        protected ReturnData doInBackground(Void... params) {
            ReturnData returnData = new ReturnData();
            Context mContext = getApplicationContext();
            List<AlbumsMediaInfo> list = AlbumsLoader.loadAlbumsList(mContext, mediaType);
            if (isLoadVideo) {
                List<AlbumsMediaInfo> videoList = AlbumsLoader.traverseVideoFolder(mContext);
                list.addAll(videoList);
            }
            Collections.sort(list);
            return returnData.setData(list);
        }

        @Override
        protected void onPostExecute(ReturnData result) {
            if (result.isSuccess()) {
                setAlbumData((List<AlbumsMediaInfo>) result.getData());
            } else {
                LogUtil.e(TAG, "dataloadTask->onPostExecute->error resultCode = %d", result.getCode());
            }

        }
    }

    /**
     * Keeps the list for later and pushes it to the album adapter while that adapter still exists.
     */
    private void setAlbumData(List<AlbumsMediaInfo> list) {
        albumsSet = list;
        if (albumAdapter != null) {
            albumAdapter.setData(albumsSet);
        }
    }

    /**
     * Loads the grid's media off the main thread, with a progress dialog shown while it works. Its
     * isLoadVideo shadows the activity field and is fixed when the task is created.
     */
    class DataLoadTask extends AsyncTask<Integer, Void, ReturnData> {

        private PopupWindow dialog; // 加载提示框
        private boolean isLoadVideo;

        public DataLoadTask(boolean isLoadVideo) {
            this.isLoadVideo = isLoadVideo;
        }

        @Override
        protected ReturnData doInBackground(Integer... params) {
            LogUtil.i(TAG, "dataLoadTask->background");
            int mediaType = 1;
            // With no parameters, media type 1 is used.
            if (params != null && params.length != 0) {
                mediaType = params[0];
            }
            List<MediaInfo> list =
                    AlbumsLoader.loadMediaList(getApplicationContext(), isLoadVideo, mediaType, bucketID);

            return new ReturnData(0, list);
        }

        @Override
        protected void onPostExecute(ReturnData result) {
            LogUtil.i(TAG, "dataloadTask->onPostExecute");
            // 清除ui线程
            uiTask = null;

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            if (result.isSuccess()) {
                List<MediaInfo> mediaInfoList = (List<MediaInfo>) result.getData();

                // 没有有效图片
                if (mediaInfoList.size() == 0) {
                    ToastUtil.showToast(instance, getString(R.string.chat_albums_invalid_picture), true);
                }
                showDataSet(mediaInfoList);
            } else {
                LogUtil.e(TAG, "dataloadTask->onPostExecute->error resultCode = %d", result.getCode());
                ToastUtil.showToast(instance, getString(R.string.chat_albums_empty_msg), true);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled(ReturnData result) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            uiTask = null;
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // 窗口未获得焦点时，延迟到获得焦点后再显示加载框
            if (hasWindowFocus()) {
                dialog = DialogUtil.showProgressMsg((Activity) instance, instance.getString(R.string.common_waiting_msg));
            } else {
                uiTask = new Runnable() {
                    @Override
                    public void run() {
                        dialog = DialogUtil.showProgressMsg((Activity) instance, instance.getString(R.string.common_waiting_msg));
                    }
                };
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Case 19 comes from previewItem. OK takes the edited selection back and confirms it at
        // once; cancel only takes the edited selection back.
        switch (requestCode) {
            case 19:
                if (resultCode == RESULT_OK) {// 选择媒体文件
                    onPreviewResult();
                    returnResult();
                } else if (resultCode == RESULT_CANCELED) {// 取消选择
                    LogUtil.i(TAG, "onActivityResult->user canceled preview selected item");
                    onPreviewResult();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the whole selection with the list the preview left in MemoryCache under the key
     * previewItem used.
     */
    private void onPreviewResult() {
        List<MediaInfo> selectedMediaList =
                (List<MediaInfo>) MemoryCache.instance().pull("extra_preview_selected_medialist");
        selectedAdapter.setData(selectedMediaList);
    }

    @Override
    public void onBackPressed() {
        // Back always cancels and finishes; an open folder list is not collapsed first.
        setResult(RESULT_CANCELED);
        finish();
    }

    // 设置返回的选择结果
    private void setSelectedResult(List<BaseData> dataList) {
        // The caller's extras are copied into the result, then the converted list is added under
        // "extra_media_data_list".
        Intent intent = new Intent();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The cast requires the list to be an ArrayList of Parcelable items.
        intent.putParcelableArrayListExtra("extra_media_data_list", (ArrayList<? extends Parcelable>) dataList);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only adds a tracing call before the default key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // This hook and onResume and onStop below only wrap the superclass call in tracing calls.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }


}
