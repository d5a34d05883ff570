/*
 * Loads every member of a tag in the background while a progress dialog is shown, then records the
 * tag JSON in SelectedDataStore and hands the result to the listener. onPreExecute shows the
 * dialog on the main thread, doInBackground saves tagDatas[0] in tagData before querying
 * UCContacterClient, and onPostExecute dismisses the dialog and then uses the saved tagData.
 */
package com.sellelor.uc.activity.select;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.rest.contacter.UCContacterClient;

/**
 * <p>Title: QueryTagMemberTask</p>
 * <p>Description: 查询标签下的所有成员信息</p>
 */
public class QueryTagMemberTask extends AsyncTask<String, Void, ReturnMessage>
{
    /**
     * 任务结束回调函数
     */
    OnTaskFinishListener<ReturnMessage> listener;
    Context context;
    // 标签的json参数
    String tagData;
    // 进度对话框
    Dialog dialog;

    SelectFromWhere paramFrom;

    public QueryTagMemberTask(Context ctx, OnTaskFinishListener<ReturnMessage> taskListener, SelectFromWhere from)
    {
        context = ctx;
        this.listener = taskListener;
        this.paramFrom = from;
    }


    @Override
    protected void onPreExecute()
    {
        String msg = context.getString(R.string.contact_start_loading_data);
        dialog = PromptUtil.showProgressMessage(msg, context, null);
    }

    protected ReturnMessage doInBackground(String... tagDatas)
    {
        // Kept in a field because onPostExecute needs it after the query returns.
        tagData = tagDatas[0];
        return UCContacterClient.getInstance().queryMembersFromTag(tagData);
    }

    protected void onPostExecute(ReturnMessage result)
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }

        if (listener != null)
        {
            // Stored before onFinish runs, and only when a listener is set.
            SelectedDataStore.getIntance().setTagJsonParam(tagData);

            listener.onFinish(result);

        }
    }

}
