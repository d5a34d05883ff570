/*
 * A local-only contact search over a member list given at construction, used to pick a single
 * contact. searchLocal keeps the members whose Chinese or English name contains the keyword.
 * onItemClick returns the chosen contact as a one-element list under "extra_contacter_list", sets
 * RESULT_OK and finishes the activity.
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

public class SearchFromAtUser extends SearchFromSelectContacter {

    private List<Contacter> memberList;

    public SearchFromAtUser(List<Contacter> memberList) {
        this.memberList = memberList;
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
    public ReturnMessage searchLocal(String keywords) {
        ReturnMessage rm;
        // A null or empty member list gives ReturnMessage(-1) rather than an empty success.
        if (VerifyUtil.isNullOrEmpty(memberList)) {
            rm = new ReturnMessage(-1);
        } else {
            rm = new ReturnMessage();
            List<Contacter> result = new ArrayList<Contacter>();
            // contains is case-sensitive and throws on a null keyword. An empty keyword matches
            // every member with a non-empty name.
            for (Contacter contacter : memberList) {
                // 中文名或英文名任一匹配即可
                if ((!TextUtils.isEmpty(contacter.realName) && contacter.realName.contains(keywords))
                        || (!TextUtils.isEmpty(contacter.realNameEn) && contacter.realNameEn.contains(keywords))) {
                    result.add(contacter);
                }
            }
            rm.body = result;
            // An error code of 0 marks success even when no member matched and the list is empty.
            rm.errorCode = 0;
        }
        return rm;
    }

    @Override
    public ReturnMessage searchServer(String keywords, int pageIndex, int pageSize) {
        return new ReturnMessage(-1);
    }

    @Override
    public void onItemClick(Activity context, Object item) {
        if (item != null) {
            ArrayList<Contacter> selectedList = new ArrayList<Contacter>(1);
            // The item must be a Contacter; any other type fails this cast.
            selectedList.add((Contacter) item);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("extra_contacter_list", selectedList);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // context is already typed Activity, so this check is false only when it is null, and
            // then no result is set.
            if (context instanceof Activity) {
                context.setResult(Activity.RESULT_OK, intent);
                context.finish();
            }
        }
    }
}
