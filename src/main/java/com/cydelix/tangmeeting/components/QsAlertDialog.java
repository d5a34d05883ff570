/*
 * Subclass of the control SDK's alert dialog that adds only a protected constructor.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;

/**
 * 提示对话框，与遥控器SDK共用同一实现（通过QsAlertDialog.Builder创建）
 */
public class QsAlertDialog extends com.sellelor.sdk.control.components.QsAlertDialog {

    protected QsAlertDialog(Context context) {
        super(context);
    }
}
