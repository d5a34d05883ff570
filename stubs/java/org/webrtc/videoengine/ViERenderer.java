// Stand-in for the conference engine's video renderer factory (org.webrtc.videoengine, shipped
// with the native engine): hands out a plain surface for a video picture.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }
}
