// Stand-in for the meeting-room box link library (com.FenteFen.RemoteControllerModel):
// callbacks of the box, delivered on the main thread; every one is optional.
package com.FenteFen.RemoteControllerModel;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;

import java.util.ArrayList;

public abstract class CRemoteControllerSink {
    /** 0 bound; 1 box not found; 2 box network interrupted; other values connect failure */
    public void onBindBox(long errorCode) {
    }

    /** 0 entered; other values the enter-conference error code */
    public void onEnterConference(long errorCode, String boxNickName) {
    }

    public void onDisconnected(long reasonCode) {
    }

    public void onReConnected() {
    }

    public void onUserEnter(ArrayList<CConfUserInfo> users) {
    }

    public void onUserQuit(String userNickName, long userId, boolean isUserRoleCommon) {
    }

    public void onBoxQuitConference(CUserLoginJSON userLoginJSON) {
    }

    public void onControlKickout() {
    }

    public void onCameraDeviceChange(boolean isPlugin) {
    }

    public void onAudioDeviceChange(boolean isPlugin) {
    }

    public void onBoxConfigInfo(CBoxConfigInfo boxConfigInfo) {
    }

    public void onRecentUploadBoxState(long state) {
    }

    public void onPlayTestToneFinished() {
    }

    /** the controller's own audio joined (0 VoIP, 1 phone) or left (-1) */
    public void onSelfAudioChanged(int audioType) {
    }
}
