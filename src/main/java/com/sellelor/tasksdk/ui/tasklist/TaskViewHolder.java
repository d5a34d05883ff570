package com.sellelor.tasksdk.ui.tasklist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.ui.view.TagTextView;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.TaskUtil;
import com.sellelor.tasksdk.util.TimeUtil;

/**
 * One list row's views. createItemView fills the fields and stores this holder as the row's tag,
 * so a reused row can hand back its holder without looking the views up again.
 */
public class TaskViewHolder {
    private Context context;
    private boolean showAvatar;
    private int groupByType;
    public View rootView;
    public View bgView;
    public CheckBox completeBox;
    public CheckBox starBox;
    public TagTextView titleTV;
    public View subArea;
    public TextView subTitleTV;
    public TextView mfNameTv;
    public ImageView relevanceIV;
    public TextView unreadTV;
    public ImageView commentIcon;
    public ImageView attachIcon;
    public CircleImageView avatarIV;
    private View progressArea;

    /**
     * Leaves context unset and showAvatar false, so rows bound through this holder never show an
     * avatar.
     */
    public TaskViewHolder() {
        super();
        groupByType = 0;
    }

    public TaskViewHolder(Context context, int groupByType, boolean showAvatar) {
        this.context = context;
        this.groupByType = groupByType;
        this.showAvatar = showAvatar;
    }

    public View createItemView(Context context, int resId) {
        View view = LayoutInflater.from(context).inflate(resId, null, false);
        rootView = view.findViewById(R.id.ts_common_item_root);
        bgView = view.findViewById(R.id.ts_common_item_bg_view);
        completeBox = (CheckBox) view.findViewById(R.id.ts_task_item_complete_box);
        starBox = (CheckBox) view.findViewById(R.id.ts_task_item_star_box);
        titleTV = (TagTextView) view.findViewById(R.id.ts_common_item_title_tv);
        subArea = view.findViewById(R.id.ts_common_item_sub_area);
        subTitleTV = (TextView) view.findViewById(R.id.ts_common_item_subtitle_tv);
        relevanceIV = (ImageView) view.findViewById(R.id.ts_task_item_relevance_icon);
        mfNameTv = (TextView) view.findViewById(R.id.tv_mf_name);
        unreadTV = (TextView) view.findViewById(R.id.ts_common_item_unread_tv);
        commentIcon = (ImageView) view.findViewById(R.id.ts_task_item_comment_icon);
        attachIcon = (ImageView) view.findViewById(R.id.ts_task_item_attach_icon);
        avatarIV = (CircleImageView) view.findViewById(R.id.ts_common_item_avatar_iv);
        progressArea = view.findViewById(R.id.ts_common_item_progress_area);
        view.setTag(this);
        return view;
    }

    public void setItemValue(Task item, boolean showMfName) {
        setItemValue(item, false, false, showMfName);
    }

