/*
 * Hosts the list of sub-tasks for one parent task. It inflates its layout, sets up a sliding list
 * with a two-button swipe menu and a footer bar for adding, and registers itself for sub-task and
 * relevance events. Owners set taskUid, mf and the mode flags, then call initData; the query's
 * call id is stored so onSubTaskQuery only applies its own reply. Taps, swipe-menu buttons,
 * completion checkboxes and relevance icons either open another screen or send a service request.
 * The matching event callbacks later patch the adapter's items in place and redraw, and clear
 * unregisters from both event sources.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.SubTaskEvent;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.CommonClickBar;
import com.sellelor.tasksdk.ui.view.RelevanceDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.List;

/**
 * 子任务列表
 * <p/>
 */
public class SubTaskListPanel extends LinearLayout implements
                                                   SubTaskEvent.ISubTaskEvent,
                                                   TaskRelevanceEvent.ITaskRelevanceInfoEvent,
                                                   SlideAndDragListView.OnListItemClickListener,
                                                   SlideAndDragListView.OnMenuItemClickListener,
                                                   SlideAndDragListView.OnSlideListener,
                                                   SubTaskAdapter.OnCompleteBoxChangeListener,
                                                   SubTaskAdapter.OnRelevanceClickListener
{

    private static final String TAG = SubTaskListPanel.class.getSimpleName();

    private Context context;

    private Manifest mf;

    private SlideAndDragListView lvSubTask;

    private SubTaskAdapter subTaskAdapter;

    private Menu menu;

    private CommonClickBar subtaskAddBar;

    private String taskUid;

    /**
     * 是否初始化数据
     */
    private boolean isDataInited;

    /**
     * Passed unchanged to both the create and the edit screens as the
     * "task_attention_only_me_config" extra; stays false unless setOnlyMe is called.
     */
    private boolean isOnlyMe = false;

    /**
     * When true, taps do not open the editor, canSlide refuses swipes and the add footer is
     * removed; set only through setReadOnlyMode so the adapter and footer stay in step.
     */
    private boolean readOnlyMode;

    /**
     * Id returned by the latest querySubTaskList call; onSubTaskQuery drops any reply carrying a
     * different id.
     */
    private int queryCallId;

    /**
     * Overwritten on every relevance-icon click, so only the reply to the most recent request
     * opens a dialog in onTaskRelevanceInfo.
     */
    private int taskRelevanceInfoCallId;


    public SubTaskListPanel(Context context)
    {
        this(context, null);
    }


    public SubTaskListPanel(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    /**
     * The layout is inflated with attachToRoot true before init runs, because init finds the list
     * view among this panel's own children.
     */
    public SubTaskListPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.ts_subtask_list_panel, this, true);
        this.context = context;

        init();
    }


    /**
     * The adapter is built first because initSubTaskListView attaches it. The footer is added
     * before the adapter is set, which older ListView versions require. Events are registered
     * last, so callbacks only arrive once the list and adapter exist.
     */
    private void init()
    {
        lvSubTask = (SlideAndDragListView)findViewById(R.id.lv_sub_task);

        subTaskAdapter = new SubTaskAdapter(context, lvSubTask);
        subTaskAdapter.setCheckListener(this);
        subTaskAdapter.setOnRelevanceClickListener(this);

        initMenu();
        addFooterViewForSubtask(lvSubTask);
        initSubTaskListView();

        registerEvent();

        LogUtil.i(TAG, "init subtask panel");
    }


    /**
     * The footer bar opens the create screen and also closes any row whose swipe menu is open, so
     * a stale menu is not left showing behind the new screen.
     */
    private void addFooterViewForSubtask(ListView dataView)
    {
        // 添加子任务按钮显示
        subtaskAddBar = new CommonClickBar(dataView.getContext());
        subtaskAddBar.setTitle(context.getString(R.string.ts_task_detail_add_subtask_hint));
        subtaskAddBar.setAvatar(R.mipmap.ts_common_add_btn_grey);
        subtaskAddBar.setDetailIconVisible(false);
        subtaskAddBar.setTitleColor(getContext().getResources().getColor(R.color.ts_common_hint_color));

        dataView.addFooterView(subtaskAddBar);

        subtaskAddBar.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                showAddSubTaskDialog();
                closeMenu();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }


    /**
     * Button widths are converted from 80dp to pixels, so both buttons keep the same physical size
     * on screens of different density.
     */
    private void initMenu()
    {
        menu = new Menu(true, false, 0);
        // Menu items are indexed in the order they are added. Delete is button 0 and copy is
        // button 1, which is what onMenuItemClick switches on. Both use DIRECTION_RIGHT, the only
        // direction that method handles.
        menu.addItem(new MenuItem.Builder()
                .setWidth(DimenUtil.dip2px(context, 80))
                .setBackground(new ColorDrawable(context.getResources().getColor(R.color.ts_item_menu_delete_bg)))
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .setIcon(context.getResources().getDrawable(R.mipmap.ts_tasklist_bottom_delete))
                .setText(context.getString(R.string.ts_common_delete)).setTextColor(Color.WHITE).setTextSize(11)
                .build());

        menu.addItem(new MenuItem.Builder()
                .setWidth(DimenUtil.dip2px(context, 80))
                .setBackground(new ColorDrawable(context.getResources()
                        .getColor(R.color.ts_common_progress_bar_hint_color)))
                .setDirection(MenuItem.DIRECTION_RIGHT)
                .setIcon(context.getResources().getDrawable(R.mipmap.ts_subtask_copy_icon))
                .setText(context.getString(R.string.ts_task_copy_msg))
                .setTextColor(context.getResources().getColor(R.color.ts_common_input_text_color)).setTextSize(11)
                .build());
    }


    private void initSubTaskListView()
    {
        lvSubTask.setCanWrapContent(true);
        lvSubTask.setMenu(menu);
        lvSubTask.setOnMenuItemClickListener(this);
        lvSubTask.setOnListItemClickListener(this);
        lvSubTask.setAdapter(subTaskAdapter);
        // Because this panel is the slide listener, canSlide decides on every swipe whether the
        // menu may open, based on readOnlyMode.
        lvSubTask.setOnSlideListener(this);
    }


    /**
     * unregisterEvent is called only from clear, so owners must call clear to stop both event
     * sources from calling back into this panel.
     */
    private void registerEvent()
    {
        ServiceFactory.instance().getSubtaskListener().registerEvent(this);
        ServiceFactory.instance().getTaskRelevanceListener().registerEvent(this);
    }


    private void unregisterEvent()
    {
        ServiceFactory.instance().getSubtaskListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskRelevanceListener().unregisterEvent(this);
    }


    /**
     * Becomes true only after a successful reply in onSubTaskQuery; the setter lets an owner reset
     * it before calling initData again.
     */
    public boolean isDataInited()
    {
        return isDataInited;
    }


    public void setDataInited(boolean dataInited)
    {
        isDataInited = dataInited;
    }


    /**
     * 设置是否为“只有我”模式
     */
    public void setOnlyMe(boolean isOnlyMe)
    {
        this.isOnlyMe = isOnlyMe;
    }


    public Manifest getMf()
    {
        return mf;
    }


    public void setMf(Manifest mf)
    {
        this.mf = mf;
    }


    public String getTaskUid()
    {
        return taskUid;
    }


    public void setTaskUid(String taskUid)
    {
        this.taskUid = taskUid;
    }


    /**
     * 初始化加载数据
     */
    public void initData()
    {
        // taskUid must be set first, since it is the only argument sent. The list arrives
        // asynchronously in onSubTaskQuery, and each call replaces queryCallId, so a reply to an
        // earlier query is ignored.
        queryCallId = ServiceFactory.instance().getSubtaskService().querySubTaskList(taskUid);
    }


    /**
     * 设置本界面为只读模式
     */
    public void setReadOnlyMode(boolean readOnlyMode)
    {
        // The field is stored before the adapter and footer are updated, so canSlide and
        // onListItemClick see the new mode at once.
        this.readOnlyMode = readOnlyMode;
        // adapter更新只读模式
        subTaskAdapter.setReadOnlyMode(readOnlyMode);
        // 视图的显示隐藏
        onReadOnlyModeChange(readOnlyMode);
        LogUtil.d(TAG, "readOnlyMode: %b", readOnlyMode);
    }


    // 只读模式变更
    private void onReadOnlyModeChange(boolean readOnlyMode)
    {
        if (readOnlyMode)
        {
            // Checking the footer count makes the change repeatable. Calling twice with true does
            // not try to remove an absent bar, and calling twice with false does not add the bar
            // twice. This relies on subtaskAddBar being the list's only footer.
            if (lvSubTask.getFooterViewsCount() > 0)
            {
                // 移除底部添加子任务栏目
                lvSubTask.removeFooterView(subtaskAddBar);
            }
        }
        else
        {
            if (lvSubTask.getFooterViewsCount() <= 0)
            {
                // 添加底部添加子任务栏
                lvSubTask.addFooterView(subtaskAddBar);
            }
        }
    }


    public void closeMenu()
    {
        // Guards calls that arrive before init has assigned the list.
        if (lvSubTask != null)
        {
            lvSubTask.closeSlidedItem();
        }
    }


    private void showAddSubTaskDialog()
    {
        Intent intent = new Intent(context, SubTaskCreatePopUI.class);
        // Type 1 opens the popup for creating; showEditSubTaskDialog sends type 2 with the same
        // extras plus the sub-task being edited.
        intent.putExtra("extra_task_create_type", 1);
        intent.putExtra("extra_manifest", mf);
        intent.putExtra("extra_task_uid", taskUid);
        intent.putExtra("task_attention_only_me_config", isOnlyMe);
        context.startActivity(intent);
    }


    /**
     * 创建任务
     */
    private void createSubTask(String text)
    {
        // 任务名称截取100个字符
        String subTaskName = TxtUtil.subStringChinese(text, 100);

        SubTask subTask = new SubTask();
        subTask.subtaskName = subTaskName;
        subTask.createTime = System.currentTimeMillis();
        subTask.taskUid = taskUid;
        // The new entity is not added to the list here; onSubTaskCreate appends it once the
        // service reports success.
        ServiceFactory.instance().getSubtaskService().createSubTask(subTask);
    }


    /**
     * 删除子任务
     */
    private void delSubTask(int itemPosition)
    {
        // A position with no item is logged and ignored. On success the row is not removed here;
        // onSubTaskDelete removes it by uid when the service replies.
        SubTask subTask = subTaskAdapter.getItem(itemPosition);
        if (subTask == null)
        {
            LogUtil.i(TAG, "not found item by position: %d", itemPosition);
            return;
        }

        ServiceFactory.instance().getSubtaskService().deleteSubTask(subTask.uid);
    }


    private void copySubTask(int itemPosition)
    {
        SubTask subTask = subTaskAdapter.getItem(itemPosition);
        if (subTask == null)
        {
            LogUtil.i(TAG, "not found item by position: %d", itemPosition);
            return;
        }

        // Exactly one of the three counts becomes 1, checked in priority order. For example,
        // isRelevance true with isComplete true gives relevance 1, complete 0 and normal 0,
        // because the relevance test wins.
        int normalNum = 0;
        int relevanceNum = 0;
        int completeNum = 0;
        if (subTask.isRelevance)
        {
            relevanceNum += 1;
        }
        else if (subTask.isComplete)
        {
            completeNum += 1;
        }
        else
        {
            normalNum += 1;
        }
        // Launched for a result with request code 34 on the hosting Activity, so context must be
        // an Activity or the cast throws ClassCastException. The result goes to that Activity, not
        // to this panel.
        Intent intent = new Intent(context, MFSelectActivity.class);
        intent.putExtra("extra_action", MFSelectActivity.ACTION_COPY);
        intent.putExtra("extra_select_support_create", true);
        intent.putExtra("extra_manifest", getMf());
        intent.putExtra("extra_task_id_array", new String[] {subTask.getLocalID()});
        intent.putExtra("task_copy_data_type", (byte) 6);
        intent.putExtra("task_normal_num", normalNum);
        intent.putExtra("task_relevance_num", relevanceNum);
        intent.putExtra("task_complete_num", completeNum);
        ((Activity)context).startActivityForResult(intent, 34);
    }


    /**
     * 更新子任务的任务是否关联标志
     */
    public void updateSubtaskRelevance(String subtaskUid, boolean isRelevance)
    {
        // An unknown uid changes nothing; otherwise the item is patched in place and the list
        // redrawn.
        SubTask subTask = subTaskAdapter.queryByUid(subtaskUid);
        if (subTask != null)
        {
            subTask.isRelevance = isRelevance;
            subTaskAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 编辑子任务
     */
    private void showEditSubTaskDialog(SubTask item)
    {
        Intent intent = new Intent(context, SubTaskCreatePopUI.class);
        intent.putExtra("extra_task_create_type", 2);
        intent.putExtra("extra_manifest", mf);
        intent.putExtra("extra_task_uid", taskUid);
        intent.putExtra("extra_sub_task", item);
        intent.putExtra("task_attention_only_me_config", isOnlyMe);
        context.startActivity(intent);
    }


    @Override
    public void onListItemClick(View v, int position)
    {
        LogUtil.d(TAG, "click position: %d, readOnlyMode: %b", position, readOnlyMode);
        // In read-only mode taps do nothing. Otherwise any open swipe menu is closed first, and
        // only unfinished sub-tasks open the editor, so a completed one ignores taps.
        if (!readOnlyMode)
        {
            lvSubTask.closeSlidedItem();

            SubTask item = subTaskAdapter.getItem(position);
            if (item == null)
            {
                LogUtil.w(TAG, "not found subtask at pos: %d", position);
                return;
            }
            if (!item.isComplete)
            {
                showEditSubTaskDialog(item);
            }
        }
    }


    @Override
    public void onCompleteChange(CompoundButton view, int position, boolean isComplete)
    {
        SubTask item = subTaskAdapter.getItem(position);
        if (item == null)
        {
            return;
        }

        // The local flag is flipped immediately, before the service replies, and a value equal to
        // the current one sends no request. The reply callbacks then add completeTime or clear the
        // flag again.
        if (item.isComplete != isComplete)
        {
            item.isComplete = isComplete;

            if (isComplete)
            {
                ServiceFactory.instance().getSubtaskService().completeSubTask(item.uid);
            }
            else
            {
                ServiceFactory.instance().getSubtaskService().undoCompleteSubTask(item.uid);
            }
        }
    }


    @Override
    public void onRelevanceClick(View view, String subtaskUid)
    {
        // The reply is matched against this id in onTaskRelevanceInfo, which shows the relevance
        // dialog.
        taskRelevanceInfoCallId = ServiceFactory.instance().getTaskRelevanceService().getSubtaskRelevanceInfo(
                subtaskUid);
    }


    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction)
    {

    }


    @Override
    public void onSlideClose(View view, View parentView, int position, int direction)
    {

    }


    @Override
    public boolean canSlide(View view, View parentView, int position, int direction)
    {
        // 只读子任务列表不需要显示滑动效果
        return !readOnlyMode;
    }


    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction)
    {
        // Returns 1 when a button was handled and 0 otherwise. Only right-side buttons 0 (delete)
        // and 1 (copy) are handled, matching the order in initMenu.
        switch (direction)
        {
            case MenuItem.DIRECTION_RIGHT:
                switch (buttonPosition)
                {
                    case 0:
                        // 删除
                        delSubTask(itemPosition);
                        return 1;
                    case 1:
                        // 复制
                        copySubTask(itemPosition);
                        return 1;
                    default:
                        return 0;
                }

            default:
                // do nothing
                return 0;
        }
    }


    /**
     * 完成子任务返回
     */
    @Override
    public void onSubTaskComplete(int callId, ReturnData<UpdateReturnValue> rs)
    {
        // Not filtered by call id, so any reported completion updates this list when its uid is
        // present. The returned value is cast to Long and stored as the completion time.
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        SubTask subTask = subTaskAdapter.queryByUid(rs.getData().uid);
        if (subTask != null)
        {
            subTask.isComplete = true;
            subTask.completeTime = (Long)rs.getData().value;

            subTaskAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 创建子任务返回
     */
    @Override
    public void onSubTaskCreate(int callId, ReturnData<SubTask> rs)
    {
        // Replies are filtered by parent taskUid rather than call id, so sub-tasks created for
        // other tasks are not appended here.
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);

        // taskId统一
        if (!rs.getData().taskUid.equals(taskUid))
        {
            return;
        }

        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }
        SubTask subTask = rs.getData();
        subTaskAdapter.add(subTask);
    }


    /**
     * 删除子任务返回
     */
    @Override
    public void onSubTaskDelete(int callId, ReturnData<String> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }
        // The reply data is the deleted sub-task's uid; the adapter removes the row carrying that
        // uid.
        subTaskAdapter.deleteByUid(rs.getData());
    }


    /**
     * 查询子任务列表返回
     */
    @Override
    public void onSubTaskQuery(int callId, ReturnData<List<SubTask>> rs)
    {
        if (callId == queryCallId)
        {
            LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
            if (!rs.isOK())
            {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
                return;
            }
            // Marked initialised only on success; a failed reply leaves the flag and the current
            // rows unchanged.
            isDataInited = true;
            subTaskAdapter.setDataSet(rs.getData());
        }
    }


    /**
     * 取消完成子任务返回
     */
    @Override
    public void onSubTaskUndoComplete(int callId, ReturnData<String> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        // Only the completion flag is cleared; completeTime keeps whatever onSubTaskComplete last
        // stored.
        SubTask subTask = subTaskAdapter.queryByUid(rs.getData());
        if (subTask != null)
        {
            subTask.isComplete = false;

            subTaskAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 更新子任务返回
     */
    @Override
    public void onSubTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        UpdateReturnValue returnValue = rs.getData();
        SubTask subTask = subTaskAdapter.queryByUid(returnValue.uid);
        if (subTask != null)
        {
            // The value is cast to a full SubTask, but only name, executor, deadline and relevance
            // are copied onto the listed item; other fields keep their local values.
            SubTask updateSubTask = (SubTask)returnValue.value;
            subTask.subtaskName = updateSubTask.subtaskName;
            subTask.executorId = updateSubTask.executorId;
            subTask.deadline = updateSubTask.deadline;
            subTask.isRelevance = updateSubTask.isRelevance;

            subTaskAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onSubTaskUpdatePro(int callId, ReturnData<UpdateReturnValue> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        UpdateReturnValue returnValue = rs.getData();
        SubTask subTask = subTaskAdapter.queryByUid(returnValue.uid);
        if (subTask != null)
        {
            // 3: 名称, 11: 执行人, 5: 截止时间
            if (rs.getData().action == 3)
            {
                subTask.subtaskName = (String)rs.getData().value;
            }
            else if (rs.getData().action == 11)
            {
                subTask.executorId = (Long)rs.getData().value;
            }
            else if (rs.getData().action == 5)
            {
                subTask.deadline = (Long)rs.getData().value;
            }

            subTaskAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 子任务关联信息返回
     */
    @Override
    public void onTaskRelevanceInfo(int callId, ReturnData<TaskRelevanceInfoEntity> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);

        // The call id is logged before this check, so replies meant for other listeners still show
        // up in the log.
        if (taskRelevanceInfoCallId != callId)
        {
            return;
        }

        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        // Tapping a related task opens its content screen by uid, and tapping a manifest opens the
        // task list filtered to that manifest.
        RelevanceDialog relevanceDialog = new RelevanceDialog(context, rs.getData(), new RelevanceDialog.OnRelevanceClickListener()
        {
            @Override
            public void onRelevanceClick(View v, String relevanceTaskUid)
            {
                Intent intent = new Intent(context, TaskContentActivity.class);
                intent.putExtra("extra_task_uid", relevanceTaskUid);
                context.startActivity(intent);
            }


            @Override
            public void onMfClick(View v, Manifest manifest)
            {

                Intent intent = new Intent(context, TaskListActivity.class);
                intent.putExtra("extra_manifest", manifest);
                context.startActivity(intent);
            }
        });
        relevanceDialog.show();
    }


    /**
     * 清理资源信息
     */
    public void clear()
    {
        // After this the panel receives no events and its context is null, so methods that start
        // screens or build the adapter's views must not be called again.
        LogUtil.i(TAG, "clear");
        unregisterEvent();
        context = null;
    }
}
