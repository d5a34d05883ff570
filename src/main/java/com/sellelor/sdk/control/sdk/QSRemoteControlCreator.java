/*
 * Lazily creates one shared QSRemoteControlSDKImpl and returns it from then on; synchronised so
 * concurrent first calls still get a single instance.
 */
package com.sellelor.sdk.control.sdk;

/**
 * 取得会控SDK的唯一实例
 */
public class QSRemoteControlCreator {
    private static IQSRemoteControlSDK mRemoteControlSDK;

    public static synchronized IQSRemoteControlSDK getRemoteControlSDK() {
        if (mRemoteControlSDK == null) {
            mRemoteControlSDK = new QSRemoteControlSDKImpl();
        }
        return mRemoteControlSDK;
    }
}
