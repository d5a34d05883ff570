/*
 * A local-only country-code picker with id 9. searchLocal queries the device database and wraps
 * the list in a success ReturnMessage. A click returns the chosen CountryCode under
 * "extra_country_code" with RESULT_OK and finishes the activity, and any other item is only
 * logged. The code given at construction is kept for getSelectedCountryCode and is not used by the
 * search.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DeviceDBHelper;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.CountryCode;

import java.util.List;

public class SearchFromCountryCode extends SearchFrom {
    private static final String TAG = "SearchFromPhoneCall";
    private static final int SEARCH_COUNTRYCODE_PAGE_COUNT = 15;
    /**
     * Integer.MAX_VALUE, so getMultiAdapterMaxCount sets no practical cap for this source.
     */
    private static final int SEARCH_COUNTRYCODE_MAX_COUNT = Integer.MAX_VALUE;
    private static final long serialVersionUID = -8315604991530482578L;
    private CountryCode selectedCountryCode;

    public SearchFromCountryCode(CountryCode countryCode) {
        super(9, new SearchScope(SearchScopeType.SEARCH_SCOPE_COUNTRYCODE));
        selectedCountryCode = countryCode;
    }

    @Override
    public boolean canSearchLocal() {
        return true;
    }

    @Override
    public boolean canSearchServer() {
        return false;
    }

    @Override
    public boolean canShowHeaderView() {
        return false;
    }

    @Override
    public boolean isSupportMultiAdapter() {
        return false;
    }

    @Override
    public int getMultiAdapterMaxCount(SearchScopeType type) {
        return SEARCH_COUNTRYCODE_MAX_COUNT;
    }

    @Override
    public ReturnMessage searchLocal(String keywords) {
        List<CountryCode> countryCodeList = DeviceDBHelper.getInstance(MyApplication.getInstance())
                .searchCountryCode(keywords, 0, 0);
        // Success code 0, with the device list as the body; an empty list still counts as success.
        return new ReturnMessage(0, null, countryCodeList);
    }

    @Override
    public ReturnMessage searchServer(String keywords, int pageIndex, int pageSize) {
        return new ReturnMessage(-1);
    }

    @Override
    public void onItemClick(Activity context, Object item) {
        if (item instanceof CountryCode) {
            Intent intent = new Intent();
            intent.putExtra("extra_country_code", (CountryCode) item);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        } else {
            // Items that are not a CountryCode leave the activity open and only log a warning.
            LogUtil.w(TAG, "onItemClick->invalid item type: %s", item);
        }
    }

    @Override
    public int getPageSize() {
        // Fifteen per page instead of the base class's twelve.
        return SEARCH_COUNTRYCODE_PAGE_COUNT;
    }

    @Override
    protected ReturnMessage handleResult(ReturnMessage rm) {
        // 搜索单一类型的 才回调其父类
        return scope.isSearchSingleItem() ? super.handleResult(rm) : rm;
    }

    public CountryCode getSelectedCountryCode() {
        return selectedCountryCode;
    }
}
