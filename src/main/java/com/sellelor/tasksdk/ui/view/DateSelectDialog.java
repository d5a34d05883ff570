/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a vertically paged month
 * calendar for picking a date. onCreate inflates the layout, wires the pager, adapter and buttons,
 * and then moves the pager to the initial date. The order matters because each step uses views or
 * the adapter created by the step before. Swiping between pages updates the month title. Tapping a
 * day is passed to OnDateSelectListener and highlighted, the clear button resets the highlight and
 * reports a clear, and the today button only scrolls to the current month.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.calendar.CalendarViewPagerAdapter;
import com.sellelor.calendar.VerticalViewPager;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Calendar;

@NBSInstrumented
public class DateSelectDialog extends Dialog implements VerticalViewPager.OnPageChangeListener, CalendarViewPagerAdapter.OnCalendarClickListener, View.OnClickListener {
    private final static String TAG = DateSelectView.class.getSimpleName();
    Context mContext;

    private TextView mMonthTV;
    private TextView mTodayBTN;
    private TextView mClearBTN;
    private VerticalViewPager mDateViewPager;
    private ViewGroup mDateContainer;
    private CalendarViewPagerAdapter mDateAdapter;
    private String monthPatten;
    private OnDateSelectListener onListener;
    /**
     * Date given to the constructor; no callback here overwrites it, so initData and the clear
     * button both work from this original value. Zero or less means no preselected date.
     */
    private long mSelectedDate;

    public DateSelectDialog(Context context, long date, OnDateSelectListener onDateSelectListener) {
        super(context, R.style.DateSelectDialog);
        mContext =context;
        mSelectedDate = date;
        onListener = onDateSelectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // Full width, wrapped height, BOTTOM gravity and zero decor padding together make the
        // dialog sit flush along the bottom edge of the screen.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);

        // Content must be set before initView, because every findViewById there looks up views in
        // this layout.
        setContentView(R.layout.ts_cal_date_select_view);
        initView();
        initListener();
        initData();
    }

    private void initView() {

        mMonthTV = findViewById(R.id.ts_date_select_curdate_tv);
        mTodayBTN = findViewById(R.id.ts_date_select_today_tv);
        mClearBTN = findViewById(R.id.ts_common_clear_btn);
        mDateContainer = findViewById(R.id.ts_date_select_container);
        mDateViewPager = findViewById(R.id.ts_cal_view_pager);
        mDateAdapter = new CalendarViewPagerAdapter(mContext);
        // Keeps up to three off-screen pages alive on each side, so neighbouring months are
        // already built when swiping.
        mDateViewPager.setOffscreenPageLimit(3);
        mDateViewPager.setAdapter(mDateAdapter);
        // The adapter is given the pager it serves only after setAdapter has attached it.
        mDateAdapter.setViewPager(mDateViewPager);
        monthPatten = getContext().getString( R.string.ts_time_month_title_pattern );
    }
    private void initListener() {
        mDateAdapter.setOnCalendarClickListener( this );
        mDateViewPager.setOnPageChangeListener( this );
        mTodayBTN.setOnClickListener( this );
        mClearBTN.setOnClickListener( this );

        // forward touches on the container to the pager so swiping works over the whole area
        mDateContainer.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDateViewPager.dispatchTouchEvent( event );
            }
        } );
    }

    private void initData() {
        long selectedMonth = mSelectedDate;
        // With no preselected date the calendar opens on the current time, and setStartTime is
        // called only in this case.
        if (selectedMonth<=0) {
            selectedMonth = System.currentTimeMillis();
            mDateAdapter.setStartTime( selectedMonth );
        }
        Calendar selectCalendar = Calendar.getInstance();
        selectCalendar.setTimeInMillis( selectedMonth );
        // The page index comes from the adapter, so the pager jumps straight to the month
        // containing selectedMonth, and the title is formatted from the same instant.
        int selectPosition = mDateAdapter.getItemPosition( selectCalendar );
        mDateViewPager.setCurrentItem( selectPosition );
        mMonthTV.setText( DateUtil.formatDate( selectedMonth, monthPatten ) );

        // Passes the original mSelectedDate rather than the fallback, so when no date was given
        // the adapter receives that non-positive value, not the current time.
        mDateAdapter.refreshSelectedDateUI(mSelectedDate, false);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtil.v( TAG, "position: %d, positionOffset: %f, positionOffsetPixels: %d", position, positionOffset, positionOffsetPixels );
    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        LogUtil.d( TAG, "position: %d", position );
        // The title follows the page the user lands on, not the selected day; the adapter maps the
        // page index back to a Calendar.
        Calendar currentTime = mDateAdapter.getCurrentTime( position );
        mMonthTV.setText( DateUtil.formatDate( currentTime.getTime(), monthPatten ) );
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.v( TAG, "state: %d", state );
    }

    @Override
    public void onClick(View v) {
        // The enter and exit instrumentation calls bracket the whole handler and must stay paired
        // around every branch.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId()==R.id.ts_common_clear_btn) {
            mDateAdapter.refreshSelectedDateUI(mSelectedDate);
            mDateAdapter.refreshSelectedDateUI( 0L);
            if (onListener!=null) onListener.onDateClear();
        }else if(v.getId() == R.id.ts_date_select_today_tv){
            Calendar today = Calendar.getInstance();
            // getToday00Time is scaled by 1000 before setTimeInMillis, which takes milliseconds;
            // for example, 1,700,000,000 becomes 1,700,000,000,000.
            today.setTimeInMillis(DateUtil.getToday00Time() * 1000L);
            int selectPosition = mDateAdapter.getItemPosition(today);
            // Only scrolls to the current month; no day is selected and the listener is not
            // called.
            mDateViewPager.setCurrentItem(selectPosition);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onClick(View v, long time) {
        LogUtil.d(TAG, "calendar click  time: %d", time);
        if (onListener!=null) {
            // The listener is notified before the tapped day is highlighted, and mSelectedDate is
            // left unchanged.
            onListener.onDateSelect(time);
        }
        mDateAdapter.refreshSelectedDateUI( time );
    }

    /**
     * Implemented by the caller passed to the constructor. onDateSelect receives the time the
     * adapter reports for a tapped day, and onDateClear fires after the clear button resets the
     * highlight.
     */
    public interface OnDateSelectListener {
        void onDateSelect(long time);
        void onDateClear();
    }
}
