/*
 * Lists collect folders as text rows with a left icon, using the focus icon for folders the file
 * is already in. Row position p is matched against favorite type p + 1, so mFavorites holds
 * 1-based types while the name and icon arrays are 0-based. The row count is capped by the shorter
 * of the names and the normal icons.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.library.util.Util;

import java.util.ArrayList;

/**
 * 收藏夹选择列表：文件已在的收藏夹用选中色图标
 */
public class CollectDialogListAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<String> mNames;
    private final int[] mNormalIcons;
    private final int[] mFocusIcons;
    /**
     * 1-based types the file is already in; null becomes an empty array, so isFavorite simply
     * finds nothing.
     */
    private final int[] mFavorites;

    public CollectDialogListAdapter(Context context, ArrayList<String> names, int[] normalIcons, int[] focusIcons,
                                    int[] favorites) {
        mContext = context;
        mNames = names;
        mNormalIcons = normalIcons;
        mFocusIcons = focusIcons;
        mFavorites = favorites == null ? new int[0] : favorites;
    }

    private boolean isFavorite(int type) {
        for (int favorite : mFavorites) {
            if (favorite == type) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        // For example, 4 names and 3 icons gives 3 rows. mFocusIcons is not part of this cap, so
        // it must be at least as long as the result.
        return Math.min(mNames.size(), mNormalIcons.length);
    }

    @Override
    public Object getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(mContext);
            int padding = Util.dip2px(mContext, 12);
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
        }
        row.setText(mNames.get(position));
        // Position 0 checks type 1, so with favorites {2} only the second row shows its focus
        // icon.
        int icon = isFavorite(position + 1) ? mFocusIcons[position] : mNormalIcons[position];
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return row;
    }
}
