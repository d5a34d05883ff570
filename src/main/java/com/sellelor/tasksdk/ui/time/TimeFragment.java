/*
 * Lets the user pick a start and end time on a vertically paged calendar, then opens
 * TaskTimeListActivity for that range. onCreateView runs initView, initListener and initData in
 * that order, because each later step uses the views and adapter found earlier. Calendar taps
 * arrive in onClick(View, long), which alternates between setting startTime and endTime and then
 * redraws the summary text. The task button checks the pair before starting the activity. The
 * context field is set in onAttach and cleared in onDetach, and the dialog and intent helpers
 * share it.
 */
package com.sellelor.tasksdk.ui.time;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.calendar.CalendarViewPagerAdapter;
import com.sellelor.calendar.VerticalViewPager;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Arrays;
import java.util.List;

/**
 * 时间视图Fragment
 */
@NBSInstrumented
public class TimeFragment extends Fragment implements View.OnClickListener, CalendarViewPagerAdapter.OnCalendarClickListener, VerticalViewPager.OnPageChangeListener {
    /**
     * Log tag; it comes from the class's simple name.
     */
    private final static String TAG = TimeFragment.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    /**
     * 是否开始日期焦点
     */
    private boolean isStartTimeFocus = true;
    /**
     * 是否第一次显示
     */
    private boolean isFirstShow = true;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 结束时间
     */
    private long endTime;

    private TextView year_month;

    /**
     * Container whose touch events are passed on to viewPager, so swipes anywhere in it page the
     * calendar.
     */
    private LinearLayout llContainer;

    private TextView tvTime;
    private LinearLayout llHistory;
    private Button btnTask;

    private VerticalViewPager viewPager;
    private CalendarViewPagerAdapter pageAdapter;
    /**
     * Set in onAttach and set to null in onDetach, so the dialog and intent helpers that use it
     * need an attached fragment.
     */
    private Context context;

    /**
     * Date format read from resources in initData; refreshTimeText needs it, so it must be loaded
     * before the first refresh.
     */
    private String datePattern;

    public static TimeFragment newInstance() {
        return new TimeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.i(TAG, "onAttach");
        this.context = activity;
        // Paired with unregisterEvent in onDetach.
        registerEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The tracing begin and end calls wrap inflation and setup, so the measured span covers
        // all three init steps.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.tasksdk.ui.time.TimeFragment");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ts_fragment_time, container, false);
        // Order matters: initListener and initData use the views and the adapter that initView
        // assigns.
        initView(view);
        initListener();
        initData();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.sellelor.tasksdk.ui.time.TimeFragment");
        return view;
    }

    private void initView(View view) {
        tvTime = (TextView) view.findViewById(R.id.tv_time);
        llHistory = (LinearLayout) view.findViewById(R.id.ll_history);
        llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        btnTask = (Button) view.findViewById(R.id.btn_task);
        viewPager = (VerticalViewPager) view.findViewById(R.id.base_cal_view_pager);
        // The adapter is only created here; initData attaches it to the pager after configuring
        // it.
        pageAdapter = new CalendarViewPagerAdapter(getContext());
    }

