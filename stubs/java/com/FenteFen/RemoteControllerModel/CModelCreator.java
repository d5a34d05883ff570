// Stand-in for the meeting-room box link library (com.FenteFen.RemoteControllerModel):
// creates the single remote-controller model; the box is a device, so the model answers as a connected box.
package com.FenteFen.RemoteControllerModel;

import android.content.Context;

public class CModelCreator {
    private static IRemoteControllerModel sModel;

    public static synchronized boolean init(Context context) {
        if (sModel == null) {
            sModel = new CRemoteControllerModel(context);
        }
        return true;
    }

    public static synchronized boolean unInit() {
        if (sModel != null) {
            sModel.stopModel();
            sModel = null;
        }
        return true;
    }

    public static synchronized IRemoteControllerModel getRCModel() {
        return sModel;
    }
}
