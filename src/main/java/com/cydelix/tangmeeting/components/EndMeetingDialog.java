/*
 * Process-wide singleton that shows a non-cancelable end-of-meeting alert on a given activity.
 * Pressing OK finishes every activity tracked by ActivityManager. The current dialog is kept, so a
 * second request is ignored while the first is still on screen over a live activity.
 */
package com.cydelix.tangmeeting.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.util.ActivityManager;

/**
 * 会议结束的提示，确定后关闭所有会议界面。同一时间只显示一个。
 */
public class EndMeetingDialog {
    private static EndMeetingDialog instance;
    private AlertDialog mDialog;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EndMeetingDialog getInstance() {
        if (instance == null) {
            instance = new EndMeetingDialog();
        }
        return instance;
    }

    public void showDialog(Activity activity, String message) {
        // A null or finishing activity cannot host the dialog, so the request is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (mDialog != null && mDialog.isShowing()) {
            Activity owner = mDialog.getOwnerActivity();
            // A dialog whose owner is finishing or destroyed is replaced by a new one on the given
            // activity.
            if (owner != null && !owner.isFinishing() && !owner.isDestroyed()) {
                return;
            }
        }
        // Not cancelable, so OK is the only way to close it.
        mDialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.gnet_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cleared so that the next request builds a fresh dialog.
                        mDialog = null;
                        ActivityManager.getInstance().finishAll();
                    }
                })
                .create();
        mDialog.setOwnerActivity(activity);
        mDialog.show();
    }
}
