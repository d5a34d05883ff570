// Stand-in for the meeting-room box link library (com.FenteFen.RemoteControllerModel):
// the calls the controller screens make on the box.
package com.FenteFen.RemoteControllerModel;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;

import java.util.ArrayList;

public interface IRemoteControllerModel {
    // PTZ actions
    int PTZ_STOP = 0;
    int PTZ_UP = 1;
    int PTZ_DOWN = 2;
    int PTZ_LEFT = 3;
    int PTZ_RIGHT = 4;
    int PTZ_ZOOM_IN = 5;
    int PTZ_ZOOM_OUT = 6;

    boolean startModel(ArrayList<String> serverList);

    void stopModel();

    boolean isStarted();

    void addSink(CRemoteControllerSink sink);

    void removeSink(CRemoteControllerSink sink);

    /**
     * Binds to the box named by a scanned QR text or a box id; the result comes to onBindBox and
     * then onEnterConference.
     */
    boolean bindBox(String boxInfo, String nickName, String pcode, long conferenceId, boolean getControl);

    void unBindBox();

    boolean isBindBox();

    String getBoxID();

    String getBoxNickName();

    boolean isConferenceDataReady();

    ArrayList<CConfUserInfo> getConfUserList();

    /**
     * -1 no audio, 0 user chooses, 1 phone only, 2/3 VoIP only
     */
    long getAllowUserVideo();

    boolean switchAudio(int audioType, String phone);

    int getAudioType();

    boolean ptzControl(int action);

    int getLayout();

    boolean switchLayout(int layout, ArrayList<Long> userIds);

    boolean leaveConference();

    CBoxConfigInfo getBoxConfigInfo();

    String getBoxAppVersion();

    String getCameraDeviceName();

    String getAudioOutputDeviceName();

    boolean isNoCamera();

    boolean transFromPreview(int transForm);

    boolean playTestTone();

    boolean queryRecentUploadBoxLog();

    boolean uploadBoxLog();
}
