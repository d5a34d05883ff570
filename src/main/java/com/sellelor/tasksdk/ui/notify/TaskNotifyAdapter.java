package com.sellelor.tasksdk.ui.notify;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.ui.tasklist.TaskItemListener;
import com.sellelor.tasksdk.ui.view.TagTextView;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.TaskUtil;
import com.sellelor.tasksdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter for task notifications. Every mutator ends in notifyDataSetChanged, which re-sorts
 * the list newest first, so callers never see their insertion order for long.
 */
public class TaskNotifyAdapter extends BaseAdapter {
    private static final String TAG = TaskNotifyAdapter.class.getSimpleName();

    private Context context;
    private List<TaskNotify> list;
    private boolean readOnlyMode;

    public TaskNotifyAdapter(Context context) {
        this.context = context;
        list = new ArrayList<TaskNotify>();
    }

    /**
     * Redraws all rows so the complete and star boxes pick up the new enabled state.
     */
    public void setReadOnlyMode(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TaskNotify getItem(int i) {
        // Out-of-range positions return null instead of throwing.
        if (i >= 0 && i < getCount()) {
            return list.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position only. Ids change whenever a re-sort moves rows, so they are not
        // stable.
        return i;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorts by createTime, newest first. Collections.sort is stable, so notifications with
        // equal createTime keep their current relative order.
        Collections.sort(list, new Comparator<TaskNotify>() {
            @Override
            public int compare(TaskNotify lhs, TaskNotify rhs) {
                if (lhs.createTime > rhs.createTime) {
                    return -1;
                } else if (lhs.createTime < rhs.createTime) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        super.notifyDataSetChanged();
    }

    public void add(TaskNotify object) {
        insert(object, getCount());
    }

    /**
     * 依据位置插入通知
     * @param taskNotify 通知
     * @param index 位置
     */
    public void insert(TaskNotify taskNotify, int index) {
        // A null notification is ignored, and no refresh happens.
        if (taskNotify != null) {
            // The index is clamped into 0..size; for example, -3 becomes 0, and 10 on a 4-item
            // list becomes 4. The following sort still decides the final position, so the index
            // only matters among equal createTime values.
            if (index < 0) {
                index = 0;
            } else if (index > list.size()) {
                index = list.size();
            }
            list.add(index, taskNotify);
            notifyDataSetChanged();
        }
    }

    public void remove(TaskNotify object) {
        if (object != null) {
            // Refreshes even when the object was not present.
            if (list.contains(object)) {
                list.remove(object);
            }
            notifyDataSetChanged();
        }
    }

    public void update(TaskNotify taskNotify) {
        if (taskNotify != null) {
            // Matching uses TaskNotify equality. A match is replaced in place; otherwise the
            // notification is appended, and the sort then places it.
            int index = list.indexOf(taskNotify);
            if (index == -1) {
                list.add(taskNotify);
            } else {
                list.set(index, taskNotify);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first notification whose taskUid matches, or null. uid must not be null, because
     * uid.equals would throw.
     */
    public TaskNotify queryByUid(String uid) {
        for (TaskNotify taskNotify : list) {
            if (uid.equals(taskNotify.taskUid)) {
                return taskNotify;
            }
        }
        return null;
    }

    /**
     * Removes only the first match, and refreshes only if something was removed. uid must not be
     * null.
     */
    public void deleteByUid(String uid) {
        Iterator<TaskNotify> iterator = list.iterator();
        while (iterator.hasNext()) {
            TaskNotify taskNotify = iterator.next();
            if (uid.equals(taskNotify.taskUid)) {
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void addDataSet(List<TaskNotify> dataSet) {
        if (dataSet == null) {
            LogUtil.e(TAG, "addDataSet->Invalid dataSet null");
        } else {
            for (TaskNotify notify : dataSet) {
                // Items already in the list by equality are skipped, so repeated pages do not
                // duplicate rows.
                if (!list.contains(notify)) {
                    list.add(notify);
                }
            }

            // Logs the incoming size, not the number actually added.
            LogUtil.i(TAG, "addDataSet->size: %d", dataSet.size());

            notifyDataSetChanged();
        }
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list. Changes made through it are not sorted or shown until
     * notifyDataSetChanged is called.
     */
    public List<TaskNotify> getDataSet() {
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A ViewHolder is built once per inflated row and kept in the view tag, so recycled rows
        // skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ts_common_task_item, null);

            viewHolder = new ViewHolder();
            viewHolder.rootView = convertView.findViewById(R.id.ts_common_item_root);
            viewHolder.bgView = convertView.findViewById(R.id.ts_common_item_bg_view);
            viewHolder.completeBox = (CheckBox) convertView.findViewById(R.id.ts_task_item_complete_box);
            viewHolder.tvName = (TagTextView) convertView.findViewById(R.id.ts_common_item_title_tv);
            viewHolder.subArea = convertView.findViewById(R.id.ts_common_item_sub_area);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.ts_common_item_subtitle_tv);
            viewHolder.relevanceIV = (ImageView) convertView.findViewById(R.id.ts_task_item_relevance_icon);
            viewHolder.tvNum = (TextView) convertView.findViewById(R.id.ts_common_item_unread_tv);
            viewHolder.progressView = convertView.findViewById(R.id.ts_common_item_progress_area);
            viewHolder.avatarIV = (CircleImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
            viewHolder.starBox = (CheckBox) convertView.findViewById(R.id.ts_task_item_star_box);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TaskNotify taskNotify = list.get(position);
        setTitle(viewHolder.tvName, taskNotify);
        //完成开关
        setCompleteBox(viewHolder.completeBox, taskNotify, position);
        // Each row's position is read from the tag at callback time, so one listener instance
        // serves every row.
        viewHolder.completeBox.setOnCheckedChangeListener(completeCheckListener);
        //未读数
        updateUnreadNum(viewHolder.tvNum, taskNotify.unreadCount);
        //item背景
        if (taskNotify.isTaskComplete()) {
            viewHolder.bgView.setBackgroundResource(R.drawable.ts_task_item_complete_bg_selector);
        } else {
            viewHolder.bgView.setBackgroundResource(R.drawable.ts_task_item_bg_selector);
        }


        //头像
        if (taskNotify.task.executorId > 0) {
            viewHolder.avatarIV.setVisibility(View.VISIBLE);

            AvatarUtil.setMemberAvatar(viewHolder.avatarIV, taskNotify.task.executorId);
        } else {
            viewHolder.avatarIV.setVisibility(View.GONE);
        }

        //星型开关
        viewHolder.starBox.setTag(R.id.ts_item_position_tag, position);
        viewHolder.starBox.setChecked(taskNotify.task.isStar);
        viewHolder.starBox.setEnabled(!readOnlyMode && !taskNotify.task.isComplete);//完成的任务无法被标记为星标任务
        viewHolder.starBox.setOnCheckedChangeListener(starCheckListener);

        //时间、截止时间
        LogUtil.d(TAG, "item.task.taskName " + taskNotify.task.taskName + "item.task.isRelevance " + taskNotify.task.isRelevance);
        // The sub line is hidden only for a live, unfinished, unrelated task with no deadline.
        // Every other case shows it.
        if (!taskNotify.task.isArchived && !taskNotify.task.isDeleted && !taskNotify.task.isComplete && taskNotify.task.deadline <= 0 && !taskNotify.task.isRelevance) {
            //当截止时间为0且为未完成，隐藏截止时间的状态
            viewHolder.subArea.setVisibility(View.GONE);
        } else {
            viewHolder.subArea.setVisibility(View.VISIBLE);
            // Deleted or archived tasks show the deleted text in red, and this takes precedence
            // over complete or deadline text.
            if (taskNotify.task.isArchived || taskNotify.task.isDeleted) {
                viewHolder.tvTime.setText(R.string.ts_mf_deleted);
                viewHolder.tvTime.setTextColor(context.getResources().getColor(R.color.base_bg_red));
                viewHolder.relevanceIV.setVisibility(View.GONE);
            } else {
                if (taskNotify.task.isRelevance) {
                    viewHolder.relevanceIV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.relevanceIV.setVisibility(View.GONE);
                }
                if (taskNotify.task.isComplete) {
                    TimeUtil.setCompleteTime(context, viewHolder.tvTime, taskNotify.task.completeTime, taskNotify.task.completeUserId);
                } else {
                    if (taskNotify.task.deadline > 0) {
                        TimeUtil.setDeadlineTime(context, viewHolder.tvTime, taskNotify.task);
                    }
                }
            }
        }

        //关联
        if (taskNotify.task.isRelevance) {
            viewHolder.subArea.setVisibility(View.VISIBLE);
            viewHolder.relevanceIV.setVisibility(View.VISIBLE);
        }
        //进度条
        int percent = 0;
        if (taskNotify.task != null  && !taskNotify.task.isComplete) {
            percent = taskNotify.task.completePercent;
        }
        TaskUtil.setTaskProgress(context, viewHolder.progressView, percent, taskNotify.unreadCount);

        return convertView;
    }

    /**
     * 更新未读数
     */
    public void updateUnreadNum(TextView unreadTV, int num) {
        // 0 hides the badge. Values above 99 are capped, so 150 shows "99+" on the wider
        // background; 1..99 show the digits.
        if (num == 0) {
            unreadTV.setVisibility(View.GONE);
        } else if (num > 99) {
            unreadTV.setVisibility(View.VISIBLE);
            unreadTV.setText("99+");
            unreadTV.setBackgroundResource(R.mipmap.ts_tasklist_unread_xxx_icon);
        } else {
            String numStr = String.valueOf(num);
            unreadTV.setVisibility(View.VISIBLE);
            unreadTV.setText(numStr);
            unreadTV.setBackgroundResource(R.mipmap.ts_tasklist_unread_xx_icon);
        }
    }

    private void setTitle(TextView tvTitle, TaskNotify taskNotify) {
        tvTitle.setText(taskNotify.getDataTitle());
        TxtUtil.setDesaltVisible(tvTitle, taskNotify.isTaskComplete());
    }

    /**
     * The box is enabled unless the task is deleted or the adapter is read-only.
     */
    private void setCompleteBox(CheckBox completeBox, TaskNotify taskNotify, int position) {
        completeBox.setTag(R.id.ts_item_position_tag, position);
        completeBox.setChecked(taskNotify.isTaskComplete());
        completeBox.setEnabled(!taskNotify.isTaskDeleted() && !readOnlyMode);
    }

    private void setContent(TextView tvContent, TaskNotify taskNotify) {
        // IM-type notifications are prefixed with the operator's name, or with the "me" string
        // when the operator is the current user.
        if (taskNotify.isImType()) {
            String name;
            if (CacheManager.instance().getUserId() == taskNotify.operateUserId) {
                name = context.getString(R.string.ts_common_me);
            } else {
                name = CacheManager.instance().getMemberName(taskNotify.operateUserId);
            }
            tvContent.setText(name + ": " + NotifyUtil.parseNotifyDesc(context, taskNotify));
        } else {
            tvContent.setText(NotifyUtil.parseNotifyDesc(context, taskNotify));
        }
    }

    /**
     * 完成开关回调监听器
     */
    private CompoundButton.OnCheckedChangeListener completeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A null position means the box was never bound by getView, so the event is logged and
            // dropped.
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);

            if (position == null) {
                LogUtil.w(TAG, "onCompleteCheck->invalid tag of position null");
            } else if (taskListener != null) {
                taskListener.onCompleteCheckedChanged(buttonView, isChecked, position);
            }
        }
    };
    /**
     * 星标开关回调监听器
     */
    private CompoundButton.OnCheckedChangeListener starCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // A null position means the box was never bound by getView, so the event is logged and
            // dropped.
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
            if (position == null) {
                LogUtil.w(TAG, "onStarCheck->invalid tag of position null");
            } else {
                if (taskListener != null) {
                    taskListener.onStarCheckedChanged(buttonView, isChecked, position);
                }
            }
        }
    };

    public TaskItemListener.OnTaskItemClickListener taskListener;

    public TaskItemListener.OnTaskItemClickListener getTaskListener() {
        return taskListener;
    }

    public void setTaskListener(TaskItemListener.OnTaskItemClickListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * Views of one row, cached in the row's tag.
     */
    public static class ViewHolder {
        View rootView;
        View bgView;
        CheckBox completeBox;
        TagTextView tvName;
        TextView subTitleTV;
        View subArea;
        TextView tvTime;
        ImageView relevanceIV;
        View progressView;
        TextView tvNum;
        CircleImageView avatarIV;
        CheckBox starBox;
    }
}
