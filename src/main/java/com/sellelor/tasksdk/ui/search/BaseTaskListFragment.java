/*
 * Shows task search results for the keyword held by the hosting GlobalSearchActivity, as a paged
 * text search or, when the keyword has the form "#tag ", as a tag search. Each query goes to a
 * ServiceFactory service. The call id it returns is kept in searchTaskCallId, and the asynchronous
 * reply, delivered through the registered event interfaces, is used only when its id matches.
 * Scrolling to the footer requests the next page while canLoad is set. An edit mode collects
 * adapter positions in mAdapter.selectPosition, and the bottom-bar actions turn them into task uid
 * arrays for batch tag, complete, move, copy and delete, with move and copy finishing in
 * onActivityResult. Becoming invisible resets the search state, so the next visible keyword starts
 * a fresh query.
 */
package com.sellelor.tasksdk.ui.search;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.comparator.MFTaskComparator;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;
import com.sellelor.tasksdk.ui.mf.MFCreateActivity;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.tasklist.BaseTaskListAdapter;
import com.sellelor.tasksdk.ui.tasklist.TaskItemListener;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.NameInputDialog;
import com.sellelor.tasksdk.ui.view.UserFirstUseDialog;
import com.sellelor.tasksdk.util.LangUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives task-list, task, manifest and sync events as a listener registered in registerEvent and
 * removed in onDetach; callbacks that this screen does not react to have empty bodies.
 */
