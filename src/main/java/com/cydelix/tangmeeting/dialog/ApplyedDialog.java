/*
 * Alert dialog with a fixed message and a single positive button. The button only dismisses the
 * dialog; there is no other action or state.
 */
package com.cydelix.tangmeeting.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cydelix.tangmeeting.R;

/**
 * 试用用户已提交申请时的提示
 */
public class ApplyedDialog extends AlertDialog {

    public ApplyedDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.gnet_apply_account_applyed));
        setButton(BUTTON_POSITIVE, context.getString(R.string.gnet_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
