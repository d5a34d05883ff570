/*
 * Shows the phone-side and box-side app versions and drives log uploading from the box settings
 * page, folding two upload states into one status label. setViewsValue queues a presenter query
 * whose answer arrives through recentUploadBoxState, which stores the box state in
 * getBoxUploadState and redraws the label together with the state read from QsLogUploaderManager.
 * While the fragment is resumed it is registered on EventBus, so LocalUploadEvent posts redraw the
 * label again, but only once a box state has been received. Tapping the label starts an upload,
 * clears the stored box state and disables the label until a state that enables it arrives.
 */
package com.sellelor.sdk.control.meetingSetting.box;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CCommonErrorCode;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.ZalneTia.LogUploader.QsLogUploaderManager;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.adapter.MeetingSettingAdapter;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.BaseSettingFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingContract;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.PackageUtils;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import de.greenrobot.event.EventBus;

@NBSInstrumented
public class MeetingBoxInfoSettingFragment extends BaseSettingFragment implements View.OnClickListener,MeetingSettingContract.View
{
    private final String TAG = MeetingBoxInfoSettingFragment.class.getSimpleName();

    private LinearLayout downloadControlArea;
    private LinearLayout networkInfoArea;
    private TextView mUploadLog;

    private TextView mVersionPhone;
    private TextView mVersionBox;

    /**
     * Sentinel for getBoxUploadState meaning no box state has arrived since the last upload
     * request; onEventMainThread ignores events while the field holds it.
     */
    private static long NO_GET_BOX_UPLOAD_STATE = -1;
    //会控侧指示getBoxUploadState的状态是否有效性，避免在会控页面绘制后会控上传日志状态仍然有效进行的更新UI
    private long getBoxUploadState = NO_GET_BOX_UPLOAD_STATE;
    MeetingSettingAdapter mMettingBoxInfoSettingAdapter;
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // period; the isRegistered check guards against registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // The presenter is only available after setPresenter, hence the null check before starting
        // it.
        if(mMettingSettingPresenter != null){
            mMettingSettingPresenter.start();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    public static MeetingBoxInfoSettingFragment newInstance() {
        // The argument bundle is empty, and no arguments are read anywhere in this class.
        Bundle args = new Bundle();
        MeetingBoxInfoSettingFragment fragment = new MeetingBoxInfoSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // With a non-null root, inflate attaches the layout to contentFrame and returns
        // contentFrame itself rather than the layout's top view.
        return inflater.inflate(R.layout.gsdk_control_fragment_setting_box_info, contentFrame);
    }

    @Override
    protected void getViews(View view) {
        if(view != null){
            downloadControlArea = (LinearLayout) view.findViewById(R.id.code_type);
            networkInfoArea = (LinearLayout) view.findViewById(R.id.network_info);
            mUploadLog = (TextView)view.findViewById(R.id.upload_log_textView);

            mVersionPhone = (TextView) (TextView) view.findViewById(R.id.version_control);
            mVersionBox = (TextView) (TextView) view.findViewById(R.id.version_box);
        }
    }

    @Override
    protected String getTitle() {
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_setting_box);
    }


    @Override
    protected void initData() {
        // Both labels get a "V" prefix; the box version comes from the base class and the phone
        // version from this app's own package.
        mVersionBox.setText("V"+getBoxAppVersion());
        mVersionPhone.setText("V"+PackageUtils.getVersionName(getActivity()));

    }

    @Override
    protected void onLeftBackButtonClick() {
        // The back arrow and the hardware back key post the same close event, so both leave the
        // page the same way.
        EventBus.getDefault().post(new SDKCoreEvents.CloseMenuEvent(0));
    }

    @Override
    protected void onRightButtonClick() {
    }


    /**
     * 在收到recentUploadBoxState接口回调后取得upload_log_textView当前状态
     */
    public void updateBoxUpload(long boxUploadState){
        // Stored before redrawing so that later LocalUploadEvent posts can pair it with the
        // then-current control-side state.
        getBoxUploadState = boxUploadState;
        updateUploadText(boxUploadState,getControlUploadState());
    }

    /**
     * 获取会控侧上传的终端日志状态
     */
    private long getControlUploadState(){
        // Reads the local uploader's last status and converts it with CCommonErrorCode so it can
        // be compared against the box state in updateUploadText.
        return CCommonErrorCode.convertLogUploaderErrorCode(QsLogUploaderManager.lastUploadStatus());
    }

    /**
     * 用于处理会控侧所上传日志后状态的更新
     */
    public void onEventMainThread(SDKCoreEvents.LocalUploadEvent uploadEvent){
        //getBoxUploadState无效时不进行任何处理
        if(getBoxUploadState == NO_GET_BOX_UPLOAD_STATE){
            return;
        }
        // The control-side state is read again at event time, while the box side reuses the stored
        // value.
        updateUploadText(getBoxUploadState,getControlUploadState());
    }

