/*
 * Lists folder contents for choosing a target folder, with an optional ".." header row and, when
 * mSelectFile is set, selectable files. Rows are built in code and recycled, so getView resets the
 * id, icon, text, enabled state, alpha and highlight on every bind. A row's tag holds its position
 * and its id tells the listener what was clicked: folder_item_ll for the header and folders, NO_ID
 * for files. Every row click goes through onClick to the one FileListItemListener.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 选择目标文件夹时的列表：文件夹可进入；选择文件时文件也可选
 */
public class FolderListAdapter extends BaseAdapter implements View.OnClickListener {

    public interface FileListItemListener {
        void onItemClick(FolderListAdapter adapter, View v, int pos);
    }

    private final Context mContext;
    private ArrayList<FileData> mList;
    private final FileListItemListener mListener;
    private final boolean mSelectFile;
    private String mHighlightPath;

    public FolderListAdapter(Context context, ArrayList<FileData> list, FileListItemListener listener, boolean selectFile) {
        mContext = context;
        mList = list == null ? new ArrayList<FileData>() : list;
        mListener = listener;
        mSelectFile = selectFile;
    }

    /**
     * Unlike clearList, this does not refresh; call notifyDataSetChanged after setting a list.
     */
    public void setList(ArrayList<FileData> list) {
        mList = list == null ? new ArrayList<FileData>() : list;
    }

    public void clearList() {
        mList = new ArrayList<FileData>();
        notifyDataSetChanged();
    }

    /**
     * Rows whose full path equals this value get the selected background, and null or empty turns
     * highlighting off; a refresh is needed to show the change.
     */
    public void setHighlightItemString(String fullPath) {
        mHighlightPath = fullPath;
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
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            ImageView icon = new ImageView(mContext);
            int size = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(mContext);
            name.setPadding(padding, 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(this);
        }
        FileData data = mList.get(position);
        // 文件行不用 folder_item_ll，点击即按选中文件处理
        row.setId(data.isHeader() || data.getDir() == 1 ? R.id.folder_item_ll : View.NO_ID);
        ImageView icon = (ImageView) row.getChildAt(0);
        TextView name = (TextView) row.getChildAt(1);
        if (data.isHeader()) {
            icon.setImageResource(R.drawable.ic_back);
            name.setText("..");
        } else {
            icon.setImageResource(data.getExt(mContext));
            name.setText(data.getFilename());
        }
        // When files are not selectable, file rows are disabled and drawn at half alpha, and a
        // disabled view does not deliver its clicks.
        boolean enabled = data.isHeader() || data.getDir() == 1 || mSelectFile;
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : 0.5f);
        row.setBackgroundResource(!TextUtils.isEmpty(mHighlightPath) && mHighlightPath.equals(data.getFullpath())
                ? R.color.list_item_selected : android.R.color.transparent);
        // onClick reads this tag back as the position; it is reset on every bind so a recycled row
        // reports its new position.
        row.setTag(position);
        return row;
    }

    @Override
    public void onClick(View v) {
        // With no listener, row clicks are ignored.
        if (mListener != null) {
            mListener.onItemClick(this, v, (Integer) v.getTag());
        }
    }
}
