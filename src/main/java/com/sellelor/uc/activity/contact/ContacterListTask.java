/*
 * Resolves a list of contact ids to Contacter objects on a background thread and hands the result
 * to the listener on the UI thread. Each id is first looked up in the ContacterMgr cache, and all
 * misses are then fetched in one batch request.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表加载的AsyncTask
 * 首先检查本地是否缓存了相应的信息，有则直接取用，没有则从网络下载
 */
public class ContacterListTask extends AsyncTask<Void, Void, ReturnMessage> {
    private static final String TAG = ContacterListTask.class.getSimpleName();
    private List<Integer> contactIds;
    private OnTaskFinishListener<ReturnMessage> listener;

    public ContacterListTask(List<Integer> contactIds, OnTaskFinishListener<ReturnMessage> listener) {
        this.contactIds = contactIds;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Void... params) {
        ReturnMessage rm;
        // A null or empty id list yields a message with code -1 and no body, without touching the
        // cache.
        if (VerifyUtil.isNullOrEmpty(contactIds)) {
            rm = new ReturnMessage(-1);
            return rm;
        }

        List<Contacter> contacterList = new ArrayList<>();
        List<Integer> unfoundContacterIds = new ArrayList<>();
        Contacter contacter;

        // 先检查本地数据库是否有缓存信息, 如果有,则取本地数据; 否则, 记录未命中信息, 以便请求网络获取
        for (Integer contactId : contactIds) {
            contacter = ContacterMgr.getInstance().getContacter(contactId);
            if (contacter != null) {
                contacterList.add(contacter);
            } else {
                unfoundContacterIds.add(contactId);
            }
        }

        // 未命中的成员信息, 去网络拉取
        if (!VerifyUtil.isNullOrEmpty(unfoundContacterIds)) {
            int[] ids = new int[unfoundContacterIds.size()];
            int i = 0;
            for (Integer contactId : unfoundContacterIds) {
                ids[i++] = contactId;
            }
            // One batch request covers all misses. Example: ids 10, 20, 30 with only 20 cached
            // gives a request for 10 and 30, and a result that starts with 20.
            ReturnMessage localRm = ContacterMgr.getInstance().getContacterList(ids);
            if (localRm.isSuccessFul()) {
                List<Contacter> tmpContacterList = (List<Contacter>) localRm.body;
                if (!VerifyUtil.isNullOrEmpty(tmpContacterList)) {
                    contacterList.addAll(tmpContacterList);
                }
            }
        }

        // Code 0 is returned even if the network request failed; the body then holds only the
        // cached contacts and may be empty.
        rm = new ReturnMessage(0);
        rm.body = contacterList;
        return rm;

    }

    @Override
    protected void onPostExecute(ReturnMessage rm) {
        if (listener != null) {
            listener.onFinish(rm);
        }

    }

}
