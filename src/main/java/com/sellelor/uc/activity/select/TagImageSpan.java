/*
 * Renders a tag view (text, optional background colour, optional delete icon) into a bitmap and
 * wraps it as an ImageSpan for inline display. getImageSpan inflates the view with getSpanView,
 * rasterises it with convertViewToDrawable, and bounds the drawable to its intrinsic size. On a
 * click the span sets the object given to setObj as the view's tag before calling the listener, so
 * the listener reads the chosen object from getTag.
 */
package com.sellelor.uc.activity.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * <p>Description: 标签样式的 ImageSpan，点击时把关联对象设为 view 的 tag 后回调监听器</p>
 */
@NBSInstrumented
public class TagImageSpan extends ImageSpan {
    private View.OnClickListener listener;
    private Object obj;

    /**
     * Passes bgColor 0, which leaves the background unchanged, and shows the delete icon.
     */
    public static TagImageSpan getImageSpan(Context context, String text,
        View.OnClickListener listener, int paddingLeft) {
        return getImageSpan(context, text, 0, true, listener, paddingLeft);
    }

    public static TagImageSpan getImageSpan(Context context, String text, int bgColor,
        boolean showDelete, View.OnClickListener listener, int paddingLeft) {
        View view = getSpanView(context, text, bgColor, showDelete);
        BitmapDrawable bitmpaDrawable = (BitmapDrawable) convertViewToDrawable(view, paddingLeft);
        bitmpaDrawable.setBounds(0, 0, bitmpaDrawable.getIntrinsicWidth(),
            bitmpaDrawable.getIntrinsicHeight());
        return new TagImageSpan(bitmpaDrawable, listener);
    }

    private TagImageSpan(Drawable b, View.OnClickListener listener) {
        super(b);
        this.listener = listener;
    }

    public static Drawable convertViewToDrawable(View view, int paddingLeft) {
        // The view may be at most the screen width minus paddingLeft (AT_MOST), with its height
        // left unconstrained, so long text wraps within that width.
        int w = MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels - paddingLeft;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        // A measured view must also be laid out before it can be drawn at its measured size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
            Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // Copies the drawing cache into a mutable ARGB_8888 bitmap so the cache can be recycled
        // and destroyed while the returned drawable keeps its own pixels.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        cacheBmp.recycle();
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        BitmapDrawable drawable = new BitmapDrawable(viewBmp);
        // Targets the display's density so the bitmap is not rescaled when drawn.
        drawable.setTargetDensity(MyApplication.getInstance().getResources().getDisplayMetrics());
        return drawable;
    }

    public static View getSpanView(Context context, String text, int bgColor, boolean showDelete) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.selected_high_level_item_tag,
            null);
        view.measure(0, 0);
        // bgColor is a colour resource id, applied to the first child only when it is positive.
        if (bgColor > 0) {
            view.getChildAt(0).setBackgroundColor(context.getResources().getColor(bgColor));
        }
        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(text);
        if (!showDelete) {
            view.findViewById(R.id.delete).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * With no listener the click does nothing; otherwise the tag is set first so the listener can
     * read the attached object.
     */
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        if (listener != null) {
            view.setTag(obj);
            listener.onClick(view);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
