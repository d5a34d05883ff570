/*
 * Shows Android toasts for numeric error codes, and sorts server error codes into two groups:
 * ignorable, or meaning the data was deleted. Every method is static and stateless.
 */
package com.sellelor.tasksdk.common.error;

import android.content.Context;
import android.widget.Toast;

import com.sellelor.tasksdk.R;

public class ErrHandler {

    /**
     * Picks one of four string resources and shows it as a long toast. For example, 173, 174 and
     * 178 all show common_server_response_error_msg, and any code not listed, such as 11, falls to
     * ts_err_common_operate_failed.
     */
    public static void handleErrorCode(Context context, int errCode) {
        switch (errCode) {
            case 170:
                Toast.makeText(context, context.getString(R.string.common_nonetwork_msg), Toast.LENGTH_LONG).show();
                break;
            case 171:
                Toast.makeText(context, context.getString(R.string.common_network_error_msg), Toast.LENGTH_LONG).show();
                break;
            case 173:
            case 174:
            case 178:
                Toast.makeText(context, context.getString(R.string.common_server_response_error_msg), Toast.LENGTH_LONG).show();
                break;
            // 其他错误码统一使用操作失败提示
            default:
                Toast.makeText(context, context.getString(R.string.ts_err_common_operate_failed), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * 请求返回的错误码，在某些情况下可以忽略
     */
    public static boolean canIgnoreServerError(int errCode) {
        // Only 1012 and 1016 give false; every other code, including 0, gives true, so this is the
        // exact opposite of isDataDeleted for every input.
        boolean canIgnore = false;
        switch (errCode) {
            case 1012:
            case 1016:
                canIgnore = false;
                break;
            default:
                canIgnore = true;
                break;
        }
        return canIgnore;
    }

    /**
     * 当前的交互是否代表着数据已被删除
     */
    public static boolean isDataDeleted(int errCode) {
        // True only for 1012 and 1016, the same two codes that canIgnoreServerError refuses to
        // ignore.
        boolean deleted = false;
        switch (errCode) {
            case 1012:
            case 1016:
                deleted = true;
                break;
            default:
                deleted = false;
                break;
        }
        return deleted;
    }

    /**
     * Unlike handleErrorCode, this uses a short toast.
     */
    public static void toastTimeout(Context context) {
        Toast.makeText(context, context.getString(R.string.ts_timeout_error), Toast.LENGTH_SHORT).show();
    }
}
