// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// one conference. There is no network: joining succeeds at once with this device as the only
// participant and opens the audio, video and desktop sessions; a dialed phone joins as a phone
// participant (or becomes the phone of the user it is dialed for); leaving or ending reports the
// conference left. Every report goes to the sink after the call returns, on the main thread.
package com.tang.gnettangsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IGNetTangConference {
    private static long sNextUserID = 1000;
    private static final long AUDIO_PHONE = 4L;

    private final IGNetTangService service;
    private final IGNetTangConferenceSink sink;
    private final List<IGNetTangUser> users = new ArrayList<>();
    private final List<IGNetTangBaseSession> sessions = new ArrayList<>();
    private IGNetTangUser myself;
    private long confID;
    private boolean joined;

    IGNetTangConference(IGNetTangService service, IGNetTangConferenceSink sink) {
        this.service = service;
        this.sink = sink;
    }

    Context getContext() {
        return service.getContext();
    }

    public int joinConferenceWithJoinKey(String joinKey, String userName) {
        if (joinKey == null || joinKey.length() == 0 || joined) {
            return -1;
        }
        confID = joinKey.hashCode() & 0x7fffffffL;
        synchronized (IGNetTangConference.class) {
            myself = new IGNetTangUser(sNextUserID++, userName != null ? userName : "", 0L);
        }
        joined = true;
        service.conferenceJoined(this);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (!joined) {
                    return;
                }
                users.add(myself);
                sink.onConfJoined(TANG_JOINCONF_STATUS.JOINCONFSTATUS_SUCCEEDED.swigValue());
                sink.onUserAdded(myself);
                openSession(new IGNetTangAudioSession(IGNetTangConference.this));
                openSession(new IGNetTangVideoSession(IGNetTangConference.this));
                openSession(new IGNetTangDesktopSession(IGNetTangConference.this));
            }
        });
        return 0;
    }

    private void openSession(IGNetTangBaseSession session) {
        sessions.add(session);
        sink.onSessionCreated(session.getSessionType(), session);
    }

    public int leaveConf() {
        return left(TANG_LEFTCONF_REASON.LEFTCONFREASON_SELFLEFT);
    }

    public int endConf() {
        return left(TANG_LEFTCONF_REASON.LEFTCONFREASON_CONFENDED);
    }

    private int left(final TANG_LEFTCONF_REASON reason) {
        if (!joined) {
            return -1;
        }
        joined = false;
        service.conferenceLeft(this);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                for (IGNetTangBaseSession session : sessions) {
                    if (session instanceof IGNetTangWhiteboardSession) {
                        ((IGNetTangWhiteboardSession) session).close();
                    }
                }
                sessions.clear();
                users.clear();
                sink.onConfLeft(reason.swigValue());
            }
        });
        return 0;
    }

    public int reconnectConf() {
        if (!joined) {
            return -1;
        }
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                sink.onConfJoined(TANG_JOINCONF_STATUS.JOINCONFSTATUS_RECONNECTSUCCEEDED.swigValue());
            }
        });
        return 0;
    }

    void release() {
        if (joined) {
            joined = false;
            service.conferenceLeft(this);
        }
        sessions.clear();
        users.clear();
    }

    public long getConfID() {
        return confID;
    }

    public long getUserCount() {
        return users.size();
    }

    public IGNetTangUser getUserByIndex(long index) {
        return index >= 0 && index < users.size() ? users.get((int) index) : null;
    }

    public IGNetTangUser getUserByName(String name) {
        if (name == null) {
            return null;
        }
        for (IGNetTangUser user : users) {
            if (name.equals(user.getUserName())) {
                return user;
            }
        }
        return null;
    }

    public IGNetTangUser getUserByID(long userID) {
        for (IGNetTangUser user : users) {
            if (user.getUserID() == userID) {
                return user;
            }
        }
        return null;
    }

    public IGNetTangUser getMyself() {
        return myself;
    }

    public boolean isPureDataConf() {
        return true;
    }

    /**
     * Only whiteboard sessions are opened on request; the others come with the join.
     */
    public int createSession(GNetTangSessionType type) {
        if (!joined || type != GNetTangSessionType.TMC_SESSIONTYPE_WHITEBOARD) {
            return -1;
        }
        final IGNetTangWhiteboardSession session = new IGNetTangWhiteboardSession(this);
        sessions.add(session);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                sink.onSessionCreated(session.getSessionType(), session);
            }
        });
        return session.getSessionID();
    }

    public int closeSession(int sessionID) {
        for (final IGNetTangBaseSession session : sessions) {
            if (session.getSessionID() == sessionID) {
                sessions.remove(session);
                if (session instanceof IGNetTangWhiteboardSession) {
                    ((IGNetTangWhiteboardSession) session).close();
                }
                final int id = sessionID;
                EngineLoop.post(new Runnable() {
                    @Override
                    public void run() {
                        sink.onSessionClosed(session.getSessionType(), id);
                    }
                });
                return 0;
            }
        }
        return -1;
    }

    /**
     * A dialed number that answered: the user it was dialed for gets it as phone audio (status 4);
     * any other number joins as a phone participant (type 1) named by the number.
     */
    void phoneCalled(long userID, String phoneNum) {
        IGNetTangUser user = getUserByID(userID);
        if (user != null) {
            user.setPhoneNumber(phoneNum);
            changeAudioStatus(user, AUDIO_PHONE);
            return;
        }
        synchronized (IGNetTangConference.class) {
            user = new IGNetTangUser(sNextUserID++, phoneNum, 1L);
        }
        user.setPhoneNumber(phoneNum);
        user.setAudioStatus(AUDIO_PHONE);
        final IGNetTangUser phone = user;
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (joined) {
                    users.add(phone);
                    sink.onUserAdded(phone);
                }
            }
        });
    }

    void changeAudioStatus(final IGNetTangUser user, long status) {
        final CGNetTangVariant oldValue = new CGNetTangVariant();
        oldValue.setUintVal(user.getAudioStatus());
        user.setAudioStatus(status);
        final CGNetTangVariant newValue = new CGNetTangVariant();
        newValue.setUintVal(status);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                sink.onUserPropertyChanged("audioStatus", oldValue, newValue, user);
            }
        });
    }
}
