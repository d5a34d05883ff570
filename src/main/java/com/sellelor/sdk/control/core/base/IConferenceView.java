/*
 * Adds conference events to the shared view callbacks. BasePresenter forwards user enter, user
 * quit and box-quit to any view that implements this; it calls none of the other methods.
 */
package com.sellelor.sdk.control.core.base;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;

import java.util.ArrayList;

/**
 * 会中界面共有的会议消息回调
 */
public interface IConferenceView extends IBaseView {
    void enterConference(ArrayList<CConfUserInfo> clConfUsersList);

    void quitConference(String userNickName, long usrID, boolean isUserRoleCommon);

    void entryBigConfMode(boolean isEntry, boolean isOperated);

    void switchBigConfMode(int operatorRole);

    void tipsSelfMute();

    void boxQuitConference(CUserLoginJSON userLoginJSON);

    void tipsAllMute();

    void audioOverrunSixteenMix();
}
