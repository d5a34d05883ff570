/*
 * Shows toasts on the application context and manages one loading dialog kept in static fields.
 * sLoadingDialog and sLoadingContext are set and cleared together. Showing a new loading dialog
 * first dismisses the current one. dismissLoadingDialog acts only for a null context or for the
 * same context that showed the dialog.
 */
package com.velvovik.library.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.velvovik.library.CustomApplication;

public class UtilDialog {

    private static ProgressDialog sLoadingDialog;
    private static Context sLoadingContext;

    public static void showNormalToast(String msg) {
        Toast.makeText(CustomApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showNormalToast(int resId) {
        showNormalToast(CustomApplication.getInstance().getString(resId));
    }

    public static void showTopToast(Context context, String msg) {
        Toast toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        // Toasts are placed near the top, 200 px below the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.show();
    }

    public static void showTopToast(Context context, int resId) {
        showTopToast(context, context.getString(resId));
    }

    /**
     * 显示加载框；用户取消加载框时一并取消 task
     */
    public static void showDialogLoading(Context context, String msg, final AsyncTask task) {
        // Nothing is shown for a finishing activity, and any dialog already shown stays up.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dismissLoadingDialog(sLoadingContext);
        sLoadingDialog = new ProgressDialog(context);
        sLoadingDialog.setMessage(msg);
        sLoadingDialog.setCanceledOnTouchOutside(false);
        sLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (task != null) {
                    // Cancelling the dialog cancels the task with interruption allowed.
                    task.cancel(true);
                }
            }
        });
        sLoadingContext = context;
        sLoadingDialog.show();
    }

    /**
     * @param cancelable 用户能否取消加载框
     */
    public static void showDialogLoading(Context context, String msg, boolean cancelable) {
        // The cast picks the AsyncTask overload with no task. Cancelability is then applied to the
        // dialog that overload left in the static field.
        showDialogLoading(context, msg, (AsyncTask) null);
        if (sLoadingDialog != null) {
            sLoadingDialog.setCancelable(cancelable);
        }
    }

    public static void dismissLoadingDialog(Context context) {
        // A null context dismisses whichever dialog is current. Otherwise the context must be the
        // same object that showed it.
        if (sLoadingDialog != null && (context == null || context == sLoadingContext)) {
            try {
                if (sLoadingDialog.isShowing()) {
                    sLoadingDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                DebugFlag.logException("UtilDialog", "dismissLoadingDialog:" + e.getMessage());
            }
            sLoadingDialog = null;
            sLoadingContext = null;
        }
    }
}
