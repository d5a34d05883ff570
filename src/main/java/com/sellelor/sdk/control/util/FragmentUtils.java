/*
 * Returns a fragment's argument bundle, creating and attaching an empty one when none is set, so
 * callers can put values into it directly.
 */
package com.sellelor.sdk.control.util;

import android.app.Fragment;
import android.os.Bundle;

public class FragmentUtils {

    /**
     * 取得Fragment的参数,没有时新建并设置
     */
    public static Bundle ensureArguments(Fragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
            fragment.setArguments(args);
        }
        return args;
    }
}
