// Stands in for the skin manager's resource lookup (com.cydelix.reference.skin.manager); reads the app's own resources.
package com.cydelix.reference.skin.manager.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;

public class SkinResourcesUtils {

    public static Drawable getDrawable(int resId) {
        return getContext().getResources().getDrawable(resId);
    }

    private static Context getContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("application not available", e);
        }
    }
}
