/*
 * Searches the device phone book locally only. searchLocal asks PhoneBookMgr for fuzzy matches of
 * the keyword and wraps the list in a ReturnMessage with error code 0. The server path returns a
 * ReturnMessage built with -1 and is reported unavailable. A tapped PhoneContacter is either
 * handed back to the calling activity when this source was built in select mode, or shown in
 * PhoneBookDetailActivity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.activity.contact.PhoneBookDetailActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.List;

/**
 * This class is search from phone book
 * 
 */
public class SearchFromPhoneBook extends SearchFrom {

    /**
     * Set only by the one-argument constructor; the default false means browse mode, which opens
     * the detail screen.
     */
    private boolean isSelect;

    public SearchFromPhoneBook(){
        super(8,new SearchScope(SearchScopeType.SEARCH_SCOPE_PHONEBOOK));
    }
    
    public SearchFromPhoneBook(boolean isSelect) {
        this();
        this.isSelect = isSelect;
    }

    /**
     * 点击列表第条件
     *
     * @param context
     * @param item
     */
    @Override
    public void onItemClick(Activity context,Object item) {
        if (item != null) {
            // Any non-null item is cast without a type check, so this source's results must be
            // PhoneContacter objects.
            PhoneContacter phoneObj = (PhoneContacter) item;

            if (isSelect) {
                Intent intent = new Intent();
                intent.putExtra("extra_data", phoneObj);
                // Select mode returns the contact under extra_data as RESULT_OK and closes the
                // search screen.
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();

            } else {
                Intent intent = new Intent(context, PhoneBookDetailActivity.class);
                intent.putExtra("extra_phone_details", phoneObj);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 模糊搜索本地通讯录
     * @param keyword
     * @return
     */
    @Override
    public ReturnMessage searchLocal(String keyword) {
        ReturnMessage rm = new ReturnMessage();
        List<PhoneContacter> result = PhoneBookMgr.getInstance()
                .searchPhoneDataIndistinct(keyword);
        rm.body = result;
        // Error code 0 is set unconditionally, even when the match list is empty.
        rm.errorCode = 0;
        return rm;
    }   

    @Override
    public ReturnMessage searchServer(String keyword,int pageNum,int pageSize) {
        return new ReturnMessage(-1);
    }

    @Override
    public boolean canSearchLocal() {
        return true;
    }

    @Override
    public boolean canSearchServer() {
        return false;
    }
}
