/*
 * Builds a bar of action buttons for tag, executor and deadline, above a tag-selection list, all
 * inflated from one layout. Only the tag button is handled internally; clicking it shows the tag
 * list with no preset name. Executor clicks, deadline changes and tag selections go to listeners
 * the owner supplies through the setters, and the deadline value is read from and written to the
 * deadline button.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.ui.view.TagListView;
import com.sellelor.tasksdk.ui.view.TaskDeadlineBtn;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * Description: 提供添加一些附加操作按钮的栏目view, 包含标签、执行人、截止时间的栏目
 * 
 */
@NBSInstrumented
public class TaskActionView extends FrameLayout implements View.OnClickListener {
    private static final String TAG = TaskActionView.class.getSimpleName();

    /** 操作按钮栏目 */
    private View actionBar;

    /**
     * 添加标签按钮
     */
    private ImageView tagBtn;

    /**
     * 添加执行人按钮
     */
    private ImageView executorBtn;

    /**
     * 设置截止时间按钮
     */
    private TaskDeadlineBtn deadlineBtn;

    /**
     * 显示标签列表的一个栏目
     */
    private TagListView tagSelectBar;

    public TaskActionView(Context context) {
        super(context);
        init(null, 0);
    }

    public TaskActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TaskActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * All three constructors end here. The buttons are looked up inside actionBar rather than the
     * whole view, and only the tag button gets this view as its click listener.
     */
    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.ts_task_create_action_bar, this, true);
        actionBar = findViewById(R.id.ts_task_create_action_bar);
        tagSelectBar = (TagListView) findViewById(R.id.ts_task_taglist_bar);

        tagBtn = (ImageView) actionBar.findViewById(R.id.ts_task_action_tag_btn);
        executorBtn = (ImageView) actionBar.findViewById(R.id.ts_task_action_executor_btn);
        deadlineBtn = (TaskDeadlineBtn) actionBar.findViewById(R.id.ts_task_action_deadline_btn);

        tagBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vId = v.getId();
        LogUtil.d(TAG, "onClick->v.uid = %d", vId);
        if (vId == R.id.ts_task_action_tag_btn) {
            // 添加新标签操作
            this.showTagListBar(null);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 显示标签选择列表栏目
     *
     */
    public void showTagListBar(String labelName) {
        // A null name, as sent by the tag button, opens the list for adding a new tag.
        tagSelectBar.show(labelName);
    }

    /**
     * 隐藏标签选择列表栏目
     *
     */
    public void hideTagListBar() {
        tagSelectBar.hide();
    }

    /**
     * 获取截止时间
     */
    public long getDeadlineTime() {
        return deadlineBtn.getDeadlineTime();
    }

    /**
     * 设置截止时间
     */
    public void setDeadlineTime(long deadlineTime) {
        deadlineBtn.setDeadlineTime(deadlineTime);
    }

    public void setOnExecutorBtnClickListener(View.OnClickListener l) {
        this.executorBtn.setOnClickListener(l);
    }

    public void setExecutorBtnEnabled(boolean enabled) {
        this.executorBtn.setEnabled(enabled);
    }

    /**
     * Replaces the executor avatar directly; resetExecutorImage restores the default executor
     * drawable.
     */
    public void setExecutorImage(Bitmap bitmap) {
        this.executorBtn.setImageBitmap(bitmap);
    }

    /**
     * 必须确保在UI线程调用
     */
    public void setExecutorImage(Member member) {
        AvatarUtil.setMemberAvatar(executorBtn, member);
    }

    public void resetExecutorImage() {
        this.executorBtn.setImageResource(R.drawable.ts_task_executor_btn);
    }

    public void setOnDeadlineChangeListener(TaskDeadlineBtn.OnDeadlineChangeListener l) {
        this.deadlineBtn.setChangeListener(l);
    }

    public void setOnTagItemSelectedListener(TagListView.OnTagItemSelectedListener l) {
        this.tagSelectBar.setOnItemSelectedListener(l);
    }
}
