/*
 * Android view helpers layered on the base library's ViewUtil: rendering a view into a drawable,
 * deciding whether a touch should hide the keyboard, telling whether a context's activity is
 * finishing or destroyed, coloring the status bar, and stopping the soft keyboard on focus. The
 * methods are independent static calls that share no state. Several branch on SDK level and use
 * the newer API only where it exists.
 */
package com.sellelor.uc.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;

import java.lang.reflect.Method;

/**
 * 视图工具
 */
public class ViewUtil extends com.sellelor.base.util.ViewUtil {

    /**
     * 将视图绘制成图片
     */
    public static Drawable convertViewToDrawable(View view) {
        // An UNSPECIFIED spec with size 0 lets the view report its natural size with no parent
        // limit, so measure and layout work on a view that was never attached.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
        // width or height, for example from an empty view measured as 0x0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return new BitmapDrawable(MyApplication.getInstance().getResources(), bitmap);
    }

    /**
     * 点击输入框以外的区域时需要隐藏键盘
     */
    public static boolean isShouldHideInput(View view, MotionEvent event) {
        if (view instanceof EditText) {
            // Only an EditText can ask for the keyboard to hide, and the answer is the negation of
            // the inherited isEventInTargetView for this event.
            return !isEventInTargetView(view, event);
        }
        return false;
    }

    public static boolean isActivityDead(Context context) {
        // A context that is not an Activity counts as dead only when it is null, so any other
        // context, such as an application context, counts as alive.
        if (!(context instanceof Activity)) {
            return context == null;
        }
        Activity activity = (Activity) context;
        // isDestroyed exists only from API 17, so on older devices isFinishing alone decides.
        return activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    public static void setStatusBarBg(Activity activity) {
        setStatusBarBg(activity, R.color.action_bar_bg);
    }

    public static void setStatusBarBg(Activity activity, int colorResId) {
        // Below API 21 nothing happens. The flag is needed for the window to paint its own status
        // bar background in the given color.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorResId));
        }
    }

    /**
     * 输入框获取焦点时不弹出系统键盘
     */
    public static void disableShowSoftInput(EditText editText) {
        if (Build.VERSION.SDK_INT >= 21) {
            editText.setShowSoftInputOnFocus(false);
            return;
        }
        // Below API 21 reflection looks up the same public method, and any failure in lookup or
        // call falls back to the TYPE_NULL input type.
        try {
            Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(editText, false);
        } catch (Exception e) {
            editText.setInputType(InputType.TYPE_NULL);
        }
    }
}
