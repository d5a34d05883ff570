/*
 * Builds an ImageSpan that draws a text label as a bitmap badge, so a chip-like label can sit
 * inside styled text. getDeviceImageSpan trims the text to a fixed width, getSpanView builds a
 * bold single-line label on a background, and convertViewToDrawable renders that view into a
 * density-aware bitmap that the span draws. A caller can attach any payload with setObj and a
 * listener with setClickListener. onClick forwards to the listener only when both are set.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.util.DimenUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class DeviceImageSpan extends ImageSpan {
    private static String TAG = "DeviceImageSpan";

    /**
     * Caps the badge text width; used both for trimming in getDeviceImageSpan and as the label's
     * max width in getSpanView.
     */
    private static final int MAX_IMAGESPAN_LENGTH = 200;// imageSpan最大宽度 dp

    /**
     * Caller-chosen payload carried with the span, e.g. the item the badge stands for.
     */
    private Object obj;

    private View.OnClickListener clickListener;

    public void setObj(Object obj) {
        this.obj = obj;
    }

    /**
     * 获取imagespan的实体
     *
     * @return
     */
    public Object getObj() {
        return obj;
    }

    /**
     * 获取ImageSpan实体对象
     *
     * @param context
     * @param textview
     * @param text
     * @param temp
     * @param resId
     * @return
     */
    public static DeviceImageSpan getDeviceImageSpan(Context context, TextView textview, String text, String temp, int resId) {
        String finalStr = text;
        // Without a suffix the text is used as is and only the label's own max width and end
        // ellipsis limit it.
        if (temp != null) {
            TextPaint mPaint = textview.getPaint();
            float tempLength = mPaint.measureText(temp);
            // Leaves room for the suffix plus a 15 px margin, so the suffix is never cut. For
            // example, a 90 px suffix lets the text use at most dp2px(200) − 105 px before it is
            // ellipsized.
            String newStr = (String) TextUtils.ellipsize(text, mPaint, DimenUtil.dp2px(MAX_IMAGESPAN_LENGTH) - tempLength - 15, TextUtils.TruncateAt.END);
            finalStr = newStr + temp;
        }

        View view = getSpanView(context, textview, finalStr, resId);
        BitmapDrawable bitmpaDrawable = (BitmapDrawable) convertViewToDrawable(view);
        // ImageSpan draws using the drawable's bounds, so they are set to its natural size here.
        bitmpaDrawable.setBounds(0, 0, bitmpaDrawable.getIntrinsicWidth(), bitmpaDrawable.getIntrinsicHeight());
        return new DeviceImageSpan(bitmpaDrawable);

    }

    private DeviceImageSpan(Drawable drawable) {
        super(drawable);
    }

    /**
     * 设置监听
     *
     * @param clickListener
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 将view装换成Drawable
     *
     * @param view
     * @return
     */
    public static Drawable convertViewToDrawable(View view) {
        // UNSPECIFIED lets the view take its natural size, which is still capped by the label's
        // max width.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        view.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = view.getDrawingCache();
        // A copy is kept because the cache bitmap is recycled and the cache is destroyed on the
        // next lines.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        cacheBmp.recycle();
        view.setDrawingCacheEnabled(false);
        view.destroyDrawingCache();
        BitmapDrawable mDrawable = new BitmapDrawable(viewBmp);
        // Targeting the screen density keeps the bitmap's intrinsic size matched to the display
        // rather than the default density.
        mDrawable.setTargetDensity(MyApplication.getInstance().getResources().getDisplayMetrics());
        return mDrawable;
    }

    /**
     * 获取imagespan 的显示view
     *
     * @param context
     * @param textview
     * @param text
     * @param resId
     * @return
     */
    public static View getSpanView(Context context, TextView textview, String text, int resId) {

        TextView textView = new TextView(context);
        textView.setMaxWidth(DimenUtil.dp2px(MAX_IMAGESPAN_LENGTH));
        textView.setText(text);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Size and colour are copied from the host TextView so the badge text matches the
        // surrounding text. The size is in pixels because getTextSize returns pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize());
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextColor(textview.getCurrentTextColor());
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundResource(resId);
        frameLayout.addView(textView);
        FrameLayout parent = new FrameLayout(context);
        // The 6 dp right and bottom padding sits outside the background, leaving a gap between
        // adjacent badges and the following line.
        parent.setPadding(DimenUtil.dp2px(0), DimenUtil.dp2px(0), DimenUtil.dp2px(6), DimenUtil.dp2px(6));// 设置右下间隔
        parent.addView(frameLayout);
        return parent;
    }

    /**
     * ImageSpan has no click handling of its own, so this must be called by whatever detects
     * touches on the span.
     */
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (null != obj && clickListener != null) {
            clickListener.onClick(v);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

}
