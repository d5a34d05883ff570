/*
 * Keeps its own message list in place of the ArrayAdapter storage and shows each message with a
 * formatted time and a content description. Null messages and messages already present by equals
 * are rejected. add and addAll resort the whole list after adding, while insert sorts only the new
 * messages and places them at a clamped index. Each method that changes the list calls
 * notifyDataSetChanged.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 系统通知、应用通知等普通消息的列表：每条显示时间和消息描述，按时间排序
 */
public class CommonMsgAdapter extends ArrayAdapter<Message> {

    private LayoutInflater inflater;
    private List<Message> dataList = new ArrayList<Message>();

    public CommonMsgAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Message getItem(int position) {
        // A position out of range gives null, so getFirstMessage returns null on an empty list.
        return position >= 0 && position < dataList.size() ? dataList.get(position) : null;
    }

    public Message getFirstMessage() {
        return getItem(0);
    }

    @Override
    public void add(Message msg) {
        // contains uses equals, so a duplicate is ignored; each accepted message triggers a full
        // resort and a refresh.
        if (msg != null && !dataList.contains(msg)) {
            dataList.add(msg);
            Collections.sort(dataList);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(Collection<? extends Message> collection) {
        if (collection == null) {
            return;
        }
        for (Message msg : collection) {
            if (msg != null && !dataList.contains(msg)) {
                dataList.add(msg);
            }
        }
        Collections.sort(dataList);
        notifyDataSetChanged();
    }

    public void insert(Collection<Message> msgList, int index) {
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        List<Message> list = new ArrayList<Message>();
        for (Message msg : msgList) {
            // Skips null messages and messages already in the list before sorting the rest.
            if (msg != null && !dataList.contains(msg)) {
                list.add(msg);
            }
        }
        Collections.sort(list);
        // The index is clamped to the range 0 to size; for example, with 5 messages, index 8
        // inserts at 5. The list is not resorted, so the final order depends on the caller's
        // index.
        dataList.addAll(Math.max(0, Math.min(index, dataList.size())), list);
        notifyDataSetChanged();
    }

    @Override
    public void remove(Message msg) {
        dataList.remove(msg);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.msg_system_item, parent, false);
            holder = new ViewHolder();
            holder.timeTV = (TextView) convertView.findViewById(R.id.msg_system_item_time_tv);
            holder.contentTV = (TextView) convertView.findViewById(R.id.msg_system_item_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message msg = getItem(position);
        holder.timeTV.setText(DateUtil.formatChatMsgTime(getContext(), msg.timestamp));
        holder.contentTV.setText(MessageHelper.getContentDesc(getContext(), msg));
        return convertView;
    }

    private static class ViewHolder {
        TextView timeTV;
        TextView contentTV;
    }
}
