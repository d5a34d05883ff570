/*
 * Shows the alert for invitations beyond the meeting's phone-participant limit, filling the
 * message with the limit read from LoginContext when the dialog is shown.
 */
package com.cydelix.tangmeeting.state;

import android.app.Activity;
import android.app.AlertDialog;

import com.cydelix.tangmeeting.R;

/**
 * 邀请人数超过会议上限时的提示
 */
public class LimitCountContext {
    private static LimitCountContext instance;

    public static synchronized LimitCountContext getInstance() {
        if (instance == null) {
            instance = new LimitCountContext();
        }
        return instance;
    }

    public void showMaxInvitePSTNDialog(Activity activity) {
        // A dialog needs a live window to attach to, so nothing is shown for a missing or
        // finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.gnet_invite_max_pstn, LoginContext.getInstance().getConfscalePSTN()))
                .setPositiveButton(R.string.gnet_dialog_ok, null)
                .show();
    }
}
