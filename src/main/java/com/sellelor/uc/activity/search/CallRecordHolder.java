/*
 * Binds a call-history search result to a row. The avatar comes from the user id when the record
 * belongs to an address-book user, and from id 0 otherwise. The name is highlighted with the
 * keyword. The number line shows only for records that are neither unknown-number nor PBX-number
 * records. createItemView keeps the views that setItemValue later writes, and setKeyword must come
 * first for the highlight to apply.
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
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.PBXCallUtil;

public class CallRecordHolder implements SearchHolder<CallRecord> {
    private static final String TAG = "CallRecordHolder";

    public View avatarArea;
    public ImageView avatarIV;
    public TextView titleTV;
    public TextView contentTV;

    public String keyword;// 搜索关键字

    public View createItemView(Context mContext) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.search_call_record_item, null);
        this.avatarArea = convertView.findViewById(R.id.common_avatar_area);
        this.avatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
        this.titleTV = (TextView) convertView.findViewById(R.id.search_item_title_tv);
        this.contentTV = (TextView) convertView.findViewById(R.id.search_item_content_tv);
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Context context, CallRecord record) {
        // Only address-book records have a user id to look up; every other record gets the avatar
        // for id 0.
        if (record.isUCAddrRecord()) {
            AvatarUtil.setContacterAvatar(avatarIV, record.userId);
        } else {
            AvatarUtil.setContacterAvatar(avatarIV, 0);
        }

        TextUtil.setHighlightText(titleTV, record.userName, keyword);
        // Each branch sets the number line's visibility, so a reused row never keeps the number of
        // an earlier record.
        if (record.isUnknownNumberRecord()) {
            contentTV.setVisibility(View.GONE);
        } else {
            if (PBXCallUtil.isPBXNumber(record.phoneNumber)) {
                contentTV.setVisibility(View.GONE);
            } else {
                TextUtil.setHighlightText(contentTV, record.phoneNumber, keyword);
                contentTV.setVisibility(View.VISIBLE);
            }
        }
        // Called on every bind, so the title's local-address decoration follows this record's flag
        // rather than the previous record's.
        PBXCallUtil.updateLocalDrawable(titleTV, record.isLocalAddrRecord());
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void setItemListener(CallRecord obj) {

    }

}
