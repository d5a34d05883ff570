package com.FenteFen.QSShareDefinition.ShareAnalytics;

import android.content.Context;

/**
 * Switch and settings of the statistics service. No statistics are sent from this build; the
 * settings are only kept.
 */
public class CUmengAnalyticsModel {

    private static boolean s_bAnalyticsSupport = false;
    private static boolean s_bCatchUncaughtExceptions = false;
    private static boolean s_bDebugMode = false;

    public static void isAnalyticsSupport(boolean bSupport) {
        s_bAnalyticsSupport = bSupport;
    }

    public static void initStatService(Context context, boolean bCatchUncaughtExceptions, boolean bDebugMode) {
        s_bCatchUncaughtExceptions = bCatchUncaughtExceptions;
        s_bDebugMode = bDebugMode;
    }
}
