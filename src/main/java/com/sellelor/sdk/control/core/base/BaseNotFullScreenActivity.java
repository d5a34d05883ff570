/*
 * Clears the fullscreen window flag before BaseActivity's onCreate runs, so the setup hooks lay
 * out with the status bar visible.
 */
package com.sellelor.sdk.control.core.base;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * 保留状态栏的会控界面
 */
public abstract class BaseNotFullScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
    }
}
