/*
 * Wraps one SDK desktop-share session and registers itself as that session's sink. It forwards
 * view start and stop and property reads to the session. Share and viewer start and stop events go
 * on to TangSDKInstance, while session errors are only logged and go no further.
 */
package com.tang.gnettangsdkui.tangsdkwapper;

import android.widget.ImageView;

import com.tang.gnettangsdk.CGNetTangSessionErrorInfo;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.IGNetTangDesktopSession;
import com.tang.gnettangsdk.IGNetTangDesktopSessionSink;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.utils.LogUtil;

public class DesktopShareSession extends IGNetTangDesktopSessionSink {
    private static final String TAG = "DesktopShareSession";

    private IGNetTangDesktopSession m_desktopSession;

    public DesktopShareSession(IGNetTangDesktopSession desktopSession) {
        m_desktopSession = desktopSession;
        // A null session is stored without a sink. The forwarding methods dereference the session,
        // so they need a non-null one.
        if (m_desktopSession != null)
            m_desktopSession.setSessionCallback(this);
    }

    public int startView(ImageView imageView) {
        // Hands the ImageView to the SDK as the view target and returns the SDK's int result.
        return m_desktopSession.startView(imageView);
    }

    public int stopView() {
        return m_desktopSession.stopView();
    }

    public int getPropertyValue(String pName, CGNetTangVariant pValue) {
        return m_desktopSession.getPropertyValue(pName, pValue);
    }

    //the function for IGNetTangDesktopSessionSink
    @Override
    public void onSessionErrorHandle(CGNetTangSessionErrorInfo pErrorInfo) {
        LogUtil.info(TAG, "DesktopShareSession::onSessionErrorHandle()");
    }

    @Override
    public void onDesktopShareStarted() {
        TangSDKInstance.getInstance().onDesktopShareStarted();
    }

    @Override
    public void onDesktopShareStopped() {
        TangSDKInstance.getInstance().onDesktopShareStopped();
    }

    @Override
    public void onDesktopViewerStarted() {
        TangSDKInstance.getInstance().onDesktopViewerStarted();
    }

    @Override
    public void onDesktopViewerStopped() {
        TangSDKInstance.getInstance().onDesktopViewerStopped();
    }
}
