/*
 * Binds a contact search result to a row showing the name with the keyword highlighted, the
 * department, the position and the avatar, and it always hides the add button. At bind time the
 * avatar address is looked up in ContacterMgr by user id. When one is found, it is written back
 * into the contact object before the avatar is loaded, so binding also changes the item itself.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

public class ContacterHolder implements SearchHolder<Contacter> {
    public ImageView portraitIV;
    public TextView nameTV;
    public TextView positionTV;
    public TextView depTV;
    public TextView addBtn;
    public ImageView pBar;
    public String keyword;// 搜索关键字
    public boolean isSearchFromMsg;// 是否从消息列表页面进入到搜索页面
    public ImageView statusIV;// 好友状态

    public ContacterHolder(boolean isSearchFromMsg) {
        this.isSearchFromMsg = isSearchFromMsg;
    }

    public View createItemView(Context context) {

        View convertView = LayoutInflater.from(context).inflate(R.layout.addressbook_contacter_search_item, null);
        this.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        this.nameTV = (TextView) convertView.findViewById(R.id.contact_search_item_name_tv);
        this.addBtn = (TextView) convertView.findViewById(R.id.contacter_search_item_isadd);// 添加按钮
        this.positionTV = (TextView) convertView.findViewById(R.id.contact_search_item_position_tv);
        this.depTV = (TextView) convertView.findViewById(R.id.contact_search_item_dep_tv);
        this.pBar = (ImageView) convertView.findViewById(R.id.loadProgressBar);
        this.statusIV = (ImageView) convertView.findViewById(R.id.common_userstate_iv);
        // The status icon is made visible once, when the row is created; setItemValue never
        // changes it.
        this.statusIV.setVisibility(View.VISIBLE);
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Context context, Contacter obj) {
        Contacter contacter = obj;
        TextUtil.setHighlightText(nameTV, contacter.realName, keyword);
        // An empty or null department or position is set as an empty string, so a reused row never
        // keeps text from the previous contact.
        if (!TextUtils.isEmpty(contacter.deptName)) {
            depTV.setText(contacter.deptName);
        } else {
            depTV.setText("");
        }
        if (!TextUtils.isEmpty(contacter.position)) {
            positionTV.setText(contacter.position);
        } else {
            positionTV.setText("");
        }
        // A non-empty address from the manager replaces contacter.avatarUrl; otherwise the item's
        // own URL is kept and loaded.
        String url = ContacterMgr.getInstance().getAvatar(contacter.userID);
        if (!TextUtils.isEmpty(url)) {
            contacter.avatarUrl = url;
        }
        AvatarUtil.setContacterAvatar(portraitIV, null, contacter.avatarUrl);
        addBtn.setVisibility(View.GONE);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void setItemListener(Contacter obj) {
    }
}
