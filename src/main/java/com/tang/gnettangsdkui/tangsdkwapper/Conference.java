/*
 * Owns one SDK conference object for a call and relays its events to the TangSDKInstance
 * singleton. joinConferenceWithJoinKey creates the conference on demand and releases it again if
 * the join request returns an error. releaseConference frees the conference and drops the three
 * session wrappers. While the conference exists, onSessionCreated builds an audio, video or
 * desktop wrapper, or hands whiteboard sessions to WhiteboardManager, and onSessionClosed clears
 * the matching wrapper. With no conference, the query and control methods return -1, 0, null or
 * true, and isValid makes conference and user callbacks arriving after release do nothing.
 */
package com.tang.gnettangsdkui.tangsdkwapper;

import android.content.Context;

import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.GNetTangSDKWrapper;
import com.tang.gnettangsdk.GNetTangSessionType;
import com.tang.gnettangsdk.IGNetTangAudioSession;
import com.tang.gnettangsdk.IGNetTangBaseSession;
import com.tang.gnettangsdk.IGNetTangConference;
import com.tang.gnettangsdk.IGNetTangConferenceSink;
import com.tang.gnettangsdk.IGNetTangDesktopSession;
import com.tang.gnettangsdk.IGNetTangUser;
import com.tang.gnettangsdk.IGNetTangVideoSession;
import com.tang.gnettangsdk.IGNetTangWhiteboardSession;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.utils.LogUtil;

/**
 * 一次呼叫的会议：入会、离会，并把会议和各会话的回调转给TangSDKInstance
 */
public class Conference extends IGNetTangConferenceSink {
    private static final String TAG = "Conference";

    private IGNetTangConference m_conference;
    private AudioSession m_audioSession;
    private VideoSession m_videoSession;
    private DesktopShareSession m_desktopSession;

    /**
     * Static, and uses no instance state: it only passes the application context and log path to
     * the SDK service.
     */
    public static void init(Context appContext, String strLogPath) {
        GNetTangSDKWrapper.getGNetTangService().init(appContext, strLogPath);
    }

    /**
     * 入会后到释放前有效
     */
    public boolean isValid() {
        return m_conference != null;
    }

    /**
     * 以自己的用户Id作为会议中的用户名入会
     */
    public int joinConferenceWithJoinKey(String joinKey) {
        // A repeated join reuses the existing conference instead of creating a second one.
        if (m_conference == null) {
            m_conference = GNetTangSDKWrapper.getGNetTangService().createConference(this);
        }
        UserEntity mySelf = TangSDKInstance.getInstance().getMySelf();
        // The conference user name is the own user id, or an empty string when TangSDKInstance has
        // no own user yet.
        int nRet = m_conference.joinConferenceWithJoinKey(joinKey, mySelf != null ? mySelf.getUserId() : "");
        // Any nonzero code counts as failure. The conference is then released and the field
        // nulled, so isValid turns false and a later join creates a fresh conference.
        if (nRet != 0) {
            GNetTangSDKWrapper.getGNetTangService().releaseConference(m_conference);
            m_conference = null;
        }
        return nRet;
    }

    public int leaveConf() {
        return m_conference != null ? m_conference.leaveConf() : -1;
    }

    public int endConf() {
        return m_conference != null ? m_conference.endConf() : -1;
    }

    public int reconnectConf() {
        return m_conference != null ? m_conference.reconnectConf() : -1;
    }

    public void releaseConference() {
        // With no conference the SDK is not touched, but the three session wrappers are still
        // cleared.
        if (m_conference != null) {
            GNetTangSDKWrapper.getGNetTangService().releaseConference(m_conference);
            m_conference = null;
        }
        m_audioSession = null;
        m_videoSession = null;
        m_desktopSession = null;
    }

    public long getConfID() {
        return m_conference != null ? m_conference.getConfID() : 0;
    }

    public long getUserCount() {
        return m_conference != null ? m_conference.getUserCount() : 0;
    }

    public IGNetTangUser getUserByIndex(long index) {
        return m_conference != null ? m_conference.getUserByIndex(index) : null;
    }

    public IGNetTangUser getUserByName(String name) {
        return m_conference != null ? m_conference.getUserByName(name) : null;
    }

    public IGNetTangUser getUserByID(long userId) {
        return m_conference != null ? m_conference.getUserByID(userId) : null;
    }

    public IGNetTangUser getMyself() {
        return m_conference != null ? m_conference.getMyself() : null;
    }

    public boolean isPureDataConf() {
        // With no conference this answers true, the same answer a pure data conference gives.
        return m_conference == null || m_conference.isPureDataConf();
    }

