// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// one shared camera picture in a video session.
package com.tang.gnettangsdk;

import java.util.HashMap;
import java.util.Map;

public class IGNetTangVideoInstance {
    private final long videoUserID;
    private final long videoGroupID;
    private final Map<String, CGNetTangVariant> properties = new HashMap<>();

    IGNetTangVideoInstance(long videoUserID, long videoGroupID, int deviceIndex) {
        this.videoUserID = videoUserID;
        this.videoGroupID = videoGroupID;
        CGNetTangVariant device = new CGNetTangVariant();
        device.setPUtf8Val(String.valueOf(deviceIndex));
        properties.put("strDevice", device);
    }

    public long getVideoUserID() {
        return videoUserID;
    }

    public long getVideoGroupID() {
        return videoGroupID;
    }

    public CGNetTangVariant getProperty(String pName) {
        CGNetTangVariant value = properties.get(pName);
        return value != null ? value : new CGNetTangVariant();
    }

    CGNetTangVariant setProperty(String pName, CGNetTangVariant pValue) {
        CGNetTangVariant old = getProperty(pName);
        properties.put(pName, pValue);
        return old;
    }
}
