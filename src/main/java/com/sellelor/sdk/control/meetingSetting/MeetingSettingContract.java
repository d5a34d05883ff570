/*
 * Defines the two sides of the meeting settings screen. The presenter queries and uploads logs,
 * sends a preview transform and plays a test tone, and reports box config, log-upload state and
 * the end of the tone back through the view.
 */
package com.sellelor.sdk.control.meetingSetting;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.sellelor.sdk.control.core.base.IBaseView;
import com.sellelor.sdk.control.core.base.IPresenter;

/**
 * 会议设置(盒子信息、摄像头、扬声器)
 */
public interface MeetingSettingContract {

    interface View extends IBaseView {
        void setPresenter(Presenter presenter);

        void updateBoxConfigInfo(CBoxConfigInfo clBoxConfigInfo);

        void recentUploadBoxState(long boxUploadState);

        void finishPlayRecord();
    }

    interface Presenter extends IPresenter {
        void queryRecentUploadBoxLog();

        void uploadLocalLog(boolean isOnlyControlUpload);

        boolean transFromPreview(int transForm);

        void playTestTone();
    }
}
