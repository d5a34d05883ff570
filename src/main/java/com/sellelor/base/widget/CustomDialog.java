/*
 * Builds an alert-style dialog in code. A Builder collects a title, a message, one positive button
 * and any number of other buttons. create then assembles a vertical layout of an optional title,
 * the message, a divider and a row of equal-width buttons, with the other buttons placed left of
 * the positive one in array order. Each button dismisses the dialog before calling its listener
 * with BUTTON_NEGATIVE for other buttons or BUTTON_POSITIVE for the positive one, so listeners
 * shared across other buttons cannot tell them apart by which.
 */
package com.sellelor.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;

/**
 * 提示对话框：标题、内容和一排按钮(确定按钮及其他按钮)
 */
public class CustomDialog extends Dialog {

    /**
     * Used for any button whose color resource id is 0 or negative.
     */
    private static final int DEFAULT_BUTTON_COLOR = 0xFF2A7DE1;
    private static final int TEXT_COLOR = 0xFF333333;

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        /**
         * Holds a color resource id, not a color value; 0 selects DEFAULT_BUTTON_COLOR.
         */
        private int positiveColor;
        private OnClickListener positiveListener;
        /**
         * The three other-button arrays are matched by index. titles sets the count; an index past
         * the end of colors or listeners falls back to the default color and no listener.
         */
        private String[] otherTitles;
        private int[] otherColors;
        private OnClickListener[] otherListeners;
        /**
         * One flag governs both back-key cancel and touch-outside cancel.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textResId, OnClickListener listener) {
            // Passing 0 as the color picks DEFAULT_BUTTON_COLOR.
            return setPositiveButton(context.getString(textResId), 0, listener);
        }

        /**
         * @param colorResId 按钮文字颜色资源，0为默认颜色
         */
        public Builder setPositiveButton(String text, int colorResId, OnClickListener listener) {
            this.positiveText = text;
            this.positiveColor = colorResId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setOtherBtns(String[] titles, OnClickListener[] listeners) {
            return setOtherBtns(titles, null, listeners);
        }

        /**
         * @param colorResIds 按钮文字颜色资源，为null时使用默认颜色
         */
        public Builder setOtherBtns(String[] titles, int[] colorResIds, OnClickListener[] listeners) {
            this.otherTitles = titles;
            this.otherColors = colorResIds;
            this.otherListeners = listeners;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must run before setContentView; the title is drawn inside the content layout
            // instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int padding = DimenUtil.dip2px(context, 20);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(DimenUtil.dip2px(context, 6));
            // Rounded white panel; the window background is made transparent further down so the
            // corners show.
            root.setBackgroundDrawable(bg);

            if (!TextUtils.isEmpty(title)) {
                TextView titleTV = new TextView(context);
                titleTV.setText(title);
                titleTV.setTextColor(TEXT_COLOR);
                titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                titleTV.setGravity(Gravity.CENTER);
                titleTV.setPadding(padding, padding, padding, 0);
                root.addView(titleTV);
            }

            // The message view is added even when message is null, leaving an empty padded block.
            TextView msgTV = new TextView(context);
            msgTV.setText(message);
            msgTV.setTextColor(TEXT_COLOR);
            msgTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            msgTV.setGravity(Gravity.CENTER);
            msgTV.setPadding(padding, padding, padding, padding);
            root.addView(msgTV);

            View divider = new View(context);
            divider.setBackgroundColor(0xFFDDDDDD);
            // The divider height is 1 pixel, not 1 dp.
            root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DimenUtil.dip2px(context, 48)));

            if (otherTitles != null) {
                for (int i = 0; i < otherTitles.length; i++) {
                    // Three titles with two colors give the third button color 0, which means the
                    // default color.
                    int color = otherColors != null && i < otherColors.length ? otherColors[i] : 0;
                    OnClickListener listener = otherListeners != null && i < otherListeners.length ? otherListeners[i] : null;
                    addButton(dialog, buttons, otherTitles[i], color, listener, DialogInterface.BUTTON_NEGATIVE);
                }
            }
            // No positive button is added when positiveText is null; an empty string still adds
            // one.
            if (positiveText != null) {
                addButton(dialog, buttons, positiveText, positiveColor, positiveListener, DialogInterface.BUTTON_POSITIVE);
            }

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded root background set the visible
                // shape.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return dialog;
        }

        private void addButton(final CustomDialog dialog, LinearLayout parent, String text, int colorResId,
                               final OnClickListener listener, final int which) {
            TextView btn = new TextView(context);
            btn.setText(text);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Only ids above 0 are looked up as color resources.
            btn.setTextColor(colorResId > 0 ? context.getResources().getColor(colorResId) : DEFAULT_BUTTON_COLOR);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss runs before the listener, so the dialog closes even if the listener
                    // throws.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
            // Zero width with weight 1 splits the row equally among all buttons.
            parent.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
    }
}
