/*
 * Backs a list of calendar events with its own dataList rather than ArrayAdapter's internal
 * storage. For that reason every data method is overridden to work on dataList and then call
 * notifyDataSetChanged. Rows are built in getView, which reuses an EventHolder kept as the view's
 * tag. setItemValue fills each row with the start and end times, a date or recurrence line, an
 * icon and the title. The maximum width of the date text is computed once, in the constructor,
 * from the screen width.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.EventBean;
import com.sellelor.tasksdk.util.RecurrentUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Title: CalendarEventAdapter
 * <p>
 * Description: 日历事件列表适配器
 */
public class CalendarEventAdapter extends ArrayAdapter<EventBean> {

  private final String TAG = CalendarEventAdapter.class.getSimpleName();

  /**
   * Layout inflated for every new row in getView; supplied by the caller.
   */
  private int itemResourceId; //适配器当前加载数据的布局

  /**
   * Can be swapped for the caller's own list by update, so that list object becomes the adapter's
   * storage.
   */
  private List<EventBean> dataList;

  /**
   * Upper bound in pixels for the date text, passed to ViewUtil.refitTextWidth on every bind.
   */
  private int dateViewMaxLength;

  private Context context;

  public CalendarEventAdapter(Context context, int resourceId) {
    // Resource id 0 is passed because ArrayAdapter's own storage and view creation are bypassed;
    // rows inflate itemResourceId and data lives in dataList.
    super(context, 0);

    itemResourceId = resourceId;
    this.context = context;
    dataList = new ArrayList<EventBean>(0);

    dateViewMaxLength = calculateDateMaxLength();
  }

  /**
   * Screen width minus 200dp in pixels; for example, a 1080px screen at density 3 gives 1080 − 600
   * = 480px. The cast requires the constructor's context to be an Activity, or construction throws
   * ClassCastException.
   */
  private int calculateDateMaxLength() {
    int screenWidth = DeviceUtil.getScreenWidth((Activity) context);
    return screenWidth - DimenUtil.dip2px(context, 200);
  }

  /**
   * Returns the live list, so edits made through it do not trigger a refresh.
   */
  public List<EventBean> getDataList() {
    return this.dataList;
  }

  @Override
  public void add(final EventBean object) {
    if (object == null) {
      LogUtil.w(TAG, "invalid params of object null");
      return;
    }

    // getPosition compares with equals, so an event equal to a stored one replaces it in place
    // instead of adding a duplicate.
    int position = getPosition(object);
    if (position >= 0) {
      dataList.set(position, object);

    } else {
      // Inserted at the front, but the sort below decides the final position.
      dataList.add(0, object);
    }

    // Needs EventBean to be Comparable; only this single add re-sorts, while addAll and insert
    // keep the order the caller gives.
    Collections.sort(dataList);
    notifyDataSetChanged();
  }

  public void update(List<EventBean> eventList) {
    // A null list becomes an empty one so getCount and the other methods never see null.
    dataList = eventList == null ? new ArrayList<EventBean>(0) : eventList;
    notifyDataSetChanged();
  }

  @Override
  public void addAll(final Collection<? extends EventBean> collection) {
    // Appends at the end, since getCount is the current size.
    addAll(getCount(), collection);
  }

  public void addAll(int index, final Collection<? extends EventBean> collection) {
    // Null or empty input changes nothing and sends no refresh; an index outside 0..size makes the
    // list throw.
    if (collection != null && collection.size() > 0) {
      dataList.addAll(index, collection);
      notifyDataSetChanged();
    }
  }

  @Override
  public void addAll(final EventBean... items) {
    if (items != null && items.length > 0) {
      for (EventBean summary : items) {
        dataList.add(summary);
      }

      notifyDataSetChanged();
    }
  }

  @Override
  public void clear() {
    dataList.clear();
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return dataList.size();
  }

