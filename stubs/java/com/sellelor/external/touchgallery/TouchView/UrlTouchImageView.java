// Stands in for UrlTouchImageView of the touch-gallery library vendored under
// com.sellelor.external: the base library's zoomable image page, which can also play the
// loaded file as an animated GIF.
package com.sellelor.external.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class UrlTouchImageView extends com.sellelor.base.touchgallery.TouchView.UrlTouchImageView {

    private boolean gifMedia;

    public UrlTouchImageView(Context ctx) {
        super(ctx);
    }

    public UrlTouchImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Shows the loaded file as an animated GIF.
     */
    public void setGifMedia(boolean gifMedia) {
        this.gifMedia = gifMedia;
    }

    @Override
    public void setUrl(String url, int mediaType) {
        if (!gifMedia) {
            super.setUrl(url, mediaType);
            return;
        }
        this.mediaType = mediaType;
        new GifLoadTask().execute(url);
    }

    private class GifLoadTask extends ImageLoadTask {
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null && localPath != null) {
                try {
                    mImageView.setImageDrawable(new GifDrawable(localPath));
                } catch (IOException e) {
                    Log.w(TAG, "load gif failed: " + e.getMessage());
                }
            }
        }
    }
}
