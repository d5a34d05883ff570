/*
 * Abstract completion callback for cloud permission checks. The constructor arguments are stored
 * and passed back to execute, but only when the ReturnMessage succeeded and its body is a String.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;

/**
 * 权限判定监听器
 *
 */
public abstract class CloudTaskFinishListener implements OnTaskFinishListener<ReturnMessage> {
    private static final String TAG = "CloudTaskFinishListener";

    private Object[] params;

    public CloudTaskFinishListener(Object... params) {
        this.params = params;
    }

    @Override
    public void onFinish(ReturnMessage result) {
        if (result.isSuccessFul()) {
            if (result.body instanceof String) {
                execute((String) result.body, params);
            } else {
                LogUtil.e(TAG, "onFinish->invalid rm.body: %s", result.body);
            }
        } else {
            LogUtil.i(TAG, "onFinish->permission check failure ,result : %s", result);
        }

        // Clears the stored arguments after the first onFinish, releasing captured objects such as
        // a Context; a later call would pass null params.
        params = null;
    }

    /**
     * 任务执行
     *
     * @param resultJson 结果JSON
     * @param params 默认传入的参数
     */
    protected abstract void execute(String resultJson, Object... params);
}
