/*
 * Hosts a chat screen: a message ListView with a loading header and a floating date bar, plus an
 * input action bar and smiley, media and voice-record panels, and routes user actions to listeners
 * injected by the embedding code. Views are found and wired in onCreateView, which then applies
 * the injected configs and listeners; setters called later re-apply them only once the views
 * exist. Messages live in a ChatBaseAdapter, which also serves as the data cache and backs the
 * send handler and the voice player. Reaching the top of the list asks the data-query listener for
 * older messages, and onHistoryLoadResult inserts them while keeping the visible row in place.
 * Media picks and captures leave through request codes and come back through onActivityResult to
 * the send listener; recording events add or remove a placeholder voice row through a Handler; a
 * proximity sensor switches audio mode during playback.
 */
package com.sellelor.library.im.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellelor.base.file.UploadCallBack;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.IAtInputContainer;
import com.sellelor.library.im.listener.IOnKeyDownListener;
import com.sellelor.library.im.listener.MsgEventListener;
import com.sellelor.library.im.listener.OnCaptureMenuClickListener;
import com.sellelor.library.im.listener.OnChatRecordListener;
import com.sellelor.library.im.listener.OnDataQueryListener;
import com.sellelor.library.im.listener.OnInputTextChangeListener;
import com.sellelor.library.im.listener.OnMediaPanelClickListener;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.media.ChatMediaHelper;
import com.sellelor.library.im.media.ShootImagePreviewActivity;
import com.sellelor.library.im.media.VideoPreviewActivity;
import com.sellelor.library.im.widget.ChatActionBar;
import com.sellelor.library.im.widget.ChatDateLineText;
import com.sellelor.library.im.widget.ChatMediaPanel;
import com.sellelor.library.im.widget.ChatRecordPanel;
import com.sellelor.library.im.widget.ChatRightTips;
import com.sellelor.library.im.widget.RecordWaveView;
import com.sellelor.library.im.widget.SmileyPanel;
import com.sellelor.library.im.widget.VoicePlayer;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.List;

/**
 * 聊天基础页面Fragment
 */
