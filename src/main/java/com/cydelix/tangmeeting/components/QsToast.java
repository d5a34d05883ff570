/*
 * Shows a short toast, and does nothing for a null context or an empty message.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class QsToast {

    public static void show(Context context, String message) {
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
