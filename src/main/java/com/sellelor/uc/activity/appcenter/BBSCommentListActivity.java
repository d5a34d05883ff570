/*
 * Shows the comments of one board post in an expandable list, where each group is a comment and
 * its children are replies, and lets the user post, reply to and delete comments. All server work
 * goes through DataLoadTask: executeTask starts it on a shared thread pool, doInBackground calls
 * BBSManager, and onPostExecute hands the ReturnMessage to a handler that updates the adapter on
 * the UI thread. Older comments are paged in when the list comes to rest on its last row, using
 * the id of the last loaded group as the cursor; the footer bar's visibility doubles as the "page
 * request in flight" flag. Inserts and removals, made here or in the reply screen, set
 * commentChange, which makes back navigation return RESULT_OK to the caller.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.ChatActionBar;
import com.sellelor.uc.activity.chat.ChatMediaPanel;
import com.sellelor.uc.activity.chat.ChatRecordPanel;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.OnMessageSendListener;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.adapter.BBSCommentListAdapter;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSComment;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;
import java.util.Map;

/**
 * 评论列表
 */
@NBSInstrumented
public class BBSCommentListActivity extends BaseActivity implements View.OnClickListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private static final String TAG = "BBSCommentListActivity";
    /**
     * Request code for the reply screen; onActivityResult only acts on results that carry this
     * code.
     */
    private static final int REQUESTCODE_RESPOND_COMMENT = 1;
    public NBSTraceUnit _nbs_trace;
    private Context instance;
    /**
     * Read from the "extra_bbs_id" intent extra with a default of 0, then used for the first load,
     * every history page and every new comment.
     */
    private long bbsId;
    private int group_id;
    private TextView titleTV;
    private ImageView backBtn;
    private ExpandableListView cmtListView;
    private BBSCommentListAdapter adapter;

    private View footerBar;
    private ChatActionBar chatActionBar;
    private View bottomPanel;
    private ChatMediaPanel chatMediaPanel;
    private SmileyPanel chatSmileyPanel;
    private ChatRecordPanel chatRecordPanel;
    private ChatRoomSession chatSession;
    /**
     * Set after an insert or removal but not after an "update", so replacing a comment in place
     * alone does not make onBackPressed return RESULT_OK.
     */
    private boolean commentChange;
    /**
     * Only onApiTextSend does anything; the other callbacks are empty, so media, voice, mime and
     * emoji content from the shared action bar is never posted as a comment.
     */
    private OnMessageSendListener msgSendListener = new OnMessageSendListener() {
        public void onTextSend(TextContent content, List<JID> atUserList) {
        }

        public void onApiTextSend(APITextContent apiTextContent) {
            String content = apiTextContent.content;
            // comments are limited to 500 characters
            if (content.length() > 500) {
                content = content.substring(0, 500);
            }
            BBSComment comment = new BBSComment();
            comment.content = content;
            comment.bbsId = bbsId;
            comment.parentId = 0;
            comment.isEditor = false;
            // The send runs with a blocking progress dialog, and handleSendCommentResult inserts
            // the comment returned by the server, not this local object.
            executeTask(DataLoadTask.TASK_TYPE_SEND_COMMENT, true, comment);
        }

        public void onImageSend(MediaContent sendMediaContent) {
        }

        public void onVideoSend(MediaContent sendMediaContent) {
        }

        public void onVoiceSend(MediaContent sendMediaContent) {
        }

        public void onMimeSend(TextContent sendMsgtextContent) {
        }

        public void onEmojiSend(EmojiContent sendMediaContent) {
        }
    };
    /**
     * Becomes true once a history page comes back empty; after that, scrolling to the end never
     * requests another page.
     */
    private boolean loadOver = false;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Updated on every onScroll call and only read when the scroll state changes.
        private boolean isLastRow;

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (adapter == null) {
                return;
            }

            // Example: with first = 12, visible = 8 and total = 20, onScroll sets isLastRow, and
            // when the list settles to idle a page is requested, provided no earlier request is
            // still in flight and the end was not reached.
            if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadOver && !isHistoryLoading()) {
                // Showing the footer before the request makes isHistoryLoading true, so further
                // idle events are ignored until onPostExecute hides it again.
                showLoadingBar();
                BBSComment lastCmt = adapter.getLastGroupItem();
                // With no group loaded there is no cursor, so the footer is hidden again and
                // nothing is requested.
                if (lastCmt == null) {
                    hideLoadingBar();
                    return;
                }
                // The id of the last loaded group is the cursor, so the page returned should start
                // after the comments already shown.
                executeTask(DataLoadTask.TASK_TYPE_LOAD_HISTORYCOMMENTS, false, bbsId, lastCmt.id);
            }
        }

        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int lastVisibleCount = firstVisibleItem + visibleItemCount;
            isLastRow = (lastVisibleCount == totalItemCount);
            LogUtil.d(TAG, "onScroll->first:%d, visible: %d, total: %d", firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };
    private int totalCount;

    /**
     * The order matters: initView finds the views, initListener wires them, and initData comes
     * last because it configures the action bar, sets the adapter and starts the first load.
     */
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_bbs_comment_list);
        instance = this;
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.uc_bbs_comment_title);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);

        chatActionBar = (ChatActionBar) findViewById(R.id.chat_action_bar);
        bottomPanel = findViewById(R.id.chat_bottom_panel);
        chatMediaPanel = (ChatMediaPanel) findViewById(R.id.chat_media_panel);
        chatSmileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        chatRecordPanel = (ChatRecordPanel) findViewById(R.id.chat_record_panel);

        EmojiIconEditText contentEdit = (EmojiIconEditText) this.chatActionBar.findViewById(R.id.chat_text_tv);
        contentEdit.setHint(R.string.uc_bbs_comment_hint);

        cmtListView = (ExpandableListView) findViewById(R.id.uc_bbscmt_list_lv);
        // A null indicator removes the expand/collapse arrow; groups are kept open by expandAll
        // instead.
        cmtListView.setGroupIndicator(null);

        // The footer is added here, before initData calls setAdapter, an order older Android
        // versions require for list footers.
        addFooterBar();
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        chatActionBar.initListener(msgSendListener);
        cmtListView.setOnGroupClickListener(this);
        cmtListView.setOnChildClickListener(this);
        cmtListView.setOnScrollListener(scrollListener);
    }

    private void addFooterBar() {
        // Inflated without a parent and hidden at once; from then on its visibility is both the
        // paging spinner and the only guard against overlapping page loads.
        footerBar = LayoutInflater.from(instance).inflate(R.layout.common_loading_progress, null, false);
        footerBar.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
        cmtListView.addFooterView(footerBar);
        footerBar.setVisibility(View.GONE);
    }

    private void showLoadingBar() {
        footerBar.setVisibility(View.VISIBLE);
        LogUtil.d(TAG, "showLoadingBar->" + "set loading visible");
    }

    private boolean isHistoryLoading() {
        return footerBar.getVisibility() == View.VISIBLE;
    }

    private void hideLoadingBar() {
        footerBar.setVisibility(View.GONE);
        LogUtil.d(TAG, "hideLoadingBar->" + "set loading gone");
    }

    private void initData() {
        // The session is built from the launching intent so that the chat action bar and its
        // panels can be reused as the comment input.
        chatSession = new ChatRoomSession(instance, getIntent());
        chatActionBar.setChatSession(chatSession);
        chatActionBar.setSmileyPanel(chatSmileyPanel);
        chatActionBar.setMediaPanel(chatMediaPanel);
        chatActionBar.setChatRecordPanel(chatRecordPanel);
        chatActionBar.setBottomLayout(bottomPanel);
        chatActionBar.setIsBigGroupChat(true);
        chatActionBar.attachKeyBoardSwitchworkAround();
        bbsId = getIntent().getLongExtra("extra_bbs_id", 0);
        group_id = getIntent().getIntExtra("group_id", 0);
        adapter = new BBSCommentListAdapter(instance, group_id);
        // Each data change re-expands all groups, so replies stay visible after the first load,
        // after appended pages and after inserts or removals.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                adapter.expandAll(cmtListView);
            }
        });
        cmtListView.setAdapter(adapter);

        // Only value 1 does anything (opening the keyboard, see processAction); 0, the default,
        // and any other value leave the screen as it is.
        int action = getIntent().getIntExtra("extra_bbs_comments_action", 0);
        LogUtil.i(TAG, "initData->bbsId: %d, action: %d", bbsId, action);

        processAction(action);
        // Only bbsId is passed, so doInBackground requests the first page with a cursor of 0.
        executeTask(DataLoadTask.TASK_TYPE_INIT_COMMENTS, false, bbsId);
    }

    private void processAction(int action) {
        switch (action) {
            // expand the soft input after a short delay
            case 1:
                TimerUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        showSoftInputPanel(chatActionBar.getChatMsgEt());
                    }
                }, 500);
                break;
            default:
                break;
        }
    }

    /**
     * The keyboard is hidden first, and the result is set before super finishes the activity so
     * that the caller receives it.
     */
    public void onBackPressed() {
        hideInputMethodPanel();
        if (this.commentChange) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_RESPOND_COMMENT:
                if (resultCode == RESULT_OK) {
                    // The reply screen returns an action string and a comment; both go through
                    // processCommentByAction, the same path that delete results take.
                    String action = data.getStringExtra("extra_action");
                    BBSComment respondComment = (BBSComment) data.getSerializableExtra("extra_bbs_comment");
                    if (respondComment != null) {
                        processCommentByAction(action, respondComment);
                    } else {
                        LogUtil.w(TAG, "onActivityResult->unexpected respond comment null, bbsId = %d", bbsId);
                    }
                } else {
                    LogUtil.w(TAG, "onActivityResult->unknown resultCode = %d", resultCode);
                }
                break;
            default:
                LogUtil.w(TAG, "onActivityResult->unknown requestCode = %d", requestCode);
                break;
        }
        // super runs after the handling for every request code, including unknown ones.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Actions are matched without regard to case; a null or unknown action falls through to the
     * error log because equalsIgnoreCase(null) is false. "deleteRoot" means a reply whose root is
     * gone: the root is looked up by comment.rootId among the loaded groups and removed, and
     * nothing happens if it was never loaded.
     */
    private void processCommentByAction(String action, BBSComment comment) {
        if ("delete".equalsIgnoreCase(action)) {
            adapter.remove(comment);
            this.commentChange = true;
        } else if ("insert".equalsIgnoreCase(action)) {
            adapter.insert(comment);
            this.commentChange = true;
        } else if ("update".equalsIgnoreCase(action)) {
            adapter.updateGroup(comment);
        } else if ("deleteRoot".equalsIgnoreCase(action)) {
            BBSComment rootCmt = adapter.getGroupItemById(comment.rootId);
            if (rootCmt != null) {
                adapter.remove(rootCmt);
                this.commentChange = true;
            }
        } else {
            LogUtil.e(TAG, "processCommentByAction->invalid action: %s", action);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vid = v.getId();
        // Only the back button is registered with this listener.
        if (R.id.common_back_btn == vid) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        BBSComment comment = (BBSComment) adapter.getChild(groupPosition, childPosition);
        if (comment == null) {
            LogUtil.e(TAG, "onChildClick->"
                    + "Not found comment at groupPosition=%d, childPos = %d, id = %d", groupPosition, childPosition, id);
        } else {
            showItemMenu(comment);
        }

        // Returning true consumes the click, so tapping a reply only opens the menu.
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        BBSComment comment = (BBSComment) adapter.getGroup(groupPosition);
        if (comment == null) {
            LogUtil.e(TAG, "onGroupClick->Not found comment at postion:%d, id = %d", groupPosition, id);
        } else {
            showItemMenu(comment);
        }

        // Returning true consumes the click, so the list never collapses the group; a tap only
        // opens the menu, and groups stay expanded.
        return true;
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    /**
     * The respond entry is always offered, but the delete entry is added only for comments where
     * isFromMe is true; the menu is dismissed before either action runs.
     */
    private void showItemMenu(final BBSComment comment) {
        hideInputMethodPanel();
        final MsgPopupMenu popupMenu = new MsgPopupMenu(this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                popupMenu.dismiss();
                if (v.getId() == R.id.common_menu_btn1) {
                    respondComment(comment);
                } else if (v.getId() == R.id.common_menu_btn2) {
                    deleteComment(comment);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        popupMenu.setMenu1(getString(R.string.uc_bbs_comment_menu_respond_title), listener, true);
        if (comment.isFromMe()) {
            popupMenu.setMenu2(getString(R.string.uc_bbs_comment_menu_delete_title), listener, true);
        }
        popupMenu.show();
    }

    /**
     * The result of the reply screen comes back through onActivityResult under
     * REQUESTCODE_RESPOND_COMMENT.
     */
    private void respondComment(final BBSComment comment) {
        Intent intent = new Intent(instance, BBSCommentRespondActivity.class);
        intent.putExtra("extra_bbs_comment", comment);
        startActivityForResult(intent, REQUESTCODE_RESPOND_COMMENT);
    }

    private void deleteComment(final BBSComment comment) {
        // Runs with a progress dialog and no confirmation step; the outcome is applied by
        // handleDeleteCommentResult.
        executeTask(DataLoadTask.TASK_TYPE_DELETE_COMMENT, true, comment);
    }

    /**
     * Each call builds a new task, so several can run at once on the shared pool. The params are
     * positional for each type: init takes bbsId, send and delete take a BBSComment, and history
     * takes bbsId followed by the last comment id.
     */
    private void executeTask(int taskType, boolean showLoading, Object... params) {
        DataLoadTask task = new DataLoadTask(taskType, showLoading);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    /**
     * Lifecycle: onPreExecute registers the task with addTask and may show a dialog,
     * doInBackground does the server call, and onPostExecute or onCancelled unregisters it with
     * removeTask and dismisses the dialog.
     */
    class DataLoadTask extends AsyncTask<Object, Void, ReturnMessage> {
        public static final int TASK_TYPE_INIT_COMMENTS = 0x01;
        public static final int TASK_TYPE_SEND_COMMENT = 0x02;
        public static final int TASK_TYPE_DELETE_COMMENT = 0x03;
        public static final int TASK_TYPE_LOAD_HISTORYCOMMENTS = 0x04;
        /**
         * Picks the branch in both doInBackground and onPostExecute, so the two switches must list
         * the same types.
         */
        private int taskType = 0;
        private boolean showLoading;
        /**
         * Created only when showLoading is true, in onPreExecute.
         */
        private PopupWindow dialog;

        public DataLoadTask(final int taskType, boolean showLoading) {
            this.taskType = taskType;
            this.showLoading = showLoading;
        }

        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            if (showLoading) {
                dialog.dismiss();
                dialog = null;
            }

            if (instance == null) {
                LogUtil.i(TAG, "onPostExecute->activity has been destroyed");
                return;
            }

            switch (taskType) {
                case TASK_TYPE_INIT_COMMENTS:
                    handleInitCommentsResult(rm);
                    break;
                case TASK_TYPE_SEND_COMMENT:
                    handleSendCommentResult(rm);
                    break;
                case TASK_TYPE_DELETE_COMMENT:
                    handleDeleteCommentResult(rm);
                    break;
                case TASK_TYPE_LOAD_HISTORYCOMMENTS:
                    handleHistoryCommentsResult(rm);
                    // The footer is hidden whether the page succeeded or failed, which clears the
                    // loading flag and allows the next request.
                    hideLoadingBar();
                    break;
                default:
                    LogUtil.e(TAG, "onPostExecute->Unknown taskType = %d", taskType);
                    break;
            }
            removeTask(this);
        }

        @Override
        protected void onCancelled() {
            removeTask(this);
            if (showLoading) {
                dialog.dismiss();
                dialog = null;
            }
            super.onCancelled();
        }

        protected void onPreExecute() {
            addTask(this);
            if (showLoading) {
                dialog = PromptUtil.showProgressMsg((Activity) instance, instance.getString(R.string.common_waiting_msg));
            }
            super.onPreExecute();
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;

            // With no params the server is not called and an error ReturnMessage(101) is returned
            // instead.
            if ((params == null) || (params.length <= 0)) {
                LogUtil.e(TAG, "doInBackground->invalid params empty");
                return new ReturnMessage(101);
            }

            switch (taskType) {
                case TASK_TYPE_INIT_COMMENTS:
                    // A non-Long first param falls back to 0; executeTask passes the long bbsId,
                    // which autoboxes to Long.
                    long requestBbsId = params[0] instanceof Long ? ((Long) params[0]) : 0;
                    // The arguments match the history request except that the cursor is 0 here.
                    rm = BBSManager.getInstance().getCommentList(requestBbsId, 0, 0l, 8);
                    break;
                case TASK_TYPE_SEND_COMMENT:
                    BBSComment comment = params[0] instanceof BBSComment ? (BBSComment) params[0] : null;
                    rm = BBSManager.getInstance().sendComment(comment);
                    break;
                case TASK_TYPE_DELETE_COMMENT:
                    BBSComment delComment = (params[0] instanceof BBSComment) ? (BBSComment) params[0] : null;
                    if (delComment == null) {
                        rm = new ReturnMessage(101);
                        break;
                    }
                    // On return, rm.errorMessage carries the action for processCommentByAction and
                    // rm.body the comment it applies to. For a deleted group comment both are set
                    // to "delete" and the comment; for a deleted reply only "update" is set, and
                    // rm.body stays whatever deleteComment returned.
                    rm = BBSManager.getInstance().deleteComment(delComment.id);
                    if (rm.isSuccessFul()) {
                        if (delComment.isRootComment()) {
                            rm.body = delComment;
                            rm.errorMessage = "delete";
                        } else {
                            rm.errorMessage = "update";
                        }
                    } else if (rm.errorCode == 710704) {
                        // the comment no longer exists on the server
                        if (delComment.isRootComment()) {
                            rm.errorMessage = "delete";
                            rm.body = delComment;
                        } else {
                            // When a reply is already gone, its root is fetched again. If that
                            // works, "update" replaces the root with fresh data; if the root is
                            // also gone (710704), "deleteRoot" removes it by rootId; any other
                            // failure falls back to "delete", which removes only the reply.
                            ReturnMessage cmtInfoRm = BBSManager.getInstance().getCommentInfo(delComment.rootId);
                            if (cmtInfoRm.isSuccessFul()) {
                                rm.errorMessage = "update";
                                rm.body = cmtInfoRm.body;
                            } else if (cmtInfoRm.errorCode == 710704) {
                                rm.errorMessage = "deleteRoot";
                                rm.body = delComment;
                            } else {
                                LogUtil.e(TAG, "doInBackground->get cmt info failed, errorCode = %d",
                                        cmtInfoRm.errorCode);
                                rm.errorMessage = "delete";
                                rm.body = delComment;
                            }
                        }
                    }
                    break;
                case TASK_TYPE_LOAD_HISTORYCOMMENTS:
                    // History loads need both bbsId and the cursor; fewer params give
                    // ReturnMessage(102) without a server call.
                    if (params.length < 2) {
                        LogUtil.e(TAG, "doInBackground->invalid params.length less than 2");
                        rm = new ReturnMessage(102);
                        break;
                    }

                    long historyBbsId = 0;
                    if (params[0] instanceof Long) {
                        historyBbsId = (Long) params[0];
                    }

                    // A non-Long cursor falls back to 0, which asks for the first page again.
                    long lastCmtId = params[1] instanceof Long ? ((Long) params[1]) : 0;
                    rm = BBSManager.getInstance().getCommentList(historyBbsId, 0, lastCmtId, 8);
                    break;
                default:
                    LogUtil.e(TAG, "doInBackground->Unknown taskType = %d", taskType);
                    rm = new ReturnMessage(102);
                    break;
            }

            return rm;
        }

        private void handleInitCommentsResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                // The body is read as a map with the keys "data", "total_count" and "board_info";
                // setDataSet replaces everything shown.
                Map<String, Object> returnMap = (Map<String, Object>) rm.body;
                List<BBSComment> commentList = (List<BBSComment>) returnMap.get("data");
                totalCount = (Integer) returnMap.get("total_count");
                BBSBoardMsg boardInfo = (BBSBoardMsg) returnMap.get("board_info");
                adapter.setBoardInfo(boardInfo);
                adapter.setDataSet(commentList);
            } else {
                LogUtil.e(TAG, "handleInitCommentsResult->load init comments failed, errorCode = %d",
                        rm.errorCode);
            }
        }

        private void handleHistoryCommentsResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                Map<String, List<BBSComment>> returnMap = (Map<String, List<BBSComment>>) rm.body;
                List<BBSComment> commentList = (List<BBSComment>) returnMap.get("data");
                // An empty page marks the end, and loadOver stops all later page requests.
                if (commentList.size() <= 0) {
                    loadOver = true;
                } else {
                    // Appended after the existing groups, and the observer then expands them.
                    adapter.addAll(commentList);
                }
            } else {
                LogUtil.e(TAG, "handleHistoryCommentsResult->load history comments failed, errorCode = %d",
                        rm.errorCode);
            }
        }

        private void handleSendCommentResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                // The comment returned by the server is inserted, and commentChange makes back
                // navigation report the change.
                adapter.insert((BBSComment) rm.body);
                commentChange = true;
            } else if (710701 == rm.errorCode) {
                PromptUtil.showToastMessage(getResources().getString(R.string.uc_bbs_comment_fail),
                        BBSCommentListActivity.this, true);
            } else {
                LogUtil.e(TAG, "handleSendCommentResult->send comment failed, errorCode = %d", rm.errorCode);
                ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
            }
        }

        private void handleDeleteCommentResult(ReturnMessage rm) {
            // 710704 is treated like success here because doInBackground has already chosen the
            // action and comment for that case.
            if (rm.isSuccessFul() || rm.errorCode == 710704) {
                BBSComment comment = (BBSComment) rm.body;
                String action = rm.errorMessage;
                processCommentByAction(action, comment);
            } else {
                LogUtil.e(TAG, "handleSendCommentResult->send comment failed, errorCode = %d", rm.errorCode);
                ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to the instrumentation agent before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Instrumentation brackets super.onRestart with begin and end calls.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        // Instrumentation brackets super.onResume with begin and end calls.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }


    @Override
    protected void onStart() {
        // Reports the start to the application state monitor before the normal lifecycle call.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Reports the stop to the application state monitor before super.onStop.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
