package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.settings.CountryCode;

import java.util.List;

/**
 * 国家码列表，选中的国家码打勾
 */
public class CountryCodeAdapter extends ArrayAdapter<CountryCode> {

    private LayoutInflater inflater;
    private List<CountryCode> codeList;
    private CountryCode selectedCountryCode;
    private boolean isChinese;

    public CountryCodeAdapter(Context context, List<CountryCode> codeList) {
        super(context, 0, codeList);
        this.codeList = codeList;
        inflater = LayoutInflater.from(context);
        // 系统语言类型（1=中文）
        isChinese = DeviceUtil.getOsLangugeType() == 1;
    }

    public CountryCode getSelectedCountryCode() {
        return selectedCountryCode;
    }

    public void setSelectedCountryCode(CountryCode selectedCountryCode) {
        this.selectedCountryCode = selectedCountryCode;
    }

    /**
     * 按国家码（如“+86”）查找，找不到返回null
     */
    public CountryCode getCountryCode(String code) {
        if (code == null || codeList == null) {
            return null;
        }
        for (CountryCode countryCode : codeList) {
            if (code.equals(countryCode.countryCode)) {
                return countryCode;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.setting_countrycode_item, parent, false);
            holder = new ViewHolder();
            holder.checkBtn = (ImageView) convertView.findViewById(R.id.settings_country_check_btn);
            holder.countryNameTV = (TextView) convertView.findViewById(R.id.settings_country_name_tv);
            holder.codeTV = (TextView) convertView.findViewById(R.id.settings_country_code_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CountryCode countryCode = getItem(position);
        holder.countryNameTV.setText(isChinese ? countryCode.countryCHName : countryCode.countryENName);
        holder.codeTV.setText(countryCode.countryCode);
        holder.checkBtn.setVisibility(countryCode.equals(selectedCountryCode) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        ImageView checkBtn;
        TextView countryNameTV;
        TextView codeTV;
    }
}
