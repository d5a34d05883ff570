// Stands in for the APM agent's (com.networkbench) fragment timing hooks; they do nothing.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSFragmentSession {

    private static final NBSFragmentSession INSTANCE = new NBSFragmentSession();

    public static NBSFragmentSession getInstance() {
        return INSTANCE;
    }

    public void fragmentSessionStarted(String name, String fragment) {
    }

    public void fragmentSessionPause(String name, boolean visible) {
    }

    public static void fragmentOnCreateEnd(String name) {
    }

    public static void fragmentOnCreateViewBegin(String name, String fragment) {
    }

    public static void fragmentOnCreateViewEnd(String name, View container, String fragment) {
    }

    public static void fragmentSessionResumeBegin(String name, String fragment) {
    }

    public static void fragmentSessionResumeEnd(String name, String fragment) {
    }

    public static void fragmentStartEnd(String name, String fragment) {
    }
}
