/*
 * Grid adapter over its own list of AppInfo entries. Local entries show an image resource and a
 * text resource, server entries load a logo from logoUrl and show their name, and every cell
 * passes its event counts to MsgHolder. The list can be replaced with a copy or changed in place
 * through getData and the add and remove methods. None of these mutators calls
 * notifyDataSetChanged, so callers refresh the grid afterwards.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.settings.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用中心的应用宫格：本地应用用资源图标和名称，服务器应用用logo地址和名称，并显示应用消息数
 */
public class AppListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int resource;
    private List<AppInfo> data = new ArrayList<AppInfo>();

    public AppListAdapter(Context context, int resource) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
    }

    /**
     * 当前显示的应用列表（可直接增删后刷新）
     */
    public List<AppInfo> getData() {
        return data;
    }

    /**
     * Stores a copy of the list, so later changes to the caller's list do not reach the grid; null
     * gives an empty grid.
     */
    public void setData(List<AppInfo> list) {
        data = new ArrayList<AppInfo>();
        if (list != null) {
            data.addAll(list);
        }
    }

    /**
     * A null entry is skipped; the list overload skips only a null list, not null elements inside
     * it.
     */
    public void addData(AppInfo info) {
        if (info != null) {
            data.add(info);
        }
    }

    public void addData(List<AppInfo> list) {
        if (list != null) {
            data.addAll(list);
        }
    }

    /**
     * Removes the first entry that is equal by equals; if no entry matches, the list is unchanged.
     */
    public void removeData(AppInfo info) {
        data.remove(info);
    }

    /**
     * Searches only server entries, because local entries are skipped before appId is compared;
     * returns the first match or null.
     */
    public AppInfo getItemByAppId(int appId) {
        for (AppInfo info : data) {
            if (!info.isLocal && info.appId == appId) {
                return info;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public AppInfo getItem(int position) {
        // A position out of range throws IndexOutOfBoundsException from List.get.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.iconIV = (ImageView) convertView.findViewById(R.id.app_item_icon_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.app_item_name_tv);
            holder.countTV = (TextView) convertView.findViewById(R.id.app_item_count_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppInfo info = getItem(position);
        if (info.isLocal) {
            holder.iconIV.setImageResource(info.imgId);
            holder.nameTV.setText(info.txtId);
        } else {
            AvatarUtil.setAppAvatar(holder.iconIV, info.logoUrl);
            holder.nameTV.setText(info.name);
        }
        // eventCount and displayCount are both passed on; MsgHolder decides how they appear in
        // countTV.
        MsgHolder.setContentForNewNumTV(holder.countTV, info.eventCount, info.displayCount);
        return convertView;
    }

    private static class ViewHolder {
        ImageView iconIV;
        TextView nameTV;
        TextView countTV;
    }
}
