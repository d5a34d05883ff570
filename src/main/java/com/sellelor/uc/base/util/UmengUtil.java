/*
 * Holds the analytics event id strings and a static facade for init, debug mode, lifecycle hooks
 * and event recording. Every method body is empty, so each call returns at once with no effect
 * whatever arguments are passed. OPEN is fixed at false.
 */
package com.sellelor.uc.base.util;

import android.content.Context;

import java.util.HashMap;

public class UmengUtil {

    public static final boolean OPEN = false;

    /**
     * Event ids meant for the eventName argument of the record overloads.
     */
    public static class UmengEventId {
        public static final String LOGIN = "login";
        public static final String UPDATE = "update";
        public static final String JOINMEETING = "joinmeeting";
        public static final String DOWNLOADFILE = "downloadfile";
        public static final String UPLOADFILE = "uploadfile";
        public static final String REMOTEASSISTANCE = "remoteassistance";
    }

    public static void init() {
    }

    public static void setDebugMode(boolean debug) {
    }


    public static void onResume(Context context) {
    }


    public static void onPause(Context context) {
    }

    public static void record(Context context, String eventName) {
    }

    public static void record(Context context, String eventName, HashMap<String, String> map) {
    }

    public static void record(Context context, String eventName, String k, String v) {
    }

    public static void record(Context context, String eventName, int millisecond) {
    }


}
