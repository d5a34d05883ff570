/*
 * Binds a list of DeviceData records to list rows built from the device_item layout, one row per
 * device. getView reuses recycled rows through a ViewHolder kept as the row's tag and fills in the
 * device name and OS version. The device flagged as current gets the in-use label and a visible
 * arrow, and every other device gets an empty label and no arrow.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DeviceData;

import java.util.ArrayList;

public class DeviceAdapter extends BaseAdapter{

    private LayoutInflater mInflater;
    /**
     * Held by reference as given, not copied; getCount and getView read it directly, so it must be
     * non-null.
     */
    private ArrayList<DeviceData> mDeviceDatas;
    private Context mContext;

    public DeviceAdapter(Context mContext, ArrayList<DeviceData> mDeviceDatas){
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDeviceDatas = mDeviceDatas;
    }

    public void setList(ArrayList<DeviceData> list){
        this.mDeviceDatas = list;
    }


    @Override
    public int getCount() {
        return mDeviceDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it follows the slot rather than the device when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child views are looked up once and cached in the tag; recycled rows read that cache
        // instead.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.device_item, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.device_name_tv);
            viewHolder.version = (TextView)convertView.findViewById(R.id.device_version_tv);
            viewHolder.state = (TextView)convertView.findViewById(R.id.device_state_tv);
            viewHolder.arrow = (ImageView)convertView.findViewById(R.id.device_info_arrow);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        DeviceData device = mDeviceDatas.get(position);
        viewHolder.name.setText(device.getDeviceName());
        // A null or empty OS version shows a dash placeholder instead of an empty cell.
        if(TextUtils.isEmpty(device.getOsVersion())){
            viewHolder.version.setText("——");
        }else{
            viewHolder.version.setText(device.getOsVersion());
        }
        // Both branches set the label and the arrow, because a recycled row may still show the
        // current-device state from an earlier position.
        if(device.isCurrentDevice()){
            viewHolder.state.setText(R.string.device_using_text);
            viewHolder.arrow.setVisibility(View.VISIBLE);
        }else{
            viewHolder.state.setText("");
            viewHolder.arrow.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView version;
        private TextView state;
        private ImageView arrow;
    }
}
