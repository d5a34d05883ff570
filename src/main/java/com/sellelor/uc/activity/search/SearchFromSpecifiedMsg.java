/*
 * Searches messages inside one conversation, identified by a target user ID and group type, using
 * only the server. The response map is flattened into a list taken from "return_p2p_group_msg".
 * Clicking a session opens its chat history at the stored keyword.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;

import com.sellelor.uc.activity.chat.ChatHistoryActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.rest.UCClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SearchFromSpecifiedMsg extends SearchFrom
{
    private int to_user_id;

    private int group_type;

    public SearchFromSpecifiedMsg(int to_user_id, int group_type)
    {
        super(31, new SearchScope(SearchScopeType.SEARCH_SCOPE_SPECIFIED_MESSAGE));
        this.to_user_id = to_user_id;
        this.group_type = group_type;
        // Inherited setting, switched on for every instance of this search.
        setShowPerson(true);
    }

    @Override
    public boolean canSearchLocal()
    {
        return false;
    }

    @Override
    public ReturnMessage searchLocal(String key)
    {
        return null;
    }

    @Override
    public boolean canSearchServer()
    {
        return true;
    }

    @Override
    public ReturnMessage searchServer(String key, int begin, int num)
    {
        // The target user and group type narrow the request to a single conversation.
        ReturnMessage rm = UCClient.getInstance().requestSearch(key, scope, begin, num, to_user_id, group_type);
        return handleMyResult(rm);
    }

    private ReturnMessage handleMyResult(ReturnMessage rm)
    {
        // The map body is replaced with a flat list, which stays empty unless the scope is a P2P
        // message search and the key is present. A null body is left null, and the inherited
        // handleResult is bypassed.
        Map<String, Object> resultMap = (Map<String, Object>) rm.body;
        List<Object> result = new ArrayList<Object>();
        if (resultMap != null) {
            if (scope.isP2PSearchMessage()) {
                if (resultMap.containsKey("return_p2p_group_msg"))
                    result.addAll((Collection<? extends Object>) resultMap.get("return_p2p_group_msg"));
            }

            rm.body = result;
        }
        return rm;
    }

    @Override
    public void onItemClick(Activity context, Object val)
    {
        if (val instanceof SessionInfo) {
            // Group types 0 through 3 open history with 1 and all other values with 0.
            // SearchFromSession uses the same argument as 0 for single-chat messages and 1
            // otherwise.
            switch (group_type) {
            case 0:
            case 1:
            case 2:
            case 3:
                ChatHistoryActivity.startSelf(context, (SessionInfo) val, 1,
                        getKeyWord());
                break;
            default:
                ChatHistoryActivity.startSelf(context, (SessionInfo) val, 0,
                        getKeyWord());
                break;
            }
        }
    }
}
