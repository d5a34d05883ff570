/*
 * Application subclass that lazily creates one Handler bound to the main looper, for posting work
 * onto the UI thread.
 */
package com.velvovik.yunku.embed;

import android.os.Handler;
import android.os.Looper;

import com.velvovik.cloud.GKApplication;

public class GkEmbedApplication extends GKApplication {

    private Handler mHandler;

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }
}