    public int createSession(GNetTangSessionType type) {
        // -1 signals that no conference exists to create the session in.
        return m_conference != null ? m_conference.createSession(type) : -1;
    }

    public void closeSession(int iSessionId) {
        if (m_conference != null) {
            m_conference.closeSession(iSessionId);
        }
    }

    public AudioSession getAudioSession() {
        return m_audioSession;
    }

    public VideoSession getVideoSession() {
        return m_videoSession;
    }

    public DesktopShareSession getDesktopSession() {
        return m_desktopSession;
    }

    //the function for IGNetTangConferenceSink
    @Override
    public void onConfJoined(int statusCode) {
        LogUtil.info(TAG, "onConfJoined statusCode = " + statusCode);
        // Drops events that arrive after releaseConference, so a released conference never reaches
        // TangSDKInstance.
        if (isValid()) {
            TangSDKInstance.getInstance().onConfJoined(statusCode);
        }
    }

    @Override
    public void onConfLeft(int reason) {
        LogUtil.info(TAG, "onConfLeft reason = " + reason);
        if (isValid()) {
            TangSDKInstance.getInstance().onConfLeft(reason);
        }
    }

    @Override
    public void onSessionCreated(GNetTangSessionType type, IGNetTangBaseSession session) {
        // Ignores sessions reported after release, and sessions reported as null.
        if (!isValid() || session == null) {
            return;
        }
        switch (type) {
            case TMC_SESSIONTYPE_AUDIO:
                // Each new wrapper registers itself as its session's sink in its constructor. A
                // later session of the same type replaces the stored wrapper.
                m_audioSession = new AudioSession((IGNetTangAudioSession) session);
                TangSDKInstance.getInstance().onAudioSessionCreated();
                break;
            case TMC_SESSIONTYPE_VIDEO:
                m_videoSession = new VideoSession((IGNetTangVideoSession) session);
                // Only the video notification carries the wrapper. The audio and desktop
                // notifications take no argument, and those wrappers stay reachable through the
                // getters.
                TangSDKInstance.getInstance().onVideoSessionCreated(m_videoSession);
                break;
            case TMC_SESSIONTYPE_DESKTOP:
                m_desktopSession = new DesktopShareSession((IGNetTangDesktopSession) session);
                TangSDKInstance.getInstance().onDesktopSessionCreated();
                break;
            case TMC_SESSIONTYPE_WHITEBOARD:
                // Whiteboard sessions are registered in WhiteboardManager under their session id
                // and are not stored in this class.
                WhiteboardManager.getInstance().newSession(session.getSessionID(), (IGNetTangWhiteboardSession) session);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSessionClosed(GNetTangSessionType type, int sessionId) {
        // Runs without the isValid check and only nulls a wrapper field. Whiteboard closures fall
        // to the default branch, so WhiteboardManager is not told from here.
        switch (type) {
            case TMC_SESSIONTYPE_AUDIO:
                m_audioSession = null;
                break;
            case TMC_SESSIONTYPE_VIDEO:
                m_videoSession = null;
                break;
            case TMC_SESSIONTYPE_DESKTOP:
                m_desktopSession = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onUserAdded(IGNetTangUser user) {
        if (isValid() && user != null) {
            // Maps the SDK user to the app's user id before passing it on together with the SDK
            // user type.
            TangSDKInstance.getInstance().onUserAdded(TangSDKInstance.getInstance().getUserIdByTangUser(user), user.getUserType());
        }
    }

    @Override
    public void onUserRemoved(IGNetTangUser user) {
        if (isValid() && user != null) {
            TangSDKInstance.getInstance().onUserRemoved(TangSDKInstance.getInstance().getUserIdByTangUser(user));
        }
    }

    @Override
    public void onUserPropertyChanged(String pPropName, CGNetTangVariant pOldValue, CGNetTangVariant pNewValue, IGNetTangUser user) {
        if (!isValid() || user == null) {
            return;
        }
        // An audioStatus change passes the whole SDK user. An isSpeaking change passes the mapped
        // user id and the new boolean, and is skipped when no new value arrives.
        if ("audioStatus".equals(pPropName)) {
            TangSDKInstance.getInstance().onAudioStatusChanged(user);
        } else if ("isSpeaking".equals(pPropName) && pNewValue != null) {
            TangSDKInstance.getInstance().onIsSpeakingChanged(TangSDKInstance.getInstance().getUserIdByTangUser(user), pNewValue.getBoolVal());
        }
    }
}
