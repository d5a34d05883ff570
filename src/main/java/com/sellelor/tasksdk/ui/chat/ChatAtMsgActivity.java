/*
 * Shows a task's message history positioned at messages that mention the current user, and tracks
 * which of those mentions are still pending. The task id, the mention list and an optional target
 * mention arrive through the intent in initData. loadMessage starts a query just below a mention's
 * seq, drops that mention from the pending list and asks the notify service to delete it. Each
 * onDataQuery method records its kind in dataloadType and sets the shared isDataLoading flag; the
 * asynchronous onNotifyQuery callback clears the flag and merges results into the adapter by that
 * kind. Notify events are registered in onCreate and unregistered in onDestroy.
 */
package com.sellelor.tasksdk.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.ui.ChatHistoryActivity;
import com.sellelor.library.im.widget.ChatRightTips;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.ui.task.FileReceiveActivity;
import com.sellelor.tasksdk.util.AtMsgUtil;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.ImDataUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Iterator;
import java.util.List;

/**
 * Description: @消息历史界面
 */
@NBSInstrumented
public class ChatAtMsgActivity extends ChatHistoryActivity implements NotifyEvent.INotifyQueryEvent, NotifyEvent.INotifyAtMsgEvent {
    public NBSTraceUnit _nbs_trace;

    /**
     * 任务id
     */
    private String taskUid;

    /**
     * Kind of query in flight, read by onNotifyQuery: 0 from onDataQueryInit, 2 from
     * onDataQueryHistory and 3 from onDataQueryUpdate; case 1 shares the branch for 0.
     */
    private int dataloadType;
    /**
     * Page size passed to every message query; set to 10 in initData.
     */
    private int notifyPageCount;

    private RelativeLayout commomTopBar;
    /**
     * Side panel listing pending mentions; tapping an entry jumps to that message.
     */
    private ChatRightTips chatAtDataTips;

    /**
     * Y positions of the list's down and up events, compared to tell a tap from a scroll.
     */
    private float touchDownY;
    private float touchMoveY;

    /**
     * at消息列表
     */
    private List<AtData> atMessageList;

    /**
     * Registers after super.onCreate so that query results and mention deletions are delivered to
     * this activity; onDestroy removes the registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Adds the mention tips panel to the base views, hides the common top bar and makes a tap on
     * the message list close the screen.
     */
    @Override
    protected void findViews() {
        super.findViews();
        chatAtDataTips = (ChatRightTips) findViewById(R.id.chat_at_message_tips);
        chatAtDataTips.setVisibility(View.VISIBLE);
        commomTopBar = (RelativeLayout) findViewById(R.id.common_top_bar);
        commomTopBar.setVisibility(View.GONE);
        chatAtDataTips.setUserShowListener(this);
        // Tapping a tip reloads the history starting at that mention.
        chatAtDataTips.setClickTipsListener(new ChatRightTips.ClickTipsListener() {
            @Override
            public void clickTips(AtData atData) {
                LogUtil.i("ChatHistoryActivity", "clicked atmsg tips: %s", atData);
                loadMessage(atData);
            }
        });

        // Only a near-stationary down/up pair leaves the screen; any other event returns false, so
        // the list still scrolls and handles clicks.
        msgListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:
                        touchMoveY = event.getY();
                        float dis = Math.abs(touchMoveY - touchDownY);
                        // 若down and up点过近，视为点击事件，默认防抖时间配置为20px
                        if (dis < 20) {
                            // Returning true consumes the up event. For example, down at y=300 and
                            // up at y=312 gives 12 < 20, which closes the screen. An up at 340
                            // gives 40, which falls through to false.
                            onBackPressed();
                            return true;
                        }
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        // A missing cached user counts as having no cloud permission; the flag goes into the
        // adapter's UI config.
        User user = CacheManager.instance().getUser();
        boolean hasCloudPermission = user != null && user.hasYunkuPermission();
        ChatUIConfig uiConfig = adapter.getUiConfig();
        uiConfig.setHasCloudPermission(hasCloudPermission);
    }

