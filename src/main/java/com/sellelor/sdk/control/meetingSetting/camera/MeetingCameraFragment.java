/*
 * Presents the box camera settings page: a one-entry camera list built from the current camera
 * device name, a no-camera placeholder, and a button that flips the box preview transform between
 * 0 and 1. initData fills the list and takes the CBoxConfigInfo held by the hosting
 * MeetingSettingActivity, which the button handler then reads and updates. refresh chooses between
 * the list-with-button view and the placeholder based on isNoCamera. It runs from setViewsValue
 * and whenever a box config update reports isSyncCamera. Connection loss, kick-out and device plug
 * events are forwarded to base-class helpers.
 */
package com.sellelor.sdk.control.meetingSetting.camera;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.adapter.SettingCommonAdapter;
import com.sellelor.sdk.control.bean.Setting.SettingCommonBean;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.BaseSettingFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingActivity;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingContract;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.sellelor.sdk.control.view.IconButton;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MeetingCameraFragment extends BaseSettingFragment implements MeetingSettingContract.View, AdapterView.OnItemClickListener {

    private SettingCommonAdapter mSettingCameraAdapter;
    private ListView mCameraList;
    private LinearLayout mNoCamera;
    private LinearLayout mRollingCameraLayout;
    private IconButton mRollingCameraBtn;
    /**
     * Taken from the host activity in initData; the rolling button reads and updates its transform
     * flag.
     */
    private CBoxConfigInfo mClBoxConfigInfo;

    @Override
    public void onResume() {
        super.onResume();
        // The presenter is only available after setPresenter, hence the null check before starting
        // it.
        if (mMettingSettingPresenter != null) {
            mMettingSettingPresenter.start();
        }
    }

    public static MeetingCameraFragment newInstance() {
        Bundle args = new Bundle();
        MeetingCameraFragment fragment = new MeetingCameraFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        // With a non-null root, inflate attaches the layout to contentFrame and returns
        // contentFrame itself.
        return inflater.inflate(R.layout.gsdk_control_fragment_setting_camera, contentFrame);
    }

    @Override
    protected void getViews(View view) {
        if (view != null) {
            mCameraList = (ListView) view.findViewById(R.id.speaker_list);
            mNoCamera = (LinearLayout) view.findViewById(R.id.no_camera);
            mRollingCameraLayout = (LinearLayout) view.findViewById(R.id.rolling_camera_layout);
            mRollingCameraBtn = (IconButton) view.findViewById(R.id.rolling_camera_btn);
        }
    }

    @Override
    protected String getTitle() {
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_setting_video);
    }

    @Override
    protected void onLeftBackButtonClick() {
        // The back arrow and the hardware back key both post CloseMenuEvent(2), so they behave the
        // same.
        EventBus.getDefault().post(new SDKCoreEvents.CloseMenuEvent(2));
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onBackKeyClick() {
        EventBus.getDefault().post(new SDKCoreEvents.CloseMenuEvent(2));
    }

    @Override
    protected IPresenter getPresenter() {
        return mMettingSettingPresenter;
    }

    private MeetingSettingContract.Presenter mMettingSettingPresenter = null;

    @Override
    public void setPresenter(@NonNull MeetingSettingContract.Presenter presenter) {
        mMettingSettingPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    public void disconnected(long code) {
        disConnectedBox(code);
    }

    @Override
    public void reConnected() {

    }

    @Override
    public void cameraDeviceChange(boolean isPlugin) {
        showCameraDeviceChangeTips(isPlugin);
    }

    @Override
    public void audioDeviceChange(boolean isPlugin) {
        showAudioDeviceChangeTips(isPlugin);
    }

    @Override
    public void controlKickout() {
        super.controlKickOut();
    }

    @Override
    protected BaseFragment.TOOL_BAR_TYPE getToolBar() {
        return BaseFragment.TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }

    @Override
    public void initData() {
        // The list holds exactly one entry with id 0, so id 0 is selected up front and item clicks
        // can only reselect it.
        List<SettingCommonBean> listItems = new ArrayList<SettingCommonBean>();
        SettingCommonBean item = new SettingCommonBean();
        item.id = 0;
        item.title = getCameraDeviceName();
        listItems.add(item);
        mSettingCameraAdapter = new SettingCommonAdapter(getActivity(), listItems);
        mSettingCameraAdapter.setSelectedID(0);
        mCameraList.setAdapter(mSettingCameraAdapter);

        // The cast requires the host activity to be a MeetingSettingActivity; any other host
        // throws ClassCastException here.
        mClBoxConfigInfo = ((MeetingSettingActivity) getActivity()).getBoxConfigInfo();
    }

    @Override
    protected void setListeners() {
        mCameraList.setOnItemClickListener(this);

        mRollingCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Toggles the transform: 0 requests 1, and any other value requests 0. The local
                // flag changes only when transFromPreview returns true, so after a refused request
                // the next click asks for the same value again. Both mClBoxConfigInfo and the
                // presenter are used unchecked here, so initData and setPresenter must have run
                // before the first click.
                if (0 == mClBoxConfigInfo.getM_clTransForm()) {
                    if (mMettingSettingPresenter.transFromPreview(1)) {
                        mClBoxConfigInfo.setM_clTransForm(1);
                    }
                } else {
                    if (mMettingSettingPresenter.transFromPreview(0)) {
                        mClBoxConfigInfo.setM_clTransForm(0);
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected void setViewsValue() {
        refresh();
    }

    private void refresh() {
        // The camera list and the rolling button are shown or hidden together, and the placeholder
        // takes their place when isNoCamera holds.
        if (isNoCamera()) {
            mCameraList.setVisibility(View.GONE);
            mNoCamera.setVisibility(View.VISIBLE);
            mRollingCameraLayout.setVisibility(View.GONE);
        } else {
            mCameraList.setVisibility(View.VISIBLE);
            mNoCamera.setVisibility(View.GONE);
            mRollingCameraLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected int getMode() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Selection is tracked by bean id rather than by position; notifyDataSetChanged redraws
        // the rows so the new selection shows.
        SettingCommonBean cameraBean = mSettingCameraAdapter.getItem(position);
        mSettingCameraAdapter.setSelectedID(cameraBean.id);
        mSettingCameraAdapter.notifyDataSetChanged();
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void updateBoxConfigInfo(CBoxConfigInfo clBoxConfigInfo) {

        // Only camera-sync updates trigger a redraw. The incoming config is not stored, so
        // mClBoxConfigInfo keeps the object taken in initData.
        if (clBoxConfigInfo.isSyncCamera()) {
            refresh();
        }
    }

    @Override
    public void recentUploadBoxState(long boxUploadState) {

    }

    @Override
    public void finishPlayRecord() {

    }
}
