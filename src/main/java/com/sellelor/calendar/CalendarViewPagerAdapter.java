/*
 * Drives a vertically paged month calendar, where each page is a MyCalendar built on demand from a
 * month offset against the start date. Page index startPosition, the middle of a very large count,
 * shows the start month. When the pager makes a page primary, the adapter records that page's
 * view, its 42 cell dates and its floating-layer adapter, and later selection, event and refresh
 * calls act only on that page. Selection is shared through selectedDate and selectPosition. Event
 * days live in eventDate, keyed by year and month digits, and both the page grids and the
 * floating-layer grid read it to show a dot. Clicking a cell that shows a dot selects it, reslices
 * a two-row window of dates into the floating-layer adapter and may turn the pager by one month.
 */
package com.sellelor.calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.R;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Pager adapter whose pages are month grids; it is also the click listener of every day cell, so a
 * click is always resolved against the page held in monthViewParent.
 */
@NBSInstrumented
public class CalendarViewPagerAdapter extends PagerAdapter implements View.OnClickListener {
    public static final String TAG = "CalendarViewPagerAdapter";
    private Context context;
    private AdapterView floatView;// 浮动层
    private boolean isMonthTitleVisible;// 是否显示年月标题
    /**
     * Fixed anchor for page arithmetic: page p shows this month plus (p - startPosition) months,
     * and setStartTime caches its year, month and day in the fields below.
     */
    private Calendar startTimeCalendar = Calendar.getInstance(); // 开始日期
    /**
     * Selection shared by every page refresh and by the floating-layer grid; it starts at
     * construction time, and the plain setters move it without repainting.
     */
    private Calendar selectedDate = Calendar.getInstance();//选中的日期
    /**
     * Page index of the start month, half of getCount(), so 100000 months can be reached in either
     * direction.
     */
    private int startPosition;
    private int startYear;
    private int startMonth;
    private int startDay;// storage the start time's data
    private VerticalViewPager verticalViewPager;// 滚动控件

    /**
     * Resolved once in the constructor and applied by refreshUI, refreshSelectedUI and
     * DateAdapter.getView.
     */
    private int todayColor;// 今天
    private int normalColor;// 普通色
    private int selectedColor;// 选中的颜色
    private int lightGrayColor;//非本月的字体颜色
    private int selectedBgResId;// 选中的背景
    private int todayBgResId;// 今天的背景
    private int normalBgResId;// 普通的背景

    /**
     * Root view of the page last made primary; its tag is that page's MyCalendar, which is how
     * onClick and the refresh methods reach the page model.
     */
    private LinearLayout monthViewParent;//当前月视图的父容器
    private MyCalendar.CalendarAdapter curFloatAdapter;
    /**
     * Cell index 0 to 41 of the selection in the current page grid, or -1 for none; it picks the
     * floating-layer row.
     */
    private int selectPosition = -1;// 选中的位置
    /**
     * Starts at -1 so the first setPrimaryItem call always binds a page.
     */
    private int curPosition = -1;
    /**
     * The 42 cell timestamps of the current page, the source of the floating-layer slice.
     */
    private long[] curMonthDate;
    private int firstTodayPosition;//第一次出现今天的时候pager的位置
    private LayoutInflater layoutInflater;

    /**
     * Key is the four-digit year followed by the two-digit month from a yyyy-MM-dd text; the value
     * lists day numbers, and a day may appear more than once.
     */
    private HashMap<String, List<Integer>> eventDate = new HashMap<String, List<Integer>>();
    private int viewType = 0;// 0:月视图；1：周视图

    /**
     * Produces the text that refreshUI and getView split, so that they build the same keys as
     * addEventDate.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Pending selection for the next page made primary; 0 means none, and it also clears the
     * selection index when applied.
     */
    private long tempSelectedDate;
    private OnCalendarClickListener onCalendarClickListener;

    public static final int MONTH_VIEW_TYPE = 0;
    public static final int WEEK_VIEW_TYPE = 1;
    private String monthTitlePattern = "yyyy/MM";//月标题显示格式

    public CalendarViewPagerAdapter(Context context) {
        // Starts at today's midnight, scaled by 1000 into the milliseconds that setStartTime
        // passes to setTimeInMillis.
        this(context, DateUtil.getToday00Time() * 1000L);
    }

