// Stands in for TSnackbar (com.androidadvance.topsnackbar): a bar with a message and an optional
// action, shown at the top of the given view for a while and then removed.
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TSnackbar {

    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final int DISMISS_EVENT_ACTION = 1;
    private static final int DISMISS_EVENT_TIMEOUT = 2;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final ViewGroup targetParent;
    private final LinearLayout view;
    private final TextView messageView;
    private final Button actionView;
    private final int duration;
    private Callback callback;
    private boolean dismissed;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(DISMISS_EVENT_TIMEOUT);
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        this.targetParent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        int padding = dp(context, 12);

        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(padding, padding, padding, padding);
        view.setClickable(true);

        messageView = new TextView(context);
        messageView.setId(R.id.snackbar_text);
        messageView.setTextColor(Color.WHITE);
        messageView.setText(text);
        view.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionView = new Button(context);
        actionView.setBackgroundColor(Color.TRANSPARENT);
        actionView.setVisibility(View.GONE);
        view.addView(actionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static TSnackbar make(View view, CharSequence text, int duration) {
        return new TSnackbar(findSuitableParent(view), text, duration);
    }

    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            // The nearest FrameLayout wins here, whereas the library climbs on to a
            // CoordinatorLayout or the android.R.id.content frame and keeps other frames only as a
            // fallback.
            if (view instanceof FrameLayout) {
                return (ViewGroup) view;
            }
            if (fallback == null && view instanceof ViewGroup) {
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }

    public View getView() {
        return view;
    }

    public TSnackbar setActionTextColor(int color) {
        actionView.setTextColor(color);
        return this;
    }

    public TSnackbar setIconLeft(int drawableRes, float sizeDp) {
        Drawable drawable = view.getContext().getResources().getDrawable(drawableRes);
        if (drawable != null) {
            int size = dp(view.getContext(), sizeDp);
            drawable.setBounds(0, 0, size, size);
        }
        messageView.setCompoundDrawables(drawable, null, null, null);
        return this;
    }

    public TSnackbar setIconPadding(int padding) {
        messageView.setCompoundDrawablePadding(padding);
        return this;
    }

    public TSnackbar setAction(CharSequence text, final View.OnClickListener listener) {
        // This stub always shows the action, whereas the library hides it when the text is empty
        // or the listener is null.
        actionView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss(DISMISS_EVENT_ACTION);
            }
        });
        return this;
    }

    public TSnackbar setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void show() {
        if (targetParent == null) {
            return;
        }
        ViewGroup.LayoutParams params;
        if (targetParent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        } else {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        targetParent.addView(view, params);
        if (callback != null) {
            callback.onShown(this);
        }
        // Every duration but LENGTH_LONG times out after 1500 ms here, whereas the library takes a
        // positive duration as milliseconds.
        HANDLER.postDelayed(timeout, duration == LENGTH_LONG ? 2750 : 1500);
    }

    private void dismiss(int event) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        HANDLER.removeCallbacks(timeout);
        targetParent.removeView(view);
        if (callback != null) {
            callback.onDismissed(this, event);
        }
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    public static abstract class Callback {

        public void onDismissed(TSnackbar snackbar, int event) {
        }

        public void onShown(TSnackbar snackbar) {
        }
    }
}
