/*
 * Defines connecting to a box by scanned code or typed box ID. The presenter connects, takes
 * control back, unbinds and checks the box account. The view reports binding, conference entry,
 * errors, dialogs and sharing or monitoring tips.
 */
package com.sellelor.sdk.control.scan;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.sellelor.sdk.control.core.base.IConferenceView;
import com.sellelor.sdk.control.core.base.IPresenter;

/**
 * 扫码/输入盒子ID连接盒子
 */
public interface ScanContract {

    interface View extends IConferenceView {
        void setPresenter(Presenter presenter);

        void boxAccountStatus(boolean isValid);

        void showBDevGetServerListFailed();

        void showMainActivity();

        void showDialog();

        void cancelDialog();

        void invalidNetwork();

        void showQsAlertMessage(String title, String message);

        void finishView(String failedReason);

        void showErrorMessage(String message);

        void showEnterConferenceFailed(long errorCode, String boxNickName);

        /**
         * errorCode is the result of binding the box, passed through for the view to show.
         */
        void showBindStatus(long errorCode);

        void shareTips(long shareType);

        void monitorByMaster();

        void confMonitorTips(CConfRoomInfo clConfRoomInfo);

        void confSyncTips(CConfRoomInfo clConfRoomInfo);

        /**
         * The empty default lets views that do not show the speaker skip implementing it.
         */
        default void changeSpeaker(CConfUserInfo conf) {
        }
    }

    interface Presenter extends IPresenter {
        /**
         * 连接扫到的盒子
         */
        void connectBox(String qrText, boolean getControl);

        /**
         * 连接输入的盒子ID
         */
        void connectBoxWitchBoxID(String boxID, boolean getControl);

        /**
         * 抢夺控制权重新连接
         */
        boolean getRemoteControl();

        void unBindFromBox();

        void checkBoxAccountStatus(String boxID);

        /**
         * Reports whether the conference data is ready to use.
         */
        boolean isConferenceDataReady();
    }
}
