/*
 * Base class for the SDK's activities. In onCreate it adds itself to WoquSdk's activity stack, can
 * subscribe to a local broadcast that returns data to an opener, styles the status bar, inflates
 * the subclass layout and then calls initView. In onDestroy it leaves the stack, drops pending
 * handler messages and unregisters the receiver. Subclasses supply getLayoutId and initView, and
 * they can override hooks for full screen, status bar style, broadcast registration and received
 * data. It also offers toast and Wi-Fi helpers, plus the flag that closeActivityToFlag matches.
 */
package com.jallerex.attendance.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.handle.BaseHandler;
import com.jallerex.attendance.sdk.handle.HandleMessageListener;
import com.jallerex.attendance.sdk.utils.StatusBarUtils;
import com.jallerex.attendance.sdk.utils.ToastUtils;

import java.io.Serializable;

/**
 * Activity 基类
 */
@NBSInstrumented
public abstract class BaseActivity extends AppCompatActivity implements HandleMessageListener, View.OnClickListener {

    /**
     * Action used both for the receiver's filter and by senders; the payload travels in the extras
     * "key" and "result_data".
     */
    public static final String SET_BACK_DATA_FOR_OPENER = "com.jallerex.attendance.sdk.setBackDataForOpener";
    /**
     * Static and shared by all instances; the first activity created initializes it.
     */
    protected static LocalBroadcastManager localBroadcastManager;
    /**
     * 标记 Activity, 用于批量释放Activity
     */
    private String flag;
    /**
     * False between onResume and onDestroy; true before the first resume and after destroy.
     */
    protected boolean isDestory = true;
    protected BaseHandler handler = new BaseHandler(this);

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SET_BACK_DATA_FOR_OPENER.equals(intent.getAction())) {
                String key = intent.getStringExtra("key");
                Serializable data = intent.getSerializableExtra("result_data");
                onSetBackDataForOpenerReceive(key, data);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first, so the stack order follows creation order.
        WoquSdk.setCurrentActivity(this);

        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        // Registration happens only if the subclass opts in; onDestroy calls the same method to
        // decide whether to unregister, so it must return the same value for the whole life of the
        // activity.
        if (needRegisterSetBackDataForOpener()) {
            localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(SET_BACK_DATA_FOR_OPENER));
        }

        //设置状态栏颜色
        Window window = getWindow();
        if (isFullScreen()) {
            // requestWindowFeature must run before setContentView, which is why this styling comes
            // before the layout is inflated.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the color is set on the window directly; on KitKat the status
            // bar is made translucent and a tint view supplies the color.
            int statusBarColor = getResources().getColor(getStatusBarColor());
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintColor(getResources().getColor(getStatusBarColor()));
            tintManager.setStatusBarTintEnabled(true);
        }

        int layoutId = getLayoutId();
        // A layout id of zero or less skips setContentView, leaving initView to build the content.
        if (layoutId > 0) {
            setContentView(layoutId);
        }

        initView(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isDestory = false;
    }

    protected abstract void initView(@Nullable Bundle savedInstanceState);

    protected boolean isFullScreen() {
        return false;
    }

    protected abstract int getLayoutId();

    public void showToast(int resId) {
        ToastUtils.showShortToast(getString(resId));
    }

    public void showToast(CharSequence text) {
        ToastUtils.showShortToast(text.toString());
    }

    /**
     * 状态栏是否为暗色
     *
     * @return boolean
     */
    protected boolean isStatusBarDark() {
        return true;
    }

    /**
     * 获取状态栏颜色
     *
     * @return @ColorRes
     */
    @ColorRes
    protected int getStatusBarColor() {
        // Besides choosing a color, this applies light-mode status bar styling; it returns
        // bg_header if that succeeds and bg_black if it does not.
        boolean setSuccess = StatusBarUtils.setStatusBarLightMode(getWindow(), isStatusBarDark());
        return setSuccess ? R.color.bg_header : R.color.bg_black;
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    protected void onDestroy() {
        WoquSdk.clearCurrentActivity(this);
        // Clears pending messages and callbacks so the handler does not run code against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        isDestory = true;
        // Errors from unregistering are ignored.
        if (broadcastReceiver != null && needRegisterSetBackDataForOpener()) {
            try {
                localBroadcastManager.unregisterReceiver(broadcastReceiver);
            } catch (Exception ignore) {
            }

        }
    }

    /**
     * Relies on localBroadcastManager, which is first set in some activity's onCreate.
     */
    public void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    protected String getSSID(WifiInfo wifiInfo) {
        return removeDoubleQuotes(wifiInfo.getSSID());
    }

    /**
     * 去除前后双引号
     *
     * @param string String
     * @return String
     */
    private String removeDoubleQuotes(String string) {
        if (string == null) {
            return null;
        }
        int length = string.length();
        // Strips the quotes only when the string is longer than one character and has a quote at
        // both ends, e.g. "\"Home\"" becomes Home, while a lone quote character is returned
        // unchanged.
        return length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"' ? string.substring(1, length - 1) : string;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    protected void onSetBackDataForOpenerReceive(String key, Object result) {

    }

    protected boolean needRegisterSetBackDataForOpener() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only reports click entry and exit to the instrumentation; subclasses override this to
        // handle clicks.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        NBSActionInstrumentation.onClickEventExit();
    }
}
