/*
 * Binds a post search result to the row layout the board holder also uses. It shows the post title
 * with the search keyword highlighted, the avatar and, in the content line, the name of the board
 * the post belongs to. createItemView must run before setItemValue, because setItemValue writes
 * into the views it keeps. setKeyword should come before binding so the highlight uses the current
 * keyword.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.appcenter.BBSContent;

public class BBSContentHolder implements SearchHolder<BBSContent> {
    private TextView tvName;
    private ImageView ivAvatar;
    private TextView tvContent;
    private TextView tvType;
    private String keyword;

    @Override
    public View createItemView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_ibroadcast_item, null);
        this.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        this.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        this.tvType = (TextView) convertView.findViewById(R.id.tv_type);
        this.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void setItemValue(Context context, BBSContent item) {
        if (item != null) {
            TextUtil.setHighlightText(tvName, item.title, keyword);
            AvatarUtil.setContacterAvatar(ivAvatar, null, item.avatar);
            tvContent.setText(item.boardName);
            // Made visible explicitly so the board name shows whatever visibility the content view
            // had in the layout or after an earlier bind.
            tvContent.setVisibility(View.VISIBLE);
            tvType.setVisibility(View.GONE);
        }
    }

    @Override
    public void setItemListener(BBSContent obj) {
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;

    }
}
