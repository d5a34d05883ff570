/*
 * Embeds the same month calendar as a layout view, inflated in the constructor with its pager,
 * adapter and button listeners wired at once. Unlike the dialog form, nothing is positioned until
 * the owner calls initData, and the listener is attached later through setSelectListener. The
 * adapter is given a floating GridView and hides its per-month titles, leaving the single title
 * above the pager to follow page changes. Day taps are highlighted and then reported, clear resets
 * the highlight and reports a clear, and today returns to the adapter's start page.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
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
public class DateSelectView extends LinearLayout implements VerticalViewPager.OnPageChangeListener, CalendarViewPagerAdapter.OnCalendarClickListener, View.OnClickListener {
    private final static String TAG = DateSelectView.class.getSimpleName();

    private TextView currentMonthTV;
    private TextView todayBtn;
    private TextView clearBtn;
    private VerticalViewPager viewPager;
    private ViewGroup viewContainer;
    private CalendarViewPagerAdapter mAdapter;
    private String monthPatten;

    private OnDateSelectListener selectListener;

    public DateSelectView(Context context) {
        this( context, null );
    }

    public DateSelectView(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    public DateSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );
        // Attaches the inflated layout to this view, so the findViewById calls in initView search
        // its children. initView must run before initListener, which uses the adapter and views
        // that initView creates.
        LayoutInflater.from( context ).inflate( R.layout.ts_cal_date_select_view, this, true );
        initView();
        initListener();
    }

    private void initView() {
        currentMonthTV = (TextView) findViewById( R.id.ts_date_select_curdate_tv );
        todayBtn = (TextView) findViewById( R.id.ts_date_select_today_tv );
        clearBtn = (TextView) findViewById( R.id.ts_common_clear_btn );
        viewContainer = (ViewGroup) findViewById( R.id.ts_date_select_container );
        viewPager = (VerticalViewPager) findViewById( R.id.ts_cal_view_pager );
        mAdapter = new CalendarViewPagerAdapter( getContext() );
        // The adapter receives a separate GridView created here and is told not to show its own
        // month titles, so only currentMonthTV names the month.
        mAdapter.setFloatView( new GridView( getContext() ) );
        mAdapter.setMonthTitleVisible( false );
        viewPager.setOffscreenPageLimit( 3 );
        viewPager.setAdapter( mAdapter );
        mAdapter.setViewPager( viewPager );
        monthPatten = getContext().getString( R.string.ts_time_month_title_pattern );
    }

    private void initListener() {
        mAdapter.setOnCalendarClickListener( this );
        viewPager.setOnPageChangeListener( this );
        todayBtn.setOnClickListener( this );
        clearBtn.setOnClickListener( this );

        // forward touches on the container to the pager so swiping works over the whole area
        viewContainer.setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent( event );
            }
        } );
    }

    public void setSelectListener(OnDateSelectListener onDateSelectListener) {
        this.selectListener = onDateSelectListener;
    }

    /**
     * For a non-positive selectedDate, the pager opens on the current month and the adapter's
     * start time is set to now; otherwise only the page and the title move.
     */
    public void initData(long selectedDate) {
        long selectedMonth = selectedDate;
        Calendar selectCalendar = Calendar.getInstance();
        if (selectedMonth <= 0) {
            selectedMonth = System.currentTimeMillis();
            mAdapter.setStartTime( selectedMonth );
        }
        selectCalendar.setTimeInMillis( selectedMonth );
        int selectPosition = mAdapter.getItemPosition( selectCalendar );
        viewPager.setCurrentItem( selectPosition );
        currentMonthTV.setText( DateUtil.formatDate( selectedMonth, monthPatten ) );
        // Refreshes with the caller's original value and true, whereas the dialog passes false.
        mAdapter.refreshSelectedDateUI( selectedDate, true );
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        LogUtil.v( TAG, "position: %d, positionOffset: %f, positionOffsetPixels: %d", position, positionOffset, positionOffsetPixels );
    }

    @Override
    public void onPageSelected(int position) {
        NBSActionInstrumentation.onPageSelectedEnter( position, this );
        LogUtil.d( TAG, "position: %d", position );
        // The title is taken from the month of the page now shown, so it tracks swipes rather than
        // the selected day.
        Calendar currentTime = mAdapter.getCurrentTime( position );
        currentMonthTV.setText( DateUtil.formatDate( currentTime.getTime(), monthPatten ) );
        NBSActionInstrumentation.onPageSelectedExit();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtil.v( TAG, "state: %d", state );
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter( v, this );
        if (v.getId() == R.id.ts_common_clear_btn) {
            // 0L is passed as the cleared selection, and the listener is told afterwards.
            mAdapter.refreshSelectedDateUI( 0L );
            if (selectListener != null) selectListener.onDateClear();
        } else if (v.getId() == R.id.ts_date_select_today_tv) {
            // Goes to the start position the adapter holds, which initData sets to now only when
            // no date was given; no day is selected.
            viewPager.setCurrentItem( mAdapter.getStartPosition() );
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onClick(View v, long time) {
        LogUtil.d( TAG, "calendar click  time: %d", time );
        // Highlights the tapped day before notifying. With no listener set, the tap is still
        // highlighted and a warning is logged.
        mAdapter.refreshSelectedDateUI( time );
        if (selectListener != null) {
            selectListener.onDateSelect( time );
        } else {
            LogUtil.w( TAG, "unexpected select listener null" );
        }
    }


    /**
     * Set through setSelectListener; both callbacks are skipped, not queued, while no listener is
     * set.
     */
    public interface OnDateSelectListener {
        void onDateSelect(long time);

        void onDateClear();
    }
}
