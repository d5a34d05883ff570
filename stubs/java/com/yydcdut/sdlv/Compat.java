// Stands in for Compat of the SlideAndDragListView library (com.yydcdut.sdlv): helpers across
// Android versions.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Compat {

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