    public void setItemValue(Task item, boolean isEditState, boolean isSelectedInEdit, boolean showMfName) {
        boolean isCompleted;
        Context ctx = titleTV.getContext();
        // 1.标题和标签
        titleTV.setText(item.taskName);
        // 2.星标状态
        starBox.setChecked(item.isStar);
        // 3.完成状态
        if (isEditState) {
            // While editing, this box shows whether the row is selected, not whether the task is
            // done. Colour, icons and background still follow item.isComplete.
            completeBox.setChecked(isSelectedInEdit);
        } else {
            completeBox.setChecked(item.isComplete);
        }
        isCompleted = item.isComplete;
        commentIcon.setEnabled(!isCompleted);
        attachIcon.setEnabled(!isCompleted);
        isCompleted = item.isComplete;
        titleTV.setTextColor(isCompleted ?
                ctx.getResources().getColor(R.color.ts_task_item_complete_title_color) :
                ctx.getResources().getColor(R.color.ts_item_title_color));
        // Every view's state is set on every path because rows are reused. A path that skipped a
        // view would leave the previous task's state showing on it.
        if (!showAvatar) {
            avatarIV.setVisibility(View.GONE);
        } else {
            long executorId = item.executorId;
            // The avatar shows only for a positive executor id; 0 or below hides it.
            if (executorId > 0) {
                avatarIV.setVisibility(View.VISIBLE);
                AvatarUtil.setMemberAvatar(avatarIV, executorId);
            } else {
                avatarIV.setVisibility(View.GONE);
            }
        }
        updateUnreadNum(item.unread);
        commentIcon.setVisibility(View.GONE); //默认隐藏
        attachIcon.setVisibility(View.GONE); // 默认隐藏
        if (showMfName) {
            mfNameTv.setVisibility(View.VISIBLE);
            mfNameTv.setText(item.mfName);
            if (item.isComplete) {
                TimeUtil.setCompleteTime(ctx, subTitleTV, item.completeTime, item.completeUserId);
            } else {
                TimeUtil.setDeadlineTime(ctx, subTitleTV, item.deadline);
            }
            relevanceIV.setVisibility(item.isRelevance ? View.VISIBLE : View.GONE);
            subArea.setVisibility(View.VISIBLE);
        } else {
            mfNameTv.setVisibility(View.GONE);
            if (item.isComplete) {
                TimeUtil.setCompleteTime(ctx, subTitleTV, item.completeTime, item.completeUserId);
            } else {
                // Grouping type 2 puts the manifest name where the deadline would go. The colour
                // is set here because this path doesn't go through TimeUtil.
                if (groupByType == 2) {
                    subTitleTV.setText(item.mfName);
                    subTitleTV.setTextColor(ctx.getResources().getColor(R.color.ts_item_subtitle_color));
                } else {
                    // Cleared first, so no earlier text is left unless the deadline call writes
                    // new text.
                    subTitleTV.setText("");
                    TimeUtil.setDeadlineTime(ctx, subTitleTV, item.deadline);
                }
            }

            relevanceIV.setVisibility(item.isRelevance ? View.VISIBLE : View.GONE);
            // The sub area follows the task's data, not whether the subtitle ended up with text.
            // An empty subtitle is hidden separately below.
            if (isSubtitleVisible(item)) {
                subArea.setVisibility(View.VISIBLE);
            } else {
                subArea.setVisibility(View.GONE);
            }
        }

        // This runs after both branches, so an empty subtitle is hidden even when the sub area
        // stays visible.
        if (TextUtils.isEmpty(subTitleTV.getText().toString())) {
            subTitleTV.setVisibility(View.GONE);
        } else {
            subTitleTV.setVisibility(View.VISIBLE);
        }
        // 进度条
        int completePercent = (item.isComplete) ? 0 : item.completePercent;
        TaskUtil.setTaskProgress(ctx, progressArea, completePercent, 0);
        // 设置背景
        int bgImg = 0;
        isCompleted = item.isComplete;
        bgImg = isCompleted ? R.drawable.ts_task_item_complete_bg_selector : R.drawable.ts_task_item_bg_selector;
        bgView.setBackgroundResource(bgImg);
    }

    /**
     * 0 hides the badge and 1 to 99 show the number on the xx background. Anything above 99, e.g.
     * 150, shows "99+" on the xxx background. Negative counts are not treated as 0 and show as
     * written.
     */
    public void updateUnreadNum(int unreadNum) {
        if (unreadNum == 0) {
            unreadTV.setVisibility(View.GONE);
        } else {
            if (unreadNum > 99) {
                unreadTV.setVisibility(View.VISIBLE);
                unreadTV.setText("99+");
                unreadTV.setBackgroundResource(R.mipmap.ts_tasklist_unread_xxx_icon);
            } else {
                String numStr = String.valueOf(unreadNum);
                unreadTV.setVisibility(View.VISIBLE);
                unreadTV.setText(numStr);
                unreadTV.setBackgroundResource(R.mipmap.ts_tasklist_unread_xx_icon);
            }
        }
    }

    /**
     * Any one condition shows the sub area. It is false only when grouping isn't type 2 and every
     * listed field is unset or empty.
     */
    private boolean isSubtitleVisible(Task item) {
        return (groupByType == 2
                || item.deadline > 0
                || item.isExistAttach
                || !TxtUtil.isEmpty(item.taskDesc)
                || item.isExistComment
                || item.isComplete
                || item.isRelevance);
    }
}
