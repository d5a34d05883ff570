// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the engine itself: version, settings and the conferences it runs.
package com.tang.gnettangsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IGNetTangService {
    private final List<IGNetTangConference> running = new ArrayList<>();
    private Context context;
    private String logPath = "";

    IGNetTangService() {
    }

    public int init(Context context, String logPath) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.logPath = logPath != null ? logPath : "";
        return 0;
    }

    Context getContext() {
        return context;
    }

    public String getGNetTangVersion() {
        return "1.0.0";
    }

    public int getGNetTangConfig(String name, CGNetTangVariant value) {
        if (gnettangsdkConstants.GNNETTANGCONFIG_GETRUNNINGCONFERENCESUM.equals(name) && value != null) {
            synchronized (running) {
                value.setUintVal(running.size());
            }
            return 0;
        }
        return -1;
    }

    public IGNetTangConference createConference(IGNetTangConferenceSink sink) {
        return new IGNetTangConference(this, sink);
    }

    public void releaseConference(IGNetTangConference conference) {
        if (conference != null) {
            conference.release();
        }
    }

    void conferenceJoined(IGNetTangConference conference) {
        synchronized (running) {
            if (!running.contains(conference)) {
                running.add(conference);
            }
        }
    }

    void conferenceLeft(IGNetTangConference conference) {
        synchronized (running) {
            running.remove(conference);
        }
    }
}
