/*
 * Shows plain toasts, or centered toasts with an icon and text, from any thread. Each public
 * method checks its input, then builds and shows the toast inside runOnUI, which runs it at once
 * on the main thread and posts it there from any other thread.
 */
package com.sellelor.base.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast提示工具类
 */
public class ToastUtil {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void showToast(Context context, String msg) {
		showToast(context, msg, false);
	}

	/**
	 * @param isLong 是否长时间显示
	 */
	public static void showToast(final Context context, final String msg, final boolean isLong) {
		// Nothing is shown for a null context or for a message that TxtUtil.isEmpty reports as
		// empty.
		if (context == null || TxtUtil.isEmpty(msg)) {
			return;
		}
		runOnUI(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 居中显示的结果提示
	 */
	public static void showResultToast(Context context, String msg, boolean isLong) {
		showResultToast(context, msg, 0, isLong);
	}

	/**
	 * 居中显示的结果提示，iconResId不为0时在文字上方显示图标
	 */
	public static void showResultToast(final Context context, final String msg, final int iconResId, final boolean isLong) {
		if (context == null || TxtUtil.isEmpty(msg)) {
			return;
		}
		runOnUI(new Runnable() {
			@Override
			public void run() {
				Context appContext = context.getApplicationContext();
				// Sizes are given in dp and converted for the device: 16dp padding and 8dp
				// corners.
				int padding = DimenUtil.dip2px(appContext, 16);
				LinearLayout layout = new LinearLayout(appContext);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER);
				layout.setPadding(padding, padding, padding, padding);
				GradientDrawable bg = new GradientDrawable();
				// ARGB color: an alpha of 0xCC over black gives a mostly opaque dark panel.
				bg.setColor(0xCC000000);
				bg.setCornerRadius(DimenUtil.dip2px(appContext, 8));
				layout.setBackgroundDrawable(bg);
				// The icon is added before the text in the vertical layout, so it sits above it;
				// an id of 0 means no icon.
				if (iconResId != 0) {
					ImageView iconIV = new ImageView(appContext);
					iconIV.setImageResource(iconResId);
					layout.addView(iconIV);
				}
				TextView msgTV = new TextView(appContext);
				msgTV.setTextColor(Color.WHITE);
				msgTV.setGravity(Gravity.CENTER);
				msgTV.setText(msg);
				layout.addView(msgTV);

				Toast toast = new Toast(appContext);
				toast.setView(layout);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	private static void runOnUI(Runnable task) {
		// Comparing loopers tells whether the caller is on the main thread; running inline there
		// shows the toast without waiting for a queued post.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}
}
