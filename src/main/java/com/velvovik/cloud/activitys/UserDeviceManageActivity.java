/*
 * Manages devices shown from a cached device list, plus a switch for the new-device setting. The
 * switch saves its value locally before requesting the change, and rolls both the switch and the
 * saved value back when the request fails. A long press on an editable device other than the
 * current one opens a menu to enable, disable or remove it; a tap on the current device opens
 * DeviceNameModifyActivity for renaming. dataIndex and deviceItemState record which row and state
 * a pending action concerns. onActivityResult and onReceivedData use them to edit mDeviceDatas
 * before refreshing the adapter.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.adapter.DeviceAdapter;
import com.velvovik.cloud.data.DeviceData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class UserDeviceManageActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, HttpEngine.DataListener{

    /**
     * State codes compared with DeviceData.getState and sent as the requested state;
     * changeNewDeviceState gets 1 when the switch is on and 0 when off.
     */
    private static final int DEVICE_STATE_DISABLE = 0;
    private static final int DEVICE_STATE_ENABLE = 1;

    ListView mDeviceList;
    TextView mTV_empty;
    SwitchButton mProhibitDeviceBtn;

    private DeviceAdapter adapter;
    private AsyncTask mDeviceStateTask;
    private AsyncTask mNewDeviceStateTask;
    private AsyncTask mRemoveDeviceTask;
    private ArrayList<DeviceData> mDeviceDatas;
    /**
     * Row touched by the last tap or long press, -1 before any; replies and the rename result edit
     * mDeviceDatas at this index, so it must still point at the same row when they arrive.
     */
    private int dataIndex = -1;
    private int deviceItemState = -1;//多设备操作时修改对应的adapter item
    /**
     * Saved switch value read back after the last toggle; a failed request restores the opposite
     * of it.
     */
    private boolean isCheck;
    /**
     * True only while the code itself flips the switch, so the listener neither saves nor sends a
     * request.
     */
    private boolean mIgnoreCheckedChange;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_device_manage_activity);
        setTitle(R.string.security_device_manage_title);
        initView();
        initData();
    }

    private void initView()
    {
        mDeviceList = (ListView) findViewById(R.id.list);
        mProhibitDeviceBtn = (SwitchButton) findViewById(R.id.device_prohibit_new_btn);
        mDeviceList.setEmptyView(findViewById(R.id.empty_ll));
        // 读取缓存中限制新设备的状态
        isCheck=YKConfig.getNewDeviceState(this);
        mProhibitDeviceBtn.setChecked(YKConfig.getNewDeviceState(this));
        mProhibitDeviceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked)
            {
                if (mIgnoreCheckedChange) return;
                // Saved before the request goes out; onReceivedData undoes this if the server
                // refuses or does not answer.
                YKConfig.saveNewDeviceState(UserDeviceManageActivity.this, isChecked);
                isCheck=YKConfig.getNewDeviceState(UserDeviceManageActivity.this);//读取设备状态的值，确认是否设置成功
                if (isChecked)
                {
                    disableNewDevice(DEVICE_STATE_ENABLE);
                } else
                {
                    disableNewDevice(DEVICE_STATE_DISABLE);
                }
            }
        });
    }

    private void initData()
    {
        // mDeviceDatas and the adapter start from the same cached list; every later change edits
        // mDeviceDatas and hands it back through setList.
        DeviceListData deviceList = YKUtilOffline.getCacheDevices();
        mDeviceDatas = deviceList.getList();
        adapter = new DeviceAdapter(this, mDeviceDatas);
        mDeviceList.setAdapter(adapter);
        mDeviceList.setOnItemClickListener(this);
        mDeviceList.setOnItemLongClickListener(this);
    }

    /**
     * 修改设备的状态
     *
     * @param state 设备状态
     */
    private void modifyDeviceState(int id, int state)
    {
        // The reply arrives as API_ID_CHANGE_DEVICE_STATE and flips the row at dataIndex.
        mDeviceStateTask = YKHttpEngine.getInstance().changeDeviceState(this, id, state);
        UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDeviceStateTask);
    }

    /**
     * 删除设备
     */
    private void removeDevice(int id)
    {
        UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mRemoveDeviceTask);
        // The reply arrives as API_ID_DEL_DEVICE and removes the row at dataIndex.
        mRemoveDeviceTask = YKHttpEngine.getInstance().delDevice(this, id);
    }

    /**
     * 设置禁止新设备登录
     */
    private void disableNewDevice(int isEnable)
    {
        UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mNewDeviceStateTask);
        // The reply arrives as API_ID_CHANGE_NEW_DEVICE_STATE; only failure changes anything
        // there.
        mNewDeviceStateTask = YKHttpEngine.getInstance().changeNewDeviceState(this, isEnable);
    }

    /**
     * 修改设备名称
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Only the current device can be renamed. REQUESTCODE_DEVICE_INFO_CHANGE links the result
        // back in onActivityResult.
        dataIndex = position;
        DeviceData data = (DeviceData) adapter.getItem(position);
        if (data.isCurrentDevice())
        {
            Intent modifyIntent = new Intent(this, DeviceNameModifyActivity.class);
            modifyIntent.putExtra("device_name", data.getDeviceName());
            startActivityForResult(modifyIntent, Constants.REQUESTCODE_DEVICE_INFO_CHANGE);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        dataIndex = position;
        final DeviceData data = (DeviceData) adapter.getItem(position);
        // isEnable selects both the menu array and what each choice does; e.g. an enabled device
        // that may be deleted gets device_disable_remove, where choice 0 disables it and choice 1
        // removes it.
        final boolean isEnable = data.getState() == DEVICE_STATE_ENABLE;
        // The state before the action, which the reply handler flips; it is recorded even when no
        // menu is shown.
        deviceItemState = data.getState();

        DialogHelper creater = DialogHelper.build(this);
        if (isEnable)
        {
            if (data.isAllowDelete())
            {
                creater.setList(R.array.device_disable_remove);
            }
            else
            {
                creater.setList(R.array.device_disable);
            }
        }
        else
        {
            if (data.isAllowDelete())
            {
                creater.setList(R.array.device_activate_remove);
            }
            else
            {
                creater.setList(R.array.device_activate);
            }
        }

        creater.setListItemClickListener(new DialogHelper.ItemClickListener()
        {
            @Override
            public void onItemClick(int which)
            {
                if (isEnable)
                {
                    if (data.isAllowDelete())
                    {
                        switch (which)
                        {
                            case 0:
                                modifyDeviceState(data.getDeviceId(), DEVICE_STATE_DISABLE);
                                break;
                            case 1:
                                removeDevice(data.getDeviceId());
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        // Without delete permission only choice 0 sends a request.
                        if(which==0)
                            modifyDeviceState(data.getDeviceId(), DEVICE_STATE_DISABLE);
                    }
                }
                else
                {
                     if (data.isAllowDelete())
                    {
                        switch (which)
                        {
                            case 0:
                                modifyDeviceState(data.getDeviceId(), DEVICE_STATE_ENABLE);
                                break;
                            case 1:
                                removeDevice(data.getDeviceId());
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        if(which==0)
                            modifyDeviceState(data.getDeviceId(), DEVICE_STATE_ENABLE);

                    }
                }
            }
        });

        // The menu is built for every row but shown only for editable rows other than the current
        // device; returning true consumes the long press either way, so no item click follows.
        if (data.isAllowEdit() && !data.isCurrentDevice())
        {
            creater.create().show();
        }

        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
            case Constants.REQUESTCODE_DEVICE_INFO_CHANGE:
                // A cancelled rename leaves the list unchanged.
                if (resultCode == RESULT_OK)
                {
                    //修改设备名称成功
                    String name = intent.getStringExtra("device_name");
                    // dataIndex still holds the position of the tap that opened the rename screen.
                    mDeviceDatas.get(dataIndex).setDeviceName(name);
                    adapter.setList(mDeviceDatas);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceivedData(int apiId, Object obj, int errorCode)
    {
        // The loading dialog closes for every reply, and a network-unavailable error is reported
        // before the api id is looked at.
        UtilDialog.dismissLoadingDialog(this);
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE)
        {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        }
        else if (apiId == YKHttpEngine.API_ID_CHANGE_DEVICE_STATE)
        {
            if (obj != null)
            {
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200)
                {
                    // The new state is the opposite of the one captured at long press: a row that
                    // was 1 becomes 0 and one that was 0 becomes 1; any other value leaves the row
                    // as is.
                    if(deviceItemState==DEVICE_STATE_ENABLE)
                        mDeviceDatas.get(dataIndex).setState(DEVICE_STATE_DISABLE);
                    else if(deviceItemState ==DEVICE_STATE_DISABLE)
                        mDeviceDatas.get(dataIndex).setState(DEVICE_STATE_ENABLE);

                    adapter.setList(mDeviceDatas);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            }
            else
            {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }

        }
        else if (apiId == YKHttpEngine.API_ID_DEL_DEVICE)
        {
            if (obj != null)
            {
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200)
                {
                    // Removal shifts later rows up one place, so positions saved earlier no longer
                    // match them.
                    mDeviceDatas.remove(dataIndex);
                    adapter.setList(mDeviceDatas);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            }
            else
            {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }

        }
        else if (apiId == YKHttpEngine.API_ID_CHANGE_NEW_DEVICE_STATE)
        {
            if (obj != null)
            {
                BaseData data = (BaseData) obj;
                // On success nothing changes, since the switch and the saved value already hold
                // the new setting.
                if (data.getCode() != 200)
                {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                    // Rollback, e.g. switching on saves true so isCheck is true; a refusal sets
                    // the switch and saved value back to false with the listener silenced.
                    mIgnoreCheckedChange = true;
                    mProhibitDeviceBtn.setChecked(!isCheck);
                    mIgnoreCheckedChange = false;
                    YKConfig.saveNewDeviceState(this, !isCheck);
                }
            }
            else
            {
                // A missing reply is rolled back the same way as a refusal.
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                mIgnoreCheckedChange = true;
                mProhibitDeviceBtn.setChecked(!isCheck);
                mIgnoreCheckedChange = false;
                YKConfig.saveNewDeviceState(this, !isCheck);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any of the three pending requests is cancelled when the screen is destroyed.
        if (mRemoveDeviceTask!=null) mRemoveDeviceTask.cancel(true);
        if (mDeviceStateTask!=null) mDeviceStateTask.cancel(true);
        if (mNewDeviceStateTask!=null) mNewDeviceStateTask.cancel(true);
    }
}