    public CalendarViewPagerAdapter(Context context, long startTime) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // Must run before any page is built, since pages derive their month from startTimeCalendar
        // and startPosition.
        setStartTime(startTime);
        lightGrayColor = context.getResources().getColor(R.color.base_text_hint_grey_color);
        normalColor = context.getResources().getColor(R.color.base_cal_normal_color);
        todayColor = context.getResources().getColor(R.color.base_cal_today_color);
        selectedColor = context.getResources().getColor(R.color.base_cal_selected_color);
        todayBgResId = R.drawable.base_cal_item_selector;
        selectedBgResId = R.drawable.base_cal_rectangle_blue_bg;
        normalBgResId = R.drawable.base_cal_item_selector;
    }

    /**
     * Maps a Calendar to its page by counting whole months from the start month, ignoring the day.
     * For example, one year and two months after the start gives startPosition + 12 + 2. Any other
     * object falls back to the base behaviour.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof Calendar)) {
            return super.getItemPosition(object);
        } else {
            Calendar cal = (Calendar) object;
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            return startPosition + ((year - startYear) * 12) + (month - startMonth);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Builds a fresh MyCalendar and returns its root view, which isViewFromObject matches by
     * identity. The clone leaves the anchor unchanged. Adding months may clamp the day, turning a
     * 31st into a 30th, but the page reads only the year and month.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records the start page index the first time that page is instantiated.
        if (firstTodayPosition != getStartPosition()) {
            if (position == getStartPosition()) {
                firstTodayPosition = position;
            }
        }

        Calendar calendar = (Calendar) startTimeCalendar.clone();
        calendar.add(Calendar.MONTH, position - startPosition);
        MyCalendar myCalendar = new MyCalendar(context, calendar);
        container.addView(myCalendar.parent);
        return myCalendar.parent;
    }

    /**
     * view pager supply and remove view by the return value
     * of #instantiateItem(ViewGroup, int) and #isViewFromObject(View, Object)
     * instantiate before removing view when previous visit view is not equal to current visit view part,
     * After above action,we must consider the condition of current visit view object is not null before call remove view
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null) {
            container.removeView((View) object);
        }
    }

    /**
     * The pager calls this for the shown page, often repeatedly, and the curPosition check makes
     * the body run once per page change. It rebinds the page, its dates and its floating adapter,
     * and applies any pending selection from setSelectedDateOnPagerSelected. It then resets that
     * value so it is used only once, fully repaints, and reveals the other-month cells.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (curPosition != position && object != null) {// 控制重复
            curPosition = position;
            monthViewParent = (LinearLayout) object;
            MyCalendar myCalendar = (MyCalendar) monthViewParent.getTag();
            curFloatAdapter = myCalendar.outAdapter;
            curMonthDate = myCalendar.getDates();
            setSelectedDate(myCalendar, tempSelectedDate);
            tempSelectedDate = 0;
            myCalendar.needAutoRefrshUI();
        }
    }

    @Override
    public int getCount() {
        // A fixed large count; setStartTime places the start month at the middle, page 100000.
        return 200000;
    }

    @Override
    public void onClick(View view) {
        // Instrumentation enter and exit calls bracket the handling; nothing is selected until
        // some page has been made primary.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        if (monthViewParent != null) {
            setSelectedDate((MyCalendar) monthViewParent.getTag(), view);
        } else {
            LogUtil.w(TAG, "onClick->cur state is error");
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 获得对应位置的日期
     */
    public Calendar getCurrentTime(int position) {
        // Same month arithmetic as instantiateItem, done on a clone so the anchor stays fixed.
        Calendar calendar = (Calendar) startTimeCalendar.clone();
        calendar.add(Calendar.MONTH, position - startPosition);
        return calendar;
    }

    /**
     * First row of the two-row floating window, selectPosition / 7, capped at 4 so that rows r and
     * r + 1 stay inside the six rows. Cell 38 gives row 5, capped to 4; -1 (no selection) gives 0,
     * because integer division truncates toward zero.
     */
    public int getFloatingLayerRow() {
        int curSelectedOfMonthPosition = selectPosition / 7;
        if (curSelectedOfMonthPosition > 4) {
            curSelectedOfMonthPosition = 4;
        }
        return curSelectedOfMonthPosition;
    }

    private long[] getFloatingLayerDates() {
        int curSelectedOfMonthPosition = getFloatingLayerRow();
        // Copies the 14 timestamps of two rows, so row 4 copies cells 28 to 41; curMonthDate must
        // already be set by setPrimaryItem.
        return Arrays.copyOfRange(curMonthDate, curSelectedOfMonthPosition * 7, (curSelectedOfMonthPosition + 2) * 7);
    }

    /**
     * 仅仅设置选中日期（并不刷新UI）
     */
    public void setSelectedDateOnPagerSelected(long selectedDate) {
        // Applied by the next setPrimaryItem that binds a new page, then discarded.
        tempSelectedDate = selectedDate;
    }

    public void setSelectedDateOnPagerStatic(long selectedDate) {
        // Applies the date to the current page at once, exactly as a click on its cell, so it may
        // notify the listener or turn the pager.
        if (monthViewParent != null) {
            setSelectedDate((MyCalendar) monthViewParent.getTag(), selectedDate);
        }
    }

    /**
     * 仅设置选中日期
     */
    public void setSelectedDate(long selectedTime) {
        selectedDate.setTimeInMillis(selectedTime);
    }

    /**
     * 刷新选中日期UI
     */
    public void refreshSelectedDateUI(long time) {
        // Repaints only the old and new selection cells, not the dots, and tells the floating
        // adapter to redraw without reslicing it.
        selectedDate.setTimeInMillis(time);
        notifyDataSetChangedAtCurMonth(true, false);
    }

    /**
     * 刷新选中日期UI--单独处理
     */
    public void refreshSelectedDateUI(final long time, final boolean refreshAllUI) {
        selectedDate.setTimeInMillis(time);
        // refreshAllUI true runs the full refreshUI, false only the selection repaint; the flag is
        // inverted because the private helper takes the opposite sense.
        notifyDataSetChangedAtCurMonth(!refreshAllUI, false);
    }

    /**
     * 刷新当前月UI
     *
     * @param refreshFloatDate 是否更新浮动层数据
     */
    private void notifyDataSetChangedAtCurMonth(final boolean refreshSelectedDate, final boolean refreshFloatDate) {
        if (monthViewParent != null) {
            // True repaints only the selection through refreshSelectedUI; false runs refreshUI,
            // which also redraws the dots and the today styling.
            if (!refreshSelectedDate) {
                ((MyCalendar) monthViewParent.getTag()).refreshUI();
            } else {
                ((MyCalendar) monthViewParent.getTag()).refreshSelectedUI();
            }
        }

        if (curFloatAdapter != null) {
            // The floating adapter always redraws; its 14-date slice is recomputed only when
            // refreshFloatDate is true.
            if (refreshFloatDate) {
                curFloatAdapter.setDate(getFloatingLayerDates());
            }
            curFloatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 外部有更新时，刷新当前月UI
     *
     * @param curMonth 仅当当前显示的月为此月时才刷新
     */
    public void notifyDataSetChangedAtCurMonth(final int curMonth) {
        if (monthViewParent != null) {
            MyCalendar curMonthView = (MyCalendar) monthViewParent.getTag();
            // curMonth is compared with a zero-based Calendar.MONTH value, and a mismatch returns
            // before the floating layer is touched. With no primary page, the check is skipped and
            // only the floating layer is resliced.
            if (curMonthView.getCurMonth() != curMonth)
                return;
            curMonthView.refreshUI();
        }

        if (curFloatAdapter != null) {
            curFloatAdapter.setDate(getFloatingLayerDates());
            curFloatAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 增加事件日期
     */
    public void addEventDate(long millTimestamp) {
        String formatDate = DateUtil.formatDate(millTimestamp, "yyyy-MM-dd");
        String[] temp = formatDate.split("-");
        if (temp.length == 3) {
            // Same key shape that refreshUI builds; Integer.valueOf drops a leading zero, so day
            // 06 is stored as 6.
            String key = temp[0] + temp[1];
            List<Integer> value = eventDate.get(key);
            // Lists are created lazily per month; adding a day already present stores it again.
            if (value == null) {
                value = new ArrayList<Integer>(10);
                eventDate.put(key, value);
            }
            value.add(Integer.valueOf(temp[2]));
            // Full repaint of the current page so that the new dot shows immediately.
            notifyDataSetChangedAtCurMonth(false, false);
        }
    }

    /**
     * 批量增加日期
     *
     * @param dateList 格式为：2016-04-06
     */
    public void setEventDates(List<String> dateList) {
        // Replaces all events rather than merging them. Entries that do not split into three parts
        // are skipped, and a non-numeric day throws NumberFormatException. No repaint happens
        // here, so dots change only on a later refresh.
        eventDate.clear();
        if (!TxtUtil.isEmpty(dateList)) {
            for (String date : dateList) {
                String[] temp = date.split("-");
                if (temp.length == 3) {
                    String key = temp[0] + temp[1];
                    List<Integer> value = eventDate.get(key);
                    if (value == null) {
                        value = new ArrayList<Integer>(10);
                        eventDate.put(key, value);
                    }
                    value.add(Integer.valueOf(temp[2]));
                }
            }
        }
    }

    /**
     * 获取某天是否有事件
     */
    public boolean existEvents(long milSeconds) {
        boolean hasEvent = false;
        // Returns false at once when nothing is stored. Otherwise it builds the same key by
        // removing the dash from a yyyy-MM text and looks for the day number in that month's list.
        if (!eventDate.isEmpty()) {
            String yearMonStr = DateUtil.formatDate(DateUtil.convertTimestampToDate(milSeconds), "yyyy-MM").replace("-", "");
            String dayStr = DateUtil.getDayOfMonthString(milSeconds);

            if (eventDate.containsKey(yearMonStr)) {
                List<Integer> dayList = eventDate.get(yearMonStr);
                if (!TxtUtil.isEmpty(dayList) && dayList.contains(Integer.valueOf(dayStr))) {
                    hasEvent = true;
                }
            }
        }
        return hasEvent;
    }

    /**
     * 移除事件日期
     *
     * @param date 格式为：2016-04-06
     */
    public void removeEventDate(String date) {
        if (date != null) {
            String[] temp = date.split("-");
            if (temp.length == 3) {
                List<Integer> value = eventDate.get(temp[0] + temp[1]);
                if (value != null) {
                    // An Integer argument selects List.remove(Object), so the day value is
                    // removed, not the element at that index. Only one occurrence goes, so a day
                    // added twice keeps its dot, and there is no repaint.
                    value.remove(Integer.valueOf(temp[2]));
                }
            }
        }
    }

    /**
     * Day text and event dot of one floating-layer grid item, kept for view reuse.
     */
    class ViewHolder {
        TextView date;
        View point;
    }

    /**
     * selectedDate <= 0 时清除选中位置
     */
    private void setSelectedDate(MyCalendar myCalendar, long selectedDate) {
        // Matches by year, month and day rather than by timestamp, so any time within the day
        // finds its cell; the one Calendar is reused only after the target fields are read. A date
        // outside the page, or a value of 0 or less, sets selectPosition to -1 and leaves the
        // highlight as it is. A match is handled exactly like a click on that cell.
        if (selectedDate > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(selectedDate);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            long[] date = myCalendar.getDates();
            int position = -1;
            for (int i = 0; i < date.length; i++) {
                c.setTimeInMillis(date[i]);
                if (year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && day == c.get(Calendar.DAY_OF_MONTH)) {
                    position = i;
                    break;
                }
            }

            if (position < 0) {
                LogUtil.e(TAG, "the selectedDate is not in the current date range :" + year + "/" + month + "/" + day);
                handleErrSelectedDate(myCalendar);
                return;
            }
            final View view = myCalendar.children[position];
            setSelectedDate(myCalendar, view);
        } else {
            handleErrSelectedDate(myCalendar);
        }
    }

    private void handleErrSelectedDate(MyCalendar myCalendar) {
        // Clears only the index; selectedDate and the highlighted view are kept.
        selectPosition = -1;
    }

    /**
     * @see #onClick(View)
     */
    private void setSelectedDate(MyCalendar myCalendar, View view) {
        // The tag is the cell's grid index from initUI, and child 1 of the cell is the event dot.
        int position = (Integer) view.getTag();
        // A cell with no visible dot is not selected, and the listener just receives that cell's
        // timestamp. A dotted cell becomes the selection, and the floating layer is resliced
        // around its row; this needs curFloatAdapter from setPrimaryItem.
        if (((ViewGroup) view).getChildAt(1).getVisibility() != View.VISIBLE) {// 无事
            if (getOnCalendarClickListener() != null) {
                getOnCalendarClickListener().onClick(view, myCalendar.getDates()[position]);
            }
        } else {// 有事
            selectPosition = position;
            // 刷新浮动层
            curFloatAdapter.setDate(getFloatingLayerDates());
            curFloatAdapter.notifyDataSetChanged();

            if (selectPosition < 0) {// 有可能没有点击到
                selectedDate.setTimeInMillis(startTimeCalendar.getTimeInMillis());
                myCalendar.refreshSelectedUI();
            } else {// 点上一月从下开始
                // Moves selectedDate to the clicked cell and repaints the old and new highlight.
                selectedDate.setTimeInMillis(myCalendar.getDates()[position]);
                myCalendar.refreshSelectedUI();
                // A cell from an adjacent month turns the pager by one page. The raw month
                // difference is wrong across a year end: a following-month cell on a page for
                // month 11 gives 0 - 11 = -11. In that case the year difference forces the step to
                // +1 or -1.
                int betweenMonth = selectedDate.get(Calendar.MONTH) - myCalendar.getCurMonth();
                if (betweenMonth != 0 && verticalViewPager != null) {
                    int betweenYear = selectedDate.get(Calendar.YEAR) - myCalendar.getCurYear();
                    if (betweenYear > 0) {
                        betweenMonth = 1;
                    } else if (betweenYear < 0) {
                        betweenMonth = -1;
                    }
                    verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + betweenMonth);
                    // After 100 ms, the other-month cells are revealed on whichever page
                    // monthViewParent holds by then.
                    verticalViewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNotCurMonthDate();
                        }
                    }, 100);
                }
                if (getOnCalendarClickListener() != null) {
                    getOnCalendarClickListener().onClick(view, selectedDate.getTimeInMillis());
                }
            }
        }
    }

    /**
     * 隐藏非本月的日期
     */
    public void hideNotCurMonthDate() {
        if (monthViewParent != null) {
            ((MyCalendar) monthViewParent.getTag()).hideNotCurMonthDate();
        }
    }

    /**
     * 显示非本月的日期
     */
    public void showNotCurMonthDate() {
        if (monthViewParent != null) {
            ((MyCalendar) monthViewParent.getTag()).showNotCurMonthDate();
        }
    }

    /**
     * Full repaint of the current page, followed by revealing its other-month cells.
     */
    public void needAutoRefrshUI() {
        if (monthViewParent != null) {
            ((MyCalendar) monthViewParent.getTag()).needAutoRefrshUI();
        }
    }

    public void setViewPager(VerticalViewPager viewPager) {
        verticalViewPager = viewPager;
    }

    /**
     * 判断当前月是否含有time
     */
    public boolean containsAtCurMonth(long time) {
        boolean isContains = false;
        if (monthViewParent != null) {
            MyCalendar myCalendar = (MyCalendar) monthViewParent.getTag();
            // Half-open range from the first day of the page's month up to the first
            // following-month cell, so any time on the last day counts.
            isContains = time >= myCalendar.getDates()[myCalendar.startIndex] && time < myCalendar.getDates()[myCalendar.endIndex];
        }
        return isContains;
    }

    /**
     * 设置开始时间
     */
    public void setStartTime(long startTime) {
        // Sets the anchor for page arithmetic and for isToday. Pages already built keep their
        // month, but their today check follows the new values.
        startTimeCalendar.setTimeInMillis(startTime);
        startPosition = getCount() / 2;
        startYear = startTimeCalendar.get(Calendar.YEAR);
        startMonth = startTimeCalendar.get(Calendar.MONTH);
        startDay = startTimeCalendar.get(Calendar.DAY_OF_MONTH);
    }

    public long getSelectedDate() {
        return selectedDate.getTimeInMillis();
    }

    public Calendar getStartTimeCalendar() {
        return startTimeCalendar;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public OnCalendarClickListener getOnCalendarClickListener() {
        return onCalendarClickListener;
    }

    public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
        this.onCalendarClickListener = onCalendarClickListener;
    }

    /**
     * 设置浮动层
     */
    public void setFloatView(AdapterView view) {
        floatView = view;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        // WEEK_VIEW_TYPE makes refreshUI do nothing, and refreshSelectedUI then tracks
        // selectPosition without restyling cells.
        this.viewType = viewType;
    }

    /**
     * 自定义View
     */
    public class MyCalendar {
        /**
         * Cells before this index belong to the previous month.
         */
        private int startIndex;// 一号开始位置
        /**
         * startIndex plus the month's length; cells from here up to 41 belong to the following
         * month.
         */
        private int endIndex;// 本月最后一天之后的位置
        /**
         * Holds 42 timestamps, one per cell, filled by bindCalendar.
         */
        private long[] dates;// 这个月的日期(包含上下月分)
        private RelativeLayout[] children;// 日期格子
        private int year = 0;// 本页的年
        private int month = 0;// 本页的月
        public LinearLayout parent;
        /**
         * Its tag is a Boolean saying whether it is the today cell, which refreshSelectedUI uses
         * to restore the right style.
         */
        private TextView selectedView;// 已选中View
        /**
         * Bound as curFloatAdapter when this page becomes primary; it holds no dates until
         * setDate.
         */
        private CalendarAdapter outAdapter;// 对外的adapter
        protected Calendar tempCalendar = Calendar.getInstance();// 用作缓存
        Context context;
        private Calendar calendar;
        private View yearMonLayout;
        private TextView yearMonTV;

        /**
         * bindCalendar must run first, because initViews lays out cells by startIndex and endIndex
         * and reads dates.
         */
        public MyCalendar(Context context, Calendar calendar) {
            // 拿到数据
            this.context = context;
            this.calendar = calendar;
            bindCalendar();
            initViews();
            outAdapter = new CalendarAdapter(context);
        }

        /**
         * The root's tag is this object, which is how the adapter gets back from a page view to
         * its model. The title is set only here, so later title settings affect new pages only.
         */
        private void initViews() {
            parent = (LinearLayout) layoutInflater.inflate(R.layout.base_cal_view_pager_item, null);
            parent.setTag(this);
            children = new RelativeLayout[42];
            yearMonLayout = parent.findViewById(R.id.base_cal_title_lt);
            yearMonTV = (TextView) parent.findViewById(R.id.base_cal_year_month_tv);
            refreshMonthTitle();
            initUI();
        }

        /**
         * Reads six week rows from children 1 to 6 of the root, seven cells each, giving 42 cells
         * indexed and tagged row by row. Previous-month cells count up from the day of dates[0]:
         * with startIndex 3 and day 29, cells 0 to 2 show 29, 30 and 31. Following-month cells
         * count from 1, and both kinds start hidden and grey.
         */
        private void initUI() {
            int k = 0;
            int seq1 = 1;
            int seq2 = 1;
            tempCalendar.setTimeInMillis(dates[0]);
            int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
            for (int i = 1; i < 7; i++) {
                LinearLayout ll = (LinearLayout) parent.getChildAt(i);
                for (int j = 0; j < 7; j++) {
                    children[k] = (RelativeLayout) ll.getChildAt(j);
                    children[k].setOnClickListener(CalendarViewPagerAdapter.this);
                    children[k].setTag(k);
                    TextView dateTv = (TextView) (children[k].getChildAt(0));
                    if (k < startIndex) {
                        children[k].setVisibility(View.INVISIBLE);
                        dateTv.setTextColor(lightGrayColor);
                        dateTv.setText(String.valueOf(day));
                        day++;
                    } else if (k >= endIndex) {
                        children[k].setVisibility(View.INVISIBLE);
                        dateTv.setTextColor(lightGrayColor);
                        dateTv.setText(String.valueOf(seq2));
                        seq2++;
                    } else {
                        dateTv.setText(String.valueOf(seq1));
                        seq1++;
                    }
                    k++;
                }
            }
        }

        /**
         * 刷新指定范围圈内的日期UI,注意:此方法设计就是 刷新指定范围圈内的日期UI，请谨慎修改
         */
        private void refreshUI() {//刷新UI时需实时更新点标志
            // Does nothing in week view. For each cell, it sets the dot from eventDate and
            // restyles days of the page's month; the today cell and the selected cell get their
            // own styles. A selected match also records selectPosition and selectedView.
            // Other-month cells get only the normal background and keep the grey text from initUI.
            if (getViewType() != WEEK_VIEW_TYPE) {
                int year_select = selectedDate.get(Calendar.YEAR);
                int month_select = selectedDate.get(Calendar.MONTH);
                int day_select = selectedDate.get(Calendar.DAY_OF_MONTH);

                for (int i = 0; i < children.length; i++) {
                    TextView dateTV = (TextView) children[i].getChildAt(0);
                    View point = children[i].getChildAt(1);
                    tempCalendar.setTimeInMillis(dates[i]);
                    String[] date = format.format(tempCalendar.getTime()).split("-");
                    List<Integer> date_temp = eventDate.get(date[0] + date[1]);

                    if (date_temp == null || !date_temp.contains(Integer.valueOf(date[2]))) {
                        point.setVisibility(View.INVISIBLE);
                    } else {
                        point.setVisibility(View.VISIBLE);
                    }

                    int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
                    if (isCurMonth(tempCalendar.get(Calendar.MONTH))) {
                        if (isToday(tempCalendar.get(Calendar.DAY_OF_MONTH))) {
                            if (day_select == day && month_select == getCurMonth() && year_select == getCurYear()) {
                                dateTV.setBackgroundResource(selectedBgResId);
                                dateTV.setTextColor(selectedColor);
                                dateTV.getPaint().setFakeBoldText(false);
                                selectPosition = i;
                                selectedView = dateTV;
                                selectedView.setTag(Boolean.valueOf(true));// 是今天
                            } else {
                                dateTV.setBackgroundResource(todayBgResId);
                                dateTV.setTextColor(todayColor);
                                dateTV.getPaint().setFakeBoldText(false);
                            }
                        } else {
                            if (day_select == day && month_select == getCurMonth() && year_select == getCurYear()) {
                                dateTV.setBackgroundResource(selectedBgResId);
                                dateTV.setTextColor(selectedColor);
                                selectPosition = i;
                                selectedView = dateTV;
                                selectedView.setTag(Boolean.valueOf(false));// 不是今天
                            } else {
                                dateTV.setBackgroundResource(normalBgResId);
                                dateTV.setTextColor(normalColor);
                            }
                        }
                    } else {
                        dateTV.setBackgroundResource(normalBgResId);
                    }
                }
            }
        }

        /**
         * Used by setPrimaryItem: repaint first, then reveal the other-month cells hidden at
         * creation.
         */
        public void needAutoRefrshUI() {
            refreshUI();
            showNotCurMonthDate();
        }

        /**
         * 刷新选中项UI，注意:此方法设计就是 刷新选中项UI，请谨慎修改
         */
        public void refreshSelectedUI() {
            // Restores the previous highlight to the today or normal style according to its
            // Boolean tag; week view skips this and only logs.
            if (selectedView != null && getViewType() == MONTH_VIEW_TYPE) {
                if ((Boolean) selectedView.getTag()) {// 是今天
                    selectedView.setBackgroundResource(todayBgResId);
                    selectedView.setTextColor(todayColor);
                    selectedView.getPaint().setFakeBoldText(false);
                } else {
                    selectedView.setBackgroundResource(normalBgResId);
                    selectedView.setTextColor(normalColor);
                    selectedView.getPaint().setFakeBoldText(false);
                }
                selectedView = null;
            } else {
                LogUtil.w(TAG, "selectedView is null ");
            }

            // Finds the cell for selectedDate by year, month and day, which may be an other-month
            // cell. selectPosition is updated in both view types, but the cell is restyled only in
            // month view. With no match, selectPosition keeps its old value and nothing is
            // highlighted.
            int year = selectedDate.get(Calendar.YEAR);
            int month = selectedDate.get(Calendar.MONTH);
            int day = selectedDate.get(Calendar.DAY_OF_MONTH);
            for (int i = 0; i < dates.length; i++) {
                tempCalendar.setTimeInMillis(dates[i]);
                if (day == tempCalendar.get(Calendar.DAY_OF_MONTH) && month == tempCalendar.get(Calendar.MONTH) && year == tempCalendar.get(Calendar.YEAR)) {
                    selectPosition = i;
                    if (getViewType() == MONTH_VIEW_TYPE) {
                        selectedView = (TextView) children[i].getChildAt(0);
                        if (isToday(day)) {
                            selectedView.setBackgroundResource(selectedBgResId);
                            selectedView.setTextColor(selectedColor);
                            selectedView.getPaint().setFakeBoldText(false);
                            selectedView.setTag(Boolean.valueOf(true));// 是今天
                        } else {
                            selectedView.setBackgroundResource(selectedBgResId);
                            selectedView.setTextColor(selectedColor);
                            selectedView.setTag(Boolean.valueOf(false));// 不是今天
                        }
                    }
                    break;
                }
            }
        }

        /**
         * 隐藏不是本月的日期
         */
        public void hideNotCurMonthDate() {
            // One cell serves as the marker for whether the other-month cells are already hidden.
            // It is cell 0 unless the month starts in the first cell, in which case it is the last
            // cell.
            boolean isHide = startIndex > 0 ? children[0].getVisibility() == View.INVISIBLE : children[children.length - 1].getVisibility() == View.INVISIBLE;

            if (!isHide) {
                for (int i = 0; i < startIndex; i++) {
                    children[i].setVisibility(View.INVISIBLE);
                }
                for (int i = endIndex; i < children.length; i++) {
                    children[i].setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * 显示不是本月的日期
         */
        private void showNotCurMonthDate() {
            for (int i = 0; i < startIndex; i++) {
                children[i].setVisibility(View.VISIBLE);
            }
            for (int i = endIndex; i < children.length; i++) {
                children[i].setVisibility(View.VISIBLE);
            }
        }

        /**
         * 初始化日期标题
         */
        private void refreshMonthTitle() {
            if (isMonthTitleVisible()) {
                yearMonLayout.setVisibility(View.VISIBLE);
                yearMonTV.setText(DateUtil.formatDate(calendar.getTime(), monthTitlePattern));
            } else {
                yearMonLayout.setVisibility(View.GONE);
            }
        }

        /**
         * 绑定Calendar得到日期
         */
        private long[] bindCalendar() {
            // 设置年月
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);

            // Day one of the month drives the layout: startIndex 3 in a 30-day month gives
            // endIndex 33, so cells 33 to 41 show the following month.
            Calendar c = new GregorianCalendar(year, month, 1);
            startIndex = DateUtil.advanceIndex(c);// 这个月头前面多的空格数
            endIndex = startIndex + c.getActualMaximum(Calendar.DAY_OF_MONTH);// 总共的最后一位

            dates = DateUtil.getCalendarDates(c, startIndex);
            return dates;
        }

        public long[] getDates() {
            return dates;
        }

        /**
         * 判断本月的某日是否为今天
         */
        public boolean isToday(int day) {
            // Today here means the adapter's start date, not the device clock; the day number is
            // checked against this page's month and year.
            return day == startDay && month == startMonth && year == startYear;
        }

        public int getCurMonth() {
            return month;
        }

        public int getCurYear() {
            return year;
        }

        private boolean isCurMonth(int month) {
            return getCurMonth() == month;
        }

        /**
         * Feeds the floating-layer grid with a slice of this page's dates and takes its today,
         * month and year checks from the enclosing page, so DateAdapter greys out days outside
         * that page's month.
         */
        public class CalendarAdapter extends DateAdapter {
            /**
             * The 14-day slice from setDate; null until then, which makes getCount return 0.
             */
            long[] date;

            public CalendarAdapter(Context context) {
                super(context);
            }

            @Override
            public int getCount() {
                return date != null ? date.length : 0;
            }

            @Override
            public Object getItem(int position) {
                // Reads the slice set by setDate, not the page's full date array.
                return getDates() != null ? Long.valueOf(getDates()[position]) : null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            public void setDate(long[] date) {
                this.date = date;
            }

            @Override
            public long[] getDates() {
                return date;
            }

            public boolean contains(long time) {
                // Inclusive at both ends of the slice, unlike containsAtCurMonth.
                return date != null && time >= date[0] && time <= date[date.length - 1];
            }

            @Override
            public boolean isToday(int day) {
                return MyCalendar.this.isToday(day);
            }

            @Override
            public int getCurMonth() {
                return MyCalendar.this.getCurMonth();
            }

            @Override
            public int getCurYear() {
                return MyCalendar.this.getCurYear();
            }
        }
    }

    public static interface OnCalendarClickListener {
        /**
         * Receives the clicked cell view and the timestamp of that cell's date.
         */
        void onClick(View view, long timeStamp);
    }

    /**
     * adapter for month grid.
     */
    public abstract class DateAdapter extends BaseAdapter {
        protected Context context;
        protected Calendar tempCalendar = Calendar.getInstance();// 用作缓存

        public DateAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a grid item through ViewHolder, then styles it like refreshUI: the dot comes
            // from eventDate, and days in the page's month get the selected or today style. Days
            // outside the month get grey text and the normal background. Unlike the page grid, an
            // unselected today is drawn bold here.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.base_cal_gridview_item, null);
                holder.date = (TextView) convertView.findViewById(R.id.grid_item_tv);
                holder.point = convertView.findViewById(R.id.point);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            tempCalendar.setTimeInMillis(getDates()[position]);
            int day = tempCalendar.get(Calendar.DAY_OF_MONTH);
            holder.date.setText(String.valueOf(day));

            // Builds the year-and-month key the same way as refreshUI, so both grids agree on
            // which days show a dot.
            String[] date = format.format(tempCalendar.getTime()).split("-");
            List<Integer> date_temp = eventDate.get(date[0] + date[1]);

            if (date_temp == null || !date_temp.contains(Integer.valueOf(date[2]))) {
                holder.point.setVisibility(View.INVISIBLE);
            } else {
                holder.point.setVisibility(View.VISIBLE);
            }

            if (isCurMonth(tempCalendar.get(Calendar.MONTH))) {
                holder.date.setTextColor(Color.BLACK);
                if (isToday(tempCalendar.get(Calendar.DAY_OF_MONTH))) {
                    if (selectedDate.get(Calendar.DAY_OF_MONTH) == day && selectedDate.get(Calendar.MONTH) == getCurMonth() && selectedDate.get(Calendar.YEAR) == getCurYear()) {
                        holder.date.setBackgroundResource(selectedBgResId);
                        holder.date.setTextColor(selectedColor);
                        holder.date.getPaint().setFakeBoldText(false);
                    } else {
                        holder.date.setBackgroundResource(todayBgResId);
                        holder.date.setTextColor(todayColor);
                        holder.date.getPaint().setFakeBoldText(true);
                    }
                } else {
                    if (selectedDate.get(Calendar.DAY_OF_MONTH) == day && selectedDate.get(Calendar.MONTH) == getCurMonth() && selectedDate.get(Calendar.YEAR) == getCurYear()) {
                        holder.date.setBackgroundResource(selectedBgResId);
                        holder.date.setTextColor(selectedColor);
                    } else {
                        holder.date.setBackgroundResource(normalBgResId);
                        holder.date.setTextColor(normalColor);
                        holder.date.getPaint().setFakeBoldText(false);
                    }
                }
            } else {
                holder.date.setTextColor(lightGrayColor);
                holder.date.setBackgroundResource(normalBgResId);
                holder.date.getPaint().setFakeBoldText(false);
            }
            return convertView;
        }

        /**
         * 判断本月的某日是否为今天
         */
        public abstract boolean isToday(int day);

        public abstract int getCurMonth();

        public abstract int getCurYear();

        public abstract long[] getDates();

        private boolean isCurMonth(int month) {
            return getCurMonth() == month;
        }

    }

    public boolean isMonthTitleVisible() {
        return isMonthTitleVisible;
    }

    /**
     * Read only when a page is built, so it affects pages created afterwards.
     */
    public void setMonthTitleVisible(boolean monthTitleVisible) {
        isMonthTitleVisible = monthTitleVisible;
    }

    public void setMonthTitlePattern(String monthTitlePattern) {
        // Empty or null patterns are ignored with a debug log; like visibility, the pattern is
        // applied only when a page is created.
        if (!TextUtils.isEmpty(monthTitlePattern)) {
            this.monthTitlePattern = monthTitlePattern;
        } else {
            LogUtil.d(TAG, "invalid param of monthTitlePattern empty");
        }
    }
}
