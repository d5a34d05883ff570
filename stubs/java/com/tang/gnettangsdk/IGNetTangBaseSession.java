// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the part every session shares: its id, its type and its properties.
package com.tang.gnettangsdk;

import java.util.HashMap;
import java.util.Map;

public class IGNetTangBaseSession {
    private static int sNextSessionId = 1;

    private final int sessionID;
    private final GNetTangSessionType sessionType;
    final IGNetTangConference conference;
    private final Map<String, CGNetTangVariant> properties = new HashMap<>();

    IGNetTangBaseSession(IGNetTangConference conference, GNetTangSessionType sessionType) {
        synchronized (IGNetTangBaseSession.class) {
            this.sessionID = sNextSessionId++;
        }
        this.conference = conference;
        this.sessionType = sessionType;
    }

    public int getSessionID() {
        return sessionID;
    }

    public GNetTangSessionType getSessionType() {
        return sessionType;
    }

    public int getPropertyValue(String pName, CGNetTangVariant pValue) {
        CGNetTangVariant value = properties.get(pName);
        if (value == null || pValue == null) {
            return -1;
        }
        pValue.copyFrom(value);
        return 0;
    }

    CGNetTangVariant getProperty(String pName) {
        CGNetTangVariant value = properties.get(pName);
        return value != null ? value : new CGNetTangVariant();
    }

    /**
     * Stores the new value and returns the old one.
     */
    CGNetTangVariant setProperty(String pName, CGNetTangVariant pValue) {
        CGNetTangVariant old = getProperty(pName);
        properties.put(pName, pValue);
        return old;
    }
}
