/*
 * Shows chat history positioned at an @-mention message, with a tips view listing the mentions
 * still pending for the session. Picking a tip loads that message, and deleting all tips clears
 * them through ChatRoomActivity. Each loaded mention is dropped from the shared atMessageList, and
 * a DelAtMessageTask runs for it on a background pool. The lifecycle overrides wrap each super
 * call in NBS tracing calls.
 */
package com.sellelor.uc.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ChatAtMessageActivity extends ChatHistoryActivity {
    public NBSTraceUnit _nbs_trace;
    private ChatSession chatSession;
    /**
     * Pending mentions shared with the tips view; every loaded message is removed from it, and
     * initData replaces a null extra with an empty list so later remove and clear calls never hit
     * null.
     */
    private List<AtMessage> atMessageList;
    private ChatRightTips chatAtMessageTips;
    private RelativeLayout commomTopBar;

    /**
     * Set on ACTION_DOWN and compared with touchMoveY on ACTION_UP to tell a tap from a scroll.
     */
    private float touchDownY;
    private float touchMoveY;

    @Override
    protected void findViews() {
        super.findViews();
        chatAtMessageTips = (ChatRightTips) findViewById(R.id.chat_at_message_tips);
        chatAtMessageTips.setVisibility(View.VISIBLE);
        commomTopBar = (RelativeLayout) findViewById(R.id.common_top_bar);
        commomTopBar.setVisibility(View.GONE);

        chatAtMessageTips.setClickTipsListener(new ChatRightTips.ClickTipsListener() {
            @Override
            public void clickTips(AtMessage atMessage) {
                loadMessage(atMessage);
            }

            @Override
            public void deleteAll() {
                // The chat room removal gets the full list before the local clear empties it.
                ChatRoomActivity.removeAllAtMessages(chatSession.chatSessionID, atMessageList);
                chatAtMessageTips.setVisibility(View.GONE);
                atMessageList.clear();
            }
        });

        // A tap on the message list (almost no vertical movement) closes the screen
        msgListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMoveY = event.getY();
                        // For example, down at 300 and up at 312 differ by 12, so the tap closes
                        // the screen and the UP is consumed; 300 to 350 returns false so the list
                        // scrolls normally.
                        if (Math.abs(touchMoveY - touchDownY) < 20) {
                            onBackPressed();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initData() {
        Intent intent = getIntent();
        atMessageList = (List<AtMessage>) intent.getSerializableExtra("extra_at_message_list");
        if (atMessageList == null) {
            atMessageList = new ArrayList<>();
        }
        chatSession = (ChatSession) intent.getSerializableExtra("extra_chat_session");
        AtMessage atMessage = (AtMessage) intent.getSerializableExtra("extra_at_message");

        // With neither a single mention nor any list entries, the tips are hidden. Otherwise the
        // given mention is shown, or, when none was passed, the first list entry.
        if (atMessage == null && VerifyUtil.isNullOrEmpty(atMessageList)) {
            chatAtMessageTips.setVisibility(View.GONE);
        } else {
            if (atMessage == null) {
                // Taken out before setAtMessageList so the tips never offer the message already
                // being shown; the later remove in loadMessage then finds nothing and leaves the
                // list unchanged.
                atMessage = atMessageList.remove(0);
            }
            chatAtMessageTips.setAtMessageList(atMessageList);
            loadMessage(atMessage);
        }
    }

    private void loadMessage(AtMessage atMessage) {
        // Sets the inherited to_user_id and type before searchMsg uses them; the same type is also
        // passed to the delete task.
        to_user_id = atMessage.toId;
        long start_time = atMessage.msgSeq;
        type = 1;
        List<Long> delMsgSelList = new ArrayList<>();
        delMsgSelList.add(atMessage.msgSeq);
        // The history search starts at the mention's msgSeq, so the list opens at that message.
        searchMsg(0, chatSession.toJID.userID, type, start_time, 0L);
        // Removes by object, and the tips view is hidden as soon as no mentions remain.
        atMessageList.remove(atMessage);
        if (VerifyUtil.isNullOrEmpty(atMessageList)) {
            chatAtMessageTips.setVisibility(View.GONE);
        } else {
            chatAtMessageTips.setAtMessageList(atMessageList);
        }

        // The task gets a one-element list holding the mention's sequence number and runs on the
        // common thread pool. A null or unsuccessful result is only logged, and the mention stays
        // removed from the local list.
        new DelAtMessageTask(atMessage.toId, chatSession.chatSessionID, type, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage returnMessage) {
                if (returnMessage == null || !returnMessage.isSuccessFul()) {
                    LogUtil.w("ChatHistoryActivity", "delete at message fail");
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, delMsgSelList);
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate and the end marker follows it, so the base class's
        // creation work falls between the two calls.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return  super.onKeyDown(keyCode, event);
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
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Unlike the other lifecycle hooks, only the monitor call runs here, before super.onStop,
        // with no end marker after it.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
