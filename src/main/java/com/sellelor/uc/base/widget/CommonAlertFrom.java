/*
 * Carries the dialog texts and the confirm and cancel callbacks for CommonAlertDialog. It is
 * Serializable so a subclass instance can travel in an Intent extra. Subclasses must implement
 * onConfirmBtnClick, while onCancelBtnClick does nothing unless overridden.
 */
package com.sellelor.uc.base.widget;

import java.io.Serializable;

/**
 * 从哪个界面调用CommonAlertDialog，哪个界面实现回调onConfirmBtnClick()，可选地实现onCancelBtnClick()
 */
public abstract class CommonAlertFrom implements Serializable {
    private static final String TAG = "CommonAlertFrom";
    protected String dialogTitle;
    protected String dialogMessage;
    protected String confirmBtnTitle;
    protected String cancelBtnTitle;
    protected boolean cancelBtnVisible;
    private static final long serialVersionUID = -567568661101067802L;

    public CommonAlertFrom(String dialogMessage,String confirmBtnTitle) {
        // Short form: no title, no cancel title, and the cancel button shown.
        this(null, dialogMessage, confirmBtnTitle, null, true);
    }

    public CommonAlertFrom(String dialogTitle, String dialogMessage, String confirmBtnTitle, String cancelBtnTitle, boolean cancelBtnVisible) {
        this.dialogTitle = dialogTitle;
        this.dialogMessage = dialogMessage;
        this.confirmBtnTitle = confirmBtnTitle;
        this.cancelBtnTitle = cancelBtnTitle;
        this.cancelBtnVisible = cancelBtnVisible;
    }

    public abstract void onConfirmBtnClick();
    public void onCancelBtnClick() {}//默认实现
}
