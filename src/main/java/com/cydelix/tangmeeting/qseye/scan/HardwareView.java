/*
 * A vertical tile for one scanned camera: a fixed-size camera icon above a single-line label built
 * from the camera's model and serial number.
 */
package com.cydelix.tangmeeting.qseye.scan;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.qseye.CameraInfo;

/**
 * 扫描结果中的一个摄像头：图标加名称
 */
public class HardwareView extends LinearLayout {
    private CameraInfo mCameraInfo;
    private final TextView mNameView;

    public HardwareView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 56 dp converted to pixels; at a density of 2 the icon is 112 by 112.
        int size = (int) (56 * context.getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.gnet_qseye_camera);
        addView(icon, new LayoutParams(size, size));
        mNameView = new TextView(context);
        mNameView.setGravity(Gravity.CENTER);
        mNameView.setSingleLine(true);
        addView(mNameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        mCameraInfo = cameraInfo;
        // The label is set only here, so a tile shows no name until a camera is assigned.
        mNameView.setText(getHardwareName());
    }

    public CameraInfo getCameraInfo() {
        return mCameraInfo;
    }

    /**
     * 型号加序列号后四位，如 "QsEye-1234"
     */
    public String getHardwareName() {
        if (mCameraInfo == null) {
            return "";
        }
        // Falls back to "QsEye" when the model is null or empty.
        String model = TextUtils.isEmpty(mCameraInfo.getModelName()) ? "QsEye" : mCameraInfo.getModelName();
        String sn = mCameraInfo.getSerialNumber() != null ? mCameraInfo.getSerialNumber() : "";
        // Serial numbers longer than four characters keep only the last four, so "AB123456" with
        // no model gives "QsEye-3456". Shorter serial numbers are kept whole, and a null one gives
        // "QsEye-".
        return sn.length() > 4 ? model + "-" + sn.substring(sn.length() - 4) : model + "-" + sn;
    }
}
