/*
 * Base for meeting-setting pages. Each getter reads the current remote-controller model and
 * returns a default when the model is null: an empty string for names and version, null for the
 * config, and true for isNoCamera.
 */
package com.sellelor.sdk.control.core.base;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.FenteFen.RemoteControllerModel.IRemoteControllerModel;
import com.sellelor.sdk.control.meetingSetting.MeetingSettingContract;

/**
 * 会议设置页的基类,提供盒子的设备信息
 */
public abstract class BaseSettingFragment extends BaseFragment implements MeetingSettingContract.View {

    protected String getBoxAppVersion() {
        IRemoteControllerModel model = CModelCreator.getRCModel();
        return model != null ? model.getBoxAppVersion() : "";
    }

    protected String getCameraDeviceName() {
        IRemoteControllerModel model = CModelCreator.getRCModel();
        return model != null ? model.getCameraDeviceName() : "";
    }

    protected String getAudioOutputDeviceName() {
        IRemoteControllerModel model = CModelCreator.getRCModel();
        return model != null ? model.getAudioOutputDeviceName() : "";
    }

    protected boolean isNoCamera() {
        IRemoteControllerModel model = CModelCreator.getRCModel();
        // A missing model counts as no camera, so callers treat the camera as absent.
        return model == null || model.isNoCamera();
    }

    protected CBoxConfigInfo getBoxConfigInfo() {
        IRemoteControllerModel model = CModelCreator.getRCModel();
        return model != null ? model.getBoxConfigInfo() : null;
    }

    @Override
    public void finishPlayRecord() {
    }
}
