/*
 * A search source for the task-user scope that searches only the server. Local search is disabled
 * and returns a fixed code. Tapping a contact hands it back to the calling activity as a
 * one-element list, then closes that activity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.List;

public class SearchTaskUserFromOrganization extends SearchFrom {

    public SearchTaskUserFromOrganization() {
        super(15, new SearchScope(SearchScopeType.SEARCH_SCOPE_TASK_USER));
    }

    @Override
    public void onItemClick(Activity act, Object obj) {
        // Items that are not a Contacter are ignored, so the activity stays open.
        if (obj instanceof Contacter) {
            Contacter user = (Contacter) obj;
            List<Contacter> contacters = new ArrayList<Contacter>(1);
            contacters.add(user);

            Intent data = new Intent();
            // The cast holds because contacters is built as an ArrayList just above.
            data.putParcelableArrayListExtra("extra_return_contacter", (ArrayList<? extends Parcelable>) contacters);

            act.setResult(Activity.RESULT_OK, data);
            act.finish();
        }
    }

    @Override
    public ReturnMessage searchLocal(String keyword) {
        // Local search is switched off by canSearchLocal, and this answers with a fixed result
        // code.
        return new ReturnMessage(158);
    }

    @Override
    public ReturnMessage searchServer(String keyword, int pageIndex, int pageSize) {
        // scope is the superclass field filled by the constructor's SearchScope, so every request
        // is limited to task users.
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, pageIndex, pageSize);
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
