/*
 * Provides the bottom action bar of a task detail screen, with star, attach, calendar and more
 * tabs. The constructor inflates the layout, binds the tab views and registers the bar as their
 * click listener. It then reads the cached user's permissions once to decide whether the calendar
 * tab is shown. Each click is routed by view id to one caller-supplied OnTabClickListener.
 * setTabState sets which tabs are enabled and which star icon is shown.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.User;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class TaskDetailBottomBar extends LinearLayout implements View.OnClickListener {
    private LinearLayout llTabStar, llTabAttach, llTabCalendar, llTabMore;
    private ImageView ivTabStar, ivTabAttach, ivTabCalendar, ivTabMore;
	private TextView tvTabStar, tvTabAttach, tvTabCalendar, tvTabMore;
	private boolean hasSendFilePermission;
	private boolean hasYunkuPermission;
	private boolean hasCalendarPermission;
    private OnTabClickListener onTabClickListener;

	public TaskDetailBottomBar(Context context) {
		this(context, null);
	}

	public TaskDetailBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The layout must be inflated into this bar before initView runs, or findViewById would
		// find nothing.
		inflate(context, R.layout.ts_task_detail_bottom_bar, this);
		initView();
		// Runs after initView because it sets the visibility of the calendar tab bound there.
		initData();
	}

	private void initView() {
        llTabStar = (LinearLayout) findViewById(R.id.ll_tab_star);
        ivTabStar = (ImageView) findViewById(R.id.iv_tab_star);
        tvTabStar = (TextView) findViewById(R.id.tv_tab_star);
        llTabAttach = (LinearLayout) findViewById(R.id.ll_tab_attach);
        tvTabAttach = (TextView) findViewById(R.id.tv_tab_attach);
        ivTabAttach = (ImageView) findViewById(R.id.iv_tab_attach);
        llTabCalendar = (LinearLayout) findViewById(R.id.ll_tab_calendar);
        ivTabCalendar = (ImageView) findViewById(R.id.iv_tab_calendar);
        tvTabCalendar = (TextView) findViewById(R.id.tv_tab_calendar);
        llTabMore = (LinearLayout) findViewById(R.id.ll_tab_more);
        ivTabMore = (ImageView) findViewById(R.id.iv_tab_more);
        tvTabMore = (TextView) findViewById(R.id.tv_tab_more);

		llTabStar.setOnClickListener(this);
		llTabAttach.setOnClickListener(this);
        llTabCalendar.setOnClickListener(this);
		llTabMore.setOnClickListener(this);
	}

	private void initData() {
		// Permissions are read only here, at construction, so later changes to the cached user do
		// not update the bar.
		User appHost = CacheManager.instance().getUser();
		// With no cached user, every permission is false and the calendar tab is hidden.
		if (appHost != null) {
			hasSendFilePermission = appHost.hasSendFilePermission();
			hasYunkuPermission = appHost.hasYunkuPermission();
			hasCalendarPermission = appHost.hasCalendarPermission();
		} else {
			hasSendFilePermission = false;
			hasYunkuPermission = false;
			hasCalendarPermission = false;
		}

		if (hasCalendarPermission) {
            llTabCalendar.setVisibility(View.VISIBLE);
        } else {
            llTabCalendar.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Without a listener the click is ignored, but the exit call still runs so it stays paired
        // with the enter call above.
        if (onTabClickListener == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        // resource ids of a library module are not constant, so no switch here
        int id = v.getId();
        // A click from a view whose id matches none of the four tabs reaches no listener method.
        if (id == R.id.ll_tab_star) {
            onTabClickListener.onStarTabClick(v);
        } else if (id == R.id.ll_tab_attach) {
            onTabClickListener.onAttachTabClick(v);
        } else if (id == R.id.ll_tab_calendar) {
            onTabClickListener.onCalendarTabClick(v);
        } else if (id == R.id.ll_tab_more) {
            onTabClickListener.onMoreTabClick(v);
        }
        NBSActionInstrumentation.onClickEventExit();
	}

    /**
     * Passing null turns off click dispatch.
     */
    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    /**
     * For example, isComplete true, isStar true and isReadOnlyMode false disable the star tab yet
     * still show the checked star, while the more tab stays enabled.
     */
    public void setTabState(boolean isComplete, boolean isStar, boolean isReadOnlyMode) {
        llTabStar.setEnabled((!isComplete) && (!isReadOnlyMode));
        llTabMore.setEnabled(!isReadOnlyMode);

        ivTabStar.setImageResource(isStar ? R.drawable.ts_task_star_checked_btn : R.drawable.ts_task_star_unchecked_btn);

        // These read back the container states just set, so each icon and label always matches its
        // tab.
        ivTabStar.setEnabled(llTabStar.isEnabled());
        ivTabMore.setEnabled(llTabMore.isEnabled());

        tvTabStar.setEnabled(llTabStar.isEnabled());
        tvTabMore.setEnabled(llTabMore.isEnabled());
    }


    /**
     * Implemented by the host screen.
     */
    public interface OnTabClickListener {
        void onStarTabClick(View view);

        void onAttachTabClick(View view);

        void onCalendarTabClick(View view);

        void onMoreTabClick(View view);
    }
}
