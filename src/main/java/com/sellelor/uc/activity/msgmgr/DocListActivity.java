/*
 * Shows a paged list of documents for either a group (grpID) or a one-to-one chat (toUserId),
 * loading 12 items per request off the UI thread. The first entry, pull-down refresh and pull-up
 * load each start a DataLoadTask and end in handleResult. First and pull-down loads replace the
 * list, later loads append to it, and every successful load advances curPage. Ids, page and loaded
 * list are saved in onSaveInstanceState and restored in initData instead of being fetched again. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, drops deleted
 * documents and raises comment counts. Tapping an item opens the document review screen.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.SummaryListAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.FileComments;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class DocListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    public NBSTraceUnit _nbs_trace;
    private final String TAG = DocListActivity.class.getSimpleName();
    /**
     * Keys for the saved-state bundle; they are written in onSaveInstanceState and read back in
     * initData.
     */
    private final String EXTRA_PAGE = "page";
    private final String EXTRA_SUMMARY_LIST = "summary_list";
    private final String EXTRA_GROUP_ID = "group_id";
    private final String EXTRA_USER_ID = "user_id";
    /**
     * Values for refreshType. In handleResult only DATALOAD_INIT and DATALOAD_PULL_DOWN replace
     * the list, and any other type appends to it.
     */
    private final int DATALOAD_INIT = 1;// 首次进入会议纪要列表
    private final int DATALOAD_PULL_DOWN = 2;// 手动刷新（下拉刷新）
    private final int DATALOAD_PAGE = 3;// 切分页
    private final int DATELOAD_PULL_UP = 4;// 上拉加载更多
    /**
     * Page number for the next request, starting at 1. A pull-down resets it to 1, and each
     * successful load adds one, so after the first load it is 2 and a pull-up asks for page 2.
     */
    int curPage = 1;
    /**
     * Checked before toUserId when loading, so a positive group id picks the group list even if a
     * user id is also set.
     */
    int grpID;
    /**
     * When positive, a tap opens the one-to-one review screen and the adapter gets false as its
     * third argument.
     */
    int toUserId;// 对方ID
    private Context instance;

    private ListView summaryLV;
    private ViewGroup noneList;
    private SummaryListAdapter adapter;
    private PullToRefreshListView pullToRefreshListView;
    BroadcastReceiver receiver;
    AnimationDrawable anim;
    RelativeLayout loadingLayout;
    private ImageView backBtn;
    private TextView titleTV;
    /**
     * Set in onPreExecute of each load and cleared only in onCancelled; the back button cancels
     * it.
     */
    DataLoadTask curLoadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_summary_list);
        instance = this;

        findView();
        initData(savedInstanceState);
        initListener();

        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findView() {

        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.chatoption_group_doc));

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.discussion_summary_list_list_view);
        summaryLV = pullToRefreshListView.getRefreshableView();
        // Inflated without a parent. It becomes the list's empty view only in handleResult, so the
        // "no documents" state cannot appear before the first result arrives.
        noneList = (ViewGroup) getLayoutInflater().inflate(R.layout.noconfsummary, null);

        TextView tv = (TextView) noneList.findViewById(R.id.content);
        tv.setText(R.string.project_team_none_doc);

        ImageView emptyIv = (ImageView) noneList.findViewById(R.id.no_conf_summary_image);
        emptyIv.setImageDrawable(getResources().getDrawable(R.drawable.doc_white));
        emptyIv.setVisibility(View.VISIBLE);

        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
        final ImageView loadingIV = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);
        // The spinner's background is cast to AnimationDrawable. It is started in onPreExecute and
        // stopped, with the loading area hidden, in onPostExecute.
        anim = (AnimationDrawable) loadingIV.getBackground();

        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Takes ids, page and list from the saved state when there is one; otherwise it reads the
     * intent and starts the first load. It then builds the adapter, fills in any restored list,
     * wires up the pull listeners and reads the cloud setting.
     */
    private void initData(Bundle savedInstanceState) {
        List<DocumentInfo> summaryList = null;
        //1. Resume instance status
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_GROUP_ID)) {
                grpID = savedInstanceState.getInt(EXTRA_GROUP_ID);
            }

            if (savedInstanceState.containsKey(EXTRA_USER_ID)) {
                toUserId = savedInstanceState.getInt(EXTRA_USER_ID);
            }

            if (savedInstanceState.containsKey(EXTRA_PAGE)) {
                curPage = savedInstanceState.getInt(EXTRA_PAGE);
            }

            if (savedInstanceState.containsKey(EXTRA_SUMMARY_LIST)) {
                @SuppressWarnings("unchecked")
				List<DocumentInfo> savedList = (List<DocumentInfo>) savedInstanceState.getSerializable(EXTRA_SUMMARY_LIST);
                summaryList = savedList;
            }
        } else {
            //2. If intent extra data bundle exist, extract data
            grpID = getIntent().getIntExtra("extra_group_id", 0);
            toUserId = getIntent().getIntExtra("extra_user_id", 0);

            // Only a fresh launch fetches data; a restored instance relies on its saved list and
            // page.
            new DataLoadTask(DATALOAD_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }

        //3. Init adapter and set up listener
        adapter = new SummaryListAdapter(instance, R.layout.discussion_summary_item, toUserId > 0 ? false : true);
        summaryLV.setAdapter(adapter);

        // restored list can only be added once the adapter exists
        if (summaryList != null) {
            adapter.addAll(summaryList);
        }

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page resets before the task starts, so the background read of curPage sees
                // 1.
                curPage = 1;
                new DataLoadTask(DATALOAD_PULL_DOWN).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Uses curPage as it stands, which already points one past the last page loaded.
                new DataLoadTask(DATELOAD_PULL_UP).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });

        //4. 是否可以使用云版本
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // The flag stays true unless user info and its config both exist and the config refuses
        // cloud use; with no info, cloud files stay openable.
        if (userInfo != null && userInfo.config != null) {
            if (!userInfo.config.canUseCloud()) {
                canUseCloud = false;
            }
        }

    }

    private void initListener() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Cancels the most recently started load before leaving. AsyncTask then calls
                // onCancelled instead of onPostExecute, so that task does not reach handleResult.
                if (curLoadTask != null) {
                    curLoadTask.cancel(true);
                }
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        summaryLV.setOnItemClickListener(this);
        summaryLV.setOnItemLongClickListener(this);
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());
                // Actions are compared ignoring case. A delete carries the file id as a long,
                // defaulting to 0, and a comment carries a serialized FileComments.
                if ("com.sellelor.uc.action.docDel".equalsIgnoreCase(intent.getAction())) {
                    long contentId = intent.getLongExtra("extra_file_id", 0L);
                    processDocumentDelMsg(contentId);
                } else if ("com.sellelor.uc.action.newComment".equalsIgnoreCase(intent.getAction())) {
                    FileComments comment = (FileComments) intent.getSerializableExtra("extra_comment");
                    processNewCommentMsg(comment);
                }
            }
        };

        // Both actions are registered on the same receiver with the same document URI.
        String documentUri = "gnet://com.sellelor.uc/document/";
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.newComment", documentUri);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.docDel", documentUri);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "onSavedInstanceState");
        outState.putInt(EXTRA_GROUP_ID, grpID);
        outState.putInt(EXTRA_USER_ID, toUserId);
        outState.putInt(EXTRA_PAGE, curPage);

        // The list is saved only when it is non-empty, so a screen with no items restores with an
        // empty adapter. The cast to ArrayList gives putSerializable a Serializable type.
        List<DocumentInfo> summaryList = adapter.getSummaryList();
        if (summaryList != null && summaryList.size() > 0) {
            outState.putSerializable(EXTRA_SUMMARY_LIST, (ArrayList<DocumentInfo>) summaryList);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Cleared in initData when the user's config refuses cloud use; onItemClick reads it.
     */
    private boolean canUseCloud = true;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returns false, so long presses are not treated as handled.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Subtracting the header views turns the list position into an adapter index; with one
        // header, position 1 maps to item 0.
        DocumentInfo summary = adapter.getItem(position - summaryLV.getHeaderViewsCount());

        // Cloud files are ignored while cloud use is off. The exit call before the early return
        // keeps the instrumentation enter and exit paired.
        if (summary.isCloudFileType() && canUseCloud == false) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // A one-to-one chat opens with group id 0 and the single-chat session type; otherwise the
        // group id is passed with the group-chat type.
        if (toUserId > 0) {
            IntentUtil.showDocReviewUI(instance, summary, 0, Constants.SESSION_TYPE_SINGLECHAT, false, 0L);
        } else {
            IntentUtil.showDocReviewUI(instance, summary, grpID, Constants.SESSION_TYPE_GRPCHAT);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Pairs with the registration made in onCreate.
        BroadcastUtil.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The refreshType given at construction decides how handleResult merges the result. The
     * varargs parameters are not read, and page size is fixed at 12.
     */
    class DataLoadTask extends AsyncTask<Integer, Void, ReturnMessage> {
        private Dialog dialog;
        private int refreshType;

        public DataLoadTask(int refreshType) {
            this.refreshType = refreshType;
        }

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            ReturnMessage rm;
            // The group list wins over the one-to-one list. With neither id positive, no request
            // is made and a ReturnMessage built with -1 goes to handleResult.
            if (grpID > 0) {
                rm = DiscussionMgr.getInstance().getMeetingSummaryList(grpID, curPage, 12);
            } else if (toUserId > 0) {
                rm = UCClient.getInstance().getDocumentListP2P(toUserId, curPage, 12);
            } else {
                rm = new ReturnMessage(-1);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            if (instance != null) {

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                loadingLayout.setVisibility(View.GONE);
                anim.stop();
                handleResult(rm, refreshType);
            }
        }

        @Override
        protected void onPreExecute() {
            // Records this task as the current one before work starts, so the back button can
            // cancel it.
            curLoadTask = this;
            anim.start();
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // Only cancellation clears the field; a task that completes normally stays referenced
            // until the next load replaces it.
            curLoadTask = null;
            super.onCancelled();
        }
    }

    /**
     * Finds the document by id and removes it. An id not in the list changes nothing.
     */
    private void processDocumentDelMsg(long contentId) {
        if (adapter == null) {
            LogUtil.w(TAG, "processDocumentDelMsg->adapter null, activity maybe destroyed, contentId = %d", contentId);
            return;
        }
        DocumentInfo doc = adapter.getItemById(contentId);
        if (doc != null) {
            adapter.remove(doc);
        }
    }

    /**
     * Raises the matching document's comment count by one in place and redraws the list. Comments
     * for documents not loaded are ignored.
     */
    private void processNewCommentMsg(FileComments comment) {
        if (adapter == null) {
            LogUtil.w(TAG, "processNewCommentMsg->adapter null, activity maybe destroyed, comment = %s", comment);
            return;
        }
        DocumentInfo doc = adapter.getItemById(comment.fileId);
        if (doc != null) {
            doc.commentsCount += 1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On success, it sorts the page and then replaces the list or appends to it based on
     * refreshType, showing a toast. For example, a first load of 12 documents replaces the list
     * and sets curPage to 2, and a pull-up returning 5 appends them and sets it to 3. An empty
     * page clears the list only on pull-down, and curPage still advances. On failure, code 170
     * shows the network message and every other code goes to ErrorHandler.
     */
    @SuppressWarnings("unchecked")
	void handleResult(ReturnMessage rm, int refreshType) {
        if (instance == null || adapter == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }

        // Set on every result, so the "no documents" view appears from the first finished load
        // onward.
        summaryLV.setEmptyView(noneList);

        if (rm.isSuccessFul()) {
            // Ends the pull animation on both the success and failure branches.
            pullToRefreshListView.onRefreshComplete();
            curPage += 1;
            List<DocumentInfo> tempList = (List<DocumentInfo>) rm.body;

            if (tempList != null && tempList.size() > 0) {
                // Uses DocumentInfo's natural ordering. Each page is sorted on its own before
                // being appended, so order holds only within a page.
                Collections.sort(tempList);

                if (refreshType == DATALOAD_INIT || refreshType == DATALOAD_PULL_DOWN) {
                    adapter.update(tempList);
                    if (refreshType == DATALOAD_PULL_DOWN) {
                        PromptUtil.showToastMessage(
                                DocListActivity.this.getString(R.string.pull_to_refresh_success),
                                instance, false);
                    }
                } else {
                    adapter.addAll(tempList);
                    PromptUtil.showToastMessage(
                            DocListActivity.this.getString(R.string.pull_to_refresh_pull_up_success),
                            instance, false);
                }
            } else {
                if (refreshType == DATALOAD_PULL_DOWN) {
                    adapter.update(new ArrayList<DocumentInfo>());
                }
                PromptUtil.showToastMessage(
                        DocListActivity.this.getString(R.string.common_load_empty_msg),
                        instance, false);
            }
        } else {
            pullToRefreshListView.onRefreshComplete();
            switch (rm.errorCode) {
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg),
                            rm.errorCode, null);

                    break;
                default:
                    ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        //BEGIN, restart activity begin instrumentation
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        //END, restart activity begin instrumentation
        super.onRestart();
        //BEGIN, restart activity end instrumentation
        NBSAppInstrumentation.activityRestartEndIns();
        //END, restart activity end instrumentation
    }

    @Override
    protected void onResume() {
        //BEGIN, resume activity begin instrumentation
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        //END, resume activity begin instrumentation
        super.onResume();
        //BEGIN, resume activity end instrumentation
        NBSAppInstrumentation.activityResumeEndIns();
        //END, resume activity end instrumentation
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        //BEGIN, start activity end instrumentation
        NBSAppInstrumentation.activityStartEndIns();
        //END, start activity end instrumentation
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
