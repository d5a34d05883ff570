/*
 * Lets the user rename this device. The current name comes in as the "device_name" extra and fills
 * a text field, and the save menu item stays disabled until the text is edited. Saving trims the
 * text and refuses an empty name with a dialog. Otherwise it sends the device's unique id and the
 * JSON built by deviceInfo through YKHttpEngine, with this activity as the listener. On a 200
 * reply the new name goes back under "device_name" with RESULT_OK and the screen finishes.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class DeviceNameModifyActivity extends BaseActionBarActivity implements HttpEngine.DataListener {

    /**
     * Starts as the name passed in; on save it is replaced by the trimmed text, which is the value
     * returned on success.
     */
    private String mDeviceName;
    private EditText mDevice_et;
    private MenuItem mSaveBtn;
    /**
     * Save request kept so onDestroy can cancel it.
     */
    private AsyncTask mDeviceNameTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_name_modify_activity);
        setTitle(R.string.device_name_modify_title);

        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra("device_name");

        mDevice_et = (EditText) findViewById(R.id.user_name_modify_et);
        mDevice_et.setText(mDeviceName);
        // Puts the cursor at the end of the current name.
        mDevice_et.setSelection(mDeviceName.length());
        mDevice_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit enables saving, even one that restores the original text.
                mSaveBtn.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Builds the JSON sent as the device's fixed info: the chosen name under DISPLAY, plus brand,
     * Android release and client id. Name "Pad" on release 13 gives DISPLAY "Pad" and VERSION
     * "Android 13". If a JSONException is thrown, the object keeps only the keys added before it.
     */
    private String deviceInfo(String owner) {
        JSONObject fixedInfo = new JSONObject();
        try {
            fixedInfo.put("DISPLAY", owner);
            fixedInfo.put("BRAND", Build.BRAND);
            fixedInfo.put("VERSION", "Android " + Build.VERSION.RELEASE);
            fixedInfo.put("CLIENT_ID", YKConfig.CLIENT_ID);
        } catch (JSONException e) {
        }
        return NBSJSONObjectInstrumentation.toString(fixedInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mSaveBtn = menu.findItem(R.id.btn_menu_lib);
        // Saving starts disabled and is switched on by the text watcher.
        mSaveBtn.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        switch (item.getItemId()) {
            case R.id.btn_menu_lib:
                // Trimming makes a whitespace-only entry such as "  " count as empty and be
                // refused.
                mDeviceName = mDevice_et.getText().toString().trim();
                if (TextUtils.isEmpty(mDeviceName)) {
                    DialogHelper.build(this)
                            .setTitle(getString(R.string.tip))
                            .setMessage(R.string.device_name_modify_dialog)
                            .setOnPositiveListener(null)
                            .create().show();
                } else {
                    UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDeviceNameTask);
                    String deviceFixedInfo = deviceInfo(mDeviceName);
                    // The request is answered in onReceivedData, since this activity is passed as
                    // the listener.
                    mDeviceNameTask = YKHttpEngine.getInstance().setDeviceInfo(this, Util.deviceUniqueId(), deviceFixedInfo);
                }
                break;
        }
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mDeviceNameTask) {
            mDeviceNameTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object resultObj, int errorCode) {
        UtilDialog.dismissLoadingDialog(this);
        // ERROR_NETWORK_UNAVAILABLE is treated as no network, whatever the apiId.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_SET_DEVICE_INFO) {
            if (null != resultObj) {
                BaseData baseData = (BaseData) resultObj;
                // Code 200 means saved. Any other code shows the server's message and keeps the
                // screen open for another try.
                if (baseData.getCode() == 200) {
                    Intent intent = new Intent();
                    // Returns the trimmed name that was sent, not the text as typed.
                    intent.putExtra("device_name", mDeviceName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    UtilDialog.showNormalToast(baseData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

}
