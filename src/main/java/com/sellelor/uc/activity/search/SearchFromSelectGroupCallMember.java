/*
 * Filters a given in-memory member list by name, locally only. Click handling is inherited, so the
 * chosen Contacter is returned to the caller.
 */
package com.sellelor.uc.activity.search;

import android.text.TextUtils;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.ArrayList;
import java.util.List;

public class SearchFromSelectGroupCallMember extends SearchFromSelectContacter
{

    private List<Contacter> memberList;

    /**
     * The implicit no-arg super call leaves the scope as organization only and turns off the phone
     * book merge. The list is stored by reference, not copied.
     */
    public SearchFromSelectGroupCallMember(List<Contacter> memberList)
    {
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
            // case-insensitive match on both names
            String upperCaseKey = key.toUpperCase();
            for (Contacter contacter : memberList) {
                // A member matches if either non-empty name contains the key. key must not be null when the
                // list has members.
                if ((!TextUtils.isEmpty(contacter.realName) && contacter.realName.toUpperCase().contains(upperCaseKey))
                        || (!TextUtils.isEmpty(contacter.realNameEn) && contacter.realNameEn.toUpperCase().contains(upperCaseKey))) {
                    result.add(contacter);
                }
            }
            // The body may be an empty list, which still carries errorCode 0.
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

}
