/*
 * Shows a swipeable full-screen preview of picked images and videos, lets the user tick or untick
 * each page, and then either returns the picks to the caller or compresses and sends them into a
 * chat. onCreate reads the intent extras and builds two lists: allMediaList backs the pager, and
 * selectedMediaList holds the ticks, seeded from a single file-path extra or from a list pulled
 * from the application cache. The pager's page-change callback keeps the checkbox and title in
 * step with the shown item, while the checkbox callback edits the selection under a cap of nine.
 * The back and confirm buttons hand the selection out in different ways, chosen by the picking
 * action read from the intent, and onDestroy drops both cache keys.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.external.touchgallery.GalleryWidget.BasePagerAdapter;
import com.sellelor.external.touchgallery.GalleryWidget.FilePagerAdapter;
import com.sellelor.external.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.groupsend.ImageForGroupSend;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 图片选择预览页
 */
@NBSInstrumented
public class ChooseImagePreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ChooseImagePreviewActivity.class.getSimpleName();

    /**
     * Held so the anonymous listeners can use the activity as a Context for toasts and intents.
     */
    Context instance;

    /**
     * 发送选中图片按钮
     */
    Button sendBtn;

    /**
     * 当前图片的选中状态
     */
    CheckBox selectBox;

    View actionBar;

    ImageView backBtn;

    /**
     * Shows the current page as "index/total", rewritten on every page change.
     */
    TextView titleTV;

    GalleryViewPager viewPager;

    /**
     * Adapter over allMediaList; its getCurrentPosition is what the checkbox and play callbacks
     * use to find the shown item, not the curPosition field.
     */
    FilePagerAdapter<MediaInfo> pagerAdapter;

    /**
     * Items the pager pages through: the cached full list when previewType is 0, otherwise a
     * separate copy of the selection taken at creation, so unticking a page in that mode leaves it
     * in the pager.
     */
    List<MediaInfo> allMediaList;

    /**
     * Current picks, kept in a CopyOnWriteArrayList; contains, indexOf and remove on it rely on
     * MediaInfo equality to match pager items.
     */
    List<MediaInfo> selectedMediaList;

    /**
     * 预览类型 0:所有 1:仅选择后
     */
    int previewType;

    /**
     * 点击图片的位置（0~ size-1）
     */
    int curPosition;

    ImageView videoMaskIV;
    private View topBar;
    private View bottomBar;
    /**
     * True while the top and bottom bars are visible; flipped on each tap on the page content.
     */
    private boolean showControlBar = true;

    /**
     * Raw action code from the intent, -1 when absent; it is echoed back in the back-press result.
     */
    private int actionVal;
    /**
     * Stays CHOOSE_IMG_AND_SEND when the intent carries no action code.
     */
    private AlbumsActivity.PicturePickenAction requestAction = AlbumsActivity.PicturePickenAction.CHOOSE_IMG_AND_SEND;
    /**
     * Read from the intent; an ImageForGroupSend value makes confirm return result code 111
     * instead of sending.
     */
    private ImageForWhat imageForWhat;

    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.albums_media_preview);
        instance = this;
        // initAction runs first so requestAction is set before any click handler can read it.
        initAction(getIntent());

        // Defaults when the extras are absent: preview type 1, which is selection only, and
        // clicked position 0.
        previewType = getIntent().getIntExtra("extra_preview_type", 1);
        curPosition = getIntent().getIntExtra("extra_preview_clicked_position", 0);
        imageForWhat = (ImageForWhat)getIntent().getSerializableExtra("extra_image_for_what");

        String photoPath = getIntent().getStringExtra("extra_file_path");
        // A file-path extra takes precedence over the cache, and the selection becomes that single
        // file.
        if (photoPath != null) {
            selectedMediaList = new CopyOnWriteArrayList<MediaInfo>();
            MediaInfo info = new MediaInfo();
            info.data = photoPath;
            selectedMediaList.add(info);
        } else {
            new ArrayList<MediaInfo>();
            // The cached list is copied into a new CopyOnWriteArrayList, so adds and removes made
            // here change this copy and not the cached list object.
            List<MediaInfo> originMediaList = (List<MediaInfo>)MyApplication.getInstance().pullFromCache("extra_preview_selected_medialist");
            Object[] MediaObject = originMediaList.toArray();
            selectedMediaList = new CopyOnWriteArrayList(MediaObject);
        }
        // Type 0 pages over the full cached list; any other type pages over an ArrayList copy of
        // the selection.
        if (previewType == 0) {
            allMediaList = (List<MediaInfo>) MyApplication.getInstance().pullFromCache("extra_preview_all_medialist");
        } else {
            allMediaList = new ArrayList<MediaInfo>(selectedMediaList);
        }

        // Order matters: initView finds the views, initListener builds pagerAdapter from
        // allMediaList, and initData attaches that adapter to the pager.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        viewPager = (GalleryViewPager)this.findViewById(R.id.albums_gallery_view);
        actionBar = this.findViewById(R.id.common_top_bar);
        titleTV = (TextView)this.findViewById(R.id.common_title_tv);
        backBtn = (ImageView)this.findViewById(R.id.common_back_btn);
        selectBox = (CheckBox)this.findViewById(R.id.media_select_box);
        sendBtn = (Button)this.findViewById(R.id.common_select_confirm_btn);
        videoMaskIV = (ImageView)this.findViewById(R.id.albums_video_mask);
        topBar = findViewById(R.id.common_action_bar);
        bottomBar = findViewById(R.id.common_select_bar);
        viewPager = (GalleryViewPager)this.findViewById(R.id.albums_gallery_view);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);

        sendBtn.setOnClickListener(this);

        selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtil.d(TAG, "onCheckedChanged->checked = %b", isChecked);
                // Uses the adapter's current page, not the curPosition field, which only holds the
                // launch position.
                final int curPosition = pagerAdapter.getCurrentPosition();
                LogUtil.d(TAG, "onCheckedChanged->curPosition = %d", curPosition);
                // Events whose page falls outside the list, including any event on an empty list,
                // are ignored.
                if (curPosition < 0 || curPosition >= allMediaList.size()) return;
                MediaInfo media = allMediaList.get(curPosition);
                if (isChecked) {
                    // Ticking an item that is already selected changes nothing; otherwise a pick
                    // is refused when nine are already selected, so a tenth is never added.
                    if (!selectedMediaList.contains(media)) {
                        if ((selectedMediaList.size()) >= 9) {
                            PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_count_msg, 9), instance, true);
                            // Unchecking re-enters this listener with isChecked false; remove then
                            // finds nothing because the item was never added.
                            buttonView.setChecked(false);
                        }
                        else if(media.mediaType == 3 && media.duration > 60){
                            PromptUtil.showToastMessage(getString(R.string.chat_mediaselect_max_duration_msg), instance, true);
                            buttonView.setChecked(false);
                        }else{
                            selectedMediaList.add(media);
                        }
                    }
                } else {
                    selectedMediaList.remove(media);
                }
                // The button count is refreshed after every change, refusals included.
                setSendBtnTitle(selectedMediaList.size());
            }
        });

        // The adapter reads each item's path or URL from data and its type from mediaType, and no
        // item is treated as a GIF.
        pagerAdapter = new FilePagerAdapter<MediaInfo>(this, allMediaList) {
            @Override
            public String getMediaPathOrUrl(MediaInfo t) {
                return t.data;
            }

            @Override
            public int getMediaType(MediaInfo t) {
                return t.mediaType;
            }

            @Override
            public boolean isGifMedia(MediaInfo mediaInfo) {
                return false;
            }
        };
        // On each page change the checkbox follows whether the shown item is selected, and the
        // title shows a 1-based index, e.g. page 2 of 5 items reads 3/5; any listener call this
        // triggers finds the selection already matching.
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override public void onItemChange(int currentPosition) {
                if (currentPosition < allMediaList.size()) {
                    MediaInfo mediaInfo = allMediaList.get(currentPosition);
                    if (mediaInfo != null && selectedMediaList.indexOf(mediaInfo) >= 0)
                        selectBox.setChecked(true);
                    else
                        selectBox.setChecked(false);
                    titleTV.setText(String.format("%d/%d", currentPosition + 1, allMediaList.size()));
                }
            }
        });
        // The play button opens VideoPreviewActivity with the current item's path and copies the
        // session from this activity's intent.
        pagerAdapter.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                final int curPosition = pagerAdapter.getCurrentPosition();
                if (curPosition >= 0 && curPosition < allMediaList.size()) {
                    MediaInfo curItem = allMediaList.get(curPosition);
                    Intent intent = new Intent(instance, VideoPreviewActivity.class);
                    intent.putExtra("extra_file_path", curItem.data);
                    IntentUtil.setIntentSession(intent, getIntent());
                    startActivity(intent);
                } else
                    LogUtil.w(TAG, "onClick->clickVideoMask->error curposition = %d", curPosition);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        pagerAdapter.setContentViewClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                showControlBar();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initData() {
        // Keeps three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        // The pager starts at item 0, so only later positions need a move.
        if (curPosition > 0)
            viewPager.setCurrentItem(curPosition);
    }

    @Override
    public void onClick(View v) {

        NBSActionInstrumentation.onClickEventEnter(v, this);
        final int id = v.getId();
        if (id == R.id.common_back_btn) {
            // For CHOOSE_IMG and TAKE_IMG the back button cancels with RESULT_CANCELED; other
            // actions go through onBackPressed, which returns RESULT_OK.
            if (requestAction.equals(AlbumsActivity.PicturePickenAction.CHOOSE_IMG) || requestAction.equals(AlbumsActivity.PicturePickenAction.TAKE_IMG)) {
                cancelAndFinish();
            } else {
                onBackPressed();
            }

        } else if (id == R.id.common_select_confirm_btn) {
            // Confirm with nothing selected only shows a toast and keeps the screen open.
            if (selectedMediaList.size() <= 0) {
                Toast.makeText(instance, getString(R.string.chat_albums_selectedmedia_null_msg), Toast.LENGTH_LONG).show();
            } else if(requestAction.equals(AlbumsActivity.PicturePickenAction.CHOOSE_IMG) || requestAction.equals(AlbumsActivity.PicturePickenAction.TAKE_IMG) || requestAction.equals(AlbumsActivity.PicturePickenAction.TAKE_VIDEO)){
                setAndFinish();
            } else {
                if(imageForWhat instanceof ImageForGroupSend){
                    setResult(111);
                    finish();
                }else{
                    sendMediaMsg();
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        // Stores the current selection in the cache under the same key onCreate read from, then
        // returns RESULT_OK with the raw action code.
        MyApplication.getInstance().pushToCache("extra_preview_selected_medialist", selectedMediaList);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("picture_picken_action_name", actionVal);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * 发送图片
     */
    private void sendMediaMsg() {
        // Compresses the selection on the common thread pool. On success it opens ChatRoomActivity
        // with FLAG_ACTIVITY_CLEAR_TOP and the resulting MediaContent list, clears both lists and
        // finishes; on failure nothing happens and the screen stays open.
        new MediaCompressTask(instance, MediaCompressTask.COMPRESS_TYPE_MEDIAINFO, new OnTaskFinishListener<ReturnMessage>() {

            @Override
            public void onFinish(ReturnMessage result) {
                if(result.isSuccessFul()){
                    ArrayList<MediaContent> mediaList = (ArrayList<MediaContent>)result.body;
                    Intent intent = new Intent(ChooseImagePreviewActivity.this, ChatRoomActivity.class);
                    intent.putExtra("extra_media_content_list", mediaList);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    IntentUtil.setIntentSession(intent, getIntent());
                    startActivity(intent);
                    selectedMediaList.clear();
                    allMediaList.clear();
                    ChooseImagePreviewActivity.this.finish();
                }
            }
        }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, selectedMediaList);
    }

    @Override protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // Runs on every start, so the count is current again after returning from the video
        // preview.
        setSendBtnTitle(selectedMediaList != null ? selectedMediaList.size() : 0);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * 设置发送图片标题
     *
     * @param selectedCount
     */
    private void setSendBtnTitle(int selectedCount) {
        // With 2 picks the button reads the send title followed by (2); with 0 it shows the bare
        // title.
        if (selectedCount > 0)
            sendBtn.setText(String.format("%s(%d)", getString(R.string.common_send_btn_title), selectedCount));
        else
            sendBtn.setText(getString(R.string.common_send_btn_title));
    }

    @Override protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Both cache entries this screen reads or writes are dropped when it is destroyed.
        MyApplication.getInstance().removeFromCache("extra_preview_all_medialist");
        MyApplication.getInstance().removeFromCache("extra_preview_selected_medialist");
        super.onDestroy();
    }

    @Override public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    private void showControlBar() {
        // Acts as a toggle: it hides both bars when they are shown and shows them when hidden,
        // then flips the flag.
        if (showControlBar) {
            topBar.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
        showControlBar = !showControlBar;
    }

    private void initAction(Intent intent) {
        actionVal = intent.getIntExtra("picture_picken_action_name", -1);
        // -1 marks an absent extra, which leaves requestAction at its default.
        if (actionVal != -1) {
            requestAction = AlbumsActivity.PicturePickenAction.buildAction(actionVal);
        }
    }

    /**
     * 取消并关闭该界面
     */
    private void cancelAndFinish(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 设置并返回数据,关闭当前界面
     */
    private void setAndFinish(){
        Intent intent = new Intent();
        // Returns the selection's paths in list order as picture_picken_data, plus the selection
        // itself under extra_preview_all_medialist; an empty selection sends an intent with
        // neither.
        if (selectedMediaList != null && selectedMediaList.size() > 0) {
            String[] data = new String[selectedMediaList.size()];
            int index = 0;
            for (MediaInfo m: selectedMediaList) {
                data[index++] = m.data;
            }
            intent.putExtra("picture_picken_data", data);
            intent.putExtra("extra_preview_all_medialist", (Serializable) selectedMediaList);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * These key and lifecycle overrides only wrap the superclass calls with tracing hooks.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode ,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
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
