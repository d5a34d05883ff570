/*
 * Binds a tag-value search result to a row. It shows the value with the keyword highlighted and an
 * icon chosen by the parent tag's code name: one icon for position tags, another for region tags.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.contact.HighLevelTag;

public class HighLevelTagHolder implements SearchHolder<HighLevelTag.Value> {
    public TextView title;
    private ImageView iv;
    private String keyword;

    @Override
    public View createItemView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_search_org_item, null);
        this.title = (TextView) convertView.findViewById(R.id.title);
        this.iv = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void setItemValue(Context context, HighLevelTag.Value value) {
        // With a null value, a null parent or a code name other than the two checked, the icon
        // view is not touched and keeps whatever image it already had.
        if (value != null) {
            TextUtil.setHighlightText(title, value.value, keyword);
            if (value.parent != null) {
                // Putting the constant first keeps a null code_name from throwing.
                if ("tag_u_g_position".equals(value.parent.code_name)) {
                    iv.setImageResource(R.drawable.uc_position_tag_icon);
                } else if ("tag_u_g_region".equals(value.parent.code_name)) {
                    iv.setImageResource(R.drawable.uc_region_tag_icon);
                }

            }
        }
    }

    @Override
    public void setItemListener(HighLevelTag.Value obj) {

    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
