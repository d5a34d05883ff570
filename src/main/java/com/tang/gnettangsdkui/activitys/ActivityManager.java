/*
 * Keeps a static list of activities so that finishAll can close every registered one at once;
 * addActivity ignores duplicates.
 */
package com.tang.gnettangsdkui.activitys;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼叫相关界面，呼叫结束时全部关闭
 */
public class ActivityManager {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Iterates over a copy so the loop isn't disturbed if the list changes while activities
        // finish; activities that are already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
