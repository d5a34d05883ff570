/*
 * Backs the list of previous conference addresses shown under the address input, drawing each
 * ConfAddress in one of two row styles. An outside address shows its name and detailed address;
 * any other shows only its name in the in-company view. Contents are replaced either by update,
 * which adopts the given list, or by setData, which copies its elements into the adapter's own
 * list. clear releases the list and context, and getCount and getItem tolerate the resulting null
 * list.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.conf.ConfAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议的输入地址栏的历史地址列表adapter
 */
public class HistoryAddressAdapter extends BaseAdapter
{

    private List<ConfAddress> addressList;

    private Context mContext;

    /**
     * Row layout id; it must contain the outside and in-company view ids looked up in getView.
     */
    private int mTextViewResourceID = 0;

    public HistoryAddressAdapter(Context context, int textViewResourceId)
    {
        mContext = context;
        mTextViewResourceID = textViewResourceId;

        addressList = new ArrayList<ConfAddress>();
    }

    public void clear()
    {
        if (addressList != null)
        {
            addressList.clear();
            addressList = null;
        }
        mContext = null;
        mTextViewResourceID = 0;
        System.gc();
    }

    @Override
    public int getCount()
    {
        return addressList != null ? addressList.size() : 0;
    }

    public void update(List<ConfAddress> lastRecognized)
    {
        if (addressList != null)
        {
            // The old list is emptied before being replaced. A null argument becomes a fresh empty
            // list; otherwise the caller's list is used directly, so later changes to it show
            // after the next notify.
            addressList.clear();
        }
        addressList = (lastRecognized == null) ? new ArrayList<ConfAddress>(0) : lastRecognized;
        notifyDataSetChanged();
    }

    public void setData(List<ConfAddress> list)
    {
        // Recreates the list after clear, so setData works on a cleared adapter.
        if (addressList == null)
        {
            addressList = new ArrayList<ConfAddress>();
        }

        addressList.clear();
        addressList.addAll((list == null) ? new ArrayList<ConfAddress>(0) : list);
        notifyDataSetChanged();
    }

    public List<ConfAddress> getData()
    {
        return addressList;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;

        if (convertView == null)
        {
            // Inflated without a parent, so the root's layout params from XML are not applied.
            convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);

            viewHolder = new ViewHolder();
            viewHolder.outsideArea = (RelativeLayout) convertView.findViewById(R.id.outside_location_area);

            viewHolder.outsideTitleTV = (TextView) convertView.findViewById(R.id.outside_location_tv);
            viewHolder.outsideContentTV = (TextView) convertView.findViewById(R.id.outside_location_detail_tv);

            viewHolder.incompanyTitleTV = (TextView) convertView.findViewById(R.id.incompany_location_tv);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ConfAddress confAddress = getItem(position);

        // Both branches set each view's visibility because a recycled row may have shown the other
        // style.
        if (confAddress.isOutsideType())
        {
            viewHolder.outsideArea.setVisibility(View.VISIBLE);

            viewHolder.incompanyTitleTV.setVisibility(View.GONE);

            viewHolder.outsideTitleTV.setText(confAddress.name);
            viewHolder.outsideContentTV.setText(confAddress.address);
        }
        else
        {
            viewHolder.outsideArea.setVisibility(View.GONE);

            viewHolder.incompanyTitleTV.setVisibility(View.VISIBLE);
            viewHolder.incompanyTitleTV.setText(confAddress.name);
        }

        return convertView;
    }

    @Override
    public ConfAddress getItem(int position)
    {
        // Out-of-range positions, including any after clear, yield null instead of throwing.
        return (position >= 0 && position < getCount()) ? addressList.get(position) : null;
    }

    public static class ViewHolder
    {
        public RelativeLayout outsideArea;
        public TextView outsideTitleTV;
        public TextView outsideContentTV;

        public TextView incompanyTitleTV;
    }
}
