/*
 * Turns a list of conferences into a date-sectioned list for a pinned-section list view. confList
 * holds the conferences, sorted with Conference's own ordering, and the mutators end in
 * notifyDataSetChanged, which rebuilds confwraperList, the flat row list that getCount, getItem
 * and getView read. In that list a Long is a date header in milliseconds and a Conference is a
 * conference row; row type is decided by that alone, and headers are the pinned rows.
 * latestNextConf, kept by addConf, the removeConf methods and setLatestNextConf, picks the one row
 * that shows the next-conference marker.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.external.common.PinnedSectionSwipListView;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.Conference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ConfCalendarListAdapter extends ArrayAdapter<Object> implements PinnedSectionSwipListView.PinnedSectionListAdapter
{
    private final String TAG = "ConfCalendarListAdapter";

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_ITEM = 1;
    
    public int curYear;
    public int curMonth;
    private List<Conference> confList = new ArrayList<Conference>();
    /**
     * Flat row list built from confList by wraperConfList: a Long header in milliseconds before
     * each run of same-date conferences, followed by those conferences.
     */
    private List<Object> confwraperList = new ArrayList<Object>();

    private LayoutInflater inflater;

    /**
     * Shared by wraperConfList and header binding in getView, each of which sets its time before
     * reading it.
     */
    private Calendar calendar = Calendar.getInstance();
    private Context context;
    private String[] week;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat format1 = new SimpleDateFormat("MM/dd");
    private int grayColor;
    private int yellowColor;
    /**
     * Year taken at construction; headers whose date falls in this year leave the year out of
     * their date text.
     */
    private int nowYear;
    private long startQueryTime;
    public Conference latestNextConf = null;
    boolean todayHasConf;


    /**
     * Loads the weekday names, the two header background colors and the current year once, so
     * getView reuses them on every bind.
     */
    public ConfCalendarListAdapter(Context context, int textViewResourceID)
    {
        super(context, textViewResourceID);
        this.context = context;
        inflater = LayoutInflater.from(context);
        week = context.getResources().getStringArray(R.array.week_arrs);
        grayColor = context.getResources().getColor(R.color.base_bg_grey);
        yellowColor = context.getResources().getColor(R.color.main_tab_text_pressed);
        nowYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType)
    {
        return viewType == TYPE_SECTION;
    }

    @Override
    public int getCount()
    {
        // Counts rows, headers included, not conferences; 0 when the row list is null or empty.
        return VerifyUtil.isNullOrEmpty(confwraperList) ? 0 : confwraperList.size();
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        final Object item = getItem(position);
        // A Long at this position is a date header, anything else a conference row; for rows
        // [Long, A, B] positions 0, 1 and 2 give 0, 1 and 1.
        return item instanceof Long ? TYPE_SECTION : TYPE_ITEM;
    }
    
    @Override
    public void notifyDataSetChanged()
    {
        // Rebuilding before the base call means any refresh, including one triggered from outside,
        // recomputes the rows from confList.
        wraperConfList();
        super.notifyDataSetChanged();
    }

    public void wraperConfList()
    {
        // Cleared first so an empty confList leaves no rows at all.
        confwraperList.clear();

        todayHasConf = false;

        if (VerifyUtil.isNullOrEmpty(confList))
            return;

        startQueryTime = Math.min(startQueryTime, getFirstConf().startTime);

        String indexDate = null;

        for (Conference cur : confList)
        {
            // A conference without a positive start time gets neither a header nor a row.
            if (cur.startTime <= 0)
                continue;

            calendar.setTimeInMillis(cur.startTime * 1000L);

            // Start times are held in seconds, hence the multiplication by 1000 before formatting.
            String temp = DateUtil.formatDate(cur.startTime * 1000L, 2);

            // 日期变化时插入一个日期分组头
            if (temp != null && !temp.equals(indexDate))
            {
                indexDate = temp;

                // Only a change from the previous entry's date opens a new header, so same-date
                // conferences share one only while they sit next to each other in confList; for A
                // and B on one day and C on the next the rows are [Long(A), A, B, Long(C), C].
                confwraperList.add(cur.startTime * 1000L);
            }

            confwraperList.add(cur);
        }

    }

    @Override
    public Object getItem(int position)
    {
        return confwraperList.get(position);
    }

    /***
     * 获取下一个
     * @param position
     * @return
     */
    public Conference getFirstConfItem(int position)
    {
        // Scans forward from position past any headers and returns the first conference row; with
        // rows [Long, A, B] position 0 gives A, and null comes back for an empty list or a
        // position at or beyond the end.
        if (VerifyUtil.isNullOrEmpty(confwraperList))
            return null;

        if (position > confwraperList.size())
            return null;

        for (int i = position; i < confwraperList.size(); i++)
        {
            Object object = getItem(i);

            if (object instanceof Conference)
            {
                return (Conference)object;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        // With getViewTypeCount returning 2, a recycled convertView comes from a row of the same
        // type, so its tag holds a holder filled for that layout.
        final int type = getItemViewType(position);
        final Object obj = getItem(position);
        View view = convertView;//convertView为null的时候初始化视图

        switch (type)
        {
            case TYPE_SECTION:
                ViewHolder holder;
                if (view == null)//为空创建holder对象
                {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.conf_calendar_listview_date_item, parent, false);
                    holder.title = (TextView) view.findViewById(R.id.conf_calendar_listview_date_item_title);
                    holder.time = (TextView) view.findViewById(R.id.conf_calendar_listview_date_item_date);
                    holder.defaultTimeColors = holder.time.getTextColors();

                    view.setTag(holder);//绑定到view上
                }
                else//从tag中提取holder对象
                {
                    holder = (ViewHolder) view.getTag();
                }
                
                calendar.setTimeInMillis((long)obj);

                long millTimeStamp = (long)obj;
                // Reset on every bind because a recycled header may last have shown today's date
                // in the highlight color.
                holder.time.setTextColor(holder.defaultTimeColors);
                if (DateUtil.isToday(millTimeStamp/1000))
                {
                    holder.title.setText(R.string.today);
                    holder.time.setTextColor(context.getResources().getColor(R.color.base_comments_text_color));
                    ((ViewGroup) view).getChildAt(0).setBackgroundColor(yellowColor);
                }
                else if (DateUtil.isTomorrow(millTimeStamp))
                {
                    holder.title.setText(R.string.tomorrow);
                    ((ViewGroup) view).getChildAt(0).setBackgroundColor(grayColor);
                }
                else
                {
                    holder.title.setText("");
                    ((ViewGroup) view).getChildAt(0).setBackgroundColor(grayColor);
                }
                
                // Headers in the year captured at construction show MM/dd, others yyyy/MM/dd, each
                // followed by two spaces and the weekday; DAY_OF_WEEK runs from 1 for Sunday to 7
                // for Saturday, so week_arrs needs seven names starting with Sunday.
                if(nowYear == calendar.get(Calendar.YEAR))
                    holder.time.setText(format1.format(calendar.getTime())+ "  "+ week[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
                else
                    holder.time.setText(format.format(calendar.getTime())+ "  "+ week[calendar.get(Calendar.DAY_OF_WEEK) - 1]);

                view.setEnabled(false);

                break;

            case TYPE_ITEM:
                ViewHolder boundaryHolder;
                if (view == null)//为空创建holder对象
                {
                    boundaryHolder = new ViewHolder();
                    // Conference rows get their white background once at inflation, while header
                    // rows recolor theirs on each bind.
                    view = inflater.inflate(R.layout.conf_calendar_listview_content_item, parent, false);
                    boundaryHolder.title = (TextView) view.findViewById(R.id.conf_calendar_listview_content_item_title);
                    boundaryHolder.time = (TextView) view.findViewById(R.id.conf_calendar_listview_content_item_time);
                    boundaryHolder.nextConfIV = (ImageView) view.findViewById(R.id.conf_calendar_listview_next_conf_iv);
                    boundaryHolder.icon = (ImageView) view.findViewById(R.id.conf_calendar_listview_content_item_icon);
                    boundaryHolder.line = view.findViewById(R.id.conf_calendar_listview_content_item_line);
                    boundaryHolder.importanceIV = (ImageView) view.findViewById(R.id.conf_calendar_listview_content_item_importance_iv);
                    ((ViewGroup) view).getChildAt(0).setBackgroundColor(context.getResources().getColor(R.color.white));

                    view.setTag(boundaryHolder);//绑定到view上
                }
                else//从tag中提取holder对象
                {
                    boundaryHolder = (ViewHolder) view.getTag();
                }


                if (obj instanceof Conference)
                {
                    final Conference item = (Conference)obj;
                    String confName = item.confName;
                    boundaryHolder.title.setText(confName);//设置标题
                    String confStartTime = DateUtil.formatDate(DateUtil.convertTimestampToDate(item.startTime * 1000L), 8);
                    boundaryHolder.time.setText(confStartTime);

                    // The divider is hidden on a row that directly follows a date header, so only
                    // the second and later conferences of a date show it.
                    if (position - 1 >= 0)
                    {
                        int preType = getItemViewType(position - 1);
                        boundaryHolder.line.setVisibility(preType == TYPE_SECTION ? View.GONE : View.VISIBLE);
                    }

                    // Only the row equal to latestNextConf by Conference.equals shows the marker;
                    // INVISIBLE keeps the marker's space in the layout.
                    if (latestNextConf == null)
                    {
                        boundaryHolder.nextConfIV.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        if (latestNextConf.equals(item))
                        {
                            boundaryHolder.nextConfIV.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            boundaryHolder.nextConfIV.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (item.isGnetConf)
                    {
                        boundaryHolder.icon.setVisibility(View.VISIBLE);
                        boundaryHolder.icon.setImageResource(R.drawable.is_gnet_icon);
                    }
                    else
                    {
                        boundaryHolder.icon.setVisibility(View.INVISIBLE);
                    }

                    // Unlike the marker and the icon, the importance image uses GONE, so it takes
                    // no space when hidden.
                    boundaryHolder.importanceIV.setVisibility(item.importance ? View.VISIBLE : View.GONE);
                }

                break;
        }

        return view;
    }

    /**
     * Both return null on an empty list; the mutators sort confList, so these are its two ends in
     * Conference's ordering.
     */
    public Conference getLastConf()
    {
        return VerifyUtil.isNullOrEmpty(confList) ? null : confList.get(confList.size() - 1);
    }

    public Conference getFirstConf()
    {
        return VerifyUtil.isNullOrEmpty(confList) ? null : confList.get(0);
    }

    /**
     * Merges data into confList: an entry equal to one already held replaces it in place, others
     * are appended, then the list is re-sorted and the rows rebuilt. Data that VerifyUtil reports
     * null or empty changes only startQueryTime and triggers no refresh.
     */
    public void addConfList(final List<Conference> data, long startQueryTime)
    {
        this.startQueryTime = startQueryTime;

        if (!VerifyUtil.isNullOrEmpty(data))
        {
            for (Conference conf : data)
            {
                int index = confList.indexOf(conf);

                if (index >= 0)
                {
                    confList.set(index, conf);
                }
                else
                {
                    confList.add(conf);
                }
            }
            Collections.sort(confList);
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces confList wholesale; unlike addConfList it refreshes even for empty data, which
     * leaves the list with no rows.
     */
    public void setConfList(final List<Conference> data, long startQueryTime)
    {
        confList.clear();

        this.startQueryTime = startQueryTime;

        if (!VerifyUtil.isNullOrEmpty(data))
        {
            confList.addAll(data);
            Collections.sort(confList);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it reach the rows only at the next
     * notifyDataSetChanged.
     */
    public List<Conference> getConfList()
    {
        return confList;
    }

    /**
     * Upserts one conference as addConfList does; if it starts now or later, compared in seconds
     * with getCurrentTimeSeconds, it becomes latestNextConf when none is set or when it orders
     * before the current one.
     */
    public void addConf(Conference object)
    {
        if (object == null)
            return;

        int index = confList.indexOf(object);
        if (index >= 0)
        {
            confList.set(index, object);
        }
        else
        {
            confList.add(object);
        }

        if (object.startTime >= DateUtil.getCurrentTimeSeconds())
        {
            if (latestNextConf == null)
            {
                latestNextConf = object;
            }
            else
            {
                if (object.compareTo(latestNextConf) < 0)
                {
                    latestNextConf = object;
                }
            }
        }

        Collections.sort(confList);

        notifyDataSetChanged();
    }

    public void removeConf(Conference object, int cancelType)
    {
        if (VerifyUtil.isNullOrEmpty(confList))
            return;

        // cancelType 1 removes just this conference through removeConf(Conference); any other
        // value removes every conference whose eventID matches object's in one pass, removing
        // through the iterator so the scan continues past each removal. An empty confList returns
        // before either path, with no refresh.
        if(cancelType == 1)
        {
            removeConf(object);
        }
        else
        {
            // 移除同一事件的所有会议
            boolean updateNextConfFlag = false;
            Iterator<Conference> it = confList.iterator();
            while (it.hasNext())
            {
                Conference temp = it.next();
                // Set on an earlier step when the removed conference was latestNextConf. The
                // next conference of another event reached in the iteration takes its place.
                if(updateNextConfFlag && temp.eventID != object.eventID)
                {
                    latestNextConf = temp;
                    updateNextConfFlag = false;
                }
                // Conferences are matched here by eventID. The latestNextConf check below compares
                // against temp.
                if(temp.eventID == object.eventID)
                {
                    it.remove();
                    if(VerifyUtil.isNullOrEmpty(confList))
                    {
                        latestNextConf = null;
                    }
                    else if(temp.equals(latestNextConf))
                    {
                        updateNextConfFlag = true;
                    }
                }
            }
            notifyDataSetChanged();
        }
    }


    /**
     * Removes the entry equal to object; if it was latestNextConf, the conference that moves up
     * into the freed index, the next one in sorted order, takes over, and an emptied list clears
     * it. The rows are rebuilt even when nothing matched.
     */
    public void removeConf(Conference object)
    {
        if (VerifyUtil.isNullOrEmpty(confList))
            return;

        int index = confList.indexOf(object);
        if (index >= 0)
        {
            confList.remove(index);
            LogUtil.i(TAG, "remove conference from UI " + object.printSimpleConfInfo());

            if (VerifyUtil.isNullOrEmpty(confList))
            {
                latestNextConf = null;
            }
            else if(object.equals(latestNextConf))
            {
                if(confList.size() > index)
                {
                    latestNextConf = confList.get(index);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * getCount and getItem read confwraperList rather than ArrayAdapter's own storage, so clearing
     * both lists here is what empties the view.
     */
    @Override
    public void clear()
    {
        confList.clear();
        confwraperList.clear();
        notifyDataSetChanged();
    }

    /**
     * One holder type serves both layouts: headers fill title, time and defaultTimeColors,
     * conference rows fill title, time and the image and line views.
     */
    class ViewHolder
    {
        TextView title;
        TextView time;
        ColorStateList defaultTimeColors;
        ImageView nextConfIV;
        TextView content;
        ImageView icon;
        View line;
        ImageView importanceIV;
    }


    /**
     * When the old or the new value is null it always assigns and refreshes; otherwise it does so
     * only when the two differ by equals.
     */
    public void setLatestNextConf(Conference latestNextConf)
    {

        if(this.latestNextConf == null || latestNextConf == null || !this.latestNextConf.equals(latestNextConf))
        {
            this.latestNextConf = latestNextConf;
            notifyDataSetChanged();
        }
    }
}
