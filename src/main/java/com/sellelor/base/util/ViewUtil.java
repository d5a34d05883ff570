/*
 * Static helpers for common view chores: showing and hiding the soft keyboard, throttling repeated
 * clicks, hit-testing a touch against a view in screen coordinates, resizing, toggling visibility,
 * and measuring text, view height and the status bar. The click throttle is the only part with
 * state, a single timestamp shared by every caller. getY builds on getSystemBarHeight to turn a
 * screen position into one relative to the area below the status bar.
 */
package com.sellelor.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * 视图工具类
 */
public class ViewUtil {

	/**
	 * Time of the last click that was let through, in elapsedRealtime milliseconds; it is shared
	 * by all callers, so a click on one view counts against clicks on any other.
	 */
	private static long lastClickTime;

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInputPanel(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 显示软键盘
	 */
	public static void showSoftInputPanel(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		// Focus is requested first because the input method is shown for the focused view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * 两次点击间隔小于interval毫秒即为快速点击
	 */
	public static synchronized boolean isFastClick(long interval) {
		long now = SystemClock.elapsedRealtime();
		// A rejected click leaves lastClickTime unchanged, so the window runs from the last
		// accepted click: with interval 500 and clicks at t, t+300 and t+600, the second is fast
		// and the third is accepted.
		if (now - lastClickTime < interval) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * 触摸事件是否落在目标视图内
	 */
	public static boolean isEventInTargetView(View view, MotionEvent event) {
		if (view == null || event == null || view.getVisibility() != View.VISIBLE) {
			return false;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Raw coordinates are screen-based, matching getLocationOnScreen; the edges are inclusive,
		// so a touch exactly on the right or bottom edge counts as inside.
		float x = event.getRawX();
		float y = event.getRawY();
		return x >= location[0] && x <= location[0] + view.getWidth()
				&& y >= location[1] && y <= location[1] + view.getHeight();
	}

	public static void updateViewHeight(View view, int height) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			// A view without layout params gets MATCH_PARENT width along with the requested
			// height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	public static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 计算显示文本所需宽度，不超过maxWidth
	 */
	public static int refitTextWidth(TextView textView, String text, int maxWidth) {
		// The measured text width is rounded up before the horizontal padding is added, then
		// capped at maxWidth; a null text measures as empty, giving just the padding.
		int width = (int) Math.ceil(textView.getPaint().measureText(text == null ? "" : text))
				+ textView.getPaddingLeft() + textView.getPaddingRight();
		return Math.min(width, maxWidth);
	}

	public static int measureViewHeight(View view) {
		// Both specs are UNSPECIFIED, so the view reports the height it wants with no width or
		// height constraint.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredHeight();
	}

	/**
	 * 状态栏高度
	 */
	public static float getSystemBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// frame.top is 0 when the window has not been laid out or nothing covers the top; the
		// system dimen status_bar_height is used then, or 0 if it is not found.
		if (frame.top > 0) {
			return frame.top;
		}
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * 视图在内容区域中的纵坐标
	 */
	public static float getY(Activity activity, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Screen y minus the status bar height: a view at screen y 300 under a 75 px bar gives
		// 225.
		return location[1] - getSystemBarHeight(activity);
	}
}
