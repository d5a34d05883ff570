/*
 * Row view for a local phone contact in search results. Each row shows an avatar, the name with
 * the keyword highlighted, and one phone number. createItemView inflates the row and looks up its
 * views once. setItemValue and setDeleteClickListener use those references, so they must run after
 * it. setDeleteClickListener is optional and shows a delete area in place of the spacer.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.contact.PhoneContacter;

/**
 * 通讯录列表中本地手机联系人
 */
public class PhoneBookHolder implements SearchHolder<PhoneContacter>
{
    private static String TAG = "PhoneBookHolder";
    
    private RelativeLayout groupTagLayout;
    
    private CircleImageView portraitImg; // 联系人头像
    
    private TextView colorfulTv;
    
    private TextView nameTv; // 联系人姓名
    
    private TextView contentTV;
    
    public View delete;
    
    public View space;
    
    private String keyword;
    
    @Override
    public View createItemView(Context context)
    {
        View convertView = LayoutInflater.from(context).inflate(R.layout.addressbook_phone_contacter_item, null);
        groupTagLayout = (RelativeLayout)convertView.findViewById(R.id.tag_item_layout);
        portraitImg = (CircleImageView)convertView.findViewById(R.id.common_portrait_iv);
        nameTv = (TextView)convertView.findViewById(R.id.contacter_name_tv);
        colorfulTv = (TextView)convertView.findViewById(R.id.colorful_show_text);
        contentTV = (TextView)convertView.findViewById(R.id.phone_item_content_tv);
        // The content line is forced visible and the group tag header hidden for every row built
        // here.
        contentTV.setVisibility(View.VISIBLE);
        groupTagLayout.setVisibility(View.GONE);
        delete = convertView.findViewById(R.id.contacter_delete_btn_area);
        space = convertView.findViewById(R.id.space);
        return convertView;
    }
    
    @Override
    public void setItemValue(Context context, PhoneContacter obj)
    {
        // 头像
        if (!TextUtils.isEmpty(obj.getPhotoId()) && obj.getPhotoBmp() != null)
        {
            // A photo is used only when the contact has both a photo ID and a loaded bitmap. In
            // that case the text avatar is hidden.
            colorfulTv.setVisibility(View.GONE);
            portraitImg.setImageBitmap(obj.getPhotoBmp());
        }
        else
        {
            // Otherwise a text avatar shows the truncated display name over a color derived from
            // the pinyin. When the contact has no pinyin, it is converted from the display name.
            colorfulTv.setVisibility(View.VISIBLE);
            /* 显示彩色头像 */
            String headText = AvatarUtil.truncateHeadName(obj.getDisplayName());
            colorfulTv.setText(headText);
            String pinyin = obj.getPinyin();
            if (TextUtils.isEmpty(pinyin))
            {
                pinyin = StringUtil.chinese2py(obj.getDisplayName(), false);
            }
            Drawable headDrawable = new ColorDrawable(AvatarUtil.randomPortraitColor(pinyin));
            portraitImg.setImageDrawable(headDrawable);
        }
        
        TextUtil.setHighlightText(nameTv, obj.getDisplayName(), keyword);
        
        // The number shown is chosen in order: the matched search number, else the
        // all-mobile-number string, else, only when that is empty, the meeting phone number.
        String searchNumber;
        if (obj.getSearchNumber() != null)
        {
            searchNumber = obj.getSearchNumber();
        }
        else
        {
            searchNumber = obj.getAllMobileNumberStr();
        }
        // 电话号码为空的情况下才去搜索会议号码
        if (TextUtils.isEmpty(searchNumber))
        {
            searchNumber = obj.getMeetingPhoneNum();
        }
        TextUtil.setHighlightText(contentTV, searchNumber, keyword);
    }
    
    @Override
    public void setItemListener(PhoneContacter obj)
    {
        
    }
    
    @Override
    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }
    
    public void setDeleteClickListener(View.OnClickListener listener)
    {
        // Shows the delete area and hides the spacer. Both views are looked up in createItemView,
        // so that must run first.
        delete.setOnClickListener(listener);
        delete.setVisibility(View.VISIBLE);
        space.setVisibility(View.GONE);
    }
}
