// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the video session. No pictures travel: sharing a camera adds a video instance for the user and
// reports it ready, so the video lists follow; rendering windows are only recorded.
package com.tang.gnettangsdk;

import java.util.ArrayList;
import java.util.List;

public class IGNetTangVideoSession extends IGNetTangBaseSession {
    private IGNetTangVideoSessionSink sink;
    private final List<String> cameras = new ArrayList<>();
    private final List<IGNetTangVideoInstance> instances = new ArrayList<>();
    private long nextGroupID = 1;

    IGNetTangVideoSession(IGNetTangConference conference) {
        super(conference, GNetTangSessionType.TMC_SESSIONTYPE_VIDEO);
    }

    public void setSessionCallback(IGNetTangVideoSessionSink sink) {
        this.sink = sink;
    }

    public int updateCameraInfo(CameraInfoArray info, long count) {
        cameras.clear();
        for (int i = 0; i < count && i < info.size(); i++) {
            CameraInfo camera = info.getitem(i);
            cameras.add(camera != null ? camera.getSDeviceId() : String.valueOf(i));
        }
        return 0;
    }

    public long getCameraCount() {
        return cameras.size();
    }

    public String GetCameraName(int nDeviceIndex) {
        return nDeviceIndex >= 0 && nDeviceIndex < cameras.size() ? cameras.get(nDeviceIndex) : "";
    }

    public int ChangeCameraOrientation(int nDeviceIndex, int nOrientationType) {
        return 0;
    }

    public int ResetRenderWindowLocal(int nDeviceIndex, Object pWindow, int nFillMode) {
        return 0;
    }

    public int ResetRenderWindowRemote(long nGroupID, Object pWindow, int nFillMode) {
        return 0;
    }

    public int startPreview(int nDeviceIndex, Object pWindow, int nFillMode) {
        return 0;
    }

    public int StopPreview(int nDeviceIndex) {
        return 0;
    }

    public int startView(long nGroupID, Object pWindow, int nFillMode) {
        return 0;
    }

    public int stopView(long nGroupID) {
        return 0;
    }

    public int startShare(long nUserID, int nDeviceIndex, long nWidth, long nHeight) {
        if (getVideoInstanceByUserID(nUserID) != null) {
            return 0;
        }
        final IGNetTangVideoInstance inst = new IGNetTangVideoInstance(nUserID, nextGroupID++, nDeviceIndex);
        instances.add(inst);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onVideoInstanceAdded(inst);
                    CGNetTangVariant ready = new CGNetTangVariant();
                    ready.setUintVal(1);
                    sink.onVideoInstancePropertyChanged("showdataready", inst.setProperty("showdataready", ready), ready, inst);
                }
            }
        });
        return 0;
    }

    public int StopShare(long nUserID, int nDeviceIndex) {
        final IGNetTangVideoInstance inst = getVideoInstanceByUserID(nUserID);
        if (inst == null) {
            return -1;
        }
        instances.remove(inst);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onVideoInstanceRemoved(inst);
                }
            }
        });
        return 0;
    }

    public int requestResolution(long nGroupID, long nWidth, long nHeight) {
        return 0;
    }

    public int ChangeShareCamera(int nOldDeviceIndex, int nNewDeviceIndex) {
        IGNetTangUser myself = conference.getMyself();
        final IGNetTangVideoInstance inst = myself != null ? getVideoInstanceByUserID(myself.getUserID()) : null;
        if (inst == null) {
            return -1;
        }
        final CGNetTangVariant device = new CGNetTangVariant();
        device.setPUtf8Val(String.valueOf(nNewDeviceIndex));
        final CGNetTangVariant old = inst.setProperty("strDevice", device);
        EngineLoop.post(new Runnable() {
            @Override
            public void run() {
                if (sink != null) {
                    sink.onVideoInstancePropertyChanged("strDevice", old, device, inst);
                }
            }
        });
        return 0;
    }

    public long getVideoInstanceCount() {
        return instances.size();
    }

    public IGNetTangVideoInstance getVideoInstanceByIndex(long nIndex) {
        return nIndex >= 0 && nIndex < instances.size() ? instances.get((int) nIndex) : null;
    }

    public IGNetTangVideoInstance getVideoInstanceByUserID(long nConfUserID) {
        for (IGNetTangVideoInstance inst : instances) {
            if (inst.getVideoUserID() == nConfUserID) {
                return inst;
            }
        }
        return null;
    }

    public IGNetTangVideoInstance getVideoInstanceMyself() {
        IGNetTangUser myself = conference.getMyself();
        return myself != null ? getVideoInstanceByUserID(myself.getUserID()) : null;
    }

    public int snapshot(Object pWindow, String strVal) {
        return -1;
    }

    public int setCaptureFlashlight(int nDeviceIndex, boolean bOn) {
        return 0;
    }
}
