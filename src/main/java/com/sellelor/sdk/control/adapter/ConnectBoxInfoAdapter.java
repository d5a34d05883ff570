/*
 * Dropdown adapter for previously connected box ids, used to offer suggestions as the user types.
 * It keeps the full history list and a shown list. The shown list starts as the first maxCount
 * entries and is replaced by each filter pass, which matches box ids by substring, ignoring case,
 * and caps the result again. Picking a suggestion reports the chosen entry to the click listener
 * and returns its box id as the text to fill in.
 */
package com.sellelor.sdk.control.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.bean.ConnectBoxInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入盒子ID时的历史记录下拉列表,按输入内容过滤,最多显示maxCount条
 */
public class ConnectBoxInfoAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    private int mMaxCount;
    /**
     * The given list is kept by reference, not copied, so changes the caller makes to it show up
     * on the next filter or setmItems call.
     */
    private List<ConnectBoxInfo> mAllItems;
    private List<ConnectBoxInfo> mItems = new ArrayList<>();
    private OnItemClickListener mClickListener;
    private Filter mFilter;

    public interface OnItemClickListener {
        void onItemClicked(ConnectBoxInfo dataBean);
    }

    public ConnectBoxInfoAdapter(Context context, int maxCount, List<ConnectBoxInfo> items) {
        mContext = context;
        mMaxCount = maxCount;
        // A null list becomes an empty one, so limiting and filtering never meet null.
        mAllItems = items != null ? items : new ArrayList<ConnectBoxInfo>();
        setmItems();
    }

    public void setClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * 显示全部历史记录
     */
    public void setmItems() {
        mItems = limit(mAllItems);
        notifyDataSetChanged();
    }

    /**
     * Keeps the first mMaxCount entries in order. For example, 5 entries with a max of 3 give the
     * first 3, and a max of 0 or less gives an empty list.
     */
    private List<ConnectBoxInfo> limit(List<ConnectBoxInfo> items) {
        List<ConnectBoxInfo> result = new ArrayList<>();
        for (ConnectBoxInfo info : items) {
            if (result.size() >= mMaxCount) {
                break;
            }
            result.add(info);
        }
        return result;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ConnectBoxInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever filtering changes the shown list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gsdk_control_item_connect_box, parent, false);
        }
        ConnectBoxInfo info = getItem(position);
        ((TextView) convertView.findViewById(R.id.connect_box_id)).setText(info.getBoxID());
        ((TextView) convertView.findViewById(R.id.connect_box_nick_name)).setText(info.getNickName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<ConnectBoxInfo> list = new ArrayList<>();
                    // Both sides are uppercased, so the match ignores case: typing "ab" matches an
                    // id like "xAB1". A null or empty constraint matches every entry whose id is
                    // non-null.
                    String text = constraint == null ? "" : constraint.toString().toUpperCase();
                    for (ConnectBoxInfo info : mAllItems) {
                        if (info.getBoxID() != null && info.getBoxID().toUpperCase().contains(text)) {
                            list.add(info);
                        }
                    }
                    FilterResults results = new FilterResults();
                    // The cap is applied after matching, so the first maxCount matches in history
                    // order are kept.
                    results.values = limit(list);
                    results.count = ((List<?>) results.values).size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filter runs performFiltering on a worker thread and publishResults on the UI
                    // thread, so mItems is only swapped here.
                    mItems = (List<ConnectBoxInfo>) results.values;
                    notifyDataSetChanged();
                }

                /**
                 * 选中下拉项时填入盒子ID
                 */
                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    ConnectBoxInfo info = (ConnectBoxInfo) resultValue;
                    // The listener fires from this conversion because it is what runs when a
                    // suggestion is chosen.
                    if (mClickListener != null) {
                        mClickListener.onItemClicked(info);
                    }
                    return info.getBoxID();
                }
            };
        }
        return mFilter;
    }
}
