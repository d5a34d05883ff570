/*
 * Binds a country-code search result to a row. The dialing code and the country name are both
 * highlighted with the search keyword. The name is in Chinese or English depending on the system
 * language, and a check mark marks the entry equal to the one already selected. The selected entry
 * is taken from the SearchFrom given to the constructor, which must be a SearchFromCountryCode or
 * the cast throws.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.settings.CountryCode;

public class CountryCodeHolder implements SearchHolder<CountryCode> {
    private static final String TAG = "CountryCodeHolder";

    public TextView countryNameTV;
    public TextView codeTV;
    public ImageView checkBtn;// 选择按钮
    public CountryCode selectedCountryCode;// 当前选中的国家类型

    public String keyword;// 搜索关键字
    /**
     * Read once when the holder is created, so a later change of system language only affects
     * holders created afterwards.
     */
    public int languageType = DeviceUtil.getOsLangugeType();// 系统语言类型（1=中文）

    public CountryCodeHolder(SearchFrom searchFrom) {
        SearchFromCountryCode searchFromCountryCode = (SearchFromCountryCode) searchFrom;
        selectedCountryCode = searchFromCountryCode.getSelectedCountryCode();
    }

    public View createItemView(Context mContext) {

        View convertView = LayoutInflater.from(mContext).inflate(R.layout.setting_countrycode_item, null);
        this.checkBtn = (ImageView) convertView.findViewById(R.id.settings_country_check_btn);
        this.countryNameTV = (TextView) convertView.findViewById(R.id.settings_country_name_tv);
        this.codeTV = (TextView) convertView.findViewById(R.id.settings_country_code_tv);
        convertView.setTag(this);
        return convertView;
    }

    public void setItemValue(Context context, CountryCode countryCode) {
        TextUtil.setHighlightText(codeTV, countryCode.countryCode, keyword);
        String countryName;
        if (languageType == 1) {
            countryName = countryCode.countryCHName;
        } else {
            countryName = countryCode.countryENName;
        }
        TextUtil.setHighlightText(countryNameTV, countryName, keyword);
        // INVISIBLE keeps the check mark's space, so selected and unselected rows keep the same
        // layout width.
        if (countryCode.equals(selectedCountryCode)) {
            checkBtn.setVisibility(View.VISIBLE);
        } else {
            checkBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void setItemListener(CountryCode obj) {
    }
}
