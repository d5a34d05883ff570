/*
 * Shows the cloud library's toasts and confirmation dialogs as static helpers built on UtilDialog.
 * Text comes from string resources, resolved through the application instance. The cross-thread
 * toast variants post to a main-looper Handler, so worker threads can call them. Each dialog
 * helper builds an AlertDialog whose confirm button does one of these: runs the caller's CallBack,
 * clears the offline cache in the background, or finishes the activity. The only shared state is
 * the static main-thread handler.
 */
package com.velvovik.cloud.tansinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.velvovik.cloud.R;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.util.UtilDialog;

/**
 * 云库的提示与确认框
 */
public class YKUtilDialog extends UtilDialog {

    /**
     * Bound to the main looper once, when the class loads, so any thread can post UI work through
     * it.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Resolves through the application rather than an activity, so callers need no Context of
     * their own.
     */
    private static String getString(int resId) {
        return CustomApplication.getInstance().getString(resId);
    }

    public static void showNetDisconnectDialog() {
        // Uses the cross-thread path, so this is safe to call from whatever thread notices the
        // lost connection.
        showCrossThreadToast(R.string.tip_net_is_not_available);
    }

    /**
     * 可在任意线程调用，提示在主线程显示
     */
    public static void showCrossThreadToast(final String msg) {
        // The message is captured on the calling thread, and the toast itself runs later on the
        // main thread.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                showNormalToast(msg);
            }
        });
    }

    public static void showCrossThreadToast(int resId) {
        showCrossThreadToast(getString(resId));
    }

    /**
     * @param action 没有权限做的事，如“查看此文件夹”
     */
    public static void showNoRightToast(String action) {
        // The action fills the placeholder of the format resource. For example, passing "查看此文件夹"
        // inserts that phrase into the no-right sentence.
        showNormalToast(CustomApplication.getInstance().getString(R.string.yk_tip_no_right_format, action));
    }

    public static void showNoRightToThisFolderToast(String action) {
        // Delegates unchanged, so both entry points show identical text.
        showNoRightToast(action);
    }

    public static void showSuccessToast(String action) {
        showNormalToast(CustomApplication.getInstance().getString(R.string.yk_tip_success_format, action));
    }

    /**
     * 同名文件确认框，确定后执行 callBack
     *
     * @param isFolder 同名的是否为文件夹，文件夹不能覆盖
     */
    public static void showDialogSameFileExist(Context context, final CallBack callBack, boolean isFolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.tip)
                .setMessage(R.string.same_file_name_exist)
                .setNegativeButton(R.string.cancel, null);
        // For a folder no positive button is added. The user can only cancel, and callBack never
        // runs.
        if (!isFolder) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.call();
                }
            });
        }
        // Displays the dialog immediately with the given context, so this must be called on the UI
        // thread.
        builder.show();
    }

    /**
     * 确认后清除缓存目录，完成后在主线程执行 callBack
     */
    public static void showDialogClearCache(Context context, final CallBack callBack) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.clear_cache)
                .setMessage(R.string.clear_cache)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cache deletion runs off the UI thread. onPostExecute then runs callBack
                        // on the main thread, after the delete finishes, so the callback may
                        // update views.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                YKUtilOffline.delCache();
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                callBack.call();
                            }
                        }.execute();
                    }
                }).show();
    }

    public static void showDialogNoSdcard(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(R.string.yk_tip_no_sdcard)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled and has only this button, so dismissing
                        // it always closes the activity.
                        activity.finish();
                    }
                }).show();
    }

    /**
     * 宿主应用换了帐号：确认后退出当前登录
     */
    public static void showAccountConflictDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tip)
                .setMessage(R.string.yk_tip_account_conflict)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout completes before finish, so the activity never closes while the
                        // conflicting session is still logged in.
                        YKUtil.logOut(activity, false);
                        activity.finish();
                    }
                }).show();
    }
}
