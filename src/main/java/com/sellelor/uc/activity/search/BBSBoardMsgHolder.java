/*
 * Binds a board search result to a list row. createItemView inflates the row, keeps its avatar,
 * name and type views in fields and tags the row with this holder. setItemValue then fills those
 * kept views for one board, highlighting the keyword stored earlier by setKeyword.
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
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;

public class BBSBoardMsgHolder implements SearchHolder<BBSBoardMsg> {
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvType;
    private String keyword;

    @Override
    public View createItemView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_ibroadcast_item, null);
        this.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        this.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        this.tvType = (TextView) convertView.findViewById(R.id.tv_type);
        // Tagging the row with its holder lets a caller reuse the row together with its looked-up
        // views instead of finding them again.
        convertView.setTag(this);
        return convertView;
    }

    @Override
    public void setItemValue(Context context, BBSBoardMsg item) {
        // A null item leaves every view unchanged, so a reused row keeps what it showed before.
        if (item != null) {
            TextUtil.setHighlightText(tvName, item.boardName, keyword);
            AvatarUtil.setContacterAvatar(ivAvatar, null, item.avatar);
            // The same row layout serves post results too; the type label is hidden for boards.
            tvType.setVisibility(View.GONE);
        }
    }

    @Override
    public void setItemListener(BBSBoardMsg obj) {
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