@NBSInstrumented
public abstract class ChatBaseFragment extends Fragment implements ListView.OnScrollListener,
        OnMediaPanelClickListener, IChatToolChain, ViewTreeObserver.OnGlobalLayoutListener, SensorEventListener {
    public static final String TAG = "ChatBaseFragment";

    public NBSTraceUnit _nbs_trace;

    /**
     * Applies recording placeholder changes to the adapter on the thread whose Looper this Handler
     * was built on, which is the thread running onCreateView. what 12 adds the row and what 11
     * removes it; msg.obj must be a BaseData.
     */
    class RecordStateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                int what = msg.what;
                BaseData data = (BaseData) msg.obj;
                switch (what) {
                    case 11: // 移除录音消息
                        LogUtil.d(TAG, "remove data , localId = %s", data.localId);
                        if (adapter != null) {
                            // The contains check turns a removal into a no-op when the row was
                            // never added or was already removed.
                            if (adapter.contains(data)) {
                                adapter.remove(data);
                            }
                        }
                        break;

                    case 12: // 更新录音消息
                        LogUtil.d(TAG, "update data, localId =%s", data.localId);
                        if (adapter != null) {
                            adapter.add(data);
                        }
                        break;
                }
            }
        }
    }

    protected Context instance;
    protected View rootView; // 根页面的View

    // 聊天区域
    protected View chatBottomArea; // 聊天输入区域

    protected ListView chatMsgLV; // 聊天消息列表

    protected boolean historyLoading = false; // 是否正在加载历史数据

    protected View loadingBarView;
    protected FrameLayout bottomLayout; // 底部布局

    protected SmileyPanel smileyPanel;
    protected ChatMediaPanel mediaPanel;
    protected ChatActionBar chatBar;
    protected ChatRecordPanel chatRecordPanel;
    protected ChatDateLineText dateLineBar; // 日期浮动顶层

    protected VoicePlayer voicePlayer;
    protected ChatBaseAdapter adapter;
    protected ChatSendHandler sendHandler;

    /**
     * Timestamp of the day currently shown in dateLineBar; updateTopDate compares against it so
     * the bar only changes on a change of day.
     */
    protected long topDateTime;
    /**
     * True only when list position 0, the loading header row, is the first visible row;
     * onScrollStateChanged uses it to start history loading.
     */
    protected boolean isFirstRow;
    protected boolean lastDraftFlag = false;
    protected boolean isDataInited; // 数据是否初始化

    protected IOnKeyDownListener onKeyDownListener;

    protected List<AtData> atDataList;
    protected ChatRightTips atListTips;
    /**
     * Created in initInnerListener; recordListener posts every add and remove through it.
     */
    protected Handler recordHandler;

    protected SensorManager _sensorManager;

    /**
     * Set at the end of initInnerListener; setters check it to decide whether applyConfigListener
     * can run now or must wait for view setup to call it.
     */
    private boolean isViewInited;
    protected boolean noDataCanLoad; // 数据库无数据标识

    // 外部注入的配置参数
    private ChatFuncConfig funcConfig = new ChatFuncConfig(); // 功能配置
    /**
     * Both configs start as default objects, so the panels receive a config even if setArguments
     * is never called.
     */
    private ChatUIConfig uiConfig = new ChatUIConfig(); // UI布局配置

    // 外部注入的监听器
    private UploadCallBack uploadCallBack;
    private MsgEventListener eventListener;
    private OnMsgShowListener msgShowListener;
    private OnMessageSendListener msgSendListener;
    private OnInputTextChangeListener textChangeListener;
    private OnDataQueryListener dataQueryListener; // 数据查询监听器
    private IAtInputContainer atContainer;

    /**
     * An overload separate from Fragment.setArguments(Bundle); it stores the configs in fields and
     * leaves the fragment's Bundle arguments alone. Before the views exist, the end of
     * initInnerListener applies them.
     */
    public void setArguments(ChatUIConfig uiConfig, ChatFuncConfig funcConfig) {
        this.uiConfig = uiConfig;
        this.funcConfig = funcConfig;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    @Override
    public ChatFuncConfig getFuncConfig() {
        return funcConfig;
    }

    @Override
    public ChatUIConfig getUiConfig() {
        return uiConfig;
    }

    @Override
    public VoicePlayer getVoicePlayer() {
        return voicePlayer;
    }

    @Override
    public UploadCallBack getUploadCallBack() {
        return uploadCallBack;
    }

    @Override
    public ChatSendHandler getSendHandler() {
        return sendHandler;
    }

    @Override
    public IChatDataCache getDataCache() {
        // The adapter serves as the data cache, so callers of getDataCache read and change the
        // same object that backs the list.
        return adapter;
    }

    /**
     * 获取@联系人选择容器
     */
    public IAtInputContainer getAtContainer() {
        return atContainer;
    }

    public void setMsgSendListener(OnMessageSendListener msgSendListener) {
        this.msgSendListener = msgSendListener;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    @Override
    public MsgEventListener getEventListener() {
        return eventListener;
    }

    @Override
    public OnMsgShowListener getMsgShowListener() {
        return msgShowListener;
    }

    @Override
    public OnMessageSendListener getMsgSendListener() {
        return msgSendListener;
    }

    public void setEventListener(MsgEventListener eventListener) {
        this.eventListener = eventListener;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    public void setUploadCallBack(UploadCallBack uploadCallBack) {
        this.uploadCallBack = uploadCallBack;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    /**
     * Unlike the other setters, this one triggers the initial query instead of re-wiring views.
     * initData does nothing while the listener is null, so onDataQueryInit is issued by whichever
     * of this call or onCreateView finds a listener present.
     */
    public void setDataQueryListener(OnDataQueryListener dataQueryListener) {
        this.dataQueryListener = dataQueryListener;
        if (!isDataInited) {
            initData();
        }
    }

    public void setTextChangeListener(OnInputTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    public void setMsgShowListener(OnMsgShowListener msgShowListener) {
        this.msgShowListener = msgShowListener;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    public void setAtContainer(IAtInputContainer atContainer) {
        this.atContainer = atContainer;
        if (isViewInited) {
            applyConfigListener();
        }
    }

    @Override
    public boolean isEarphoneMode() {
        // The base reports speaker mode, so onSensorChanged switches audio mode whenever a voice
        // is playing; subclasses may override this.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        LogUtil.i(TAG, "onAttach-context");
        // The platform Fragment's onAttach(Context) calls onAttach(Activity) when the host is an
        // activity, so instance can be set twice to the same host. initInnerListener and most
        // helpers need it afterwards.
        this.instance = context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        LogUtil.i(TAG, "onAttach-activity");
        instance = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.sellelor.library.im.ui.ChatBaseFragment");
        rootView = inflater.inflate(R.layout.im_chat_room_fragment, container, false);
        // The order matters: initView finds the views, initInnerListener builds the adapter and
        // handlers and applies the listeners to those views, then initData asks for the first
        // messages for the adapter just created.
        initView(rootView);
        initInnerListener();
        initData();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),container, "com.sellelor.library.im.ui.ChatBaseFragment");
        return rootView;
    }

    private void initView(View rootView) {
        chatMsgLV = (ListView) rootView.findViewById(R.id.chat_room_list_view);
        chatBottomArea = rootView.findViewById(R.id.common_bottom_bar); // 底部固定区域
        bottomLayout = (FrameLayout) rootView.findViewById(R.id.chat_bottom_panel);
        smileyPanel = (SmileyPanel) rootView.findViewById(R.id.chat_smiley_panel);
        mediaPanel = (ChatMediaPanel) rootView.findViewById(R.id.chat_media_panel);
        chatBar = (ChatActionBar) rootView.findViewById(R.id.chat_action_bar);
        dateLineBar = (ChatDateLineText) rootView.findViewById(R.id.chat_date_line_tv);

        // The bottom panel area starts hidden; showBottomLayout and hideBottomLayout toggle it
        // later.
        bottomLayout.setVisibility(View.GONE);

        // 录音面板初始化
        chatRecordPanel = (ChatRecordPanel) rootView.findViewById(R.id.chat_record_panel);
        RecordWaveView recordWaveView = (RecordWaveView) rootView.findViewById(R.id.chat_record_wave_view);
        chatRecordPanel.setRecordWaveView(recordWaveView);
        chatRecordPanel.setChatActionBar(chatBar);
        mediaPanel.setSmileyPanel(smileyPanel);

        chatBar.setSmileyPanel(smileyPanel);
        chatBar.setBottomLayout(bottomLayout);
        chatBar.setMediaPanel(mediaPanel);
        chatBar.setChatRecordPanel(chatRecordPanel);

        atListTips = (ChatRightTips) rootView.findViewById(R.id.chat_at_message_tips);
    }

    private void initInnerListener() {
        // The loading bar is added as a header before setAdapter, which older ListView versions
        // require. It becomes list position 0, which is why the scroll and offset code subtract
        // getHeaderViewsCount or skip child 0.
        addLoadingPBar();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // This single adapter instance is shared by the send handler, the voice player and
        // getDataCache, so it must be created before them.
        adapter = new ChatBaseAdapter(instance); // 聊天消息Adapter
        chatMsgLV.setAdapter(adapter);
        sendHandler = new ChatSendHandler(adapter);
        initGlobalTouchListener();
        chatMsgLV.setOnScrollListener(this);

        // 录音事件监听器
        chatRecordPanel.setOnChatRecordListener(recordListener);

        // 额外添加一个消息列表下沿空闲区域
        View footView = new View(instance);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, DimenUtil.dip2px(instance, 2));
        footView.setLayoutParams(layoutParams);
        // The footer also adds one to getCount, which showLatestItem passes to setSelection.
        chatMsgLV.addFooterView(footView);

        chatMsgLV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // bottom minus oldBottom is negative when the list's bottom edge moved up. For
                // example, a move from 1800 to 1100 gives -700 and the list jumps to the newest
                // message; growth or no change does nothing.
                int y = bottom - oldBottom;
                if (y < 0) {
                    showLatestItem();
                }
            }
        });

        recordHandler = new RecordStateHandler();

        atListTips.setClickTipsListener(new ChatRightTips.ClickTipsListener() {
            @Override
            public void clickTips(AtData atMessage) {
                msgShowListener.onAtTipsClicked(atMessage);
            }
        });
        voicePlayer = new VoicePlayer(instance, adapter, null);

        //初始化距离传感器
        _sensorManager = (SensorManager) instance.getSystemService(Context.SENSOR_SERVICE);
        // Type 8 is the platform's proximity sensor type. It is registered in onResume and
        // unregistered in onPause.
        mProximiny = _sensorManager.getDefaultSensor(8);

        // Set before applyConfigListener, so setters called from this point on re-apply at once.
        isViewInited = true;

        applyConfigListener();
    }

    protected void initConfig() {
        // Hides the whole bottom input area when the config denies permission to send;
        // setChatAreaVisible ignores the call if the views are not created yet.
        setChatAreaVisible(funcConfig.hasMsgSendPermission);
    }

    /**
     * 触摸消息列表时隐藏底部布局和软键盘，录音时拦截手势
     */
    private void initGlobalTouchListener() {
        chatMsgLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true while recording consumes every touch, so the list cannot scroll
                // under the record gesture. Otherwise false lets the ListView handle the touch
                // normally after a down event has closed the panels.
                boolean intercept = false;
                if (chatRecordPanel.isRecording()) { // 录音时，拦截所有手势
                    intercept = true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // 隐藏底部布局
                        hideBottomLayout();

                        // The keyboard stays open when the down event belongs to an avatar long
                        // press, which chatBar flags.
                        if (!chatBar.avatarLongClick) { // 不是长按头像
                            // 隐藏软键盘
                            ViewUtil.hideSoftInputPanel(instance, chatBar.getChatMsgTV());
                        }
                        // performClick keeps accessibility click handling working while this
                        // custom touch listener is installed.
                        v.performClick();
                    }
                }
                return intercept;
            }
        });
    }

    /**
     * Pushes the current listeners and configs into the adapter and widgets, null ones included.
     * It dereferences adapter, smileyPanel, mediaPanel, chatBar and atListTips, so it must run
     * only after initView and the adapter's creation; the isViewInited checks ensure this.
     */
    protected void applyConfigListener() {
        // ListView内部消息控件的事件监听器
        adapter.setMessageEventListener(eventListener);

        adapter.setShowListener(msgShowListener);
        adapter.setUiConfig(uiConfig);

        smileyPanel.initListener(msgSendListener); // 表情面板的事件监听器

        mediaPanel.setFuncConfig(funcConfig);
        mediaPanel.setMenuClickListener(this); // 媒体输入面板的事件监听器

        chatBar.setMsgSender(msgSendListener);
        chatBar.setInputTextListener(textChangeListener);
        chatBar.setFuncConfig(funcConfig);
        chatBar.setAtContainer(atContainer);

        atListTips.setUserShowListener(msgShowListener); // 点击@消息的头像事件监听器
    }

    /**
     * 初始化聊天消息
     */
    private void initData() {
        if (dataQueryListener != null) {
            // Both arguments are 0L for the first load; later pages go through onDataQueryHistory
            // with a timestamp.
            dataQueryListener.onDataQueryInit(0L, 0L);
        }
    }

    private void setChatAreaVisible(boolean visible) {
        if (chatBottomArea != null) {
            int newVisible = visible ? View.VISIBLE : View.GONE;
            chatBottomArea.setVisibility(newVisible);
        }
    }

    public void setAtDataList(List<AtData> atMessageList) {
        this.atDataList = atMessageList;
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.sellelor.library.im.ui.ChatBaseFragment");
        super.onStart();
        // The bottom panels are closed each time the fragment starts, so panels left open when the
        // screen was left are shut on return.
        hideBottomLayout();

        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.sellelor.library.im.ui.ChatBaseFragment");
    }

    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        ViewUtil.hideSoftInputPanel(instance, chatBar.getChatMsgTV());
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.sellelor.library.im.ui.ChatBaseFragment");
        super.onResume();
        _sensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.sellelor.library.im.ui.ChatBaseFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(),isVisible());
        super.onPause();
        // Pairs with the registerListener call in onResume, so sensor events arrive only while the
        // fragment is resumed.
        _sensorManager.unregisterListener(this);
        // 隐藏输入面板
        chatBar.hideInputMethodPanel();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    protected void updateTopDate(int firstVisiblePosition) {
        if (!adapter.isEmpty()) {
            // Turns a ListView position into an adapter index by removing header rows and clamping
            // at 0. With one header, positions 0 (the loading bar) and 1 both map to item 0.
            BaseData firstItem = adapter.getItem(Math.max(firstVisiblePosition - chatMsgLV.getHeaderViewsCount(), 0));
            if (firstItem == null) {
                LogUtil.w(TAG, "updateFirstItemTime->not found item at %d", firstVisiblePosition);
            } else if (!DateUtil.isSameDay(topDateTime, firstItem.timestamp)) { // 跨天显示
                topDateTime = firstItem.timestamp;
                dateLineBar.setText(DateUtil.formatMonthDay(instance, firstItem.timestamp));
                dateLineBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        LogUtil.v(TAG, "first: %d, visibleCount: %d, totalCount: %d", firstVisibleItem, visibleItemCount,
                totalItemCount);
        // Position 0 is the loading header, so this is true only when the list is scrolled fully
        // to the top.
        isFirstRow = (firstVisibleItem == 0);
        updateTopDate(firstVisibleItem);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        LogUtil.v(TAG, "isFirstRow: %b, scrollState: %d", isFirstRow, scrollState);
        // History is requested only when scrolling settles at the top and no load is marked as
        // running. The first item's timestamp is the anchor, and 0 is sent when the adapter
        // returns no item at index 0.
        if (isFirstRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (!isHistoryLoading()) {
                BaseData msg = adapter.getItem(0);
                long timestamp = (msg == null) ? 0 : msg.timestamp;
                dataQueryListener.onDataQueryHistory(timestamp);
            }
        }
    }

    /**
     * 是否正在加载历史数据
     *
     * @return true-正在加载；false-没有加载
     */
    protected boolean isHistoryLoading() {
        return historyLoading;
    }

    @Override
    public void onMenuItemClick(ChatMediaPanel.MediaMenu mediaItem) {
        LogUtil.i(TAG, "onMenuItemClick->mediaItem: %s", mediaItem);
        // Menu items are told apart by their label's string resource id. The album choice returns
        // under request code 18, and the shoot choice goes through the capture menu.
        if (mediaItem.txtId == R.string.im_chat_media_photo_label) { // 点击(相册)
            ChatMediaHelper.chooseImageForResult(getActivity(), 18, null);
        } else if (mediaItem.txtId == R.string.im_chat_media_shoot_label) { // 点击(拍摄)
            onCaptureMediaBtnClick();
        }
    }

    /**
     * 视频拍摄菜单点击事件
     */
    protected void onCaptureMediaBtnClick() {
        OnCaptureMenuClickListener captureMenuListener = new OnCaptureMenuClickListener() {
            @Override
            public void onVideoMenuClick(Dialog captureDialog) {
                ChatMediaHelper.startCaptureVideo(getActivity(), 16, null);
            }

            @Override
            public void onImageMenuClick(Dialog captureDialog) {
                startCaptureImage();
            }
        };

        // The dialog receives both capture flags from the function config. The video choice starts
        // capture with request 16, and the image choice goes through startCaptureImage with
        // request 17.
        ChatMediaHelper.showCaptureMenuDialog(getActivity(), getFuncConfig().imageCaptureAvailable,
                getFuncConfig().videoCaptureAvailable, captureMenuListener);
    }

    private void startCaptureImage() {
        String imagePath = ChatMediaHelper
                .startCaptureImage(getActivity(), 17, null);
        LogUtil.i(TAG, "start capture image, imagePath: %s", imagePath);
        // The path is kept on mediaPanel because onActivityResult reads it back from there to find
        // the shot file for request 17.
        mediaPanel.setCurShootFileName(imagePath);
    }

    /**
     * 显示顶部的加载进度条
     */
    protected void showLoadingBar() {
        // Shows the progress header and hides the date bar; hideLoadingBar brings the date bar
        // back only when the adapter has messages.
        loadingBarView.setVisibility(View.VISIBLE);
        dateLineBar.setVisibility(View.GONE);
    }

    /**
     * 隐藏顶部的加载进度条
     */
    protected void hideLoadingBar() {
        loadingBarView.setVisibility(View.GONE);
        if (adapter.getCount() > 0) {
            dateLineBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * msgList is inserted at index 0, above the current rows. The offset is read before the insert
     * because it depends on child views laid out for the old data. Afterwards the old first
     * message sits at list position size + headerCount; for example, 20 loaded rows with one
     * header put it at 21, and setSelectionFromTop restores its pixel top. No repositioning
     * happens when offsetY is 0 or less.
     */
    protected void onHistoryLoadResult(List<BaseData> msgList) {
        // A null or empty list means there is no more history; a toast is shown and nothing is
        // inserted.
        if (TxtUtil.isEmpty(msgList)) {
            ToastUtil.showToast(instance, instance.getString(R.string.chat_no_more_msg), false);
        } else {
            BaseData showingItem = adapter.getFirstItem();
            BaseData preItem = null;

            int size = (msgList != null) ? msgList.size() : 0;
            if (size > 0) {
                preItem = msgList.get(0);
            }
            int headerCount = chatMsgLV.getHeaderViewsCount();
            int firstVisiblePos = chatMsgLV.getFirstVisiblePosition();
            int offsetY = getOffsetY(firstVisiblePos, showingItem, preItem);
            adapter.insert(msgList, 0);

            if (offsetY > 0) {
                chatMsgLV.setSelectionFromTop(size + headerCount, offsetY);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult->requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case 16: // 拍摄视频
                if (resultCode == Activity.RESULT_OK) {
                    // The captured video is sent by a UI-thread post delayed by 300 ms, not
                    // directly inside this callback.
                    VideoData content = data.getParcelableExtra("extra_media_data");
                    if (content != null) {
                        TimerUtil.executeOnUI(new Runnable() {
                            @Override
                            public void run() {
                                msgSendListener.onVideoSend(content);
                            }
                        }, 300);

                    } else {
                        LogUtil.e(TAG, "onActivityResult->capture video: content is null");
                    }
                } else if (resultCode == 1) { // 重拍
                    LogUtil.i(TAG, "onActviityResult->capture video: retake");
                    ChatMediaHelper.startCaptureVideo(getActivity(), 16, null);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.i(TAG, "onActviityResult->capture video: canceled");
                }
                break;

            case 17: // 拍照
                if (resultCode == Activity.RESULT_OK) {
                    // The shot path saved by startCaptureImage must be non-empty and exist before
                    // the preview opens; the preview's result returns as request 20.
                    String curShootFileName = mediaPanel.getCurShootFileName();
                    if (!TextUtils.isEmpty(curShootFileName) && FileUtil.fileExists(curShootFileName)) {
                        Intent videoPreIntent = new Intent(instance, ShootImagePreviewActivity.class);
                        videoPreIntent.putExtra("extra_file_path", curShootFileName);
                        startActivityForResult(videoPreIntent, 20);
                    } else {
                        LogUtil.i(TAG, "onActivityResult->invalid curShootFile: %s", curShootFileName);
                    }
                } else if (resultCode == 1) { // 重拍
                    LogUtil.i(TAG, "onActviityResult->capture image: retake");
                    startCaptureImage();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.i(TAG, "onActivityResult->user canceled thre image capture");
                }
                // The stored path is cleared for every outcome except retake, because the retake
                // branch has just stored the new shot's path and clearing it would lose that file.
                if (resultCode != 1) {
                    mediaPanel.setCurShootFileName(null);
                }
                break;

            case 18: // 相册选择
                if (resultCode == Activity.RESULT_OK) {
                    // Each picked item goes to the send listener according to its runtime type;
                    // items that are neither ImageData nor VideoData are skipped.
                    List<BaseData> dataList = data.getParcelableArrayListExtra("extra_media_data_list");
                    for (BaseData uiData : dataList) {
                        if (uiData instanceof ImageData) {
                            msgSendListener.onImageSend((ImageData) uiData);
                        } else if (uiData instanceof VideoData) {
                            msgSendListener.onVideoSend((VideoData) uiData);
                        }
                    }
                    LogUtil.i(TAG, "image select: %s", dataList);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.i(TAG, "user cancel media select");
                }
                break;

            case 20: // 拍照预览
                if (resultCode == Activity.RESULT_OK) {
                    // The confirmed preview image is sent after the same 300 ms UI-thread delay as
                    // captured video; retake goes back to the camera with request 17.
                    final ImageData content = data.getParcelableExtra("extra_media_data");
                    if (content != null) {
                        TimerUtil.executeOnUI(new Runnable() {
                            @Override
                            public void run() {
                                msgSendListener.onImageSend(content);
                            }
                        }, 300);
                    } else {
                        LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                    }
                } else if (resultCode == 1) { // 重拍
                    LogUtil.i(TAG, "onActviityResult->preview image: retake");
                    startCaptureImage();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.i(TAG, "onActviityResult->preview image: canceled");
                }
                break;

            case 22:

                // A null Uri falls back to the newest video in the media store, and handling stops
                // if neither exists. The DATA column gives the file path, with the Uri's own path
                // used when the query has no row. The cursor is closed either way before the
                // preview opens with request code 21 and preview type 2.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        uri = getLastVideo(instance);
                    }
                    if (uri == null) {
                        LogUtil.w(TAG, "onActivityResult->no video found");
                        break;
                    }

                    String videoPath;
                    String[] mediaColumns = {MediaStore.Video.Media.DATA};
                    ContentResolver cr = instance.getContentResolver();
                    Cursor cursor = cr.query(uri, mediaColumns, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        videoPath = cursor.getString(0);
                    } else {
                        videoPath = uri.getPath();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    Intent videoPreIntent = new Intent(instance, VideoPreviewActivity.class);
                    videoPreIntent.putExtra("extra_video_preview_type", 2);
                    videoPreIntent.putExtra("extra_file_path", videoPath);
                    startActivityForResult(videoPreIntent, 21);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    LogUtil.i(TAG, "onActivityResult->user canceled the video capture");
                }
                break;
        }
        // Reached after every branch, including the early break out of case 22, so the base
        // Fragment sees each result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rows are sorted by DATE_ADDED descending, so the first row is the newest video. Returns null
     * when the query gives no cursor or no rows.
     */
    Uri getLastVideo(Context context) {
        String[] projection = {MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED};
        Uri videouri = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the DATA
            // column.
            int idx = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

            if (cursor.moveToFirst()) {
                // The newest row's DATA path becomes a file Uri; the cursor is closed whether or
                // not a row existed.
                File file = new File(cursor.getString(idx));
                videouri = Uri.fromFile(file);
            }
            cursor.close();
        }
        return videouri;
    }

    /**
     * 设置按键事件监听器
     */
    public void setOnKeyDownListener(IOnKeyDownListener keyDownListener) {
        this.onKeyDownListener = keyDownListener;
    }

    private void addLoadingPBar() {
        LayoutInflater layoutInflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingBarView = layoutInflater.inflate(R.layout.im_common_loading_progress, null, false);
        chatMsgLV.addHeaderView(loadingBarView);
        // Hidden right after it is added, so the header holds position 0 but shows nothing until
        // showLoadingBar.
        loadingBarView.setVisibility(View.GONE);
    }

    /**
     * Turns recording events into adapter changes through recordHandler instead of touching the
     * adapter directly, and hands finished recordings to msgSendListener. Each callback that
     * receives a VoiceData ignores a null one.
     */
    private OnChatRecordListener recordListener = new OnChatRecordListener() {
        @Override
        public void onStartRecord(VoiceData data) {
            if (data != null) {
                LogUtil.d(TAG, "data.localId= %s,msgState = %d", data.localId, data.msgState);
                // The placeholder row is added when recording starts, so the finish, cancel and
                // no-volume callbacks can either fill it in and send it or remove it.
                updateRecordMsg(data);
            }
        }

        @Override
        public void onFinishedRecord(VoiceData data, String audioPath) {
            LogUtil.d(TAG, " OnChatRecordListener-> onFinishRecord->%s", audioPath);
            if (data != null) {
                // genVoiceData builds a VoiceData from audioPath. Its media fields are copied onto
                // data, the object already shown in the list, before that same object is sent.
                VoiceData content = ChatMediaHelper.genVoiceData(audioPath);
                if (content != null) {
                    LogUtil.d(TAG, "data.localId= %s , recordState = %d,", data.localId, data.recordState);
                    data.mediaDuration = content.mediaDuration;
                    data.mediaFileName = content.mediaFileName;
                    data.mediaSize = content.mediaSize;
                    data.mediaDownUrl = content.mediaDownUrl;
                    msgSendListener.onVoiceSend(data);
                } else {
                    LogUtil.d(TAG, " OnChatRecordListener-> onFinishedRecord ,content is null");
                    // A disk-full toast appears only when the internal files directory has no
                    // space; the placeholder row is removed in every failure case.
                    if (!DeviceUtil.isPathHasSpace(DeviceUtil.getInternalFilesDir(instance))) {
                        int errorMsgResId = R.string.common_disk_full_msg;
                        ToastUtil.showToast(instance, instance.getString(errorMsgResId), false);
                    }

                    removeRecordMsg(data);
                }
            }
        }

        @Override
        public void onCanceledRecord(VoiceData data) {
            if (data != null) {
                LogUtil.d(TAG, "data.localId = %s, recordState = %d,", data.localId, data.recordState);
                removeRecordMsg(data);
            }
        }

        @Override
        public void noVolumeRecord(VoiceData data) {
            if (data != null) {
                LogUtil.d(TAG, "data.localId= %s, recordState = %d,", data.localId, data.recordState);
                // A recording with no volume is treated as missing record permission: an alert is
                // shown and the placeholder is removed.
                DialogUtil.showAlertMessage(instance.getString(R.string.common_record_permission_title),
                        instance.getString(R.string.common_record_permission_error), instance);
                removeRecordMsg(data);
            }
        }

        @Override
        public void onStopPlayVoice() {
            voicePlayer.stop();
        }

        private void updateRecordMsg(VoiceData data) {
            if (data != null) {
                // what 12 means add and 11 means remove, matching the cases in RecordStateHandler.
                Message msg = new Message();
                msg.what = 12;
                msg.obj = data;
                recordHandler.sendMessage(msg);
            }
        }

        private void removeRecordMsg(VoiceData data) {
            if (data != null) {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = data;
                recordHandler.sendMessage(msg);
            }
        }
    };

    private boolean isSingleChat() {
        return false;
    }

    protected void showLatestItem() {
        // getCount includes the loading header and the 2dp footer, so the full row count is passed
        // as the target, aiming at the list's end.
        chatMsgLV.setSelection(chatMsgLV.getCount());
    }

    /**
     * 显示底部布局
     */
    private void showBottomLayout() {
        // Only the media panel is shown in the bottom area; the smiley panel and the soft keyboard
        // are closed as well.
        bottomLayout.setVisibility(View.VISIBLE);
        mediaPanel.setVisibility(View.VISIBLE);
        smileyPanel.hidden();
        // 隐藏软键盘
        ViewUtil.hideSoftInputPanel(instance, chatBar.getChatMsgTV());
    }

    private void hideBottomLayout() {
        // Closes every bottom panel and the record panel and resets chatBar's buttons; it runs on
        // each touch-down on the list and in onStart.
        bottomLayout.setVisibility(View.GONE);
        mediaPanel.setVisibility(View.GONE);
        smileyPanel.hidden();
        chatRecordPanel.hidden();
        chatBar.resetBtn();
    }

    /**
     * Returns the pixel top of the first message row before insertion. When position 0 is visible,
     * child 0 is the loading header, so child 1 is used. If that row shows its date line and
     * preItem and showingItem fall on the same day, the line's height and top and bottom margins
     * are added; for example, top 40, height 30 and margins 8 and 8 give 86. If no child is found
     * the result is 0.
     */
    private int getOffsetY(int firstVisiblePos, BaseData showingItem, BaseData preItem) {
        int offsetY = 0;
        View firstVisibleItem;
        if (firstVisiblePos == 0) {
            firstVisibleItem = chatMsgLV.getChildAt(1);
        } else {
            firstVisibleItem = chatMsgLV.getChildAt(0);
        }
        if (firstVisibleItem != null) {
            offsetY = firstVisibleItem.getTop();
            View timeView = firstVisibleItem.findViewById(R.id.chat_date_line_tv);
            if (timeView != null && timeView.getVisibility() == View.VISIBLE && showingItem != null
                    && preItem != null && DateUtil.isSameDay(preItem.timestamp, showingItem.timestamp)) {
                // The cast requires the row's date line to sit in a LinearLayout; otherwise a
                // ClassCastException is thrown.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                offsetY += timeView.getHeight() + param.topMargin + param.bottomMargin;
            }
        }
        return offsetY;
    }

    /**
     * Looked up in initInnerListener; its maximum range is the threshold in onSensorChanged.
     */
    private Sensor mProximiny = null;

    @Override
    public void onSensorChanged(SensorEvent event) {
        LogUtil.v(TAG, "onSensorChanged->");
        // The audio mode changes only while a voice plays and earphone mode is off.
        if (!isEarphoneMode() && voicePlayer.isPlaying()) {
            AudioManager audioManager = voicePlayer.getAudioManager();
            if (audioManager != null) {
                float f_proximiny = event.values[0];
                LogUtil.d(TAG, " onSensorChanged--> f_proximiny = %f,MaximumRange= %f", f_proximiny, mProximiny.getMaximumRange());
                // A reading at or above the sensor's maximum range counts as nothing near, so
                // playback uses normal mode; any closer reading selects in-communication mode. For
                // example, with a maximum range of 5.0, a reading of 0.0 selects communication
                // mode.
                if (f_proximiny >= mProximiny.getMaximumRange()) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                } else {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Fragment或者Activity里面的按键处理事件
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the voice player handles key events; this returns false once onDetach has cleared
        // it.
        return voicePlayer != null && voicePlayer.onKeyDown(keyCode, event);
    }

    @Override
    public void onDetach() {
        LogUtil.i(TAG, "onDetach");

        // Teardown happens on detach, not in onDestroyView. The send handler, then the adapter,
        // then the voice player are cleared and nulled, along with three listeners; the other
        // listeners and the configs stay set.
        if (sendHandler != null) {
            sendHandler.clear();
            sendHandler = null;
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        if (voicePlayer != null) {
            voicePlayer.clear();
            voicePlayer = null;
        }
        eventListener = null;
        msgSendListener = null;
        msgShowListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        LogUtil.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout() {
    }

}
