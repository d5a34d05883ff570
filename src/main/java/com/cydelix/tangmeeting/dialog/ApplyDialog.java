/*
 * Alert dialog with two buttons. The positive button dismisses the dialog and then starts
 * AccountApplyActivity from the context passed to the constructor. The negative button only
 * dismisses.
 */
package com.cydelix.tangmeeting.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.survey.AccountApplyActivity;

/**
 * 试用用户邀请时的提示：申请正式账号后才能邀请
 */
public class ApplyDialog extends AlertDialog {

    public ApplyDialog(final Context context) {
        super(context);
        setMessage(context.getString(R.string.gnet_apply_account_tip));
        setButton(BUTTON_POSITIVE, context.getString(R.string.gnet_apply_account), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Uses the constructor's context, not the dialog's, so the activity starts in
                // whatever context created the dialog.
                context.startActivity(new Intent(context, AccountApplyActivity.class));
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.gnet_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
