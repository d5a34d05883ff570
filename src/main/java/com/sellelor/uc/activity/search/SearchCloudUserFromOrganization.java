/*
 * A search source that queries cloud users on the server and never searches locally. The
 * constructor fixes its numeric kind and a cloud-user scope. searchServer sends the keyword with
 * that scope and paging, then passes the reply through handleResult. Choosing a contact returns it
 * to the calling screen as a one-item list and closes the activity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.List;

public class SearchCloudUserFromOrganization extends SearchFrom
{
    private static final long serialVersionUID = -2381160492967296327L;
    
    public SearchCloudUserFromOrganization()
    {
        super(14, new SearchScope(SearchScopeType.SEARCH_SCOPE_CLOUD_USER));
    }
    
    @Override
    public void onItemClick(Activity activity, Object result)
    {
        // Non-contact results are ignored and the activity stays open.
        if (result instanceof Contacter)
        {
            Contacter contacter = (Contacter)result;
            List<Contacter> contacters = new ArrayList<Contacter>(1);
            contacters.add(contacter);
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("extra_return_contacter", (ArrayList<Contacter>)contacters);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
    
    @Override
    public ReturnMessage searchLocal(String keyword)
    {
        // No local search is done: a reply with a fixed code is returned, and canSearchLocal
        // reports false.
        return new ReturnMessage(158);
    }
    
    @Override
    public ReturnMessage searchServer(String keyword, int page, int pageSize)
    {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, page, pageSize);
        return handleResult(rm);
    }
    
    @Override
    public boolean canSearchLocal()
    {
        return false;
    }
    
    @Override
    public boolean canSearchServer()
    {
        return true;
    }
    
}
