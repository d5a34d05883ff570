// Stands in for FinalBitmap of the afinal library (net.tsz.afinal): the same image loader as
// com.sellelor.afinal.FinalBitmap, also displaying with a BitmapScaleConfig size limit.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import net.tsz.afinal.bitmap.core.BitmapScaleConfig;

public class FinalBitmap extends com.sellelor.afinal.FinalBitmap {

    private static FinalBitmap instance;

    protected FinalBitmap(Context context) {
        super(context);
    }

    public static synchronized FinalBitmap create(Context context) {
        if (instance == null) {
            instance = new FinalBitmap(context);
            instance.init();
        }
        return instance;
    }

    /**
     * Shows the image scaled down to fit scaleConfig's maxWidth x maxHeight.
     */
    public void display(View imageView, String uri, Bitmap loadingBitmap, Bitmap loadfailBitmap,
                        BitmapScaleConfig scaleConfig) {
        int width = scaleConfig == null ? 0 : scaleConfig.maxWidth;
        int height = scaleConfig == null ? 0 : scaleConfig.maxHeight;
        display(imageView, uri, loadingBitmap, loadfailBitmap, width, height);
    }
}
