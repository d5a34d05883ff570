/*
 * Immutable event telling listeners whether the prompt shown on switching to a large meeting has
 * been closed.
 */
package com.cydelix.tangmeeting.rxbus.event;

/**
 * 会议切换为大方会议，dialogDismiss为true时提示框已关闭
 */
public class BigConfEvent {
    private final boolean dialogDismiss;

    public BigConfEvent(boolean dialogDismiss) {
        this.dialogDismiss = dialogDismiss;
    }

    public boolean isDialogDismiss() {
        return dialogDismiss;
    }
}