    @Override
    protected void onBackKeyClick() {
        EventBus.getDefault().post(new SDKCoreEvents.CloseMenuEvent(0));
    }

    @Override
    protected IPresenter getPresenter() {
        return mMettingSettingPresenter;
    }

    @Override
    protected BaseFragment.TOOL_BAR_TYPE getToolBar() {
        return BaseFragment.TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }

    @Override
    protected void setListeners() {
        downloadControlArea.setOnClickListener(this);
        networkInfoArea.setOnClickListener(this);
        mUploadLog.setOnClickListener(this);
    }

    @Override
    protected void setViewsValue() {
        // Posting defers the query to the view's message queue, so the placeholder text and the
        // disabled state below are applied first.
        mUploadLog.post(new Runnable() {
            @Override
            public void run() {
                if(mMettingSettingPresenter != null){
                    mMettingSettingPresenter.queryRecentUploadBoxLog();
                }
            }
        });
        // This placeholder stays until a queried state arrives, and the label stays disabled so no
        // upload can start before then.
        mUploadLog.setText(R.string.gsdk_control_get_upload_state);
        updateEnabled(false);
    }

    @Override
    protected int getMode() {
        return 0;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Clicks are matched by view identity against the three views wired in setListeners.
        if (v == downloadControlArea) {
            EventBus.getDefault().post(new SDKCoreEvents.OpenMenuEvent(12));
        } else if(v == networkInfoArea){
            EventBus.getDefault().post(new SDKCoreEvents.OpenMenuEvent(13));
        } else if(v == mUploadLog){
            if(mMettingSettingPresenter != null){
                // Clearing the stored box state makes onEventMainThread ignore upload events until
                // recentUploadBoxState supplies a fresh one.
                getBoxUploadState = NO_GET_BOX_UPLOAD_STATE;
                mMettingSettingPresenter.uploadLocalLog(false);
                mUploadLog.setText(R.string.gsdk_control_log_uploading);
                mUploadLog.setTextColor(ContextCompat.getColor(getActivity(), R.color.gsdk_control_fontGray));
                updateEnabled(false);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 根据boxUploadState(终端侧上传日志状态)和controlUploadState(会控侧上传日志状态) 更新logCatUpload的UI
     */
    private void updateUploadText(long boxUploadState, long controlUploadState){
        CLogCatAdapter.i(TAG, "updateUploadText: boxUploadState:"+boxUploadState+",controlUploadState:"+controlUploadState);

        // Branch order sets precedence: a 2000 on either side wins over 2001, which wins over
        // success and failure. For example, box 2001 with control 2000 shows the upload-now text
        // and enables the label; box 0 with control 0 shows success; box 0 with control 7 falls
        // through to the last branch and shows failure. Values that match no branch, such as -1 on
        // both sides, leave the label unchanged.
        if(boxUploadState==2000||controlUploadState==2000){
            mUploadLog.setText(R.string.gsdk_control_upload_now);
            mUploadLog.setTextColor(ContextCompat.getColor(getActivity(), R.color.gsdk_control_appColorPrimary));
            updateEnabled(true);
        }else if(boxUploadState==2001||controlUploadState==2001){
            mUploadLog.setText(R.string.gsdk_control_log_uploading);
            mUploadLog.setTextColor(ContextCompat.getColor(getActivity(), R.color.gsdk_control_fontGray));
            updateEnabled(false);
        }else if(boxUploadState==0&&controlUploadState==0){
            mUploadLog.setText(R.string.gsdk_control_log_upload_suc);
            mUploadLog.setTextColor(ContextCompat.getColor(getActivity(), R.color.gsdk_control_fontGray));
            updateEnabled(true);
        }else if((boxUploadState>0&&boxUploadState<2000)||(controlUploadState>0&&controlUploadState<2000)){
            mUploadLog.setText(R.string.gsdk_control_log_upload_fail);
            mUploadLog.setTextColor(ContextCompat.getColor(getActivity(), R.color.gsdk_control_fontGray));
            updateEnabled(true);
        }
    }

    private void updateEnabled(boolean enabled){
        mUploadLog.setEnabled(enabled);
    }
    private MeetingSettingContract.Presenter mMettingSettingPresenter;
    @Override
    public void setPresenter(MeetingSettingContract.Presenter presenter) {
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

    /**
     * Box configuration updates have no effect on this page.
     */
    @Override
    public void updateBoxConfigInfo(CBoxConfigInfo clBoxConfigInfo) {
    }

    /**
     * Delegates to updateBoxUpload, which stores the box state and redraws the label.
     */
    @Override
    public void recentUploadBoxState(long boxUploadState) {
        updateBoxUpload(boxUploadState);
    }

    @Override
    public void finishPlayRecord() {

    }
}
