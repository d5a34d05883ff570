/*
 * Thin subclasses of the base library's CustomDialog and its Builder that only pass the context up
 * to the parent constructors.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;

/**
 * 提示对话框，同基础库的CustomDialog
 */
public class CustomDialog extends com.sellelor.base.widget.CustomDialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder extends com.sellelor.base.widget.CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
