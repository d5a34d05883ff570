/*
 * Supplies the media panel grid from a list of MediaMenu entries and binds each entry's drawable
 * and string resources into a recycled item view. setDataSet swaps in a new list. Every
 * notifyDataSetChanged first sorts the current list by id, so the display order follows ids and
 * not insertion order.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * IM多媒体面板适配器
 */

public class ChatMediaPanelAdapter extends ArrayAdapter<ChatMediaPanel.MediaMenu>
{
    private List<ChatMediaPanel.MediaMenu> list;

    private Context context;

    public ChatMediaPanelAdapter(Context context)
    {
        // Resource id 0 is passed because getView inflates its own item layout. getCount and
        // getItem read this class's own list, not ArrayAdapter's storage.
        super(context, 0);
        this.context = context;
        this.list = new ArrayList<>(0);
    }

    /** 设置数据源 */
    public void setDataSet(List<ChatMediaPanel.MediaMenu> dataList)
    {
        // Null or empty input throws. The panel checks for an empty list before calling, so
        // through the panel this path is not reached.
        if (TxtUtil.isEmpty(dataList))
        {
            throw new NullPointerException("invalid dataList null or empty");
        }
        // Stores the caller's list reference, so the sort in notifyDataSetChanged also reorders
        // the caller's list.
        this.list = dataList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public ChatMediaPanel.MediaMenu getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Sorts ascending by id on every refresh, so entries with ids 5, 2 and 3 end up as 2, 3
        // and 5. Equal ids compare as 0 and keep their relative order, because Collections.sort is
        // stable.
        Collections.sort(list, new Comparator<ChatMediaPanel.MediaMenu>()
        {
            @Override
            public int compare(ChatMediaPanel.MediaMenu lhs, ChatMediaPanel.MediaMenu rhs)
            {
                return lhs.id > rhs.id ? 1 : (lhs.id < rhs.id ? -1 : 0);
            }
        });

        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;

        // Inflates the row and looks up its child views only for a fresh row. Recycled rows reuse
        // the holder stored in the view tag.
        if (convertView == null)
        {
            convertView = View.inflate(context, R.layout.im_chat_media_panel_item, null);
            vh = new ViewHolder();
            vh.iv_chat_panel = (ImageView)convertView.findViewById(R.id.chat_panel_item_iv);
            vh.tv_chat_panel = (TextView)convertView.findViewById(R.id.chat_panel_item_tv);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder)convertView.getTag();
        }

        ChatMediaPanel.MediaMenu chatMedia = list.get(position);
        vh.iv_chat_panel.setImageResource(chatMedia.imgId);
        vh.tv_chat_panel.setText(chatMedia.txtId);

        return convertView;
    }

    public static class ViewHolder
    {
        public ImageView iv_chat_panel;

        public TextView tv_chat_panel;
    }
}
