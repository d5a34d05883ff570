/*
 * Lazily creates one process-wide instance and shows short toasts through TangSdkApp's application
 * context. Any message is dropped silently when that context is null.
 */
package com.cydelix.tangmeeting.dialog;

import android.widget.Toast;

import com.cydelix.TangSdkApp;

public class AlertManager {
    private static AlertManager instance;

    public static synchronized AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    public void showToast(String message) {
        if (TangSdkApp.getAppContext() != null) {
            Toast.makeText(TangSdkApp.getAppContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