@NBSInstrumented
public class BaseTaskListFragment extends Fragment implements TaskListEvent.ISearchEvent, View.OnClickListener, TaskItemListener.OnTaskItemClickListener,
    TaskEvent.ITaskEvent,TaskRelevanceEvent.ITaskRelevanceInfoEvent,TaskEvent.ITaskBatchOperateEvent,
    TaskEvent.ITaskCopyOperateEvent,ManifestEvent.IManifestCreateEvent, TaskListEvent.ITaskListByTagEvent,SyncEvent.ISyncDownEvent
{
    /**
     * Argument key for the flag read into isComplete; it picks whether searches include completed
     * tasks and whether tag search uses the all-tasks or the undone-tasks query.
     */
    public static final String  SEARCH_IS_COMPLETE = "SEARCH_IS_COMPLETE";
    private static final String  TAG = BaseTaskListFragment.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    /**
     * The Boolean is unboxed when stored in the Bundle, so passing null throws a
     * NullPointerException here.
     */
    public static BaseTaskListFragment getInstance(Boolean isComplete) {
        Bundle bundle=new Bundle();
        bundle.putBoolean(SEARCH_IS_COMPLETE, isComplete);
        BaseTaskListFragment fragment=new BaseTaskListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    protected Context context;
    protected BaseTaskListAdapter mAdapter;
    /**
     * Call ids returned by the task service for single-task actions; of these, only
     * deleteTaskCallId is compared, in onTaskArchive.
     */
    protected int deleteTaskCallId;
    protected int completeTaskCallId;
    protected int undoCompleteTaskCallId;
    protected int undoDeleteTaskCallId;
    /**
     * Kept equal to mAdapter.isEdit; onEditClick and quitEditMode set both in one chained
     * assignment.
     */
    protected boolean isEdit;
    /**
     * Separator row used by sort(int): it is removed before sorting and reinserted just before the
     * first completed task.
     */
    protected Category complete;
    protected boolean canCreateTask = false;
    protected boolean isReadOnlyMode;
    //视图 是代办任务还是普通任务列表
    protected boolean isToDoList;
    /**
     * Request codes passed to startActivityForResult and dispatched in onActivityResult.
     */
    protected static final int REQUEST_FOR_CREATE_MF = 0;
    protected static final int REQUEST_FOR_BATCH_SELECT_MF = 1;
    protected static final int REQUEST_FOR_CREATE_TASK = 2;
    protected static final int REQUEST_FOR_BATCH_COPY_TASK = 3;
    /**
     * 列表分组依据
     */
    protected int groupBy = 1;
    /**
     * 列表排序依据
     */
    protected int orderBy = MFTaskComparator.ORDER_BY_DEFAULT;

    /**
     * Stays true when the fragment is created without arguments, since initData only overwrites it
     * when a Bundle exists.
     */
    private boolean isComplete = true;

    private ListView listView;

    /**
     * List footer that is shown while the next page is requested and hidden by every search reply
     * handler.
     */
    private View loadingView;

    /**
     * Set by onScroll when the last row, counting the footer, is on screen; onScrollStateChanged
     * only loads more while it is true.
     */
    private boolean isLastItem;

    protected View bottomBar;

    private View tagBar;
    protected View move_ll;


    protected  TextView moveTargetBtn;
    //批量完成任务
    private View completeBar;
    //批量移动到清单
    private View moveBar;
    //批量复制任务
    private View copyBar;
    //进入多选模式动作条
    private RelativeLayout createAreaRL;
    //批量操作动作条
    private LinearLayout multiselectAreaRL;
    //进入多选模式的入口
    private TextView multiselectEnterTV;

    private TextView multiselectQuitTV;
    //根据搜索结果创建清单按钮
    private TextView createMfByTaskTV;
    //根据搜索结果创建清单help按钮
    private ImageView createMfByTaskHelpIV;
    // 协议处理结果callId标识
    private int taskCopyCallId;
    //批量删除
    private View deleteBar;


    private ImageView ivBatchTag;
    private TextView tvBatchTag;

    private ImageView ivBatchComplete;
    private TextView tvBatchComplete;

    private ImageView ivBatchMove;
    private TextView tvBatchMove;

    private ImageView ivBatchCopy;
    private TextView tvBatchCopy;

    private ImageView ivBatchDelete;
    private TextView tvBatchDelete;
    private int createMfByTaskCallId;

    /**
     * The ViewPager-style visibility hint drives searching: becoming visible runs doSearch with
     * the host's current keyword, and becoming hidden drops edit mode and all search state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // The cast requires the host to be a GlobalSearchActivity; any other host throws
            // ClassCastException here.
            GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
            if(activity!=null){
                String  keyword = activity.getSearchKeyword();
                if(!TextUtils.isEmpty(keyword)){
                    doSearch(keyword);
                }
            }
        } else {
            if(isEdit){
                quitEditMode();
            }
            if(mAdapter!=null){
                mAdapter.clear();
            }
            // Clearing keyword makes doSearch's "unchanged keyword" guard pass on return. Example:
            // leave the tab with "abc", come back, and doSearch("abc") sees keyword "" and queries
            // page 1 again.
            page = 0;
            keyword = "";
            canLoad = false;
            isLastItem = false;
            // Zeroing the call id means a late reply to the abandoned request no longer matches
            // and is dropped by the load handlers.
            searchTaskCallId = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // Captured here for adapters, dialogs and toasts; onDetach sets it back to null.
        context = getActivity();
        initData();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    /**
     * Reads the search-completed flag from the arguments; without arguments the field default
     * applies.
     */
    public void initData(){
        Bundle bundle = getArguments();
        if(bundle!=null){
            isComplete = bundle.getBoolean(SEARCH_IS_COMPLETE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
        // Order matters: initListView creates the adapter, which initView's handlers and doSearch
        // use, and registerEvent must run before doSearch so the reply to the first query is
        // delivered.
        View view = inflater.inflate(R.layout.ts_search_task, container, false);
        initListView(view);
        initView(view);
        registerEvent();
        // Covers the case where the fragment is already visible when its view is built; doSearch
        // still returns early if the visibility hint is false.
        GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
        if(activity!=null){
            String  keyword = activity.getSearchKeyword();
            if(!TextUtils.isEmpty(keyword)){
                doSearch(keyword);
            }
        }

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
        return view;
    }

    private void initListView(View view) {
        listView = (ListView) view.findViewById(R.id.ts_common_list_view);
        loadingView = View.inflate(context, R.layout.ts_list_bottom_loading, null);
        // The footer is added before setAdapter in setTaskListAdapter, because older ListView
        // versions only accept footers added before an adapter is set; it starts hidden.
        listView.addFooterView(loadingView, null, false);
        loadingView.setVisibility(View.GONE);
        BaseTaskListAdapter adapter = new BaseTaskListAdapter(getActivity(), R.layout.ts_common_task_item, 0);
        setTaskListAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging runs only at the bottom of the list and only while canLoad is true. The
                // footer is shown on any scroll state there, but the request is sent only once
                // scrolling goes idle.
                if(isLastItem){
                    if(!canLoad){
                        return;
                    }
                    loadingView.setVisibility(View.VISIBLE);
                    switch (scrollState) {
                        // 当不滚动时
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            // canLoad is dropped before the request so later idle events cannot
                            // send a duplicate; the reply handlers set it back to true when a page
                            // arrives.
                            canLoad = false;
                            if(TextUtils.isEmpty(keyword)){
                                loadingView.setVisibility(View.GONE);
                                return;
                            }
                            // Tag search pages by cursor: the last adapter row is cast to Task and
                            // its uid tells the service where to continue, while text search pages
                            // by the page counter.
                            if(isTagSearch){
                                Task task = (Task) mAdapter.getItem(mAdapter.getCount()-1);
                                tagSearchMore(task.uid);
                            } else {
                                normalSearchMore();
                            }
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 当前页面总条目 = firstVisibleItem + visibleItemCount（当前页面第一条可见的view的位置+当前页面上可见的条目数）
                isLastItem = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // In edit mode a tap does not open the task; it flips the row's completion
                // checkbox, which in edit mode acts as the selection box handled by
                // onCompleteCheckedChanged.
                if(isEdit){
                    CheckBox complete_ckb = (CheckBox) view.findViewById(R.id.ts_task_item_complete_box);
                    complete_ckb.setChecked(!complete_ckb.isChecked());
                    NBSActionInstrumentation.onItemClickExit();
                    return;
                }
                // Subtracts header rows so the list position maps to an adapter index; no headers
                // are added here, so the index equals the position.
                int index = position - listView.getHeaderViewsCount();
                Object item = mAdapter.getItem(index);
                Task task = item instanceof Task ? (Task) item : null;
                if (task != null) {
                    Intent intent = new Intent(context , TaskContentActivity.class);
                    intent.putExtra("extra_task_uid", task.uid);
                    // Tasks flagged isOnlyMe open with the attention-edit option off and the
                    // only-me option on.
                    if(task.isOnlyMe){
                        intent.putExtra("task_attention_edit_config", false);
                        intent.putExtra("task_attention_only_me_config", true);
                    }
                    startActivity(intent);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    /**
     * 初始化列表顶部，底部按钮
     */
    private void initView(View view){
        // Builds the two top bars, which are swapped by onEditClick and quitEditMode, and the five
        // bottom actions, which all route through onClick.
        createAreaRL = (RelativeLayout) view.findViewById(R.id.ts_search_create_area);
        multiselectAreaRL = (LinearLayout) view.findViewById(R.id.ts_search_multiselect_area);
        multiselectEnterTV = (TextView) createAreaRL.findViewById(R.id.ts_search_multiselect_enter);
        multiselectEnterTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onEditClick();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        multiselectQuitTV = (TextView)multiselectAreaRL.findViewById(R.id.ts_search_multiselect_quit);
        multiselectQuitTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                quitEditMode();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        createMfByTaskTV = (TextView) createAreaRL.findViewById(R.id.ts_search_create);
        createMfByTaskTV.setOnClickListener(this);
        createMfByTaskHelpIV = (ImageView) createAreaRL.findViewById(R.id.ts_search_create_help);
        createMfByTaskHelpIV.setOnClickListener(this);
        ivBatchTag = (ImageView) view.findViewById(R.id.iv_batch_tag);
        tvBatchTag = (TextView) view.findViewById(R.id.tv_batch_tag);
        ivBatchComplete = (ImageView) view.findViewById(R.id.iv_batch_complete);
        tvBatchComplete = (TextView) view.findViewById(R.id.tv_batch_complete);
        ivBatchMove = (ImageView) view.findViewById(R.id.iv_batch_move);
        tvBatchMove = (TextView) view.findViewById(R.id.tv_batch_move);
        ivBatchCopy = (ImageView) view.findViewById(R.id.iv_batch_copy);
        tvBatchCopy = (TextView) view.findViewById(R.id.tv_batch_copy);
        ivBatchDelete = (ImageView) view.findViewById(R.id.iv_batch_delete);
        tvBatchDelete = (TextView) view.findViewById(R.id.tv_batch_delete);
        bottomBar = (View) view.findViewById(R.id.bottom_bar);
        tagBar = bottomBar.findViewById(R.id.ll_tag);
        completeBar = (View) bottomBar.findViewById(R.id.ll_done);
        moveBar = (View) bottomBar.findViewById(R.id.ll_move);
        copyBar = (View) bottomBar.findViewById(R.id.ll_copy);
        deleteBar = (View) bottomBar.findViewById(R.id.ll_delete);
        tagBar.setOnClickListener(this);
        completeBar.setOnClickListener(this);
        moveBar.setOnClickListener(this);
        copyBar.setOnClickListener(this);
        deleteBar.setOnClickListener(this);

    }

    /**
     * Registers this fragment with four service listeners so search results, task changes,
     * manifest creation and sync events are delivered to its callbacks; unregisterEvent undoes
     * each one.
     */
    protected void registerEvent(){
        ServiceFactory.instance().getTaskListListener().registerEvent(this);
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
    }

    protected void unregisterEvent(){
        ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
    }

    /**
     * Besides storing the adapter, this makes the fragment the adapter's item listener, so
     * checkbox and star changes reach onCompleteCheckedChanged and onStarCheckedChanged.
     */
    private void setTaskListAdapter(BaseTaskListAdapter taskListAdapter) {
        this.mAdapter = taskListAdapter;
        this.mAdapter.setTaskListener(this);
        this.mAdapter.setShowMfName(true);
        this.listView.setAdapter(taskListAdapter);
    }

    /**
     * Leaves multi-select: clears the selection so stale positions cannot be reused, redraws rows
     * without checkboxes in selection mode, and shows the create bar instead of the batch bar.
     */
    protected void quitEditMode(){
        GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
        if(activity!=null){
            activity.setSearchEnable(false);
        }
        isEdit = mAdapter.isEdit = false;
        mAdapter.selectPosition.clear();
        mAdapter.notifyDataSetChanged();

        createAreaRL.setVisibility(View.VISIBLE);
        multiselectAreaRL.setVisibility(View.GONE);
    }


    /**
     * Enters multi-select without clearing selectPosition; the selection was already emptied by
     * the last quitEditMode or batch result.
     */
    private void onEditClick(){
        GlobalSearchActivity activity = (GlobalSearchActivity) getActivity();
        if(activity!=null){
            activity.setSearchEnable(true);
        }
        isEdit = mAdapter.isEdit = true;
        mAdapter.notifyDataSetChanged();

        createAreaRL.setVisibility(View.GONE);
        multiselectAreaRL.setVisibility(View.VISIBLE);
    }

    /**
     * Each batch branch maps selectPosition entries, which are adapter positions, to task uids
     * through getItem and does nothing when the selection is empty. Example: selection [0, 3]
     * yields the uids of rows 0 and 3.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        int id = v.getId();
        if (id == R.id.ll_tag) {
            if(!mAdapter.selectPosition.isEmpty()) {
                String[] array = new String[mAdapter.selectPosition.size()];
                for(int i=0;i<array.length;i++){
                    array[i] = ((Task)mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                }
                showFolderEditDialog(array);
            }
        } else if (id == R.id.ll_done) {
            if(!mAdapter.selectPosition.isEmpty()) {
                String[] array = new String[mAdapter.selectPosition.size()];
                for(int i=0;i<array.length;i++){
                    array[i] = ((Task)mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                }
                // No call id is kept; the outcome arrives through onTaskBatchOperate, which quits
                // edit mode on success.
                ServiceFactory.instance().getTaskService().batchCompleteTask(array);
            }
        } else if (id == R.id.ll_move) {
            if(!mAdapter.selectPosition.isEmpty()) {
                String[] array = new String[mAdapter.selectPosition.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = ((Task) mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                }
                Intent intent = new Intent(getContext(), MFSelectActivity.class);
                intent.putExtra("extra_action", MFSelectActivity.ACTION_MOVE);
                intent.putExtra("extra_select_support_create",true);
                // getManifest returns null here, so the extra carries no source manifest.
                intent.putExtra("extra_manifest", getManifest());//待移动的任务所来自的清单
                intent.putExtra("extra_task_id_array", array);//待移动的任务
                this.startActivityForResult(intent, REQUEST_FOR_BATCH_SELECT_MF);
            }
        } else if (id == R.id.ll_copy) {
            if(!mAdapter.selectPosition.isEmpty()) {
                String[] array = new String[mAdapter.selectPosition.size()];
                int normalTaskNum = 0;
                int relevanceTaskNum = 0;
                int completeTaskNum = 0;
                // Each selected task is counted in exactly one bucket, with relevance checked
                // first: a task that is both relevant and completed counts only as relevance.
                for (int i = 0; i < array.length; i++) {
                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                    array[i] = task.uid;
                    if(task.isRelevance){
                        relevanceTaskNum++;
                    }else if(task.isComplete){
                        completeTaskNum++;
                    }else{
                        normalTaskNum++;
                    }
                }
                Intent intent = new Intent(getContext(), MFSelectActivity.class);
                intent.putExtra("extra_action", MFSelectActivity.ACTION_COPY);
                intent.putExtra("extra_select_support_create",true);
                intent.putExtra("extra_manifest", getManifest());
                intent.putExtra("extra_task_id_array", array);//待复制的任务
                intent.putExtra("task_copy_data_type", (byte) 5);
                intent.putExtra("task_normal_num", normalTaskNum);
                intent.putExtra("task_relevance_num", relevanceTaskNum);
                intent.putExtra("task_complete_num", completeTaskNum);
                this.startActivityForResult(intent, REQUEST_FOR_BATCH_COPY_TASK);
            }
        } else if (id == R.id.ll_delete) {
            // The uid array is built inside the confirm callback, so it reflects the selection at
            // the moment the user confirms; the message string differs for one task versus
            // several.
            int num = mAdapter.selectPosition.size();
            if(num>0) {
                DialogUtil.showAlertMessage("",
                    getString(1 == num ? R.string.ts_task_list_delete : R.string.ts_task_list_delete_more),
                    getString(R.string.ts_common_confirm), getString(R.string.ts_common_cancel),
                    R.color.base_text_color_ok_blue, R.color.base_text_color_greyish, getContext(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] array = new String[mAdapter.selectPosition.size()];
                            for (int i = 0; i < array.length; i++) {
                                array[i] = ((Task) mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                            }

                            ServiceFactory.instance().getTaskService().batchArchiveTask(array);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, true);
            }
        } else if (id == R.id.ts_search_create) {
            //列表为空不能创建任务
            if(!mAdapter.getData().isEmpty()){
                List<String> tasks = new ArrayList<String>();
                for(int index = 0; index < mAdapter.getData().size(); index++) {
                    Object task = mAdapter.getItem(index);
                    if(task instanceof Task){
                        task = (Task)task;
                        tasks.add(((Task) task).uid);
                    } else{
                        continue;
                    }
                }

                // Copies the collected uids into the array form the intent extra expects.
                String[] taskIDs = new String[tasks.size()];
                int i = 0;
                for (String val : tasks) {
                    taskIDs[i++] = val;
                }

                Intent intent = new Intent(getContext(), MFCreateActivity.class);
                intent.putExtra("extra_task_id_array", taskIDs);
                intent.putExtra("extra_action_after_create", 2);
                this.startActivityForResult(intent, REQUEST_FOR_CREATE_MF);
            }

        } else if(id == R.id.ts_search_create_help){
            DialogUtil.showPopupHelpMsg(getContext(), createMfByTaskHelpIV, getString(R.string.ts_common_search_create_task_help), 5);

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Asks for a tag name and applies it to the given tasks; the dialog's second listener only
     * records the click for tracing.
     */
    private void showFolderEditDialog(final String[] taskUids) {
        NameInputDialog dialog =
            new NameInputDialog(context, getString(R.string.ts_task_tag_add), new NameInputDialog.OnInputListener() {
                @Override
                public void onInputResult(View v, String inputText) {
                    // Wraps the input as "#name ", the same shape doSearch treats as a tag search.
                    // Example: "work" becomes "#work ".
                    String text = "#" + inputText + " ";
                    ServiceFactory.instance().getTaskService().batchTagTask(taskUids, text);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        dialog.show();
    }

    @Override
    public void onTaskTag(int callId, ReturnData<Integer> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if (rs.isOK()) {
            quitEditMode();
            Integer failedCount = rs.getData();
            if(failedCount > 0) {
                int maxLength = 100;
                ToastUtil.showResultToast(context, context.getString(R.string.ts_add_task_tag_failed, maxLength, failedCount), false);
            }
            return;
        }
    }

    /**
     * Returns null, so the move and copy extras carry no source manifest, and the move check in
     * onActivityResult only needs a selected manifest.
     */
    private Manifest getManifest() {
        return null;
    }


    protected void sort(){
        sort(orderBy);
    }

    /**
     * Re-sorts the flat list while keeping the completed-task separator in place: remove it, sort
     * every row, then insert it before the first completed task. Example: [T1, sep, T2 done]
     * becomes [T1, T2 done], then [T1, sep, T2 done]; with no completed task the separator is left
     * out.
     */
    protected void sort(int orderBy){
        int index = mAdapter.getData().indexOf(complete);
        if(index!=-1){
            mAdapter.getData().remove(index);
        }
        Collections.sort(mAdapter.getData(), new MFTaskComparator(orderBy));

        // After the separator is removed every row must be a Task, because each row is cast here.
        for(int i=0;i<mAdapter.getCount();i++){
            Task t = (Task) mAdapter.getData().get(i);
            if(t.isComplete){
                mAdapter.getData().add(i, complete);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Regroups the flat rows by category. Each Category row opens a new bucket, following Task
     * rows go into it, and tasks before the first Category are skipped; each bucket is then sorted
     * and the map is handed back to the adapter. An empty list returns without changing orderBy.
     */
    private void sort(int taskState, int sortType){
        if(mAdapter.getData().isEmpty()){
            return;
        }
        this.orderBy = sortType;
        Map<Category, List<Task>> mapByMf = null;
        List<Task> tasks = null;
        mapByMf = new HashMap<Category, List<Task>>();
        for(int i=0;i<mAdapter.getData().size();i++){
            Object o = mAdapter.getData().get(i);
            if(o instanceof Category){
                tasks = new ArrayList<>(3);
                // A Category equal to an earlier one replaces that bucket in the HashMap, so the
                // earlier bucket's tasks are not re-added.
                mapByMf.put((Category)o, tasks);
            } else {
                if(tasks!=null){
                    tasks.add((Task) mAdapter.getData().get(i));
                }else{
                    continue;
                }
            }

        }
        Iterator iterator =  mapByMf.keySet().iterator();
        while(iterator.hasNext())
        {
            Category mf = (Category) iterator.next();
            Collections.sort(mapByMf.get(mf), new MFTaskComparator(sortType));
        }
        // The adapter is cleared and refilled from the map, so the order of categories comes from
        // how the adapter's add arranges the map.
        mAdapter.clear();
        mAdapter.add(mapByMf);
    }

    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if(rs.isOK()){
            BatchReturnValue returnValue = rs.getData();
            switch (returnValue.action){
                // 批量归档（删除）任务
                case 20:
                    if(rs.getData().uidArr!=null){
                        for (String uid: rs.getData().uidArr) {
                            Task task = mAdapter.getTaskByUid(uid);
                            if(task!=null){
                                mAdapter.getData().remove(task);
                            }
                        }
                        mAdapter.selectPosition.clear();
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
            quitEditMode();
        }else{
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if(taskCopyCallId == callId){
            taskCopyCallId = 0;
            if(rs.isOK()){
                //数据库已更新
                if(rs.getData().isRelevance && rs.getData().uidArr!=null){
                    for (String uid: rs.getData().uidArr) {
                        Task task = mAdapter.getTaskByUid(uid);
                        if(task!=null){
                            task.isRelevance = true;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                ToastUtil.showResultToast(context, context.getString(R.string.ts_task_multi_copy_result, rs.getData().newMfName, rs.getData().uidArr != null ? rs.getData().uidArr.length : 0), false);
                quitEditMode();
            }else{
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            }
        }
    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        LogUtil.i(TAG,"callId = %d, result: %s", callId,rs);
        if(!rs.isOK()){
            return;
        }
        UpdateReturnValue returnValue = rs.getData();
        Task task;
        switch (returnValue.action){
            // 完成百分比
            case 67:
                int percent =(Integer) returnValue.value;
                task = mAdapter.getTaskByUid(returnValue.uid);
                if (task != null && task.completePercent!=percent) {
                    task.completePercent = percent;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // 执行人
            case 11:
                long executorId =(Long) returnValue.value;
                task = mAdapter.getTaskByUid(returnValue.uid);
                if (task != null && task.executorId != executorId) {
                    task.executorId = executorId;
                    mAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the local flag before calling the service, so the row reflects the change at once;
     * nothing is sent when the flag already matches isChecked.
     */
    protected void completeTask(int position, boolean isChecked) {
        Task task=(Task) mAdapter.getItem(position);
        if(task.isComplete!=isChecked){
            task.isComplete = isChecked;
            if(task.isComplete){
                completeTaskCallId = ServiceFactory.instance().getTaskService().completeTask(task.uid);
            } else {
                undoCompleteTaskCallId = ServiceFactory.instance().getTaskService().undoCompleteTask(task.uid);
            }
        }
    }

    /**
     * Removal is done by archiving; the result arrives in onTaskArchive, which drops the row by
     * uid.
     */
    protected void deleteTask(int position){
        Task task = (Task) mAdapter.getItem(position);
        if (task != null) {
            deleteTaskCallId = ServiceFactory.instance().getTaskService().archiveTask(task.uid);
        }
    }

    @Override
    public void onCompleteCheckedChanged(CompoundButton view, boolean isChecked, int position) {
        if(isEdit){
            if(isChecked){
                if(!mAdapter.selectPosition.contains(position)){
                    mAdapter.selectPosition.add(position);
                }
            }else{
                mAdapter.selectPosition.remove((Integer)position);
            }
            // The bar is first reset for all five actions, then batch complete is disabled again
            // if any selected task is already completed; swapping these steps would undo the
            // disabling.
            setBottomBarState(!mAdapter.selectPosition.isEmpty());
            Object mf;
            // 选中项中有已完成任务时，批量完成不可用
            for (Integer i : mAdapter.selectPosition) {
                mf = mAdapter.getItem(i);
                if (mf instanceof Task && ((Task) mf).isComplete) {
                    ivBatchComplete.setImageResource(R.mipmap.ts_tasklist_bottom_complete_disable);
                    tvBatchComplete.setAlpha(0.5f);
                    completeBar.setEnabled(false);
                    break;
                }
            }
        } else {
            completeTask(position, isChecked);
        }
    }

    @Override
    public void onStarCheckedChanged(CompoundButton view, boolean isChecked, int position) {
        Task task = (Task) mAdapter.getItem(position);
        if (task != null && task.isStar != isChecked) {
            task.isStar = isChecked;
            ServiceFactory.instance().getTaskService().updateStar(task.uid,isChecked);
        }
    }

    @Override
    public void onTaskDelete(int callId, ReturnData<String> rs) {
    }

    @Override
    public void onTaskUndoDelete(int callId, ReturnData<Task> returnData) {
    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> returnData) {
        LogUtil.d(TAG, "callId = %d, result = %s", callId, returnData);
        if (!returnData.isOK()) {
            ToastUtil.showToast(getContext(), getString(R.string.ts_err_common_operate_failed));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, returnData.getCode());
            return;
        }
        String taskUid = returnData.getData();
        Task task = mAdapter.removeTask(taskUid);
        if(task!=null){
            if(callId == deleteTaskCallId){

            }
        } else {
            LogUtil.i(TAG,"onTaskDelete->not found task by uid: %s", taskUid);
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> returnData) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, returnData.getCode());
        if (!returnData.isOK()) {
            ToastUtil.showToast(getContext(), getString(R.string.ts_err_common_operate_failed));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, returnData.getCode());
            return;
        }
        Task task = returnData.getData();
        if(!task.isComplete){
            onTaskCreate(callId,returnData);
            refreshData();
        } else{
            onTaskCreate(callId,returnData);
            refreshData();
        }

    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> result) {
    }

    @Override
    public void onTaskMoveDelete(int callId, ReturnData<Task> result) {
    }

    @Override
    public void onTaskInfo(int callId, ReturnData<Task> result) {
    }

    @Override
    public void onTaskRelevanceInfo(int callId, ReturnData<TaskRelevanceInfoEntity> result) {
    }

    @Override
    public void onTagQueryResult(int callId, ReturnData<List<Tag>> result) {
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> result) {
    }

    @Override
    public void onSearchMemberLoad(int callId, ReturnData<List<Member>> rs) {
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {

    }

    @Override
    public void onManifestCreate(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "mfCreateCallId: %d, result: %s", callId, result);
        if(callId == createMfByTaskCallId){
            if(!result.isOK()){
                ErrHandler.handleErrorCode(getContext(), result.getCode());
            }
            Manifest manifest = result.getData();
            openTaskList(manifest);
        }
    }


    /**
     * Finishing the host after starting TaskListActivity takes the search screen off the back
     * stack.
     */
    private void openTaskList(Manifest manifest){
        Intent intent = new Intent(getContext(), TaskListActivity.class);
        intent.putExtra("extra_manifest",manifest);
        startActivity(intent);
        getActivity().finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_FOR_CREATE_MF:
                    //清单创建成功后关闭当前页面
                    getActivity().finish();
                    break;
                case REQUEST_FOR_BATCH_SELECT_MF:
                    Manifest selectMf = data.getParcelableExtra("extra_manifest");
                    // With getManifest returning null, this reduces to selectMf being non-null.
                    if(((selectMf!=null && getManifest()!=null) && !selectMf.uid.equals(getManifest().uid)) || (selectMf!=null && getManifest()==null)){
                        if(!mAdapter.selectPosition.isEmpty()){
                            String[] array = new String[mAdapter.selectPosition.size()];
                            for(int i=0;i<array.length;i++){
                                array[i] = ((Task)mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                            }
                            ServiceFactory.instance().getTaskService().batchMoveToMf(array, selectMf.uid);
                        }
                    }
                    quitEditMode();
                    break;
                case REQUEST_FOR_BATCH_COPY_TASK:
                    //处理根据选中清单复制的任务
                    Manifest toMf = data.getParcelableExtra("extra_manifest");
                    boolean isIncludeMember = data.getBooleanExtra("task_copy_include_member", false);
                    boolean isRelevance = data.getBooleanExtra("task_copy_relevance", false);
                    if((toMf!=null) && !mAdapter.selectPosition.isEmpty()){
                        String[] array = new String[mAdapter.selectPosition.size()];
                        for(int i=0;i<array.length;i++){
                            array[i] = ((Task)mAdapter.getItem(mAdapter.selectPosition.get(i))).uid;
                        }
                        // The stored call id lets onTaskCopyOperate recognise this copy's reply.
                        taskCopyCallId = ServiceFactory.instance().getTaskService().batchCopyToMf(array, toMf.uid, isIncludeMember, isRelevance);
                    }
                    quitEditMode();
                    break;
            }
        }
    }

    protected void setIsToDOList(boolean isToDoList) {
        this.isToDoList = isToDoList;
    }

    /**
     * Forwards the mode to the adapter only if it has been created; the field still records it for
     * later.
     */
    public void setReadOnlyMode(boolean readOnlyMode) {
        this.isReadOnlyMode = readOnlyMode;
        if(!isReadOnlyMode && canCreateTask){
        }
        if(mAdapter != null){
            mAdapter.setReadOnlyMode(isReadOnlyMode);
        }
    }

    protected void setGroupBy(int groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Enables or disables the five batch actions together: icon swapped for its disabled variant,
     * label alpha 1.0 or 0.5, and click handling turned on or off.
     */
    private void setBottomBarState(boolean isEnable) {
        ivBatchTag.setImageResource(isEnable ? R.mipmap.ts_tasklist_bottom_tag : R.mipmap.ts_tasklist_bottom_tag_disable);
        ivBatchComplete.setImageResource(isEnable ? R.mipmap.ts_tasklist_bottom_complete : R.mipmap.ts_tasklist_bottom_complete_disable);
        ivBatchMove.setImageResource(isEnable ? R.mipmap.ts_tasklist_bottom_move : R.mipmap.ts_tasklist_bottom_move_disable);
        ivBatchCopy.setImageResource(isEnable ? R.mipmap.ts_tasklist_bottom_copy : R.mipmap.ts_tasklist_bottom_copy_disable);
        ivBatchDelete.setImageResource(isEnable ? R.mipmap.ts_tasklist_bottom_delete : R.mipmap.ts_tasklist_bottom_delete_disable);

        tvBatchTag.setAlpha(isEnable ? 1.0f : 0.5f);
        tvBatchComplete.setAlpha(isEnable ? 1.0f : 0.5f);
        tvBatchMove.setAlpha(isEnable ? 1.0f : 0.5f);
        tvBatchCopy.setAlpha(isEnable ? 1.0f : 0.5f);
        tvBatchDelete.setAlpha(isEnable ? 1.0f : 0.5f);

        tagBar.setEnabled(isEnable);
        completeBar.setEnabled(isEnable);
        moveBar.setEnabled(isEnable);
        copyBar.setEnabled(isEnable);
        deleteBar.setEnabled(isEnable);
    }

    //根据任务id集合获取未读数
    void requestUnreadCount(){
        if(mAdapter.getData().isEmpty()){
            return;
        }
        String[] array = new String[mAdapter.getData().size()];
        for(int index = 0; index < mAdapter.getData().size(); index++) {
            Object task = mAdapter.getData().get(index);
            if(task instanceof Task){
                task = (Task)task;
                array[index] = ((Task) task).getLocalID();
            }
        }
        ServiceFactory.instance().getNotifyService().queryUnreadCount(array, 0);
    }

    /**
     * Last keyword queried; doSearch skips a repeat of it, and paging reuses it.
     */
    private String keyword;

    /**
     * Id of the latest search request; each load handler drops replies with a different id.
     */
    private int searchTaskCallId;

    /**
     * Page number for the next text search request; doSearch starts it at 1 and successful loads
     * advance it.
     */
    private int page;

    /**
     * Gate for footer-triggered paging: set by a non-empty reply, cleared when a request is sent
     * or when paging cannot continue.
     */
    private boolean canLoad;

    /**
     * Chooses cursor paging (tag) or page-number paging (text) in the scroll handler.
     */
    private boolean isTagSearch = false;

    /**
     * 搜索
     *
     * @param input 输入的关键词
     */
    public void doSearch(String input) {
        //不可见时不执行查询
        if(!getUserVisibleHint()){
            return;
        }
        //关键词未变时不执行查询
        if(input.equals(keyword)){
            return;
        }
        if(mAdapter!=null){
            mAdapter.clear();
        }
        page = 1;
        keyword = input;
        if(!TextUtils.isEmpty(keyword)){
            // A tag keyword must start with '#' and end with a space, and trim removes the
            // trailing space before querying. The all-tasks variant starts with a null cursor; the
            // undone variant takes no cursor, and its reply turns paging off.
            if(keyword.startsWith("#")&&keyword.endsWith(" ")){
                isTagSearch = true;
                if(isComplete){
                    searchTaskCallId = ServiceFactory.instance().getTaskListService().queryAllTaskListByTag(keyword.trim(), 10, null);
                }else{
                    searchTaskCallId = ServiceFactory.instance().getTaskListService().queryUndoneTaskListByTag(keyword.trim());
                }
            } else {
                isTagSearch = false;
                searchTaskCallId = ServiceFactory.instance().getTaskListService().searchTask(input, page, 10, isComplete);
            }
        } else {
            mAdapter.clear();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the page counter already advanced by the previous successful onSearchTaskLoad.
     */
    private void normalSearchMore(){
        searchTaskCallId = ServiceFactory.instance().getTaskListService().searchTask(keyword, page, 10, isComplete);
    }

    /**
     * Continues a tag query after the given task uid with the all-tasks query.
     */
    private void tagSearchMore(String lastTaskUid){
        searchTaskCallId = ServiceFactory.instance().getTaskListService().queryAllTaskListByTag(keyword.trim(), 10, lastTaskUid);
    }

    /**
     * Shown once per user: the preference flag is set after the dialog is shown, and the soft
     * keyboard is hidden first so it does not cover the dialog.
     */
    private void showFirstUseHelp(){
        if(!CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_search")){
            ViewUtil.hideSoftInputPanel(getContext(), listView);
            UserFirstUseDialog userFirstUseDialog = new UserFirstUseDialog(getContext(),LangUtil.isLunarSetting()?R.mipmap.ts_search_firstuse_help:R.mipmap.ts_search_firstuse_help_en, getString(R.string.ts_firstuse_search_title),
                getString(R.string.ts_firstuse_search_msg), getString(R.string.ts_common_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            userFirstUseDialog.show();
            CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_search", true);
        }
    }

    @Override
    public void onSearchTaskLoad(int callId, ReturnData<List<Task>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (callId == searchTaskCallId) {
            if (rs.isOK()) {
                mAdapter.setShowMfName(true);
                mAdapter.addAll(rs.getData());
                if(!rs.getData().isEmpty()){
                    showFirstUseHelp();
                }
                if(rs.getData()!=null && !rs.getData().isEmpty()){
                    page++;
                    canLoad = true;
                } else {
                    canLoad = false;
                }
                loadingView.setVisibility(View.GONE);
            } else {
                LogUtil.i(TAG,"failed callId = %d, result = %s", callId, rs);
                // A failure shows the timeout toast and hides the footer without changing page, so
                // a later search asks for the same page again.
                ErrHandler.toastTimeout(context);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTagUndoneTaskListLoad(int callId, ReturnData<Map<Category,List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if(callId != searchTaskCallId){
            return;
        }
        canLoad = false;
        if(rs.isOK()) {
            mAdapter.setShowMfName(false);
            mAdapter.add(rs.getData());
            if(!rs.getData().isEmpty()){
                showFirstUseHelp();
            }
            (BaseTaskListFragment.this).orderBy = MFTaskComparator.ORDER_BY_TAG_DEADLINE;
            // The grouped reply is re-sorted within each category.
            sort(0, MFTaskComparator.ORDER_BY_TAG_DEADLINE);
        } else {
            if(rs.getCode() == 604){
                ToastUtil.showToast(getContext(), getString(R.string.ts_task_list_toto_no_error));
            } else {
                ToastUtil.showToast(getContext(), getString(R.string.ts_common_query_fail_msg));
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            }
        }
    }

    @Override
    public void onTagAllTaskListLoad(int callId, ReturnData<Map<Category,List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (callId == searchTaskCallId) {
            if (rs.isOK()) {
                mAdapter.setShowMfName(false);
                mAdapter.addNoSort(rs.getData());
                if(!rs.getData().isEmpty()){
                    showFirstUseHelp();
                }
                if(rs.getData()!=null&&!rs.getData().isEmpty()){
                    page++;
                    canLoad = true;
                }
                loadingView.setVisibility(View.GONE);
            } else {
                // On code 604 paging stops and the footer is hidden; other failures are logged
                // and hide the footer.
                if(rs.getCode() == 604){
                    canLoad = false;
                    loadingView.setVisibility(View.GONE);
                } else {
                    LogUtil.w(TAG, "failed callId = %d, result = %s", callId, rs);
                    loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        LogUtil.i(TAG,"onDetach");
        unregisterEvent();
        context = null;
        super.onDetach();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    /**
     * Reissues a text search with the current keyword, page and isComplete. The new call id
     * replaces searchTaskCallId, so a reply to any earlier request is ignored.
     */
    private void refreshData(){
        searchTaskCallId = ServiceFactory.instance().getTaskListService().searchTask(keyword, page, 10, isComplete);
        LogUtil.d(TAG,"begin refresh data...");
    }



    /**
     * Each lifecycle override wraps the super call in the tracing library's session begin and end
     * hooks; no other work is done there.
     */
    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.search.BaseTaskListFragment");
    }
}