    private void initListener() {
        llHistory.setOnClickListener(this);
        btnTask.setOnClickListener(this);
        
        // Always called with true, so the task button starts enabled at full opacity.
        setBtnTaskEnable(true);
        
        pageAdapter.setOnCalendarClickListener(this);
        viewPager.setOnPageChangeListener(this);

        // 将容器上的触摸事件转交给日历翻页控件
        llContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns the pager's own result, so the container consumes only the touch events
                // that the pager handles.
                return viewPager.dispatchTouchEvent(event);
            }
        });
    }

    private void initData() {
        pageAdapter.setFloatView(new GridView(getContext()));
        pageAdapter.setMonthTitleVisible(true);
        pageAdapter.setMonthTitlePattern(getString(R.string.ts_time_month_title_pattern));

        // Sets the pager's offscreen page limit to 3 before the adapter is attached.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pageAdapter);

        // The adapter gets the pager only after the pager has the adapter, so each holds a
        // reference to the other.
        pageAdapter.setViewPager(viewPager);
        pageAdapter.setStartTime(System.currentTimeMillis());

        // Runs after setStartTime so that the start position the adapter reports is based on the
        // current moment.
        viewPager.setCurrentItem(pageAdapter.getStartPosition());

        // The initial range comes from DateUtil's current-month helpers, so the button works
        // before any tap.
        startTime = DateUtil.getNowMonth().getTime();
        endTime = DateUtil.getNowMonthLastDate().getTime();

        datePattern = getString(R.string.ts_time_date_select_pattern);

        // Must come after datePattern is set, because formatting uses that pattern.
        refreshTimeText();
    }

    private void registerEvent() {

    }

    private void unregisterEvent() {

    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // The task button needs a valid range; the history row only shows the no-history dialog.
        if (id == R.id.btn_task) {
            if (!checkSelectTime()) {
                // The exit hook is called before the early return so that every enter hook is
                // matched by one exit.
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            showTaskInTime(startTime, endTime);
        } else if (id == R.id.ll_history) {
            showNoHistoryDialog();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @SuppressLint("ShowToast")
    private boolean checkSelectTime() {
        boolean ret = false;
        String msg = null;
        if (startTime <= 0) {
            msg = getString(R.string.ts_time_start_time_empty);
        } else if (endTime <= 0) {
            msg = getString(R.string.ts_time_end_time_empty);
        } else if (startTime >= endTime) {
            msg = getString(R.string.ts_time_start_end_invalid);
        } else {
            ret = true;
        }

        // msg is non-null on every failing branch, so the toast always has text.
        if (!ret) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onClick(View v, long time) {
        LogUtil.d(TAG, "calendar click  time: %d", time);

        if (isStartTimeFocus) {
            startTime = time;
            Toast.makeText(getContext(), getString(R.string.ts_time_after_start_selected),
                    Toast.LENGTH_SHORT).show();
        } else {
            endTime = time;
        }

        // Flipped after every tap, so the next tap fills the other end of the range.
        isStartTimeFocus = !isStartTimeFocus;

        refreshTimeText();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtil.v(TAG, "position: %d, positionOffset: %f, positionOffsetPixels: %d", position,
                positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The page index is only logged, between the tracing enter and exit hooks.
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        LogUtil.d(TAG, "position: %d", position);
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.v(TAG, "state: %d", state);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(TAG, "onHiddenChanged->hidden: %b", hidden);
        // Fires only when the fragment becomes visible through a show or hide transaction, and
        // only once per instance, so the long guide toast appears a single time.
        if (!hidden && isFirstShow) {
            Toast.makeText(getActivity(), getString(R.string.ts_time_first_use_guide),
                    Toast.LENGTH_LONG).show();
            isFirstShow = false;
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Formats both times with datePattern and fills the combined resource string, so a time of 0
     * is shown as whatever DateUtil makes of the epoch.
     */
    private void refreshTimeText() {
        String startTimeStr = DateUtil.formatDate(startTime, datePattern);
        String endTimeStr = DateUtil.formatDate(endTime, datePattern);
        String timeText = getString(R.string.ts_time_start_end_text, startTimeStr, endTimeStr);
        tvTime.setText(timeText);
        LogUtil.d(TAG, "refresh time text: %s", timeText);
    }

    /**
     * 切换到按时间显示界面
     */
    private void showTaskInTime(long startTime, long endTime) {
        Intent intent = new Intent(context, TaskTimeListActivity.class);
        intent.putExtra("extra_time_from_type", 1);
        intent.putExtra("extra_start_time", startTime);
        intent.putExtra("extra_end_time", endTime);
        startActivity(intent);
    }

    /**
     * Disabling also dims the button to half opacity, so the state is visible as well as blocking
     * clicks.
     */
    private void setBtnTaskEnable(boolean hasListen) {
        if (hasListen) {
            btnTask.setAlpha(1.0f);
            btnTask.setEnabled(true);
        } else {
            btnTask.setAlpha(0.5f);
            btnTask.setEnabled(false);
        }
    }

    private void showClearHistoryDialog() {
        // Confirmation dialog with clear and cancel buttons, coloured red and greyish; its title
        // is an empty string.
        DialogUtil.showAlertMessage("", getString(R.string.ts_time_clear_history_hint),
                getString(R.string.ts_common_clear), getString(R.string.ts_common_cancel),
                R.color.red, R.color.base_text_color_greyish, context,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);
    }

    /**
     * Dialog with no title showing the no-history layout; its cancel text view closes it.
     */
    private void showNoHistoryDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, because the dialog window becomes its parent once it is set as
        // content.
        View view = inflater.inflate(R.layout.ts_time_no_history_dialog, null);
        final Dialog dialog = new Dialog(context);
        // Must be called before content is set, because Android does not allow window features to
        // be requested after that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(view);
        dialog.show();

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * History dialog: cancel closes it, clear closes it and opens the clear confirmation, and
     * tapping a row closes it and opens the task list.
     */
    private void showHistoryDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ts_time_see_history_dialog, null);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setContentView(view);
        dialog.show();

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        view.findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                // The history dialog is dismissed first, so the confirmation is not stacked on top
                // of it.
                showClearHistoryDialog();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.lv_history);
        HistoryAdapter adapter = new HistoryAdapter(context);
        List<String> list = Arrays.asList("", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "");
        adapter.setDataSet(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(itemView, position, this);
                dialog.dismiss();
                // Unlike showTaskInTime, this intent carries no time or source-type extras.
                Intent intent = new Intent(context, TaskTimeListActivity.class);
                startActivity(intent);
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.i(TAG, "onDetach");
        // Dropped so that the detached activity is not kept alive through this field.
        this.context = null;
        unregisterEvent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so that the whole creation is measured.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause hook receives isVisible() before super.onPause runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.tasksdk.ui.time.TimeFragment");
        super.onResume();

        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.time.TimeFragment");
    }


    @Override
    public void onStart() {
        // The start hooks wrap super.onStart the same way the resume hooks wrap super.onResume.
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.time.TimeFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.time.TimeFragment");
    }
}
