/*
 * Contract for dialing into the conference. The view is a conference view with extra hooks for
 * share tips, a dialog pair, and monitoring and sync tips. The presenter adds nothing beyond start
 * and stop.
 */
package com.sellelor.sdk.control.main.audio.dialing;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.sellelor.sdk.control.core.base.IConferenceView;
import com.sellelor.sdk.control.core.base.IPresenter;

/**
 * 电话拨入会议
 */
public interface DialingContract {

    interface View extends IConferenceView {
        void setPresenter(Presenter presenter);

        void shareTips(long shareType);

        void showQsDialog();

        void cancelQsDialog();

        void monitorByMaster();

        void confMonitorTips(CConfRoomInfo parmRoomInfo);

        void confSyncTips(CConfRoomInfo parmRoomInfo);
    }

    interface Presenter extends IPresenter {
    }
}
