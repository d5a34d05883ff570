/*
 * Lets the user pick a contact. The server is searched for organization contacts and, if the flag
 * is set, the local phone book is searched too and its matches are merged into the same result.
 * Local-only search is turned off. Clicking a result returns it to the calling activity as a
 * result and finishes that activity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFromSelectContacter extends SearchFrom
{
    private static final long serialVersionUID = -8315604991530482578L;

    /**
     * When true, the scope also covers the phone book and searchServer merges in local phone
     * matches; the no-arg constructor leaves it false.
     */
    boolean includePhoneContacter;

    public SearchFromSelectContacter()
    {
        super(6, new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION));
    }

    public SearchFromSelectContacter(boolean includePhoneContacter)
    {
        // The phone book scope is added only when the flag is set, so the server request and the
        // local merge stay consistent.
        super(6, includePhoneContacter ? new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION, SearchScopeType.SEARCH_SCOPE_PHONEBOOK) : new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION));
        this.includePhoneContacter = includePhoneContacter;
    }

    @Override
    public boolean canSearchLocal()
    {
        return false;
    }

    @Override
    public ReturnMessage searchLocal(String key)
    {
        return new ReturnMessage(158);
    }

    @Override
    public ReturnMessage searchServer(String key, int begin, int num)
    {
        ReturnMessage rm = UCClient.getInstance().requestSearch(key, scope, begin, num);
        if (includePhoneContacter) {
            // merge matching local phone book entries into the server result
            List<PhoneContacter> result = PhoneBookMgr.getInstance().searchPhoneDataFromLocal(key);
            if (result != null && !result.isEmpty()) {
                // Forcing errorCode to 0 makes the result count as a success whenever local phone
                // matches exist, even if the server request failed.
                rm.errorCode = 0;
                if (rm.body == null)
                    rm.body = new HashMap<String, Object>();
                Map<String, Object> resultMap = (Map<String, Object>)rm.body;
                resultMap.put("return_phonebook", result);
                Object total = resultMap.get("total_count");
                // The total counts both sources: a server total of 5 plus 3 phone matches gives 8,
                // and with no server total it gives 3. The server value must be an Integer or the
                // cast throws.
                resultMap.put("total_count", total == null ? result.size() : result.size() + ((Integer)total).intValue());
            }
        }
        // The merged result goes through the inherited handleResult only after the phone book
        // entries are added.
        return handleResult(rm);
    }

    @Override
    public boolean canSearchServer()
    {
        return true;
    }

    @Override
    public void onItemClick(Activity context, Object val)
    {
        if (val instanceof Contacter) {
            Contacter contacter = (Contacter) val;
            List<Contacter> contacters = new ArrayList<>(1);
            contacters.add(contacter);

            Intent intent = new Intent();
            // A Contacter is returned inside a one-element list, while a PhoneContacter below is
            // returned on its own under a different key. Any other type is ignored and the
            // activity stays open.
            intent.putParcelableArrayListExtra("extra_return_contacter", (ArrayList) contacters);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        } else if (val instanceof PhoneContacter) {
            PhoneContacter contacter = (PhoneContacter) val;
            Intent intent = new Intent();
            intent.putExtra("extra_return_phone_contacter", contacter);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        }
    }

}
