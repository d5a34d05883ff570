/*
 * Adapter for the chat panel's function grid. It keeps the list reference it is given, so items
 * the panel adds or removes appear after notifyDataSetChanged. Each cell shows the item's image
 * resource and text resource, and recycled cells reuse a holder stored as the view tag.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatMediaPanel;

import java.util.List;

/**
 * 聊天输入栏“更多”面板的功能项（会议、图片、拍摄、电话、云盘）。
 * 直接使用面板传入的列表，面板增删项后刷新即可。
 */
public class ChatMediaPanelAdapter extends BaseAdapter {

    private Context context;
    private List<ChatMediaPanel.ChatMedia> list;

    public ChatMediaPanelAdapter(Context context, List<ChatMediaPanel.ChatMedia> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public ChatMediaPanel.ChatMedia getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            // The cell is inflated without a parent, so the layout params of its root are not
            // applied and the grid gives the cell default ones.
            convertView = View.inflate(context, R.layout.chat_media_panel_item, null);
            vh = new ViewHolder();
            vh.iconIV = (ImageView) convertView.findViewById(R.id.chat_panel_item_iv);
            vh.nameTV = (TextView) convertView.findViewById(R.id.chat_panel_item_tv);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        ChatMediaPanel.ChatMedia chatMedia = list.get(position);
        vh.iconIV.setImageResource(chatMedia.imgId);
        vh.nameTV.setText(chatMedia.txtId);
        return convertView;
    }

    private static class ViewHolder {
        ImageView iconIV;
        TextView nameTV;
    }
}
