/*
 * Looks up organization contacts by server search alone. It sends the keyword with a
 * SEARCH_SCOPE_ORGANIZATION scope and page values to UCClient, then runs the reply through
 * handleResult. The local path answers with a fixed ReturnMessage and is reported as unsupported.
 * A Contacter result, when tapped, opens the matching contact card.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.rest.UCClient;

/**
 * This class is search from org contacts
 * 
 */
public class SearchFromOrganization extends SearchFrom{

    private static final long serialVersionUID = -2381160492967296327L;
    public SearchFromOrganization(){
        super(3,new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION));
    }
    
    /**
     * 点击列表第条件
     *
     * @param context
     * @param item
     */
    @Override
    public void onItemClick(Activity context,Object item) {
        // Taps on anything other than a Contacter are ignored.
        if (item instanceof Contacter) {
            Contacter contacter = (Contacter) item;
            IntentUtil.showContacterCard(context, contacter.userID, contacter.cardVersion);
        }
    }

    @Override
    public ReturnMessage searchLocal(String keyword) {
        return new ReturnMessage(158);
    }

    @Override
    public ReturnMessage searchServer(String keyword,int pageNum,int pageSize) {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, pageNum, pageSize);
        return handleResult(rm);
    }

    @Override
    public boolean canSearchLocal() {
        return false;
    }

    @Override
    public boolean canSearchServer() {
        return true;
    }
}
