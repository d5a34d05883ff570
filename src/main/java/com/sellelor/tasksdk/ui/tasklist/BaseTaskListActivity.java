/*
 * Base screen for a task list. It builds a toolbar, a slide-and-drag list backed by a
 * BaseTaskListAdapter, and a bottom bar of batch actions. User actions call the task service,
 * which returns call ids; the outcomes arrive later through the event callbacks registered with
 * ServiceFactory, and those callbacks update the adapter's data. In edit mode,
 * mAdapter.selectPosition holds the selected row positions, and every batch action turns them into
 * task uids. A `complete` category row splits open tasks from completed ones and is re-placed by
 * the sort methods. Subclasses provide refreshData and getManifest and may override loadMoreData,
 * canShowCompleteEntry and the menu hooks.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.comparator.MFTaskComparator;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.view.NameInputDialog;
import com.sellelor.tasksdk.ui.view.UserFirstUseDialog;
import com.yydcdut.sdlv.DragListView;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.Collections;
import java.util.List;

/**
 * Abstract: concrete screens must implement refreshData and getManifest, plus any interface
 * callbacks not handled here. One instance is registered as the listener for the list view, the
 * adapter's item callbacks and the service events.
 */
public abstract class BaseTaskListActivity extends BaseActivity implements SlideAndDragListView.OnListScrollListener, View.OnClickListener,
        SlideAndDragListView.OnListItemClickListener, TaskItemListener.OnTaskItemClickListener, SlideAndDragListView.OnMenuItemClickListener,
        TaskEvent.ITaskEvent, TaskRelevanceEvent.ITaskRelevanceInfoEvent, DragListView.OnDragListener,
        SlideAndDragListView.OnListItemLongClickListener, TaskEvent.ITaskBatchOperateEvent, TaskEvent.ITaskCopyOperateEvent,
        SyncEvent.ISyncDownEvent, SlideAndDragListView.OnSlideListener
{

    /**
     * Taken from the runtime class, so log lines carry the name of the concrete subclass rather
     * than this base class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Set to this in onCreate and set to null in onDestroy. Dialogs and toasts raised from
     * callbacks use it.
     */
    protected Context context;
    protected Toolbar toolbar;
    protected ImageView titleLoadingIV;
    /**
     * Cast from the loading image's background in initToolBar, so the layout must give that view
     * an AnimationDrawable background or the cast throws.
     */
    protected AnimationDrawable titleLoadingAnim;
    protected TextView titleTV;
    protected TextView subtitleTV;
    protected LinearLayout titleLV;
    protected ImageView titleSettingIV;
    protected RelativeLayout emptyListAreaRL;
    protected TextView emptyListTitleTV;
    protected SlideAndDragListView mListView;
    protected BaseTaskListAdapter mAdapter;
    protected View loadingView;
    /**
     * Load-more runs only while both this flag and hasLoadCompleteTask are true; subclasses switch
     * it through setCanLoadMore.
     */
    private boolean canLoadMore = true;

    protected View globalAddBtn;
    /**
     * Ids returned by the task service. Callbacks get a callId they can compare against these, as
     * onTaskArchive does with deleteTaskCallId.
     */
    protected int undoDeleteTaskCallId;
    protected int deleteTaskCallId;
    protected int completeTaskCallId;
    protected int undoCompleteTaskCallId;
    /**
     * Kept equal to mAdapter.isEdit; quitEditMode resets both. The navigation button and
     * onPrepareOptionsMenu read it.
     */
    protected boolean isEdit;
    protected boolean isReadOnlyMode;
    /**
     * Together with isReadOnlyMode, decides whether globalAddBtn is shown in setReadOnlyMode and
     * quitEditMode.
     */
    protected boolean canCreateTask = false;
    protected boolean isToDoList;
    /**
     * Passed to the adapter's constructor in initView; sort() uses orderBy when no explicit order
     * is given.
     */
    protected int groupBy = 1;
    protected int orderBy = MFTaskComparator.ORDER_BY_DEFAULT;
    /**
     * Set to false by the sort methods whenever the complete row ends up last. It gates load-more
     * scrolling and whether an un-archived completed task is put back into the list.
     */
    protected boolean hasLoadCompleteTask;
    /**
     * Category row placed between open and completed tasks by the sort methods. It must be
     * non-null before sort(int) appends it, because that branch writes complete.catTitle.
     */
    protected Category complete;

    /**
     * Shown in edit mode and hidden again by quitEditMode. Its five child bars all route to
     * onClick.
     */
    protected View bottomBar;
    protected View tagBar;
    protected View completeBar;
    protected View moveBar;
    protected View copyBar;
    protected View deleteBar;

    /**
     * Each icon/label pair is switched between its normal and disabled look by setBottomBarState;
     * the complete pair is also disabled in onCompleteCheckedChanged.
     */
    protected ImageView ivBatchTag;
    protected TextView tvBatchTag;
    protected ImageView ivBatchComplete;
    protected TextView tvBatchComplete;
    protected ImageView ivBatchMove;
    protected TextView tvBatchMove;
    protected ImageView ivBatchCopy;
    protected TextView tvBatchCopy;
    protected ImageView ivBatchDelete;
    protected TextView tvBatchDelete;

    /**
     * Drop target used while dragging; updateMoveBtnState measures the distance between move_ll's
     * top edge and the dragged row.
     */
    protected View move_ll;
    protected TextView moveTargetBtn;

    /**
     * Id of the pending batch copy. onTaskCopyOperate handles only the callback that matches it
     * and then resets it to 0.
     */
    private int taskCopyCallId;

    /**
     * Request codes for startActivityForResult. onActivityResult in this class handles
     * REQUEST_FOR_BATCH_SELECT_MF and REQUEST_FOR_BATCH_COPY_TASK.
     */
    protected static final int REQUEST_FOR_SELECT_MF = 0;
    protected static final int REQUEST_FOR_BATCH_SELECT_MF = 1;
    protected static final int REQUEST_FOR_CREATE_TASK = 2;
    protected static final int REQUEST_FOR_BATCH_COPY_TASK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolBar and initView look up views by id.
        setContentView(R.layout.ts_task_list);
        context = this;
        initToolBar();
        initView();
        // Registered last because the callbacks dereference mAdapter and views, which exist only
        // after initView.
        registerEvent();

        LogUtil.i(TAG, "onCreate");
    }

    /**
     * Looks up the title views inside the toolbar and wires the navigation and menu clicks. The
     * navigation button leaves edit mode when active and otherwise goes back.
     */
    protected void initToolBar()
    {
        toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(toolbar);

        titleLoadingIV = (ImageView) toolbar.findViewById(R.id.ts_common_title_loading_iv);
        titleLoadingAnim = (AnimationDrawable) titleLoadingIV.getBackground();
        titleTV = (TextView) toolbar.findViewById(R.id.ts_common_title_tv);
        subtitleTV = (TextView) toolbar.findViewById(R.id.ts_common_subtitle_tv);
        titleLV = (LinearLayout) toolbar.findViewById(R.id.ts_common_title_lv);
        titleSettingIV = (ImageView) toolbar.findViewById(R.id.ts_common_title_setting_iv);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isEdit)
                {
                    quitEditMode();
                } else
                {
                    onBackPressed();
                }
            }
        });

        toolbar.inflateMenu(R.menu.ts_tasklist_more);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.ts_tasklist_more_icon)
                {
                    initMoreMenu();
                } else if (item.getItemId() == R.id.ts_tasklist_sort_icon)
                {
                    initSortMenu();
                } else if (item.getItemId() == R.id.ts_tasklist_cancel_edit_btn)
                {
                    quitEditMode();
                }
                // Returns true for every item, so clicks on ids not matched above are still
                // consumed.
                return true;
            }
        });
    }

    /**
     * Looks up the list, empty-state, add-button and batch-bar views, and attaches the adapter
     * through setTaskListAdapter.
     */
    private void initView()
    {
        emptyListAreaRL = (RelativeLayout) findViewById(R.id.ts_common_empty_list_area);
        emptyListTitleTV = (TextView) findViewById(R.id.ts_common_empty_list_title);

        mListView = (SlideAndDragListView) findViewById(R.id.ts_common_list_view);
        mListView.setOnListItemClickListener(this);
        mListView.setOnListScrollListener(this);
        mListView.setOnListItemLongClickListener(this);

        // Footer spinner inflated without a parent and kept hidden until onScrollStateChanged
        // shows it at the end of the list.
        loadingView = getLayoutInflater().inflate(R.layout.ts_list_bottom_loading, null);
        loadingView.setVisibility(View.GONE);

        // Must come after mListView and loadingView are assigned, because setTaskListAdapter adds
        // the footer and configures the list.
        setTaskListAdapter(new BaseTaskListAdapter(this, R.layout.ts_common_task_item, groupBy));

        globalAddBtn = findViewById(R.id.ts_common_global_add_btn);
        globalAddBtn.setOnClickListener(this);
        // Hidden at start; setReadOnlyMode or quitEditMode shows it when canCreateTask is true and
        // the screen is not read-only.
        globalAddBtn.setVisibility(View.GONE);

        ivBatchTag = (ImageView) findViewById(R.id.iv_batch_tag);
        tvBatchTag = (TextView) findViewById(R.id.tv_batch_tag);
        ivBatchComplete = (ImageView) findViewById(R.id.iv_batch_complete);
        tvBatchComplete = (TextView) findViewById(R.id.tv_batch_complete);
        ivBatchMove = (ImageView) findViewById(R.id.iv_batch_move);
        tvBatchMove = (TextView) findViewById(R.id.tv_batch_move);
        ivBatchCopy = (ImageView) findViewById(R.id.iv_batch_copy);
        tvBatchCopy = (TextView) findViewById(R.id.tv_batch_copy);
        ivBatchDelete = (ImageView) findViewById(R.id.iv_batch_delete);
        tvBatchDelete = (TextView) findViewById(R.id.tv_batch_delete);

        // The five action bars are looked up inside bottomBar and share this activity as click
        // listener; onClick tells them apart by view id.
        bottomBar = findViewById(R.id.bottom_bar);
        tagBar = bottomBar.findViewById(R.id.ll_tag);
        completeBar = bottomBar.findViewById(R.id.ll_done);
        moveBar = bottomBar.findViewById(R.id.ll_move);
        copyBar = bottomBar.findViewById(R.id.ll_copy);
        deleteBar = bottomBar.findViewById(R.id.ll_delete);

        tagBar.setOnClickListener(this);
        completeBar.setOnClickListener(this);
        moveBar.setOnClickListener(this);
        copyBar.setOnClickListener(this);
        deleteBar.setOnClickListener(this);

        move_ll = findViewById(R.id.move_layout);
        moveTargetBtn = (TextView) findViewById(R.id.ts_task_move_target_btn);
    }

    /**
     * Registers this activity with the task-list, task and sync listeners; unregisterEvent removes
     * it from the same three in onDestroy.
     */
    protected void registerEvent()
    {
        ServiceFactory.instance().getTaskListListener().registerEvent(this);
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
    }

    protected void unregisterEvent()
    {
        ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
    }

    /**
     * Called from the toolbar's more icon. The base only logs a warning, so subclasses that show a
     * menu override it.
     */
    protected void initMoreMenu()
    {
        LogUtil.w(TAG, "unimplemented method");
    }

    /**
     * Called from the toolbar's sort icon; like initMoreMenu, the base only logs a warning.
     */
    protected void initSortMenu()
    {
        LogUtil.w(TAG, "unimplemented method");
    }

    /**
     * Binds the adapter to the list. The adapter's item listener and the slide menus are set up
     * before the list receives the adapter.
     */
    private void setTaskListAdapter(BaseTaskListAdapter adapter)
    {
        mAdapter = adapter;
        mAdapter.setTaskListener(this);
        initListViewMenu();

        // Footer is passed with no data and as not selectable.
        this.mListView.addFooterView(loadingView, null, false);
        this.mListView.setAdapter(mAdapter);
        this.mListView.setOnMenuItemClickListener(this);
        this.mListView.setOnSlideListener(this);
        // The drag listener receives the list returned by mAdapter.getData(), the same call the
        // sort and removal code uses.
        this.mListView.setOnDragListener(this, mAdapter.getData());
    }

    /**
     * Switches the move target's background while a row is dragged. `top` is a pixel y position;
     * values of 0 or less leave the background unchanged.
     */
    protected void updateMoveBtnState(int top)
    {
        // 放在task上面的时候，设置move btn的背景
        if (top > 0)
        {
            // Pixel distance from the target's top converted to dip, so the 40 threshold holds
            // across densities. Example: target top 500px, top 440px, density 2 gives 60px, which
            // is 30dip, so the selected background is used.
            int temp = DimenUtil.px2dip(this, Math.abs(move_ll.getTop() - top));
            if (temp < 40)
            {
                moveTargetBtn.setBackgroundResource(R.mipmap.ts_task_move_bg_selected);
            } else
            {
                moveTargetBtn.setBackgroundResource(R.mipmap.ts_task_move_bg_normal);
            }
        }
    }

    private void initListViewMenu()
    {
        // Three menus are registered. The two visible ones hold a single delete item with
        // DIRECTION_RIGHT, which onMenuItemClick treats as archive. They differ in width (70dp vs
        // 80dp) and background.
        Menu menu = new Menu(true, false, 1);
        // First visible menu, registered with id 1: 70dp wide, red rounded background.
        menu.addItem(new com.yydcdut.sdlv.MenuItem.Builder().setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
                .setBackground(getResources().getDrawable(R.drawable.ts_common_delete_red_corner_bg)).setText(getString(R.string.ts_common_delete))
                .setTextColor(Color.WHITE).setTextSize(11).setWidth(DimenUtil.dip2px(this, 70)).setDirection(com.yydcdut.sdlv.MenuItem.DIRECTION_RIGHT)
                .build());

        {
            // Second visible menu, registered with id 2: 80dp wide, with a plain color background.
            Menu menu2 = new Menu(true, false, 2);
            menu2.addItem(new com.yydcdut.sdlv.MenuItem.Builder().setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
                    .setBackground(new ColorDrawable(getResources().getColor(R.color.ts_item_expire_num_color))).setText(getString(R.string.ts_common_delete))
                    .setTextColor(Color.WHITE).setTextSize(11).setWidth(DimenUtil.dip2px(this, 80)).setDirection(com.yydcdut.sdlv.MenuItem.DIRECTION_RIGHT)
                    .build());
            // Third menu, id 0, holds one item built with width 0 and no icon, text or background.
            Menu menu3 = new Menu(false, false, 0);
            com.yydcdut.sdlv.MenuItem.Builder builder = new com.yydcdut.sdlv.MenuItem.Builder();
            builder.setWidth(0);
            com.yydcdut.sdlv.MenuItem hiddenOpenMenu = builder.build();
            menu3.addItem(hiddenOpenMenu);
            mListView.setMenu(menu, menu2, menu3);
        }
    }

    /**
     * Leaves edit mode: clears the adapter's flag and selection, redraws, restores the title,
     * hides the batch bar and re-shows the add button when allowed.
     */
    protected void quitEditMode()
    {
        mAdapter.isEdit = this.isEdit = false;
        mAdapter.selectPosition.clear();
        mAdapter.notifyDataSetChanged();

        // Restores the title kept as a view tag; if no tag was stored, String.valueOf produces the
        // text "null".
        titleTV.setText(String.valueOf(titleTV.getTag(R.id.ts_common_old_value_tag)));
        bottomBar.setVisibility(View.GONE);
        if (canCreateTask && !isReadOnlyMode)
        {
            globalAddBtn.setVisibility(View.VISIBLE);
        }
        // Makes onPrepareOptionsMenu run again so the more icon comes back.
        invalidateOptionsMenu();
    }

    /**
     * Handles the five batch bars. Each one casts the rows at mAdapter.selectPosition to Task, so
     * only task rows may be selected or the cast throws.
     */
    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.ll_tag) // 批量多关联夹
        {
            if (!mAdapter.selectPosition.isEmpty())
            {
                final String[] uids = new String[mAdapter.selectPosition.size()];
                for (int i = 0; i < uids.length; i++)
                {
                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                    uids[i] = task.uid;
                }
                // Tagging runs only after the user enters a name in the dialog.
                showFolderEditDialog(uids);
            }
        } else if (viewId == R.id.ll_done) // 批量完成
        {
            if (!mAdapter.selectPosition.isEmpty())
            {
                final String[] uids = new String[mAdapter.selectPosition.size()];
                for (int i = 0; i < uids.length; i++)
                {
                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                    uids[i] = task.uid;
                }
                // Completes the selected tasks through the service; this method does not change
                // the local rows.
                ServiceFactory.instance().getTaskService().batchCompleteTask(uids);
            }
        } else if (viewId == R.id.ll_move) // 批量移动
        {
            if (!mAdapter.selectPosition.isEmpty())
            {
                final String[] taskUids = new String[mAdapter.selectPosition.size()];
                for (int i = 0; i < taskUids.length; i++)
                {
                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                    taskUids[i] = task.uid;
                }
                Intent intent = new Intent(this, MFSelectActivity.class);
                intent.putExtra("extra_action", MFSelectActivity.ACTION_MOVE);
                intent.putExtra("extra_select_support_create", true);
                intent.putExtra("extra_manifest", getManifest());
                intent.putExtra("extra_task_id_array", taskUids);
                startActivityForResult(intent, REQUEST_FOR_BATCH_SELECT_MF);
            }
        } else if (viewId == R.id.ll_copy) // 批量复制
        {
            // Copy also counts the selection by kind. A task falls in exactly one bucket, with
            // relevance checked before completion, so the three counts add up to taskUids.length.
            // Example: a task that is both relevant and complete counts only in relevanceNum.
            if (!mAdapter.selectPosition.isEmpty())
            {
                final String[] taskUids = new String[mAdapter.selectPosition.size()];
                int normalNum = 0;
                int relevanceNum = 0;
                int completeNum = 0;
                for (int i = 0; i < taskUids.length; i++)
                {
                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                    taskUids[i] = task.uid;
                    if (task.isRelevance)
                    {
                        relevanceNum++;
                    } else if (task.isComplete)
                    {
                        completeNum++;
                    } else
                    {
                        normalNum++;
                    }
                }
                Intent intent = new Intent(this, MFSelectActivity.class);
                intent.putExtra("extra_action", MFSelectActivity.ACTION_COPY);
                intent.putExtra("extra_select_support_create", true);
                intent.putExtra("extra_manifest", getManifest());
                intent.putExtra("extra_task_id_array", taskUids);
                intent.putExtra("task_copy_data_type", (byte) 5);
                intent.putExtra("task_normal_num", normalNum);
                intent.putExtra("task_relevance_num", relevanceNum);
                intent.putExtra("task_complete_num", completeNum);
                startActivityForResult(intent, REQUEST_FOR_BATCH_COPY_TASK);
            }
        } else if (viewId == R.id.ll_delete) // 批量删除
        {
            // Delete asks for confirmation first and uses the singular message when exactly one
            // row is selected.
            final int size = mAdapter.selectPosition.size();
            if (size > 0)
            {
                DialogUtil.showAlertMessage("", getString(size == 1 ? R.string.ts_task_list_delete : R.string.ts_task_list_delete_more),
                        getString(R.string.ts_common_confirm), getString(R.string.ts_common_cancel), R.color.base_text_color_ok_blue,
                        R.color.base_text_color_greyish, BaseTaskListActivity.this, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // The uids are gathered when the user confirms, so they reflect
                                // the selection at that moment. The action archives the tasks
                                // rather than deleting them.
                                final String[] uids = new String[mAdapter.selectPosition.size()];
                                for (int index = 0; index < uids.length; index++)
                                {
                                    Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(index));
                                    uids[index] = task.uid;
                                }
                                ServiceFactory.instance().getTaskService().batchArchiveTask(uids);
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                            }
                        }, true);
            }
        }
    }

    /**
     * Asks for a tag name and tags every given uid with it.
     */
    private void showFolderEditDialog(final String[] uids)
    {
        NameInputDialog dialog =
                new NameInputDialog(this, getString(R.string.ts_task_tag_add), new NameInputDialog.OnInputListener()
                {
                    @Override
                    public void onInputResult(View v, String result)
                    {
                        // The entered text is wrapped as "#name " with a trailing space. Example:
                        // "work" becomes "#work ", and an empty entry becomes "# ".
                        String tagName = "#" + result + " ";
                        ServiceFactory.instance().getTaskService().batchTagTask(uids, tagName);
                    }
                }, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                    }
                });
        dialog.show();
    }

    /**
     * Handles the batch-tag result. On success it leaves edit mode, shows a toast only when the
     * returned failure count is above zero, and reloads through refreshData.
     */
    @Override
    public void onTaskTag(int callId, ReturnData<Integer> result)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());

        if (result.isOK())
        {
            quitEditMode();
            // Unboxed in the comparison below, so a successful result must carry non-null data.
            Integer failedNum = result.getData();
            int successNum = 100;
            if (failedNum > 0)
            {
                ToastUtil.showResultToast(context, context.getString(R.string.ts_add_task_tag_failed, successNum, failedNum), false);
            }
            refreshData();
        }
    }

    /**
     * Re-sorts with the current orderBy.
     */
    protected void sort()
    {
        sort(orderBy);
    }

    /**
     * Sorts the task rows and re-places the complete row just before the first completed task.
     * Example: [B, A(done), C] sorts to [B, C, A(done)] and becomes [B, C, complete, A].
     */
    protected void sort(int newOrderBy)
    {
        // The complete row is taken out first so the comparator and the Task cast below see only
        // tasks.
        int completeIndex = mAdapter.getData().indexOf(complete);
        if (completeIndex != -1)
        {
            mAdapter.getData().remove(completeIndex);
        }

        Collections.sort(mAdapter.getData(), new MFTaskComparator(newOrderBy));

        boolean hasAdd = false;
        // Each remaining entry is cast to Task, so the data must hold no other row types at this
        // point.
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            Task t = (Task) mAdapter.getData().get(i);
            if (t.isComplete)
            {
                mAdapter.getData().add(i, complete);
                hasAdd = true;
                break;
            }
        }
        // When no completed task is loaded, the row is appended last with the entry text, and
        // hasLoadCompleteTask is cleared so the completed tasks count as not yet loaded. If a
        // completed task exists, the row is inserted whatever canShowCompleteEntry returns.
        if (!hasAdd && canShowCompleteEntry())
        {
            mAdapter.getData().add(complete);
            complete.catTitle = getShowCompleteEntryText();
            hasLoadCompleteTask = false;
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Title for the complete row when it is the last entry; subclasses may override it.
     */
    protected String getShowCompleteEntryText()
    {
        return getString(R.string.ts_task_list_toto_done_msg);
    }

    /**
     * Like sort(int), but puts the complete row back at its old index shifted by offsetPosition
     * instead of searching for the first completed task.
     */
    protected void sort(int offsetPosition, int newOrderBy)
    {
        int completeIndex = mAdapter.getData().indexOf(complete);
        if (completeIndex != -1)
        {
            mAdapter.getData().remove(completeIndex);
        }

        Collections.sort(mAdapter.getData(), new MFTaskComparator(newOrderBy));

        if (canShowCompleteEntry())
        {
            // Negative results are clamped to 0. Example: row absent (index -1) with offset 0
            // gives -1, clamped to 0, so the row goes to the top. The upper end is not clamped, so
            // the caller must keep the sum at most the list size or List.add throws.
            int i = completeIndex + offsetPosition;
            if (i < 0)
            {
                i = 0;
            }
            mAdapter.getData().add(i, complete);
            // Same end-of-list handling as the append branch of sort(int): when the row lands
            // last, it gets the entry text and completed tasks count as not loaded.
            if (i == mAdapter.getCount() - 1)
            {
                complete.catTitle = getShowCompleteEntryText();
                hasLoadCompleteTask = false;
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles batch results. For action codes 6 and 20, each returned uid found in the adapter is
     * removed; unknown uids are skipped. A null uidArr skips the removal.
     */
    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> result)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());

        if (result.isOK())
        {
            BatchReturnValue retVal = result.getData();
            switch (retVal.action)
            {
            case 6:
            case 20:
                if (retVal.uidArr != null)
                {
                    for (String uid : retVal.uidArr)
                    {
                        Task task = mAdapter.getTaskByUid(uid);
                        if (task != null)
                        {
                            mAdapter.getData().remove(task);
                        }
                    }
                    mAdapter.selectPosition.clear();
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }

            // Every successful batch result leaves edit mode, whatever the action. A failure is
            // only logged, so the selection and edit mode stay.
            quitEditMode();
        } else
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }

    /**
     * Handles only the copy started from onActivityResult; callbacks with any other id are
     * ignored.
     */
    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> result)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());

        if (taskCopyCallId == callId)
        {
            // Cleared before the result is checked, so a repeated callback with the same id is
            // ignored, whether it succeeded or failed.
            taskCopyCallId = 0;
            if (result.isOK())
            {
                // When the copy kept relevance, the source rows are marked relevant locally so
                // they redraw without a reload.
                if (result.getData().isRelevance)
                {
                    if (result.getData().uidArr != null)
                    {
                        for (String uid : result.getData().uidArr)
                        {
                            Task task = mAdapter.getTaskByUid(uid);
                            if (task != null)
                            {
                                task.isRelevance = true;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // The toast names the target manifest and the number of copied uids, using 0 when
                // uidArr is null.
                ToastUtil.showResultToast(context,
                        context.getString(R.string.ts_task_multi_copy_result, result.getData().newMfName, result.getData().uidArr != null ? result.getData().uidArr.length : 0), false);
                quitEditMode();
            } else
            {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            }
        }
    }

    /**
     * Applies single-field updates. Action 11 carries a Long executor id and action 67 an Integer
     * completion percent; the casts throw if value has another type.
     */
    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> result)
    {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
        if (!result.isOK())
        {
            return;
        }

        UpdateReturnValue retVal = result.getData();
        switch (retVal.action)
        {
        case 11:
            long executorId = (Long) retVal.value;
            Task task1 = mAdapter.getTaskByUid(retVal.uid);
            // The adapter redraws only when the value actually changed and the task is present in
            // this list.
            if (task1 != null && task1.executorId != executorId)
            {
                task1.executorId = executorId;
                mAdapter.notifyDataSetChanged();
            }
            break;
        case 67:
            int completePercent = (Integer) retVal.value;
            Task task2 = mAdapter.getTaskByUid(retVal.uid);
            if (task2 != null && task2.completePercent != completePercent)
            {
                task2.completePercent = completePercent;
                mAdapter.notifyDataSetChanged();
            }
            break;
        }
    }

    /**
     * Hides the more icon in edit mode and always hides the cancel-edit item. Both ids must exist
     * in the inflated menu, or findItem returns null and the call throws.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        // 编辑模式下不需要更多图标
        menu.findItem(R.id.ts_tasklist_more_icon).setVisible(isEdit ? false : true);
        // 一般情况下隐藏退出编辑模式按钮
        menu.findItem(R.id.ts_tasklist_cancel_edit_btn).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        getMenuInflater().inflate(R.menu.ts_tasklist_more, menu);
        return true;
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction)
    {

    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction)
    {

    }

    /**
     * Read-only mode blocks all sliding; otherwise only Task rows slide, so the complete category
     * row cannot open a menu.
     */
    @Override
    public boolean canSlide(View view, View parentView, int position, int direction)
    {
        return isReadOnlyMode ? false : mAdapter.getItem(position) instanceof Task;
    }

    /**
     * Load-more trigger. It fires only when both flags are set, the list settles at its last
     * position and the footer is not already showing.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        if (canLoadMore && hasLoadCompleteTask)
        {
            switch (scrollState)
            {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // view.getCount() includes the footer, so this matches once the footer row is the
                // last visible one. The visibility check stops repeat requests until
                // hideLoadingView hides the footer again.
                if ((view.getLastVisiblePosition() == (view.getCount() - 1)) && loadingView.getVisibility() != View.VISIBLE)
                {
                    loadingView.setVisibility(View.VISIBLE);
                    // The start index is the adapter's count minus one. Example: an adapter count
                    // of 21 gives loadMoreData(20).
                    loadMoreData(mAdapter.getCount() - 1);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void onListItemLongClick(View view, int position)
    {

    }

    /**
     * Calls the service only when the requested state differs, and flips the local flag before the
     * call so the row redraws right away. The row at position must be a Task.
     */
    protected void completeTask(int position, boolean check)
    {
        Task task = (Task) mAdapter.getItem(position);
        // 判断完成是否被改变
        if (task.isComplete != check)
        {
            // 修改完成
            task.isComplete = check;
            // 设置接口并捕获id
            if (task.isComplete)
            {
                // Only the id of the latest complete or undo call is kept; an earlier id is
                // overwritten.
                completeTaskCallId = ServiceFactory.instance().getTaskService().completeTask(task.uid);
            } else
            {
                undoCompleteTaskCallId = ServiceFactory.instance().getTaskService().undoCompleteTask(task.uid);
            }
        }
    }

    /**
     * Archives the task at position. onTaskArchive removes the row once the service replies.
     */
    protected void deleteTask(int position)
    {
        Task task = (Task) mAdapter.getItem(position);
        if (task != null)
        {
            deleteTaskCallId = ServiceFactory.instance().getTaskService().archiveTask(task.uid);
        }
    }

    @Override
    public int onMenuItemClick(View view, int position, int index, int direction)
    {
        // DIRECTION_LEFT toggles completion and DIRECTION_RIGHT archives; the menus built in this
        // class only use DIRECTION_RIGHT.
        switch (direction)
        {
        case com.yydcdut.sdlv.MenuItem.DIRECTION_LEFT:
            // 完成或撤销完成
            Object obj = mAdapter.getItem(position);
            if (obj instanceof Task)
            {
                Task task = (Task) obj;
                if (task.isComplete)
                {
                    // Undo goes straight to the service without setting task.isComplete;
                    // completing goes through completeTask, which sets it first.
                    undoCompleteTaskCallId = ServiceFactory.instance().getTaskService().undoCompleteTask(task.uid);
                } else
                {
                    completeTask(position, true);
                }
            }
            break;
        case com.yydcdut.sdlv.MenuItem.DIRECTION_RIGHT:
            // 删除
            deleteTask(position);
            break;

        }
        return 1;
    }

    /**
     * The same checkbox means different things. In edit mode it selects the row for batch actions;
     * otherwise it toggles completion.
     */
    @Override
    public void onCompleteCheckedChanged(CompoundButton buttonView, boolean isChecked, int position)
    {
        if (isEdit)
        {
            if (isChecked)
            {
                if (!mAdapter.selectPosition.contains(position))
                {
                    mAdapter.selectPosition.add(position);
                }
            } else
            {
                // Cast to Integer so List.remove(Object) drops the matching value, not an index.
                // Example: with [3, 5], removing 3 as an int would remove index 3 and throw.
                mAdapter.selectPosition.remove((Integer) position);
            }

            // Runs before the loop below because it re-enables every bar; the loop then disables
            // the complete bar if any selected row is already completed.
            setBottomBarState(!mAdapter.selectPosition.isEmpty());

            // 含已完成任务时，完成按钮不可点击
            for (int pos : mAdapter.selectPosition)
            {
                Object obj = mAdapter.getItem(pos);
                if (obj instanceof Task && ((Task) obj).isComplete)
                {
                    ivBatchComplete.setImageResource(R.mipmap.ts_tasklist_bottom_complete_disable);
                    tvBatchComplete.setAlpha(0.5f);
                    completeBar.setEnabled(false);
                    break;
                }
            }
        } else
        {
            // 完成或撤销完成
            completeTask(position, isChecked);
        }

    }

    /**
     * Updates the star only when it changed, setting the local flag before the service call.
     */
    @Override
    public void onStarCheckedChanged(CompoundButton buttonView, boolean isChecked, int position)
    {
        Task task = (Task) mAdapter.getItem(position);
        if (task != null && task.isStar != isChecked)
        {
            // 修改星标状态
            task.isStar = isChecked;
            ServiceFactory.instance().getTaskService().updateStar(task.uid, isChecked);
        }
    }

    @Override
    public void onTaskDelete(int callId, ReturnData<String> result)
    {

    }

    @Override
    public void onTaskUndoDelete(int callId, ReturnData<Task> result)
    {

    }

    /**
     * Handles the result of any archive call. Failure shows a toast; success removes the row whose
     * uid the service returns.
     */
    @Override
    public void onTaskArchive(int callId, ReturnData<String> result)
    {
        LogUtil.d(TAG, "callId = %d, result = %s", callId, result);

        if (!result.isOK())
        {
            ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else
        {
            String taskUid = result.getData();
            Task task = mAdapter.removeTask(taskUid);
            // A missing row is only logged, for example when the task is not in this list.
            if (task == null)
            {
                LogUtil.i(TAG, "onTaskDelete->not found task by uid: %s", taskUid);
            } else
            {
                if (callId == deleteTaskCallId)
                {
                }
            }

        }
    }

    /**
     * Puts an un-archived task back. Open tasks always return; completed ones only when completed
     * tasks are already loaded. Either way, refreshData reloads the list.
     */
    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> result)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());

        if (!result.isOK())
        {
            ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else
        {
            Task task = result.getData();
            if (!task.isComplete)
            {
                this.onTaskCreate(callId, result);
                refreshData();
            } else if (hasLoadCompleteTask)
            {
                this.onTaskCreate(callId, result);
                refreshData();
            }
        }
    }

    @Override
    public void onTaskMoveDelete(int callId, ReturnData<Task> result)
    {

    }

    @Override
    public void onTaskInfo(int callId, ReturnData<Task> result)
    {

    }

    @Override
    public void onTaskRelevanceInfo(int taskRelevanceId, ReturnData<TaskRelevanceInfoEntity> result)
    {

    }

    @Override
    public void onTagQueryResult(int callId, ReturnData<List<Tag>> result)
    {

    }

    /**
     * Handles the manifest picked for a batch move or copy. Both branches build uids from
     * selectPosition before quitEditMode, because quitEditMode clears the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        case REQUEST_FOR_BATCH_SELECT_MF: // 批量移动任务
            if (resultCode == RESULT_OK)
            {
                Manifest curMf = data.getParcelableExtra("extra_manifest");
                // Moves only when a target was returned and it differs from the current manifest,
                // or when there is no current manifest. Example: current uid "a" and chosen uid
                // "a" skip the call but still leave edit mode.
                if (((curMf != null && getManifest() != null && !curMf.uid.equals(getManifest().uid)) || (curMf != null && getManifest() == null))
                        && !mAdapter.selectPosition.isEmpty())
                {
                    final String[] uids = new String[mAdapter.selectPosition.size()];
                    for (int i = 0; i < uids.length; i++)
                    {
                        Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                        uids[i] = task.uid;
                    }
                    ServiceFactory.instance().getTaskService().batchMoveToMf(uids, curMf.uid);
                }
                quitEditMode();
            }
            break;

        case REQUEST_FOR_BATCH_COPY_TASK: // 批量复制任务
            if (resultCode == RESULT_OK)
            {
                Manifest toMf = data.getParcelableExtra("extra_manifest");
                // Both copy options default to false when the picker does not return them.
                boolean isIncludeMember = data.getBooleanExtra("task_copy_include_member", false);
                boolean isRelevance = data.getBooleanExtra("task_copy_relevance", false);
                if (toMf != null && !mAdapter.selectPosition.isEmpty())
                {
                    final String[] uids = new String[mAdapter.selectPosition.size()];
                    for (int i = 0; i < uids.length; i++)
                    {
                        Task task = (Task) mAdapter.getItem(mAdapter.selectPosition.get(i));
                        uids[i] = task.uid;
                    }
                    // The returned id is kept so that onTaskCopyOperate can match its callback.
                    taskCopyCallId = ServiceFactory.instance().getTaskService().batchCopyToMf(uids, toMf.uid, isIncludeMember, isRelevance);
                }
                quitEditMode();
            }
            break;
        }
    }

    /**
     * 底部加载更多，由子类实现
     * 
     * @param startIndex
     */
    protected void loadMoreData(int startIndex)
    {

    }

    /**
     * 隐藏loading
     */
    protected void hideLoadingView()
    {
        // Subclasses call this when a load finishes. While the footer stays visible,
        // onScrollStateChanged will not start another load.
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 是否可以加载更多
     * 
     * @param canLoadMore
     */
    protected void setCanLoadMore(boolean canLoadMore)
    {
        // Passing false stops scroll-triggered loading until it is set back to true.
        this.canLoadMore = canLoadMore;
    }

    protected boolean canShowCompleteEntry()
    {
        // Default true. Overrides can keep the complete row off the end of the list; sort(int)
        // still inserts it when a completed task is present.
        return true;
    }

    /**
     * 设置是否为to do listActivity 由子类设置
     * 
     * @param isToDO
     */
    protected void setIsToDOList(boolean isToDO)
    {
        isToDoList = isToDO;
    }

    /**
     * 刷新任务列表数据
     */
    protected abstract void refreshData();

    /**
     * May return null; onActivityResult then treats any chosen manifest as a different target, and
     * the move and copy pickers receive null as extra_manifest.
     */
    public abstract Manifest getManifest();

    /**
     * Applies read-only mode to the add button and the adapter. Because it touches globalAddBtn,
     * it must run after initView.
     */
    public void setReadOnlyMode(boolean readonly)
    {
        isReadOnlyMode = readonly;
        boolean needAdd = !isReadOnlyMode && canCreateTask;
        globalAddBtn.setVisibility(needAdd ? View.VISIBLE : View.GONE);
        if (mAdapter != null)
        {
            mAdapter.setReadOnlyMode(isReadOnlyMode);
        }

        // Shows the two-step relevance guide once per user. The flag is saved right after the
        // first dialog is shown, so the guide does not return even if it is dismissed early.
        if (!isReadOnlyMode && !CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_relevance"))
        {
            UserFirstUseDialog dialog =
                    new UserFirstUseDialog(this, R.mipmap.ts_firstuse_relevance_first, getString(R.string.ts_firstuse_relevance_title),
                            getString(R.string.ts_firstuse_relevance_msg), getString(R.string.ts_firstuse_next_msg), new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // The second step opens only from the first dialog's next
                                    // button and uses the context field, which stays set until
                                    // onDestroy.
                                    UserFirstUseDialog dialog2 =
                                            new UserFirstUseDialog(context, R.mipmap.ts_firstuse_relevance_second,
                                                    getString(R.string.ts_firstuse_relevance_second_title),
                                                    getString(R.string.ts_firstuse_relevance_second_msg), getString(R.string.ts_common_got_it),
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {

                                                        }
                                                    }, new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                        {

                                                        }
                                                    });
                                    dialog2.show();
                                }
                            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                }
            });
            dialog.show();

            CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_relevance", true);
        }
    }

    protected void setGroupBy(int groupBy)
    {
        // Stores the grouping value; the adapter was given the value that was current in initView.
        this.groupBy = groupBy;
    }

    /**
     * enable or disable bottom_bar
     * 
     * @param enabled
     */
    private void setBottomBarState(boolean enabled)
    {
        // Keeps the five actions in step: normal or disabled icon, label alpha 1.0 or 0.5, and the
        // bar's enabled flag.
        ivBatchTag.setImageResource(enabled ? R.mipmap.ts_tasklist_bottom_tag : R.mipmap.ts_tasklist_bottom_tag_disable);
        ivBatchComplete.setImageResource(enabled ? R.mipmap.ts_tasklist_bottom_complete : R.mipmap.ts_tasklist_bottom_complete_disable);
        ivBatchMove.setImageResource(enabled ? R.mipmap.ts_tasklist_bottom_move : R.mipmap.ts_tasklist_bottom_move_disable);
        ivBatchCopy.setImageResource(enabled ? R.mipmap.ts_tasklist_bottom_copy : R.mipmap.ts_tasklist_bottom_copy_disable);
        ivBatchDelete.setImageResource(enabled ? R.mipmap.ts_tasklist_bottom_delete : R.mipmap.ts_tasklist_bottom_delete_disable);

        tvBatchTag.setAlpha(enabled ? 1.0f : 0.5f);
        tvBatchComplete.setAlpha(enabled ? 1.0f : 0.5f);
        tvBatchMove.setAlpha(enabled ? 1.0f : 0.5f);
        tvBatchCopy.setAlpha(enabled ? 1.0f : 0.5f);
        tvBatchDelete.setAlpha(enabled ? 1.0f : 0.5f);

        tagBar.setEnabled(enabled);
        completeBar.setEnabled(enabled);
        moveBar.setEnabled(enabled);
        copyBar.setEnabled(enabled);
        deleteBar.setEnabled(enabled);
    }

    void requestUnreadCount()
    {
        // Queries unread counts for every loaded row; an empty list makes no query.
        if (!mAdapter.getData().isEmpty())
        {
            // The array matches the data by index, so non-Task rows such as the complete row leave
            // null slots.
            String[] taskIDArr = new String[mAdapter.getData().size()];
            for (int i = 0; i < mAdapter.getData().size(); i++)
            {
                Object obj = mAdapter.getData().get(i);
                if (obj instanceof Task)
                {
                    taskIDArr[i] = ((Task) obj).getLocalID();
                }
            }
            ServiceFactory.instance().getNotifyService().queryUnreadCount(taskIDArr, 0);
        }
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // Clears the context before unregistering; the listener registrations are removed last.
        context = null;
        unregisterEvent();
    }
}
