/*
 * Lists board messages with an avatar, a name, a category badge and alphabetical letter headers,
 * keeping its own dataList instead of the ArrayAdapter's internal storage. The add, insert,
 * addAll, remove and clear overrides work on dataList and call notifyDataSetChanged, and getCount
 * and getItem read from it, so rows come from dataList. update moves a message to the top, and
 * setDataSet replaces the whole list. Section lookups let getView show a letter header on the
 * first row of each initial letter.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IBroadAdapter extends ArrayAdapter<BBSBoardMsg> implements SectionIndexer
{
    private static final String TAG = IBroadAdapter.class.getSimpleName();
    private Context context;
    private List<BBSBoardMsg> dataList;
    
    public IBroadAdapter(Context context)
    {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0);
        this.context = context;
        this.dataList = new ArrayList<BBSBoardMsg>(0);
    }
    
    @Override
    public void add(BBSBoardMsg object)
    {
        if(object != null)
        {
            dataList.add(object);
            notifyDataSetChanged();
        }
    }
    
    @Override
    public void insert(BBSBoardMsg object, int index)
    {
        if (object != null)
        {
            // Out-of-range indexes are clamped rather than rejected: with 3 items, -2 inserts at 0
            // and 7 appends at 3.
            if(index < 0)
            {
                index = 0;
            }
            if(index > dataList.size())
            {
                index = dataList.size();
            }
            dataList.add(index, object);
            notifyDataSetChanged();
        }
    }
    
    public void update(BBSBoardMsg object)
    {
        if(object != null)
        {
            // indexOf uses equals, so an equal message already present is removed and the new one
            // is placed first; a message not present is simply added at the top.
            int index = dataList.indexOf(object);
            if(index >= 0)
            {
                dataList.remove(index);
            }
            dataList.add(0, object);
            notifyDataSetChanged();
        }
    }
    
    @Override
    public void addAll(Collection<? extends BBSBoardMsg> collection)
    {
        // Null or empty input is only logged, with no refresh.
        if (collection == null || collection.isEmpty())
        {
            LogUtil.w(TAG, "addAll->invalid param of collection null or empty");
        }
        else
        {
            LogUtil.i(TAG, "addAll-> size is " + collection.size());
            dataList.addAll(collection);
            notifyDataSetChanged();
        }
    }
    
    /**
     * 设置adapter数据
     * 
     * @param collection
     */
    public void setDataSet(Collection<? extends BBSBoardMsg> collection)
    {
        // Cleared first and always refreshed, so a null collection leaves the list empty.
        dataList.clear();
        if(collection != null)
        {
            LogUtil.i(TAG, "setDataSet-> size is " + collection.size());
            dataList.addAll(collection);
        }
        else
        {
            LogUtil.w(TAG, "setDataSet->invalid param of collection null or empty");
        }
        notifyDataSetChanged();
    }
    
    @Override
    public void remove(BBSBoardMsg object)
    {
        if (object != null)
        {
            boolean result = dataList.remove(object);
            // Refreshes only when something was actually removed.
            if (result)
            {
                notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void clear()
    {
        LogUtil.i(TAG, "clear");
        dataList.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.addressbook_ibroadcast_item, null, false);
            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            viewHolder.rlLetter = (RelativeLayout) convertView.findViewById(R.id.rl_letter);
            viewHolder.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        
        BBSBoardMsg msg = getItem(position);
        
        // A section is the char code of firstPinyin's upper-cased first character. The letter header shows
        // only on the first row whose upper-cased first character has that code. The list must
        // therefore be grouped by firstPinyin, or later rows of a letter get no header.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section))
        {
            viewHolder.rlLetter.setVisibility(View.VISIBLE);
            // The header text is the whole firstPinyin value, not only the character used for the
            // section.
            viewHolder.tvLetter.setText(msg.firstPinyin);
        }
        else
        {
            viewHolder.rlLetter.setVisibility(View.GONE);
        }
        
        viewHolder.tvName.setText(msg.boardName);
        AvatarUtil.setContacterAvatar(viewHolder.ivAvatar, null, msg.avatar);
        
        // Made visible first, since a recycled row may have hidden it for an unknown category.
        viewHolder.tvType.setVisibility(View.VISIBLE);
        // The badge text, background and color come from category: "bbs" and "task" each have
        // their own style, and any other value hides the badge.
        if ("bbs".equals(msg.category))
        {
            viewHolder.tvType.setText(R.string.uc_bbs_type_bbs);
            viewHolder.tvType.setBackgroundResource(R.drawable.addressbook_blue_corner_bg);
            viewHolder.tvType.setTextColor(context.getResources().getColor(R.color.soft_blue));
        }
        else if ("task".equals(msg.category))
        {
            viewHolder.tvType.setText(R.string.uc_bbs_type_task);
            viewHolder.tvType.setBackgroundResource(R.drawable.addressbook_mango_corner_bg);
            viewHolder.tvType.setTextColor(context.getResources().getColor(R.color.mango));
        }
        else
        {
            viewHolder.tvType.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    @Override
    public int getCount()
    {
        return dataList.size();
    }
    
    @Override
    public BBSBoardMsg getItem(int position)
    {
        BBSBoardMsg msg = null;
        if (position >= 0 && position < getCount())
        {
            msg = dataList.get(position);
        }
        else
        {
            // Out-of-range positions are logged and return null.
            LogUtil.w(TAG, "getItem->Invalid position: %d", position);
        }
        return msg;
    }
    
    @Override
    public int getPosition(BBSBoardMsg item)
    {
        // Null gives -1, as does a message not in the list.
        return item == null ? -1 : dataList.indexOf(item);
    }
    
    /**
     * 获取最后一个元素
     * @return
     */
    public BBSBoardMsg getLastItem()
    {
        int n = getCount();
        // Null when the list is empty.
        return n > 0 ? dataList.get(n - 1) : null;
    }

    @Override
    public Object[] getSections()
    {
        // No section objects are supplied; sections are char codes used by the lookups below.
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        BBSBoardMsg brandMsg;
        // Linear scan returning the first index whose upper-cased firstPinyin starts with the char
        // code sectionIndex, or -1 if none does; e.g. with rows "a", "b", "bo" and sectionIndex 66
        // ('B'), it returns 1.
        for (int i = 0; i < getCount(); i++)
        {
            brandMsg = dataList.get(i);
            String sortStr = brandMsg.firstPinyin;

            char firstChar = sortStr.toUpperCase().charAt(0);

            if (firstChar == sectionIndex)
            {
                return i;
            }
        }

        return -1;
    }
    
    @Override
    public int getSectionForPosition(int position)
    {
        BBSBoardMsg brandMsg = dataList.get(position);
        // Returns the first character as an int; e.g. "zhang" upper-cases to "ZHANG", giving 'Z',
        // which is 90.
        return brandMsg.firstPinyin.toUpperCase().charAt(0);
    }
    
    public static class ViewHolder
    {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvType;
        TextView tvLetter;
        RelativeLayout rlLetter;
    }
}
