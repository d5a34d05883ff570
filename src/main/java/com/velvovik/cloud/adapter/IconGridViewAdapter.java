/*
 * Shows library icon URLs in a grid of 64dp square cells loaded by Picasso, with a placeholder
 * until each image arrives. One position at a time can be marked through setSelection and gets the
 * selected background; the default of -1 marks none.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvovik.cloud.R;
import com.velvovik.library.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * 库图标的网格，选中的图标加底色
 */
public class IconGridViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mUrls;
    private int mSelection = -1;

    public IconGridViewAdapter(Context context, ArrayList<String> urls) {
        mContext = context;
        mUrls = urls;
    }

    /**
     * Only stores the position; call notifyDataSetChanged so the grid redraws the backgrounds.
     */
    public void setSelection(int position) {
        mSelection = position;
    }

    @Override
    public int getCount() {
        return mUrls.size();
    }

    @Override
    public Object getItem(int position) {
        return mUrls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            int size = Util.dip2px(mContext, 64);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            int padding = Util.dip2px(mContext, 6);
            imageView.setPadding(padding, padding, padding, padding);
        }
        imageView.setBackgroundResource(position == mSelection ? R.color.list_item_selected : android.R.color.transparent);
        // Loading into a recycled cell replaces Picasso's earlier request for that ImageView, so
        // an image for the cell's old position does not land here.
        Picasso.with(mContext).load(mUrls.get(position)).placeholder(R.drawable.ic_cloud_default).into(imageView);
        return imageView;
    }
}