    private void registerEvent() {
        ServiceFactory.instance().getNotifyListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);
    }

    /**
     * With no target mention in the intent, the first pending mention is taken out of the list and
     * loaded. With an empty or absent list, the tips are hidden and no query starts, even if a
     * target was passed.
     */
    @Override
    protected void initData() {
        notifyPageCount = 10;

        Intent intent = getIntent();
        atMessageList = intent.getParcelableArrayListExtra("extra_at_data_list");
        taskUid = intent.getStringExtra("extra_task_uid");
        AtData atData = intent.getParcelableExtra("extra_at_data");
        if (TxtUtil.isEmpty(atMessageList)) {
            chatAtDataTips.setVisibility(View.GONE);
        } else {
            if (atData == null) {
                atData = atMessageList.remove(0);
            }
            chatAtDataTips.setAtList(atMessageList);

            loadMessage(atData);
        }
    }

    /**
     * Queries from one below the mention's seq with end 0; for example, seq 120 gives start 119.
     * If a load is already running, onDataQueryInit returns -1 and the mention stays pending.
     * Otherwise it is removed and the tips are refreshed or hidden.
     */
    private void loadMessage(final AtData atData) {
        long startTime = atData.seq - 1;
        long endTime = 0;
        if (onDataQueryInit(startTime, endTime) == -1) {
            return;
        }

        atMessageList.remove(atData);
        if (TxtUtil.isEmpty(atMessageList)) {
            chatAtDataTips.setVisibility(View.GONE);
        } else {
            chatAtDataTips.setAtList(atMessageList);
        }

        // The delete result arrives in onAtMsgDel, which prunes the pending list again by the
        // returned seqs.
        ServiceFactory.instance().getNotifyService().deleteAtMsg(taskUid, new long[]{atData.seq});
    }

    /**
     * Dispatches a tapped message by data type. Voice plays, images and videos open viewers, file
     * attachments open the receive screen and cloud files open a preview. Hybrid text opens the
     * image viewer only when the tapped view is an ImageView; other types are logged.
     */
    @Override
    public void onMsgClick(View v, int position) {
        LogUtil.i("ChatHistoryActivity", "onMsgClick->position: %d", position);
        BaseData content = adapter.getItem(position);

        if (content instanceof VoiceData) {
            VoiceData voiceData = (VoiceData) content;
            // A player that is already playing toggles for this message; otherwise it is loaded
            // with this message and started.
            if (voicePlayer.isPlaying()) {
                voicePlayer.playOrPauseMessage(voiceData);
            } else {
                voicePlayer.setData(instance, adapter, voiceData);
                voicePlayer.start();
            }
        } else if (content instanceof ImageData) {
            TaskChatHelper.showImageView(instance, content, 0, false, adapter);
        } else if (content instanceof VideoData) {
            VideoData videoData = (VideoData) content;
            TaskChatHelper.showVideoView(instance, videoData);
        } else if (content instanceof FileData) {
            FileData fileData = (FileData) content;
            Intent startIntent = new Intent(instance, FileReceiveActivity.class);
            startIntent.putExtra("extra_attach", ImDataUtil.parseAttachFromFileData(fileData));
            instance.startActivity(startIntent);
        } else if (content instanceof CloudFileData) {
            CloudFileData cloudFileData = (CloudFileData) content;
            UCExtAPI.instance().previewCloudFile(instance, cloudFileData.fileUrl);
        } else if (content instanceof HybirdTextData && v instanceof ImageView) {
            HybirdTextData newContent = (HybirdTextData) content;
            // The tapped image's index inside the hybrid text comes from the view tag; a missing
            // or non-Integer tag falls back to index 0.
            Object index = v.getTag(R.id.common_item_pos_index_tag);
            int pos = 0;

            if (index instanceof Integer) {
                pos = (Integer) index;
            }

            TaskChatHelper.showImageView(instance, content, pos, false, adapter);
        } else {
            LogUtil.w("ChatHistoryActivity", "unknown data: %s", content);
        }
    }


    /**
     * This history screen ignores long clicks, avatar taps, resend, cancel and unread taps.
     */
    @Override
    public void onMsgLongClick(View v, int position) {

    }

    @Override
    public void onAvatarClick(View v, int position) {

    }

    @Override
    public void onAvatarLongClick(View v, int position) {

    }

    @Override
    public void onResendClick(View v, int position) {

    }

    @Override
    public void onCancelSendClick(View v, int position) {

    }

    @Override
    public void onUnreadClick(View v, int position) {

    }

    /**
     * No message is treated as sending here, since this screen only shows history.
     */
    @Override
    public boolean isMsgSending(BaseData content) {
        return false;
    }

    @Override
    public void onAtTipsClicked(AtData atData) {

    }

    @Override
    public void onInitUnreadCount(long[] seqList) {

    }

    /**
     * When a message that mentions the user is shown, its pending mention is cleared, the same as
     * tapping its tip.
     */
    @Override
    public void onMsgShowing(BaseData content) {
        if (AtMsgUtil.isAtMe(content)) {
            long seq = content.seq;
            removeAtData(seq);
        }
    }

    /**
     * Removes only the first pending mention with this seq and requests its deletion. A null or
     * empty list, or no match, does nothing. The tips are not redrawn here; onAtMsgDel redraws
     * them when the delete result comes back.
     */
    private void removeAtData(long seq) {
        if (!TxtUtil.isEmpty(atMessageList)) {
            for (Iterator<AtData> it = atMessageList.iterator(); it.hasNext(); ) {
                AtData atData = it.next();
                if (atData.seq == seq) {
                    it.remove();
                    ServiceFactory.instance().getNotifyService().deleteAtMsg(taskUid, new long[]{seq});
                    break;
                }
            }
        }
    }

    @Override
    public void onAtMsgFrom(BaseData content) {

    }

    @Override
    public void onUserInfoShow(ImageView avatarIV, TextView maskTV, long peerId) {
        UserUtil.setMemberInfo(avatarIV, maskTV, peerId, true);
    }

    @Override
    public void onUserAvatarShow(ImageView avatarIV, String avatarPath) {
        AvatarUtil.setAvatar(avatarIV, avatarPath);
    }

    @Override
    public void onPlayStart(VoiceData content) {

    }

    @Override
    public void onPlayFinish(VoiceData content) {

    }

    @Override
    public void onAtMsgListQuery(int callId, ReturnData<List<AtMsg>> rs) {

    }

    /**
     * On success, drops every pending mention whose seq is in the returned array and redraws the
     * tips. A failed result, an empty pending list or an empty array changes nothing. Example:
     * pending 5, 9, 12 with deleted {9, 12} leaves 5.
     */
    @Override
    public void onAtMsgDel(int callId, ReturnData<long[]> rs) {
        if (rs.isOK()) {
            if (!(TxtUtil.isEmpty(atMessageList) || NumberUtil.isEmpty(rs.getData()))) {


                long[] deleteSeqs = rs.getData();

                for (Iterator<AtData> it = atMessageList.iterator(); it.hasNext(); ) {
                    AtData atData = it.next();

                    if (NumberUtil.contains(deleteSeqs, atData.seq)) {
                        it.remove();
                    }
                }

                chatAtDataTips.setAtList(atMessageList);
            }
        }
    }

    /**
     * Returns the service call id, or -1 without querying while another load runs. isDataLoading
     * stays true until onNotifyQuery clears it, so only one query of any kind is in flight.
     */
    @Override
    public int onDataQueryInit(long startTime, long endTime) {
        int callId;

        if (isDataLoading) {
            LogUtil.w("ChatHistoryActivity", "data is already loading, loadType = %d", dataloadType);
            callId = -1;
            return callId;
        }

        dataloadType = 0;
        isDataLoading = true;

        callId = ServiceFactory.instance().getNotifyService()
                .queryMsgListByTaskId(taskUid, startTime, endTime, notifyPageCount, true);
        LogUtil.i("ChatHistoryActivity", "onDataQueryInit->callId = %d", callId);

        return callId;
    }

    /**
     * Refresh is not supported: returns 0 without querying or touching the loading flag.
     */
    @Override
    public int onDataQueryRefresh() {
        LogUtil.i("ChatHistoryActivity", "onDataQueryRefresh->unsupported action");
        return 0;
    }

    /**
     * Loads the page ending at oldestSeq with start 0 and shows the head loading bar. The result
     * is inserted at the top in onNotifyQuery case 2.
     */
    @Override
    public int onDataQueryHistory(long oldestSeq) {
        int callId;

        if (isDataLoading) {
            LogUtil.w("ChatHistoryActivity", "data is already loading, loadType = %d", dataloadType);
            callId = -1;
            return callId;
        }

        dataloadType = 2;
        isDataLoading = true;

        showHeadLoadingBar();

        long startTime = 0;
        callId = ServiceFactory.instance().getNotifyService()
                .queryMsgListByTaskId(taskUid, startTime, oldestSeq, notifyPageCount, false);

        return callId;
    }

    /**
     * Loads from newestSeq with end 0 and shows the bottom loading bar. The result is appended in
     * onNotifyQuery case 3.
     */
    @Override
    public int onDataQueryUpdate(long newestSeq) {
        int callId;

        if (isDataLoading) {
            LogUtil.w("ChatHistoryActivity", "data is already loading, loadType = %d", dataloadType);
            callId = -1;
            return callId;
        }

        dataloadType = 3;
        isDataLoading = true;

        showBottomLoadingBar();

        long endTime = 0;
        callId = ServiceFactory.instance().getNotifyService()
                .queryMsgListByTaskId(taskUid, newestSeq, endTime, notifyPageCount, true);

        return callId;
    }


    /**
     * The callId is only logged, so a result is applied according to the current dataloadType. The
     * loading flag and both bars are reset on every result, but the adapter changes only on
     * success.
     */
    @Override
    public void onNotifyQuery(int callId, ReturnData<List<Notify>> rs) {
        LogUtil.i("ChatHistoryActivity", "callId = %d, rs.code = %d", callId, rs.getCode());
        isDataLoading = false;

        hideHeadLoadingBar();
        hideBottomLoadingBar();

        if (rs.isOK()) {
            List<Notify> notifyList = rs.getData();
            List<BaseData> newData = ImDataUtil.parseUIDataList(notifyList);

            switch (dataloadType) {
                // The initial load replaces the adapter contents. The first row is placed at the
                // measured offset only when getOffsetY returns a positive value.
                case 0:
                case 1:
                    adapter.setDataSet(newData);
                    if (!TxtUtil.isEmpty(newData)) {
                        dateLineBar.setVisibility(View.VISIBLE);

                        updateTopDate(0);

                        int headerCount = msgListView.getHeaderViewsCount();
                        int firstVisiblePost = msgListView.getFirstVisiblePosition();

                        BaseData nextContent = null;
                        BaseData dataOffset = newData.get(0);
                        int offsetY = getOffsetY(firstVisiblePost, dataOffset, nextContent);

                        if (offsetY > 0) {
                            msgListView.setSelectionFromTop(headerCount, offsetY);
                        }
                    } else {
                        ToastUtil.showToast(instance, getString(R.string.common_load_empty_msg));
                    }
                    break;
                // Older page: the current first item's offset is measured before inserting, then
                // that same item is re-selected. It now sits frontCount rows plus the headers
                // further down, so the view does not jump. For example, 10 new items and 1 header
                // select position 11.
                case 2:
                    if (TxtUtil.isEmpty(newData)) {
                        ToastUtil.showToast(instance, getString(R.string.chat_no_more_msg));
                    } else {
                        BaseData firstData = adapter.getFirstItem();
                        int frontCount = 0;
                        if (newData != null) {
                            frontCount = newData.size();
                        }
                        BaseData frontData = null;
                        if (frontCount > 0) {
                            frontData = newData.get(0);
                        }

                        // 加载更多前，当前第一项itemView的偏移量
                        int headerCount = msgListView.getHeaderViewsCount();
                        int firstVisiblePost = msgListView.getFirstVisiblePosition();
                        int offsetY = getOffsetY(firstVisiblePost, firstData, frontData);

                        // 将新消息插入到列表头
                        adapter.insert(newData, 0);

                        // 此处需保持写在insert方法后
                        if (offsetY > 0) {
                            msgListView.setSelectionFromTop(frontCount + headerCount, offsetY);
                        }
                    }
                    break;
                // Newer page: appended at the end; an empty page still shows the toast and keeps
                // the list as it was.
                case 3:
                    adapter.addAll(newData);
                    if (!TxtUtil.isEmpty(newData)) {
                        dateLineBar.setVisibility(View.VISIBLE);

                        updateTopDate(0);
                    } else {
                        ToastUtil.showToast(instance, getString(R.string.common_load_empty_msg));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unregisters from notify events first, then clears and nulls the adapter and voice player
     * before the base teardown.
     */
    @Override
    protected void onDestroy() {
        unregisterEvent();

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        if (voicePlayer != null) {
            voicePlayer.clear();
            voicePlayer = null;
        }

        super.onDestroy();
    }

    /**
     * These lifecycle overrides wrap the base calls with tracing hooks and add no behavior of
     * their own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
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
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
