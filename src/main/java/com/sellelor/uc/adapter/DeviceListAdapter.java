/*
 * Shows conference-room devices as a checkable list and keeps each device's selection in its own
 * isSelected flag. setData copies in only non-null, available devices. getView picks the checkbox
 * look from the room type, the device type and equipStatus. Clicks on the row or its checkbox go
 * to selectItemAction, which toggles the flag and redraws, and callers read the selection back
 * through getDeviceData.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.base.util.PromptUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter{
    private Context mContext;
    /**
     * Filtered list owned by the adapter; setData refills it in place.
     */
    private List<ConferenceRoomInfo.DeviceInfoBean> deviceDatas = new ArrayList<>();
    private List<Integer> checkedList = new ArrayList<>();
    /**
     * When false, devices with equipTypeId 1 or 2 are shown greyed and cannot be toggled.
     */
    private boolean isGnet;

    public DeviceListAdapter(Context context,boolean isGnetRoom){
        mContext = context;
        isGnet = isGnetRoom;
    }

    public List<Integer> getCheckedList(){
        return checkedList;
    }
    public List<ConferenceRoomInfo.DeviceInfoBean> getDeviceData(){
        return deviceDatas;
    }

    public void setData(List<ConferenceRoomInfo.DeviceInfoBean> datas){
        // A null list leaves the current data unchanged and skips the redraw.
        if(datas == null){
            return;
        }
        deviceDatas.clear();
        for(int i = 0; i<datas.size();i++){
            ConferenceRoomInfo.DeviceInfoBean device = datas.get(i);
            // null or unavailable devices are not shown
            if(device != null && !ConferenceRoomInfo.isDeviceUnavailable(device)){
               deviceDatas.add(device);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return deviceDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they do not follow a device across setData calls.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ConferenceRoomInfo.DeviceInfoBean resBean = (ConferenceRoomInfo.DeviceInfoBean) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_data_item, null);
            viewHolder = new ViewHolder();
            viewHolder.selectStatusCb = (CheckBox) convertView.findViewById(R.id.select_status_cb);
            viewHolder.deviceNameTv = (TextView) convertView.findViewById(R.id.conf_device_name_tv);
            // Saved once per inflated row, so the grey colour set below can be undone when the row
            // is recycled.
            viewHolder.defaultNameColors = viewHolder.deviceNameTv.getTextColors();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.deviceNameTv.setTextColor(viewHolder.defaultNameColors);
        if(!isGnet && (resBean.equipTypeId == 1 || resBean.equipTypeId == 2)){
            //非GNET并且设备是安工宝或者硬件时
            viewHolder.selectStatusCb.setBackgroundResource(R.drawable.uc_circle_selected_icon);
            viewHolder.deviceNameTv.setTextColor(mContext.getResources().getColor(R.color.warm_grey));
        }else if (resBean.equipStatus == 2) {
            viewHolder.selectStatusCb.setBackgroundResource(R.drawable.uc_circle_selected_icon);
        } else {
            // Both the checked state and the background are set here, so a recycled row does not
            // keep the previous device's state.
            if (resBean.isSelected) {
                viewHolder.selectStatusCb.setChecked(true);
                viewHolder.selectStatusCb.setBackgroundResource(R.drawable.uc_circle_select_icon);
            } else {
                viewHolder.selectStatusCb.setChecked(false);
                viewHolder.selectStatusCb.setBackgroundResource(R.drawable.uc_circle_unselect_icon);
            }
        }
        viewHolder.deviceNameTv.setText(resBean.equipName);

        // Listeners are replaced on every bind so they capture this row's device and position; the
        // checkbox and the whole row lead to the same action.
        viewHolder.selectStatusCb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                selectItemAction(resBean,position);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                selectItemAction(resBean,position);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        return convertView;
    }

    private void selectItemAction(ConferenceRoomInfo.DeviceInfoBean resBean, int position){
        if(!isGnet && (resBean.equipTypeId == 1 || resBean.equipTypeId == 2)){
            //非GNET并且设备是安工宝或者硬件时
            PromptUtil.showToastMessage(mContext.getString(R.string.conf_room_only_gnet_can_box_or_hardware),false);
        }else{
            // Toggles the flag and redraws; an equipStatus 2 device still toggles but keeps
            // showing the selected icon.
            resBean.isSelected = resBean.isSelected ? false : true;
            notifyDataSetChanged();
        }

    }

    private class ViewHolder {
        private CheckBox selectStatusCb;
        private TextView deviceNameTv;
        private ColorStateList defaultNameColors;

    }

}
