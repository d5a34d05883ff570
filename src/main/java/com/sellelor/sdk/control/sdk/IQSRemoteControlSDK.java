/*
 * Public contract of the remote-control SDK: setup by subfolder name or full path, teardown, user
 * ID, listener management, local log upload, language, and several ways to join a conference.
 * QSRemoteControlCreator hands out the implementation.
 */
package com.sellelor.sdk.control.sdk;

import android.app.Application;
import android.content.Context;

/**
 * 会控SDK对外接口
 */
public interface IQSRemoteControlSDK {
    boolean initSdk(Application context, String subFolderName, QSRemoteControlSDKConstants.Environment environment);

    boolean initSdkEx(Application context, String fullPath, QSRemoteControlSDKConstants.Environment environment);

    boolean unInitSdk();

    void setUserId(long userUMSID);

    void addListener(QSRemoteControlListener mListener);

    void removeListener(QSRemoteControlListener mListener);

    void removeAll();

    int uploadLocalLog();

    void setLanguage(Context context, QSRemoteControlSDKConstants.Language language);

    void joinConference(Context context, JoinConferenceInfo joinConferenceInfo);

    void joinConference(Context context);

    void setJoinConferenceParam(String from, String ucDomain);

    void joinConferenceWithBoxId(Context context, JoinConferenceInfo joinConferenceInfo);
}
