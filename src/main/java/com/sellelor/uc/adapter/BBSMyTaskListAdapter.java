/*
 * Keeps the same rows and bindings as BBSMsgListAdapter but never sorts. Messages stay in the
 * order callers supply, whether they replace the list or append a batch.
 */
package com.sellelor.uc.adapter;

import android.content.Context;

import com.sellelor.uc.activity.appcenter.ImageClickListener;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;

import java.util.Collection;
import java.util.List;

/**
 * bbs task list's adapter
 *
 */
public class BBSMyTaskListAdapter extends BBSMsgListAdapter
{
    private static final String TAG = BBSMyTaskListAdapter.class.getSimpleName();

    public BBSMyTaskListAdapter(Context context, ImageClickListener imageListener)
    {
        super(context, imageListener);
    }

    /**
     * Appends the batch at the end in its given order; a null or empty batch is logged and
     * ignored.
     */
    public void insert(List< ? extends Message> msgList)
    {
        if (null == msgList || msgList.isEmpty())
        {
            LogUtil.w(TAG, "insertAll->invalid params of msgList null or empty");
            return;
        }

        this.dataList.addAll(msgList);

        ensureLinkSize();
        notifyDataSetChanged();
    }

    @Override
    public void setDataSet(Collection<? extends Message> collection)
    {
        this.dataList.clear();
        if (null != collection)
        {
            this.dataList.addAll(collection);
        }
        else
        {
            LogUtil.w(TAG, "setDataSet->invalid param of collection null or empty");
        }
        ensureLinkSize();
        notifyDataSetChanged();
    }

}
