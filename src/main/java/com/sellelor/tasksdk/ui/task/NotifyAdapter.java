/*
 * Holds a task's notifications and draws each one as a row. Every change ends in the overridden
 * notifyDataSetChanged, which sorts the list newest first by createTime before refreshing, so the
 * order holds however items arrive. add and addDataSet keep out duplicates by equals, while lookup
 * and deletion by uid return or remove the first match only. getView binds the content and time,
 * then shows either the operator's name and avatar or a fixed icon, depending on the subtype.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.NotifyUtil;
import com.sellelor.tasksdk.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Title: NotifyAdapter
 * <p>
 * Description: 通知列表
 */
public class NotifyAdapter extends BaseAdapter {

  private static final String TAG = NotifyAdapter.class.getSimpleName();

  private Context context;
  /**
   * Sorted by createTime, newest first, after every call that refreshes; getDataSet returns this
   * same list.
   */
  private List<Notify> list;

  public NotifyAdapter(Context context) {
    this.context = context;
    this.list = new ArrayList<>();
  }

  @Override
  public int getCount() {
    return list.size();
  }

  @Override
  public Notify getItem(int position) {
    if (position >= 0 && position < getCount()) {
      return list.get(position);
    }

    return null;
  }

  @Override
  public long getItemId(int id) {
    return id;
  }

  @Override
  public void notifyDataSetChanged() {
    //按创建时间倒序排序
    Collections.sort(list, new Comparator<Notify>() {
      @Override public int compare(Notify lhs, Notify rhs) {
        // Returns −1 when lhs is newer, so it sorts first; e.g. createTimes 100 and 200 end up
        // ordered 200, 100. Equal times keep their relative order because Collections.sort is
        // stable.
        return lhs.createTime > rhs.createTime ? -1 : (lhs.createTime < rhs.createTime) ? 1 : 0;
      }
    });

    super.notifyDataSetChanged();
  }

  public void add(Notify notify) {
    if (notify == null) {
      return;
    }

    // An equal notification already in the list is neither replaced nor re-sorted, and no refresh
    // is sent.
    if (!list.contains(notify)) {
      list.add(notify);
      notifyDataSetChanged();
    }
  }

  public void remove(Notify attach) {
    if (attach == null) {
      return;
    }

    // The refresh runs even when the item was not in the list.
    if (list.contains(attach)) {
      list.remove(attach);
    }

    notifyDataSetChanged();
  }

  /**
   * uid must not be null, since equals is called on it; returns the first match or null.
   */
  public Notify queryByUid(String uid) {
    Notify notify = null;
    for (Notify item : list) {
      if (uid.equals(item.uid)) {
        notify = item;
        break;
      }
    }

    return notify;
  }

  public void deleteByUid(String uid) {
    // Removing through the iterator avoids ConcurrentModificationException. Only the first match
    // is removed, and nothing is refreshed when there is no match.
    Iterator<Notify> iterator = list.iterator();
    while (iterator.hasNext()) {
      Notify notify = iterator.next();
      if (uid.equals(notify.uid)) {
        iterator.remove();
        notifyDataSetChanged();
        break;
      }
    }
  }

  public void addDataSet(List<Notify> dataSet) {
    if (dataSet == null) {
      LogUtil.e(TAG, "addDataSet->Invalid dataSet null");
      return;
    }

    for (Notify task : dataSet) {
      // Duplicates inside dataSet itself are also skipped, because each added item is seen by the
      // later contains checks.
      if (!list.contains(task)) {
        list.add(task);
      }
    }

    notifyDataSetChanged();
  }

  public void setDataSet(List<Notify> dataSet) {
    if (dataSet == null) {
      LogUtil.e(TAG, "resetDataSet->Invalid dataSet null");
      return;
    }

    // Copies the elements into the internal list, so later changes to the caller's list do not
    // show here.
    list.clear();
    list.addAll(dataSet);

    notifyDataSetChanged();
  }

  public List<Notify> getDataSet() {
    return list;
  }

  public void clear() {
    list.clear();
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = View.inflate(context, R.layout.ts_task_detail_notify_list_item, null);

      viewHolder = new ViewHolder();
      viewHolder.ivAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
      viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
      viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
      viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
      viewHolder.rlGold = (RelativeLayout) convertView.findViewById(R.id.rl_gold);
      viewHolder.tvGoldTitle = (TextView) convertView.findViewById(R.id.tv_gold_title);
      viewHolder.tvGoldContent = (TextView) convertView.findViewById(R.id.tv_gold_content);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    // Reads the list directly, relying on the ListView to pass a position within range.
    Notify notify = list.get(position);

    CharSequence content = NotifyUtil.parseNotifyDesc(context, notify);
    viewHolder.tvContent.setText(content);

    String time = DateUtil.formatMsgTime(context, notify.createTime);

    // The avatar view is tagged with the operator id before the image is chosen.
    viewHolder.ivAvatar.setTag(Long.valueOf(notify.operateUserId));
    // Rows with subtype 11 show the operator's name, the time indented by two spaces, and the
    // operator's avatar. All other rows clear the name and show a fixed notification icon.
    if (notify.dataSubType == 11) {
      UserUtil.setMemberName(viewHolder.tvName, notify.operateUserId, true);
      viewHolder.tvTime.setText("  " + time);
      if (viewHolder.ivAvatar.getTag().equals(notify.operateUserId)) {
        AvatarUtil.setMemberAvatar(viewHolder.ivAvatar, notify.operateUserId);
      }
    } else {
      viewHolder.tvName.setText("");
      viewHolder.tvTime.setText(time);
      if (viewHolder.ivAvatar.getTag().equals(notify.operateUserId)) {
        viewHolder.ivAvatar.setImageResource(R.mipmap.ts_task_detail_notify_icon);
      }
    }

    return convertView;
  }

  public static class ViewHolder {
    CircleImageView ivAvatar;
    TextView tvName;
    TextView tvTime;
    TextView tvContent;
    RelativeLayout rlGold;
    TextView tvGoldTitle;
    TextView tvGoldContent;
  }
}
