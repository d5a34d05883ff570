// Stand-in for the meeting-room box link library (com.FenteFen.RemoteControllerModel):
// a box that is always reachable once the server list is set, binds at once, is in a conference
// with the controller and one room participant, and accepts every command.
package com.FenteFen.RemoteControllerModel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class CRemoteControllerModel implements IRemoteControllerModel {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<CRemoteControllerSink> mSinks = new CopyOnWriteArrayList<>();
    private final CBoxConfigInfo mBoxConfigInfo = new CBoxConfigInfo();
    private final ArrayList<CConfUserInfo> mUsers = new ArrayList<>();
    private boolean mStarted;
    private boolean mBound;
    private String mBoxID;
    private int mAudioType = -1;
    private int mLayout;
    private int mTransForm;
    private long mUploadState = 2000;

    CRemoteControllerModel(Context context) {
        mBoxConfigInfo.setAudioOutput(getAudioOutputDeviceName());
    }

    @Override
    public boolean startModel(ArrayList<String> serverList) {
        mStarted = serverList != null && !serverList.isEmpty();
        return mStarted;
    }

    @Override
    public void stopModel() {
        mStarted = false;
        mBound = false;
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void addSink(CRemoteControllerSink sink) {
        if (sink != null && !mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    @Override
    public void removeSink(CRemoteControllerSink sink) {
        mSinks.remove(sink);
    }

    @Override
    public boolean bindBox(final String boxInfo, final String nickName, String pcode, long conferenceId, boolean getControl) {
        if (boxInfo == null || boxInfo.length() == 0) {
            post(new Runnable() {
                public void run() {
                    for (CRemoteControllerSink sink : mSinks) {
                        sink.onBindBox(1);
                    }
                }
            });
            return false;
        }
        mBoxID = boxInfo;
        mBound = true;
        mUsers.clear();
        mUsers.add(user(1, "会议室", CConfUserInfo.ClientType.box, CConfUserInfo.Role.ROLE_MASTER));
        mUsers.add(user(2, nickName == null || nickName.length() == 0 ? "会控" : nickName,
                CConfUserInfo.ClientType.phone, CConfUserInfo.Role.ROLE_COMMON));
        post(new Runnable() {
            public void run() {
                for (CRemoteControllerSink sink : mSinks) {
                    sink.onBindBox(0);
                }
                for (CRemoteControllerSink sink : mSinks) {
                    sink.onEnterConference(0, getBoxNickName());
                }
            }
        });
        return true;
    }

    private static CConfUserInfo user(long id, String name, long clientType, long role) {
        CConfUserInfo info = new CConfUserInfo();
        info.setUserID(id);
        info.setUserName(name);
        info.setUserClientType(clientType);
        info.setUserRole(role);
        return info;
    }

    @Override
    public void unBindBox() {
        mBound = false;
        mAudioType = -1;
    }

    @Override
    public boolean isBindBox() {
        return mBound;
    }

    @Override
    public String getBoxID() {
        return mBound ? mBoxID : null;
    }

    @Override
    public String getBoxNickName() {
        return "会议室盒子";
    }

    @Override
    public boolean isConferenceDataReady() {
        return mBound;
    }

    @Override
    public ArrayList<CConfUserInfo> getConfUserList() {
        return new ArrayList<>(mUsers);
    }

    @Override
    public long getAllowUserVideo() {
        return mBound ? 0 : -1;
    }

    @Override
    public boolean switchAudio(final int audioType, String phone) {
        if (!mBound) {
            return false;
        }
        mAudioType = audioType;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                for (CRemoteControllerSink sink : mSinks) {
                    sink.onSelfAudioChanged(audioType);
                }
            }
        }, 1000);
        return true;
    }

    @Override
    public int getAudioType() {
        return mAudioType;
    }

    @Override
    public boolean ptzControl(int action) {
        return mBound;
    }

    @Override
    public int getLayout() {
        return mLayout;
    }

    @Override
    public boolean switchLayout(int layout, ArrayList<Long> userIds) {
        mLayout = layout;
        return mBound;
    }

    @Override
    public boolean leaveConference() {
        mBound = false;
        return true;
    }

    @Override
    public CBoxConfigInfo getBoxConfigInfo() {
        return mBoxConfigInfo;
    }

    @Override
    public String getBoxAppVersion() {
        return "1.0.0";
    }

    @Override
    public String getCameraDeviceName() {
        return "USB Camera";
    }

    @Override
    public String getAudioOutputDeviceName() {
        return "Speaker";
    }

    @Override
    public boolean isNoCamera() {
        return false;
    }

    @Override
    public boolean transFromPreview(int transForm) {
        mTransForm = transForm;
        return mBound;
    }

    @Override
    public boolean playTestTone() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                for (CRemoteControllerSink sink : mSinks) {
                    sink.onPlayTestToneFinished();
                }
            }
        }, 5000);
        return mBound;
    }

    @Override
    public boolean queryRecentUploadBoxLog() {
        post(new Runnable() {
            public void run() {
                for (CRemoteControllerSink sink : mSinks) {
                    sink.onRecentUploadBoxState(mUploadState);
                }
            }
        });
        return true;
    }

    @Override
    public boolean uploadBoxLog() {
        mUploadState = 0;
        return queryRecentUploadBoxLog();
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
