/*
 * Lists offline files with an icon and two text lines: the name, and the size and time. Image
 * files get a thumbnail from the shared ImageFetcher by their full path; other files, or all files
 * when no fetcher is given, use the icon from getExt. Rows are built once in code as an icon and a
 * vertical pair of texts, and later found again by child index, so getView depends on that child
 * order.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LocalFileData;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;

import java.util.ArrayList;

/**
 * 离线文件列表：图片显示缩略图，其他按扩展名显示图标
 */
public class LocalFileListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<LocalFileData> mList;
    private final ListView mListView;
    private final ImageFetcher mImageFetcher;

    public LocalFileListAdapter(Context context, ArrayList<LocalFileData> list, ListView listView, ImageFetcher fetcher) {
        mContext = context;
        mList = list;
        mListView = listView;
        mImageFetcher = fetcher;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its built children, so only text and image are set below.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
            row.addView(new ImageView(mContext), new LinearLayout.LayoutParams(size, size));
            LinearLayout texts = new LinearLayout(mContext);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, 0, 0);
            texts.addView(new TextView(mContext));
            TextView desc = new TextView(mContext);
            desc.setTextColor(mContext.getResources().getColor(R.color.color_9));
            texts.addView(desc);
            row.addView(texts);
        }
        LocalFileData data = mList.get(position);
        ImageView icon = (ImageView) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(data.getFilename());
        ((TextView) texts.getChildAt(1)).setText(Util.formatFileSize(mContext, data.getFilesize()) + "  "
                + Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd HH:mm", mContext));
        // Both conditions are needed; without a fetcher, images fall back to the extension icon
        // like any other file.
        if (UtilFile.isImageFile(data.getFilename()) && mImageFetcher != null) {
            icon.setTag(0);
            mImageFetcher.loadImage(data.getFullpath(), icon, false);
        } else {
            // Setting a resource here also replaces a thumbnail that a recycled row may still
            // show.
            icon.setImageResource(data.getExt(mContext));
        }
        return row;
    }
}
