/*
 * Keeps the meeting SDK's state in static fields shared by the whole process. The context is set
 * by initSdk. The CmdLine is never null, because it starts as an empty instance and the setter
 * replaces null with a new one.
 */
package com.cydelix;

import android.content.Context;

import com.cydelix.sdk.TangInterface;
import com.tang.gnettangsdkui.TangSDKInstance;

/**
 * 会议SDK的全局状态：应用Context和当前会议的入会参数
 */
public class TangSdkApp {
    private static Context mAppContext;
    private static CmdLine mCmdLine = new CmdLine();

    /**
     * 应用启动时调用，日志目录需先由TangInterface.setLogPath设置
     */
    public static void initSdk(Context context) {
        // The application context is stored instead of the caller's, so the static field does not
        // keep an Activity alive.
        mAppContext = context.getApplicationContext();
        TangSDKInstance.init(mAppContext, TangInterface.getLogPath());
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public static CmdLine getmCmdLine() {
        return mCmdLine;
    }

    public static void setmCmdLine(CmdLine cmdLine) {
        mCmdLine = cmdLine != null ? cmdLine : new CmdLine();
    }
}
