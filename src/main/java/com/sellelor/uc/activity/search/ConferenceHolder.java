/*
 * Binds a conference search result to a row. A logo string built from the conference lets
 * AvatarUtil arrange the avatar, phone icon, date and title views. The title is then replaced with
 * the conference name, highlighted with the keyword, and a description line gives the start time
 * and the host. The views come from createItemView and must exist before setItemValue runs.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.conf.Conference;

import java.util.Date;

public class ConferenceHolder implements SearchHolder<Conference> {
    private static final String TAG = "ConferenceHolder";
    private String keyWord;

    public RelativeLayout confMsgLogoArea;
    public ImageView confAvatarIV;
    public ImageView confPhoneIV;
    public TextView confStartDateTV;
    public TextView confTitleTV;

    public TextView contentTV;

    public boolean isSearchFromMsg;

    public ConferenceHolder(boolean isSearchFromMsg) {
        this.isSearchFromMsg = isSearchFromMsg;
    }

    public View createItemView(Context mContext) {

        View convertView = LayoutInflater.from(mContext).inflate(R.layout.message_search_conference_item, null);
        this.confMsgLogoArea = (RelativeLayout) convertView.findViewById(R.id.conf_msg_logo_area);
        this.confAvatarIV = (ImageView) convertView.findViewById(R.id.conf_avatar_iv);
        this.confPhoneIV = (ImageView) convertView.findViewById(R.id.conf_avatar_phone_iv);
        this.confStartDateTV = (TextView) convertView.findViewById(R.id.conf_start_date_tv);
        this.confTitleTV = (TextView) convertView.findViewById(R.id.conf_title_tv);
        this.contentTV = (TextView) convertView.findViewById(R.id.conf_content_tv);
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Context context, Conference conference) {
        if (conference != null) {
            String logo = AvatarUtil.buildConfMsgAvatar(conference);
            // showConfMsgIcon is also handed the title view, so the highlighted name is written
            // after it and replaces whatever that call put there.
            AvatarUtil.showConfMsgIcon(logo, confAvatarIV, confPhoneIV, confStartDateTV, confTitleTV);
            TextUtil.setHighlightText(confTitleTV, conference.confName, keyWord);
            // Multiplying by 1000L does the arithmetic in long and turns seconds into the
            // milliseconds Date expects. For example, 1,700,000,000 seconds becomes
            // 1,700,000,000,000 ms without int overflow.
            String stTime = DateUtil.formatDate(new Date(conference.startTime * 1000L), 3);
            // The format string takes the formatted start time as its first argument and the host
            // name as its second.
            String desc = String.format(context.getString(R.string.search_conf_msg_desc), stTime, conference.hosterName);
            contentTV.setText(desc);
        } else {
            // A null conference leaves the row untouched and only logs a warning.
            LogUtil.w(TAG, "setItemValue->conference is null");
        }
    }

    public void setKeyword(String keyword) {
        this.keyWord = keyword;
    }

    @Override
    public void setItemListener(Conference obj) {
    }
}
