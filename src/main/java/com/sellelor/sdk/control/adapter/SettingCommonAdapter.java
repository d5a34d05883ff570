/*
 * Single-choice settings list. Each row shows a bean's title, and the row whose bean id equals the
 * selected id shows a check mark.
 */
package com.sellelor.sdk.control.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.bean.Setting.SettingCommonBean;

import java.util.List;

/**
 * 设置页单选列表,选中项显示勾选图标
 */
public class SettingCommonAdapter extends BaseAdapter {
    private Context mContext;
    private List<SettingCommonBean> mItems;
    /**
     * A value of -1 means nothing is checked, unless some bean uses -1 as its id.
     */
    private int mSelectedID = -1;

    public SettingCommonAdapter(Context context, List<SettingCommonBean> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * This only stores the id. Rows change only when the list is next bound or notified.
     */
    public void setSelectedID(int selectedID) {
        mSelectedID = selectedID;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public SettingCommonBean getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the bean ids rather than positions, so a clicked row's id can be compared
        // directly with the selected id.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gsdk_control_item_setting_common, parent, false);
        }
        SettingCommonBean item = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.setting_item_title);
        ImageView check = (ImageView) convertView.findViewById(R.id.setting_item_check);
        title.setText(item.title);
        // INVISIBLE rather than GONE keeps the check mark's space, so titles line up whether or
        // not a row is checked.
        check.setVisibility(item.id == mSelectedID ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
