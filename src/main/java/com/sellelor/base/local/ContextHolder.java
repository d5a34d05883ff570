/*
 * Holds a process-wide Context. init stores whatever is passed, and getContext falls back to
 * reflecting on the framework's current Application, caching it for later calls.
 */
package com.sellelor.base.local;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class ContextHolder {
    private static final String TAG = ContextHolder.class.getSimpleName();
    private static Context appContext;
    
    public static void init(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        try {
            // 未初始化时，通过反射获取当前application
            if (appContext == null) {
                // Tries ActivityThread.currentApplication first, and
                // AppGlobals.getInitialApplication only when that returns null. A reflection
                // failure is logged and ends in the exception below.
                Application application = (Application) Class
                        .forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null, (Object[]) null);
                if (application != null) {
                    appContext = application;
                } else {
                    application = (Application) Class
                            .forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null, (Object[]) null);
                    if (application != null) {
                        appContext = application;
                    }
                }
            }
            if (appContext != null) {
                return appContext;
            }
        } catch (Exception e) {
            Log.e(TAG, "getContext->exception: ", e);
        }
        // Reached both when every lookup returns null and when reflection throws, so callers see
        // one exception type either way.
        throw new IllegalArgumentException("ContextHolder is not initialed, it is recommend to init with application context");
    }
    
    public static boolean isUCApp(Context context) {
        // A null context yields false rather than throwing.
        return null != context && context.getPackageName().equals("com.sellelor.uc");
    }

}
