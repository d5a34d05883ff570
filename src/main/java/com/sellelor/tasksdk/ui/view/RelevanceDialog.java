/*
 * Shows a full-width dialog pinned to the bottom of the screen that previews a related task in
 * read-only form: the manifest name, the task row and, when present, one subtask row. The
 * constructor takes a TaskRelevanceInfoEntity, which is rendered once in onCreate. onCreate sets
 * up the window, inflates the layout, binds views in initView and fills them in initData. The show
 * button dismisses the dialog and passes the related task's local ID to
 * OnRelevanceClickListener.onRelevanceClick; the close button only dismisses. When the entity
 * disallows it, the show button is greyed out and made unclickable.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.TimeUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class RelevanceDialog extends Dialog {
    private static final String TAG = RelevanceDialog.class.getSimpleName();

    Context mContext;
    private TextView mMfNameTV;
    private Button showRelevanceTaskBTN;

    private OnRelevanceClickListener onListener;

    private TaskRelevanceInfoEntity mTaskRelevanceInfoEntity;
    private String relevanceTaskUid;

    /**
     * The entity and the listener may both be null. A null entity makes initData dismiss the
     * dialog; a null listener makes the show button only dismiss.
     */
    public RelevanceDialog(Context context, TaskRelevanceInfoEntity taskRelevanceInfoEntity, OnRelevanceClickListener onListener) {
        super(context, R.style.DateSelectDialog);
        mContext = context;
        mTaskRelevanceInfoEntity = taskRelevanceInfoEntity;
        this.onListener = onListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // MATCH_PARENT width, bottom gravity and zero decor-view padding make the dialog span the
        // full screen width at the bottom edge. Zeroing the padding removes any inset the dialog
        // style puts around the content.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        // setContentView must come before initView, and initView before initData, because initData
        // writes into the views that initView looks up.
        setContentView(R.layout.ts_task_relevance_view);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        mMfNameTV = (TextView) findViewById(R.id.ts_task_relevance_mf_name);
        completeBox = (CheckBox) findViewById(R.id.ts_task_item_complete_box);
        // The checkboxes are disabled so the preview shows state without letting the user change
        // it; the subtask checkbox below is treated the same way.
        completeBox.setEnabled(false);
        starBox = (CheckBox) findViewById(R.id.ts_task_item_star_box);
        starBox.setEnabled(false);
        titleTV = (TagTextView) findViewById(R.id.ts_common_item_title_tv);
        subArea = findViewById(R.id.ts_common_item_sub_area);
        subTitleTV = (TextView) findViewById(R.id.ts_common_item_subtitle_tv);
        relevanceIV = (ImageView) findViewById(R.id.ts_task_item_relevance_icon);
        avatarIV = (CircleImageView) findViewById(R.id.ts_common_item_avatar_iv);
        unreadTV = (TextView) findViewById(R.id.ts_common_item_unread_tv);
        // The unread count is always hidden in this preview.
        unreadTV.setVisibility(View.GONE);

        // 子任务信息
        subtaskView = findViewById(R.id.ts_relevance_subtask_view);
        subtaskCompleteCB = (CheckBox) findViewById(R.id.ts_subtask_item_complete_box);
        subtaskCompleteCB.setEnabled(false);
        subtaskNameTV = (TextView) findViewById(R.id.tv_name);
        subtaskExtraAreaLL = (LinearLayout) findViewById(R.id.ts_subtask_extra_area);
        subtaskExecuteAvatarCIV = (CircleImageView) findViewById(R.id.ts_subtask_execute_avatar);
        subtaskExecuteNameTV = (TextView) findViewById(R.id.ts_subtask_execute_name);
        subtaskDeadlineTV = (TextView) findViewById(R.id.ts_subtask_deadline);
        subtaskRelevanceIV = (ImageView) findViewById(R.id.ts_subtask_relevance_icon);

        showRelevanceTaskBTN = (Button) findViewById(R.id.ts_task_relevance_show_btn);
        showRelevanceTaskBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                // relevanceTaskUid is set only when the entity has a task, so without one this
                // button just closes the dialog.
                if (onListener != null && relevanceTaskUid != null) {
                    onListener.onRelevanceClick(v, relevanceTaskUid);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        Button close = (Button) findViewById(R.id.ts_task_relevance_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initListener() {

    }

    private Manifest manifest;

    private void initData() {
        // This dismiss runs from inside onCreate, so a null entity closes the dialog before
        // anything is filled in.
        if (mTaskRelevanceInfoEntity == null) {
            dismiss();
        } else {
            Manifest manifest = mTaskRelevanceInfoEntity.getManifest();
            Task task = mTaskRelevanceInfoEntity.getTask();
            SubTask subTask = mTaskRelevanceInfoEntity.getSubTask();
            // Each part is optional. A missing manifest leaves the name text as laid out, a
            // missing task leaves the task row unfilled, and a missing subtask hides the subtask
            // view.
            if (manifest != null) {
                this.manifest = manifest;
                mMfNameTV.setText(manifest.mfName);
            }

            if (task != null) {
                this.relevanceTaskUid = task.getLocalID();
                updateTaskView(task, mTaskRelevanceInfoEntity.isTaskRelevance());
            }

            updateSubTaskView(subTask);
            // setClickable(false) runs after initView set the click listener, so it stays in
            // effect; the disabled image replaces the button background.
            if (!mTaskRelevanceInfoEntity.isAllow()) {
                showRelevanceTaskBTN.setBackgroundResource(R.mipmap.ts_task_relevance_show_disable);
                showRelevanceTaskBTN.setClickable(false);
            }
        }
    }

    /**
     * onRelevanceClick receives the task's local ID as uniqueID.
     */
    public interface OnRelevanceClickListener {
        void onMfClick(View v, Manifest manifest);

        void onRelevanceClick(View v, String uniqueID);
    }

    private RelativeLayout rootView;
    private CheckBox completeBox, starBox;
    public TextView unreadTV;
    private TagTextView titleTV;
    private View subArea;
    private TextView subTitleTV;
    private ImageView relevanceIV;
    private CircleImageView avatarIV;

    private View subtaskView;
    private CircleImageView subtaskExecuteAvatarCIV;
    private CheckBox subtaskCompleteCB;

    private ImageView subtaskRelevanceIV;
    private LinearLayout subtaskExtraAreaLL;
    private TextView subtaskNameTV, subtaskExecuteNameTV, subtaskDeadlineTV;

    /**
     * Fills the task row. It relies on the views from initView, so it only works after onCreate. A
     * completed task gets the complete title color and TxtUtil.setDesaltVisible on its title, and
     * its subtitle shows the completion time and user instead of the deadline.
     */
    public void updateTaskView(Task task, boolean isTaskRelevance) {
        titleTV.setText(task.taskName);
        starBox.setChecked(task.isStar);
        completeBox.setChecked(task.isComplete);
        TxtUtil.setDesaltVisible(titleTV, task.isComplete);
        titleTV.setTextColor(mContext.getResources().getColor(task.isComplete ? R.color.ts_task_item_complete_title_color : R.color.ts_item_title_color));
        // An executor ID of zero or less is treated as unassigned and hides the avatar.
        if (task.executorId > 0) {
            avatarIV.setVisibility(View.VISIBLE);
            AvatarUtil.setMemberAvatar(avatarIV, task.executorId);
        } else {
            avatarIV.setVisibility(View.GONE);
        }
        if (task.isComplete) {
            TimeUtil.setCompleteTime(mContext, subTitleTV, task.completeTime, task.completeUserId);
        } else {
            TimeUtil.setDeadlineTime(mContext, subTitleTV, task);
        }
        subArea.setVisibility(View.VISIBLE);

        relevanceIV.setVisibility(isTaskRelevance ? View.VISIBLE : View.GONE);
        // Visibility is decided after TimeUtil has written the subtitle, so an empty result hides
        // it.
        if (TextUtils.isEmpty(subTitleTV.getText().toString())) {
            subTitleTV.setVisibility(View.GONE);
        } else {
            subTitleTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the subtask row. A null subtask hides the whole subtask view; otherwise the extra area
     * and the relevance icon are always shown.
     */
    public void updateSubTaskView(SubTask subTask) {
        if (subTask == null) {
            subtaskView.setVisibility(View.GONE);
        } else {
            // name
            subtaskNameTV.setText(subTask.subtaskName);
            // A completed subtask's name uses the hint color instead of the title color.
            if (subTask.isComplete) {
                subtaskNameTV.setTextColor(mContext.getResources().getColor(R.color.ts_common_hint_color));
            } else {
                subtaskNameTV.setTextColor(mContext.getResources().getColor(R.color.ts_item_title_color));
            }
            subtaskExtraAreaLL.setVisibility(View.VISIBLE);
            // execute
            if (subTask.executorId > 0) {
                subtaskExecuteAvatarCIV.setVisibility(View.VISIBLE);
                subtaskExecuteNameTV.setVisibility(View.VISIBLE);
                AvatarUtil.setMemberAvatar(subtaskExecuteAvatarCIV, subTask.executorId);
                UserUtil.setMemberName(subtaskExecuteNameTV, subTask.executorId, false);
            } else {
                subtaskExecuteAvatarCIV.setVisibility(View.GONE);
                subtaskExecuteNameTV.setVisibility(View.GONE);
            }
            // deadline
            if (subTask.deadline > 0) {
                subtaskDeadlineTV.setVisibility(View.VISIBLE);
                TimeUtil.setDeadlineTime(mContext, subtaskDeadlineTV, subTask);
            } else {
                subtaskDeadlineTV.setVisibility(View.GONE);
            }
            subtaskRelevanceIV.setVisibility(View.VISIBLE);
            // complete
            subtaskCompleteCB.setChecked(subTask.isComplete);
        }
    }
}
