/*
 * Filters a given member list of a discussion by name, locally and case-sensitively. Clicking a
 * member returns it to the caller in a one-element list and finishes the activity.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.ArrayList;
import java.util.List;

public class SearchFromTransferGroup extends SearchFromSelectContacter
{
    private int discussionID;

    private List<Contacter> memberList;

    /**
     * The implicit no-arg super call sets an organization-only scope with no phone book merge. The
     * member list is kept by reference.
     */
    public SearchFromTransferGroup(int discussionID, List<Contacter> memberList)
    {
        this.discussionID = discussionID;
        this.memberList = memberList;
    }

    @Override
    public ReturnMessage searchLocal(String key)
    {
        ReturnMessage rm = null;
        if (VerifyUtil.isNullOrEmpty(memberList)) {
            // A null or empty member list yields a -1 code with no body.
            rm = new ReturnMessage(-1);
        } else {
            rm = new ReturnMessage();
            List<Contacter> result = new ArrayList<Contacter>();
            // Unlike the group call search, matching here is case-sensitive. A member matches if
            // either non-empty name contains the key, and key must not be null when the list has
            // members.
            for (Contacter contacter : memberList) {
                // For example, key "li" does not match "Lily" but does match "Julia".
                if ((!TextUtils.isEmpty(contacter.realName) && contacter.realName.contains(key))
                        || (!TextUtils.isEmpty(contacter.realNameEn) && contacter.realNameEn.contains(key))) {
                    result.add(contacter);
                }
            }
            rm.body = result;
            rm.errorCode = 0;
        }

        return rm;
    }

    @Override
    public ReturnMessage searchServer(String key, int begin, int num)
    {
        return new ReturnMessage(-1);
    }

    @Override
    public boolean canSearchLocal()
    {
        return true;
    }

    @Override
    public boolean canSearchServer()
    {
        return false;
    }

    @Override
    public void onItemClick(Activity context, Object val)
    {
        // A non-null value must be a Contacter, because any other type makes the cast throw.
        if (val != null) {
            ArrayList<Contacter> selectedList = new ArrayList<Contacter>(1);
            selectedList.add((Contacter) val);
            Bundle bundle = new Bundle();
            // This uses "extra_contacter_list" set through a Bundle, not the parent's
            // "extra_return_contacter", so callers must read this key.
            bundle.putParcelableArrayList("extra_contacter_list", selectedList);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            context.setResult(Activity.RESULT_OK, intent);
            context.finish();
        }
    }
}
