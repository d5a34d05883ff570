/*
 * Bridges the meeting settings view and the remote-controller model from the base presenter. Each
 * user action checks that a model exists before forwarding to it. The overridden callbacks pass
 * box config, recent upload state and test-tone completion straight to the view. The constructor
 * hands the presenter to the view, so the view can call it as soon as construction finishes.
 */
package com.sellelor.sdk.control.meetingSetting;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.sellelor.sdk.control.core.base.BasePresenter;
import com.sellelor.sdk.control.service.UploadLocalLog;

public class MeetingSettingPresenter extends BasePresenter<MeetingSettingContract.View> implements MeetingSettingContract.Presenter {

    public MeetingSettingPresenter(MeetingSettingContract.View view) {
        super(view);
        view.setPresenter(this);
    }

    @Override
    public void queryRecentUploadBoxLog() {
        if (getModel() != null) {
            getModel().queryRecentUploadBoxLog();
        }
    }

    /**
     * 同时上传盒子侧和会控侧的日志
     */
    @Override
    public void uploadLocalLog(boolean isOnlyControlUpload) {
        // The box-side upload needs a model and is skipped when only the control side is asked
        // for. The control-side upload below always runs with the same flag. For example, with
        // true only UploadLocalLog is called; with false and a model present, both uploads run.
        if (getModel() != null && !isOnlyControlUpload) {
            getModel().uploadBoxLog();
        }
        UploadLocalLog.getInstance().uploadLocalLog(isOnlyControlUpload);
    }

    @Override
    public boolean transFromPreview(int transForm) {
        // Returns false when there is no model, so the caller cannot tell a missing model from a
        // rejected transform.
        return getModel() != null && getModel().transFromPreview(transForm);
    }

    @Override
    public void playTestTone() {
        if (getModel() != null) {
            getModel().playTestTone();
        }
    }

    @Override
    public void onBoxConfigInfo(CBoxConfigInfo boxConfigInfo) {
        mView.updateBoxConfigInfo(boxConfigInfo);
    }

    @Override
    public void onRecentUploadBoxState(long state) {
        mView.recentUploadBoxState(state);
    }

    @Override
    public void onPlayTestToneFinished() {
        mView.finishPlayRecord();
    }
}
