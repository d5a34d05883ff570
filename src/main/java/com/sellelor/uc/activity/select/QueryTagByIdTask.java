/*
 * Fetches a tag's details in the background through UCContacterClient.queryTagsById, and passes
 * the returned ReturnMessage unchanged to the listener on the main thread.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.rest.contacter.UCContacterClient;

/**
 * <p>
 * Title: QueryTagByIdTask
 * </p>
 * <p>
 * Description: 查询标签详情
 * </p>
 */
public class QueryTagByIdTask extends AsyncTask<String, Void, ReturnMessage> {
    /**
     * 任务结束回调函数
     */
    OnTaskFinishListener<ReturnMessage> listener;
    Context context;

    SelectFromWhere paramFrom;

    public QueryTagByIdTask(Context ctx, OnTaskFinishListener<ReturnMessage> taskListener) {
        context = ctx;
        this.listener = taskListener;
    }

    /**
     * Only tagIds[0] is read, so execute must get at least one id.
     */
    protected ReturnMessage doInBackground(String... tagIds) {
        String tagId = tagIds[0];
        return UCContacterClient.getInstance().queryTagsById(tagId);
    }

    protected void onPostExecute(ReturnMessage result) {
        // The result is forwarded whatever its error code; the listener must check it.
        if (listener != null) {
            listener.onFinish(result);
        }
    }

}
