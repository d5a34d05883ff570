/*
 * Shows task search results as list rows and reports changes to each row's star and complete
 * checkboxes to one outside listener. Callers fill the list with addDataSet and empty it with
 * clear, and both refresh the view. getView binds each row from a Task and stores the row position
 * in each checkbox's tag. The two shared checkbox listeners read that tag back and pass the
 * position to the registered onCkbCheckedChangedListener. The adapter never changes a Task when a
 * box is toggled; the receiver decides what to do with the change.
 */
package com.sellelor.tasksdk.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.ui.view.TagTextView;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 普协同任务搜索列表适配器
 */
public class TaskSearchAdapter extends BaseAdapter {
    /**
     * Used to inflate row layouts and passed to TimeUtil when the subtitle is formatted.
     */
    private Context context;
    /**
     * Rows appear in the order they were added; the list is never sorted or deduplicated.
     */
    private List<Task> list;

    public TaskSearchAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public static class ViewHolder {
        CheckBox tsTaskItemCompleteBox;
        CheckBox tsTaskItemStarBox;
        TagTextView tsCommonItemTitleTv;
        TextView tvMfName;
        TextView tsCommonItemSubtitleTv;
        CircleImageView tsCommonItemAvatarIv;
        ImageView tsTaskItemCommentIcon;
        ImageView tsTaskItemAttachIcon;
        View subArea;
        TextView unreadTV;
        ImageView relevanceIV;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Task getItem(int position) {
        // Returns null for a position outside 0..count-1 instead of throwing; getView reads the
        // list directly because the list view only asks for valid positions.
        if (position >= 0 && position < getCount()) {
            return this.list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so after clear and addDataSet the same id can refer to a
        // different task.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no row is being reused, so the layout is inflated and its views
        // are cached once.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ts_common_task_item, null);
            viewHolder.tsTaskItemCompleteBox = (CheckBox) convertView.findViewById(R.id.ts_task_item_complete_box);
            viewHolder.tsCommonItemTitleTv = (TagTextView) convertView.findViewById(R.id.ts_common_item_title_tv);
            viewHolder.tvMfName = (TextView) convertView.findViewById(R.id.tv_mf_name);
            viewHolder.tsCommonItemSubtitleTv = (TextView) convertView.findViewById(R.id.ts_common_item_subtitle_tv);
            viewHolder.tsCommonItemAvatarIv = (CircleImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv);
            viewHolder.tsTaskItemStarBox = (CheckBox) convertView.findViewById(R.id.ts_task_item_star_box);
            viewHolder.tsTaskItemCommentIcon = (ImageView) convertView.findViewById(R.id.ts_task_item_comment_icon);
            viewHolder.tsTaskItemAttachIcon = (ImageView) convertView.findViewById(R.id.ts_task_item_attach_icon);
            viewHolder.subArea = convertView.findViewById(R.id.ts_common_item_sub_area);
            viewHolder.unreadTV = (TextView) convertView.findViewById(R.id.ts_common_item_unread_tv);
            viewHolder.relevanceIV = (ImageView) convertView.findViewById(R.id.ts_task_item_relevance_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Task task = list.get(position);
        // A task counts as read-only when it is archived or when its mfIsArchived flag is set;
        // this flag disables the checkboxes below.
        boolean isReadOnlyMode = task.isArchived || task.mfIsArchived;

        // 显示时间和文字
        viewHolder.subArea.setVisibility(View.VISIBLE);

        // 所属项目
        viewHolder.tvMfName.setVisibility(View.VISIBLE);
        viewHolder.tvMfName.setText(task.mfName);

        // 设置头像
        if (task.executorId > 0) {
            // The avatar shows only for an executorId above zero; zero or a negative id hides it.
            viewHolder.tsCommonItemAvatarIv.setVisibility(View.VISIBLE);
            AvatarUtil.setMemberAvatar(viewHolder.tsCommonItemAvatarIv, task.executorId);
        } else {
            viewHolder.tsCommonItemAvatarIv.setVisibility(View.GONE);
        }
        viewHolder.tsCommonItemTitleTv.setText(task.taskName);
        TxtUtil.setDesaltVisible(viewHolder.tsCommonItemTitleTv, task.isComplete);

        // A completed task shows when and by whom it was completed; an open task shows its
        // deadline instead.
        if (task.isComplete) {
            TimeUtil.setCompleteTime(context, viewHolder.tsCommonItemSubtitleTv, task.completeTime, task.completeUserId);
        } else {
            TimeUtil.setDeadlineTime(context, viewHolder.tsCommonItemSubtitleTv, task.deadline);
        }

        // A star can be toggled only on an open task that is not read-only; for example, a
        // completed, unarchived task shows its star but cannot change it.
        viewHolder.tsTaskItemStarBox.setEnabled(!isReadOnlyMode && !task.isComplete);
        // The listener is removed before setChecked, so setting a recycled row's state from the
        // data does not report a change to the outside listener.
        viewHolder.tsTaskItemStarBox.setOnCheckedChangeListener(null);
        // The position tag is written here, so a later listener call reads this row's position,
        // not the one from the recycled row.
        viewHolder.tsTaskItemStarBox.setTag(R.id.ts_item_position_tag, position);
        viewHolder.tsTaskItemStarBox.setChecked(task.isStar);
        viewHolder.tsTaskItemStarBox.setOnCheckedChangeListener(starOnCheckedChangeListener);

        // Unlike the star, the complete box stays enabled on completed tasks, so a writable task
        // can be marked open again.
        viewHolder.tsTaskItemCompleteBox.setEnabled(!isReadOnlyMode);
        viewHolder.tsTaskItemCompleteBox.setOnCheckedChangeListener(null);
        viewHolder.tsTaskItemCompleteBox.setTag(R.id.ts_item_position_tag, position);
        viewHolder.tsTaskItemCompleteBox.setChecked(task.isComplete);
        viewHolder.tsTaskItemCompleteBox.setOnCheckedChangeListener(completeOnCheckedChangeListener);

        // Every optional view is set on each bind, because a recycled row still holds the previous
        // task's visibility.
        viewHolder.relevanceIV.setVisibility(task.isRelevance ? View.VISIBLE : View.GONE);

        //隐藏以下区域
        viewHolder.tsTaskItemCommentIcon.setVisibility(View.GONE);
        // In search results, the comment, attachment and unread indicators are always hidden,
        // whatever the task holds.
        viewHolder.tsTaskItemAttachIcon.setVisibility(View.GONE);
        viewHolder.unreadTV.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Linear scan that returns the first task whose uid matches, or null when none does; uid must
     * not be null because equals is called on it.
     */
    public Task queryByUid(String uid) {
        Task task = null;
        for (Task temp : list) {
            if (uid.equals(temp.uid)) {
                task = temp;
                break;
            }
        }
        return task;
    }

    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current results; a null list is ignored without a refresh, while an empty
     * list still triggers one.
     */
    public void addDataSet(List<Task> dataSet) {
        if (dataSet != null) {
            list.addAll(dataSet);
            notifyDataSetChanged();
        }
    }

    /**
     * One listener instance is shared by every row, so it finds which row fired from the position
     * tag and not from any captured variable.
     */
    private CompoundButton.OnCheckedChangeListener completeOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
            // A box whose tag was never set, or a change with no receiver registered, is dropped
            // without notice.
            if (position != null && onCkbCheckedChangedListener != null) {
                onCkbCheckedChangedListener.completeCkbCheckedListener(buttonView, isChecked, position);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener starOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer position = (Integer) buttonView.getTag(R.id.ts_item_position_tag);
            if (position != null && onCkbCheckedChangedListener != null) {
                onCkbCheckedChangedListener.starCkbCheckedListener(buttonView, isChecked, position);
            }
        }
    };

    /**
     * Holds only one receiver; setting a new one replaces the old, and null stops forwarding.
     */
    private onCkbCheckedChangedListener onCkbCheckedChangedListener;

    public void setOnCkbCheckedChangedListener(TaskSearchAdapter.onCkbCheckedChangedListener onCkbCheckedChangedListener) {
        this.onCkbCheckedChangedListener = onCkbCheckedChangedListener;
    }

    /**
     * Position is an index into this adapter's list; pass it to getItem to get the Task.
     */
    public interface onCkbCheckedChangedListener {
        void starCkbCheckedListener(CompoundButton compoundButton, boolean isChecked, int position);

        void completeCkbCheckedListener(CompoundButton compoundButton, boolean isChecked, int position);
    }
}
