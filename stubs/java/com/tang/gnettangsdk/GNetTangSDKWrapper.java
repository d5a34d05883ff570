// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the entry point that hands out the one engine instance.
package com.tang.gnettangsdk;

public class GNetTangSDKWrapper {
    private static IGNetTangService sService;

    public static synchronized IGNetTangService getGNetTangService() {
        if (sService == null) {
            sService = new IGNetTangService();
        }
        return sService;
    }
}
