/*
 * Shows security settings: a screen-lock section that is hidden at startup and a device-management
 * row. Tapping device management fetches the device list through YKHttpEngine. onReceivedData
 * caches a code-200 result with YKUtilOffline.setCacheDevices and only then opens
 * UserDeviceManageActivity. When onNewIntent receives the screen_psw_close flag, it saves the
 * screen lock as off in YKConfig and refreshes the switch, row and label from the saved value.
 * onClick also has a branch for the screen-lock row that opens LockHandleActivity or
 * LockModeActivity, depending on which kind of lock YKConfig reports as set.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class UserSecurityActivity extends BaseActionBarActivity implements View.OnClickListener, HttpEngine.DataListener {

    RelativeLayout mChangeScreenPsw_rl;
    SwitchButton mScreenPswBtn;

    RelativeLayout mDeviceManage_rl;

    TextView mScreenLock_tv;

    /**
     * Handle of the device-list request; it is replaced on each tap.
     */
    private AsyncTask mDeviceListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_security_activity);
        setTitle(R.string.main_setting_security_title);
        initView();
    }

    private void initView() {
        // The whole screen-lock block is hidden, but its views are still looked up so onNewIntent
        // can update them.
        findViewById(R.id.screen_password_ll).setVisibility(View.GONE);
        mScreenPswBtn = (SwitchButton) findViewById(R.id.screen_password_switch_btn);
        mChangeScreenPsw_rl = (RelativeLayout) findViewById(R.id.screen_password_change_rl);
        mScreenLock_tv = (TextView) findViewById(R.id.screen_password_change_tv);
        mDeviceManage_rl = (RelativeLayout) findViewById(R.id.device_manage_rl);

        // Only the device-management row is registered with this listener here.
        mDeviceManage_rl.setOnClickListener(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        //锁屏密码验证关闭时，关闭屏幕锁
        if (intent.getBooleanExtra("screen_psw_close", false)) {
            // The flag is saved first, and each view below is set from YKConfig.getScreenLock
            // rather than from a literal, so all three follow the stored value.
            YKConfig.saveScreenLock(this, false);
            mScreenPswBtn.setChecked(YKConfig.getScreenLock(this));
            mChangeScreenPsw_rl.setEnabled(YKConfig.getScreenLock(this));
            // Enabled lock gives the label color_2; disabled gives color_9.
            mScreenLock_tv.setTextColor(YKConfig.getScreenLock(this) ? getResources().getColor(R.color.color_2) : getResources().getColor(R.color.color_9));
        }
        // The base class is called after the views are updated.
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int i = view.getId();
        if (i == R.id.screen_password_change_rl) {
            if(YKConfig.getSettingPassWordLock(this)){//设置过密码
                Intent intentLockNumber = new Intent(this, LockHandleActivity.class);
                // lockmode 1 opens the lock screen for a password lock; the password check runs
                // first, so it wins when both flags are set.
                intentLockNumber.putExtra("lockmode", 1);
                startActivity(intentLockNumber);
            }else if(YKConfig.getSettingPasswordLockPattern(this)){//设置过模式
                Intent intentLockPattern = new Intent(this,LockHandleActivity.class);
                // lockmode -1 opens the same screen for a pattern lock.
                intentLockPattern.putExtra("lockmode",-1);
                startActivity(intentLockPattern);
            }else{//未设置过
                Intent intentLockMode = new Intent(this,LockModeActivity.class);
                // With no lock of either kind set, the mode chooser opens with no extras.
                startActivity(intentLockMode);
            }
        } else if (i == R.id.device_manage_rl) {
            // The loading dialog appears before the request starts and is dismissed in
            // onReceivedData.
            UtilDialog.showDialogLoading(UserSecurityActivity.this, getString(R.string.dialog_loading), mDeviceListTask);
            mDeviceListTask = YKHttpEngine.getInstance().getDeviceList(UserSecurityActivity.this);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // The loading dialog is dismissed for every reply before any branching.
        UtilDialog.dismissLoadingDialog(this);
        // A network-unavailable error ends handling here with a toast, whatever the apiId.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            return;
        }
        switch (apiId) {
            // Only the device-list API is handled; other ids do nothing further.
            case YKHttpEngine.API_ID_DEVICE_LIST:
                if (data != null) {
                    DeviceListData resultData = (DeviceListData) data;
                    int code = resultData.getCode();
                    if (code == 200) {
                        // The list is cached before the manage screen starts, so it is in place
                        // when that screen opens.
                        YKUtilOffline.setCacheDevices(resultData);
                        Intent intent = new Intent(UserSecurityActivity.this, UserDeviceManageActivity.class);
                        startActivity(intent);
                    } else {
                        // On any other code this screen stays open and shows the server's message.
                        UtilDialog.showNormalToast(resultData.getErrorMsg());
                    }
                } else {
                    // A null reply is reported as a failed connection to the server.
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
                break;
        }
    }

}
