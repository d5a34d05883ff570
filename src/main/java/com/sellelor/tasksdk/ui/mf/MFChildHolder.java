/*
 * Builds an item view from the child list layout and paints its first child with the expanded-item
 * background colour. It binds the holder fields through initViewHolder and stores this holder as
 * the view's tag for later reuse.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellelor.tasksdk.R;

public class MFChildHolder extends MFViewHolder {

    @Override
    public View createItemView(Context context) {
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ts_mf_child_list_item, null, false);
        ViewGroup convertView = (ViewGroup) itemView.getChildAt(0);
        convertView.setBackgroundColor(context.getResources().getColor(R.color.ts_mf_item_expand_bg));

        initViewHolder(itemView);
        itemView.setTag(this);
        return itemView;
    }

}