  @Override
  public EventBean getItem(int position) {
    if (position >= 0 && position < getCount()) {
      return dataList.get(position);
    }

    return null;
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public int getPosition(final EventBean item) {
    return dataList.indexOf(item);
  }

  @Override
  public void insert(final EventBean object, final int index) {
    // A negative index or a null event is ignored silently; an index above the size still throws
    // from the list.
    if (index < 0 || object == null) {
      return;
    }

    dataList.add(index, object);
    notifyDataSetChanged();
  }

  /**
   * Linear scan returning the first event with a matching eventId; ids of zero or below return
   * null, as does no match.
   */
  public EventBean getItemById(long eventId) {
    if (dataList == null || eventId <= 0) {
      return null;
    }

    Iterator<EventBean> iterator = dataList.iterator();
    while (iterator.hasNext()) {
      EventBean entity = iterator.next();
      if (eventId == entity.eventId) {
        return entity;
      }
    }

    return null;

  }

  @Override
  public void remove(EventBean object) {
    // Matches by equals; if nothing is removed, only a log line is written and the views are not
    // refreshed.
    boolean isFind = dataList.remove(object);
    if (isFind) {
      notifyDataSetChanged();
    } else {
      LogUtil.i(TAG, "remove->not found doc object: %s", object);
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    EventHolder itemHolder = null;
    // A fresh row gets a new EventHolder stored as its tag, and a recycled row returns it, so
    // child lookups happen once per row view.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(itemResourceId, null);
      itemHolder = createItemHolder(convertView);

      convertView.setTag(itemHolder);
    } else {
      itemHolder = (EventHolder) convertView.getTag();
    }

    setItemValue(itemHolder, position);
    return convertView;
  }

  private void setItemValue(EventHolder itemHolder, int position) {
    EventBean item = getItem(position);

    // Times are stored in seconds and scaled to milliseconds for formatting; e.g. 1,000 s becomes
    // 1,000,000 ms. The row then reads like "09:00-10:30".
    String startTimeStr = DateUtil.formatDate(item.startTime * 1000L, "HH:mm");
    String endTimeStr = DateUtil.formatDate(item.endTime * 1000L, "HH:mm");
    String dateStr;
    int dateColor;
    // Recurring events with a rule show the rule's description in the subtitle color; all others
    // show the formatted start date in the selected-text color.
    if (item.isRecurrent && item.rRule != null) {
      dateStr = RecurrentUtil.getRecurrentDescSpannableString(context, item.rRule, DeviceUtil.isEn(context));
      dateColor = context.getResources().getColor(R.color.ts_item_subtitle_color);
    } else {
      dateStr = DateUtil.formatConfDate(context, item.startTime);
      dateColor = context.getResources().getColor(R.color.ts_common_selected_text_color);
    }

    itemHolder.timeTV.setText(startTimeStr + "-" + endTimeStr);
    // The width is recomputed for every bind, capped by dateViewMaxLength, so a recycled row does
    // not keep the width of the text it showed before.
    int dateTextWidth = ViewUtil.refitTextWidth(itemHolder.dateTV, dateStr, dateViewMaxLength);
    itemHolder.dateTV.setWidth(dateTextWidth);
    itemHolder.dateTV.setText(dateStr);
    itemHolder.dateTV.setTextColor(dateColor);

    //设置默认背景
    if (item.isGnet) {
      itemHolder.avatarBg.setImageResource(R.mipmap.ts_cal_event_gnet_icon);
    } else {
      itemHolder.avatarBg.setImageResource(R.mipmap.ts_cal_event_common_icon);
    }

    itemHolder.avatarDateTV.setText(DateUtil.formatConfStartTime(context, item.startTime * 1000L));

    itemHolder.titleTV.setText(item.summary);
  }

  private EventHolder createItemHolder(View convertView) {
    EventHolder itemHolder = new EventHolder();
    itemHolder.titleTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv);
    itemHolder.timeTV = (TextView) convertView.findViewById(R.id.ts_common_item_time_tv);
    itemHolder.subArea = (View) convertView.findViewById(R.id.ts_common_item_sub_area);
    itemHolder.dateTV = (TextView) convertView.findViewById(R.id.ts_common_item_date_tv);
    itemHolder.avatarBg = (ImageView) convertView.findViewById(R.id.ts_cal_logo_avatar_iv);
    itemHolder.avatarDateTV = (TextView) convertView.findViewById(R.id.ts_cal_logo_date_tv);

    return itemHolder;
  }

  /**
   * Per-row cache of child views, stored as the row view's tag.
   */
  class EventHolder {
    TextView titleTV;
    ImageView avatarBg;
    TextView avatarDateTV;
    TextView timeTV;
    View subArea;
    TextView dateTV;

  }

}
