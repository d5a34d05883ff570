/*
 * Builds and shows the app's dialogs and popup messages: alerts through CustomDialog.Builder,
 * menus as a ListView driven by DialogMenuAdapter, progress and message PopupWindows, and text
 * input dialogs. The short overloads fill in defaults and delegate to the longest form of the same
 * method. Timed popups are shown from a posted Runnable and closed later through
 * TimerUtil.executeOnUI, with 3 seconds used when showSeconds is 0 or less. Each method returns
 * what it showed (except showInputDialog) so the caller can dismiss it; popups without a timer
 * stay open until the caller or an outside touch closes them.
 */
package com.sellelor.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.base.R;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.widget.CustomDialog;
import com.sellelor.base.widget.DialogMenuAdapter;

import java.util.List;

public class DialogUtil {
    private static final String TAG = DialogUtil.class.getSimpleName();

    /**
     * Shows a message with only the default confirm button, no listeners and no cancel by back or
     * outside touch; the created dialog is not returned.
     */
    public static void showAlertMessage(String title, String message, Context context) {
        showAlertMessage(title, message, null, null, context, null, null, false);
    }

    /**
     * Returns null without showing anything when context is null or message is empty. An empty
     * positivebtnTxt falls back to the confirm string resource. A second button is added only when
     * negBtnListener is non-null, titled negativeBtnTxt or the cancel string resource.
     */
    public static Dialog showAlertMessage(String title, String message, String positivebtnTxt, String negativeBtnTxt,
                                          Context context,
                                          DialogInterface.OnClickListener posBtnListener, DialogInterface.OnClickListener negBtnListener,
                                          boolean cancelable) {
        CustomDialog dialog = null;
        if (context == null) {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of context is null!");
            return null;
        }
        if (TextUtils.isEmpty(message)) {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of message is null!");
            return null;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        if (TextUtils.isEmpty(positivebtnTxt)) {
            builder.setPositiveButton(R.string.base_confirm_btn_title, posBtnListener);
        } else {
            // The middle argument is the slot the colored overload fills with positiveColor; here
            // it is always 0.
            builder.setPositiveButton(positivebtnTxt, 0, posBtnListener);
        }

        if (negBtnListener != null) {
            String[] otherBtnTitles = null;
            DialogInterface.OnClickListener[] otherBtnListeners = null;
            if (TextUtils.isEmpty(negativeBtnTxt)) {
                otherBtnTitles = new String[]{context.getString(R.string.base_cancel_btn_title)};
            } else {
                otherBtnTitles = new String[]{negativeBtnTxt};
            }

            otherBtnListeners = new DialogInterface.OnClickListener[]{negBtnListener};
            builder.setOtherBtns(otherBtnTitles, otherBtnListeners);
        } else {
            // Without a negative listener, negativeBtnTxt is ignored and no other-button titles or
            // listeners reach the builder.
            builder.setOtherBtns(null, null);
        }

        builder.setCancelable(cancelable);
        dialog = builder.create();
        // A failing show() is printed and logged, not rethrown, and the dialog is still returned
        // to the caller.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "showCustomAlertMessage->exception: %s", e.getMessage());
        }
        return dialog;
    }

    /**
     * Same flow as the uncolored overload, with two differences. positiveColor applies only when
     * positivebtnTxt is non-empty, because the default-title path takes no color. show() is not
     * wrapped here, so an exception from it reaches the caller.
     */
    public static Dialog showAlertMessage(String title, String message, String positivebtnTxt, String negativeBtnTxt,
                                          int positiveColor, int otherColor, Context context,
                                          DialogInterface.OnClickListener posBtnListener, DialogInterface.OnClickListener negBtnListener,
                                          boolean cancelable) {
        CustomDialog dialog = null;
        if (context == null) {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of context is null!");
            return null;
        }
        if (TextUtils.isEmpty(message)) {
            LogUtil.e(TAG, "showCustomAlertMessage-> param of message is null!");
            return null;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        if (TextUtils.isEmpty(positivebtnTxt)) {
            builder.setPositiveButton(R.string.base_confirm_btn_title, posBtnListener);
        } else {
            builder.setPositiveButton(positivebtnTxt, positiveColor, posBtnListener);
        }

        if (negBtnListener != null) {
            String[] otherBtnTitles = null;
            DialogInterface.OnClickListener[] otherBtnListeners = null;
            int[] otherBtnColor = null;
            // Only a positive otherColor is passed on. For example, otherColor 0 leaves the color
            // array null, so the builder gets no color for the second button.
            if (otherColor > 0) {
                otherBtnColor = new int[]{otherColor};
            }
            if (TextUtils.isEmpty(negativeBtnTxt)) {
                otherBtnTitles = new String[]{context.getString(R.string.base_cancel_btn_title)};
            } else {
                otherBtnTitles = new String[]{negativeBtnTxt};
            }

            otherBtnListeners = new DialogInterface.OnClickListener[]{negBtnListener};
            builder.setOtherBtns(otherBtnTitles, otherBtnColor, otherBtnListeners);
        } else {
            builder.setOtherBtns(null, null);
        }

        builder.setCancelable(cancelable);
        dialog = builder.create();
        dialog.show();
        return dialog;
    }

    public static Dialog showAlertMessage(String title, String message, Context context,
                                          DialogInterface.OnClickListener posBtnListener, DialogInterface.OnClickListener negBtnListener,
                                          boolean cancelable) {
        // Passes null button texts, so the confirm and cancel string resources become the button
        // titles.
        return showAlertMessage(title, message, null, null, context, posBtnListener, negBtnListener, cancelable);
    }

    public static Dialog showMenuDialog(String title, List<Integer> menuRes, Context context,
                                        DialogMenuAdapter.OnMenuClickListener menuItemSelect) {
        // Defaults to no title row.
        return showMenuDialog(title, menuRes, context, menuItemSelect, false);
    }

    public static Dialog showMenuDialog(String title, List<Integer> menuRes, Context context,
                                        DialogMenuAdapter.OnMenuClickListener menuItemSelect, boolean hasTitle) {
        // Passes null menu texts, so the items come from menuRes alone.
        return showMenuDialog(title, menuRes, null, context, menuItemSelect, hasTitle);
    }

    public static Dialog showMenuDialog(String title, List<Integer> menuRes, List<String> menuTxt, Context context,
                                        DialogMenuAdapter.OnMenuClickListener menuItemSelect, boolean hasTitle) {
        // The width cap comes from DeviceUtil only when the context is an Activity. Otherwise it
        // stays 0, which turns off the cap in the overload below; a null result from DeviceUtil
        // also becomes 0.
        Integer width = 0;
        if (context instanceof Activity) {
            width = DeviceUtil.getScreenWidth((Activity) context);
        }
        return showMenuDialog(title, menuRes, menuTxt, context, menuItemSelect, hasTitle, width == null ? 0 : width);
    }

    /**
     * Returns null when context is null. Otherwise the menu layout is inflated, its list gets a
     * DialogMenuAdapter that holds the dialog itself, and the window is sized from the item count.
     * menuRes must be non-null even when menuTxt is given, because the height is computed from
     * menuRes.size().
     */
    public static Dialog showMenuDialog(String title, List<Integer> menuRes, List<String> menuTxt, Context context,
                                        DialogMenuAdapter.OnMenuClickListener menuItemSelect, boolean hasTitle, int screenWidth) {
        AlertDialog dialog = null;
        if (context == null) {
            LogUtil.e(TAG, "showMenuDialog-> execute error, param of context is null!");
            return dialog;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The dialog is created before the view is built so the same instance can be handed to the
        // adapter.
        dialog = dialogBuilder.create();
        dialogBuilder.setCancelable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.base_menu_dialog, null);

        // Only when hasTitle is the title row made visible; its first child is cast to TextView
        // and given the title.
        if (hasTitle) {
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.menu_title_ll);
            ll.setVisibility(View.VISIBLE);
            TextView titleTV = (TextView) ll.getChildAt(0);
            titleTV.setText(title);
        }

        //设置dialog的宽度
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        DialogMenuAdapter chatMsgMenuAdapter = new DialogMenuAdapter(dialog, menuRes, menuTxt, menuItemSelect, true);
        ListView menuList = (ListView) view.findViewById(R.id.msg_menu_list);
        menuList.setAdapter(chatMsgMenuAdapter);

        // Measuring with UNSPECIFIED gives the view's natural width. Example: natural width 1200
        // px with screenWidth 1080 sets the width to 1080; a narrower view keeps WRAP_CONTENT.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        if (screenWidth > 0 && view.getMeasuredWidth() > screenWidth) {
            layoutParams.width = screenWidth;
        }

        // The content view and its size are applied after show(), on the dialog's window as it is
        // shown.
        dialog.show();
        // Each menu item and the optional title get a 60dp row, plus 10dp extra. Example: 3 items
        // with a title gives 4 * 60 + 10 = 250dp, converted to pixels.
        int height = (hasTitle ? 1 : 0) + menuRes.size();
        int dialogHeight = DimenUtil.dip2px(context, height * 60 + 10);
        layoutParams.height = dialogHeight;
        dialog.setContentView(view, layoutParams);
        return dialog;
    }

    /**
     * 显示进度提示信息
     */
    public static PopupWindow showProgressMsg(Activity context, String message) {
        // Centers the popup over the activity's decor view.
        return showProgressMsg(context, context.getWindow().getDecorView(), message);
    }

    /**
     * 显示简单提示信息
     */
    public static PopupWindow showSampleMsg(Context context, View parent, String message) {
        // A 200 by 70 dp message popup centered on parent, drawn at 80% opacity, with no timer; it
        // closes on an outside touch or when the caller dismisses it.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_sample_dialog, null);
        layout.setAlpha(0.8f);
        int w = DimenUtil.dip2px(context, 200);
        int h = DimenUtil.dip2px(context, 70);
        PopupWindow pop = new PopupWindow(layout, w, h);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        // The empty BitmapDrawable background works with setOutsideTouchable so that a touch
        // outside closes the popup.
        pop.setBackgroundDrawable(new BitmapDrawable());

        TextView msgTV = (TextView) layout.findViewById(R.id.common_progress_msg);
        msgTV.setText(message);

        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;
    }

    /**
     * 显示进度提示信息
     */
    public static PopupWindow showProgressMsg(Context context, View parent, String message) {
        // A 120dp square popup; the progress ImageView's background must be an AnimationDrawable
        // (it is cast) and is started before the popup is shown.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_progress_dialog, null);
        layout.setAlpha(0.8f);
        int w = DimenUtil.dip2px(context, 120);
        PopupWindow pop = new PopupWindow(layout, w, w);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());

        ImageView barIV = (ImageView) layout.findViewById(R.id.common_progress_bar);
        TextView msgTV = (TextView) layout.findViewById(R.id.common_progress_msg);
        AnimationDrawable animation = (AnimationDrawable) barIV.getBackground();
        msgTV.setText(message);
        animation.start();

        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return pop;
    }

    /**
     * 显示不可点击穿透的进度提示信息，需调用者关闭
     */
    public static PopupWindow showBlockProgressMsg(Activity context, String message) {
        // The fourth constructor argument makes the popup focusable, and outside touch is off with
        // no background set, so touches do not reach the window beneath. Only the caller's
        // dismiss() closes it.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_progress_dialog, null);
        layout.setAlpha(0.8f);
        int w = DimenUtil.dip2px(context, 120);
        PopupWindow pop = new PopupWindow(layout, w, w, true);
        pop.setTouchable(true);
        pop.setOutsideTouchable(false);

        ImageView barIV = (ImageView) layout.findViewById(R.id.common_progress_bar);
        TextView msgTV = (TextView) layout.findViewById(R.id.common_progress_msg);
        AnimationDrawable animation = (AnimationDrawable) barIV.getBackground();
        msgTV.setText(message);
        animation.start();

        pop.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return pop;
    }

    /**
     * 在anchor下方显示矩形提示信息，showSeconds秒后自动关闭
     */
    public static PopupWindow showRectanglePopupMsg(Activity context, View anchor, String message, int showSeconds) {
        // Shows below the anchor.
        return showRectanglePopupMsg(context, anchor, message, showSeconds, false);
    }

    /**
     * 在anchor附近显示矩形提示信息，showSeconds秒后自动关闭
     *
     * @param showAbove true显示在anchor上方，false显示在下方
     */
    public static PopupWindow showRectanglePopupMsg(Activity context, final View anchor, String message,
                                                    final int showSeconds, final boolean showAbove) {
        // Height is fixed at 60dp and width wraps the message. For showing above, the y offset is
        // -(anchor height + popup height), read when this is called. Example: anchor 100 px and h
        // 180 px gives -280, which lifts the popup from below the anchor to above it; an anchor
        // not yet laid out has height 0.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_popup_msg, null);
        layout.setAlpha(0.8f);
        TextView msgTV = (TextView) layout.findViewById(R.id.base_pop_msg_tv);
        msgTV.setText(message);
        final int h = DimenUtil.dip2px(context, 60);
        final PopupWindow pop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, h);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        showAndDismissLater(pop, anchor, showAbove ? -(anchor.getHeight() + h) : 0, showSeconds);
        return pop;
    }

    /**
     * 在anchor下方显示帮助说明，showSeconds秒后自动关闭
     */
    public static PopupWindow showPopupHelpMsg(Context context, View anchor, String message, int showSeconds) {
        // Fixed 260dp width with wrapped height, shown directly below the anchor with no y offset.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_popup_msg, null);
        layout.setAlpha(0.8f);
        TextView msgTV = (TextView) layout.findViewById(R.id.base_pop_msg_tv);
        msgTV.setText(message);
        PopupWindow pop = new PopupWindow(layout, DimenUtil.dip2px(context, 260), ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        showAndDismissLater(pop, anchor, 0, showSeconds);
        return pop;
    }

    /**
     * Posting to the anchor delays showAsDropDown until the anchor's queued Runnable runs. The
     * dismissal is scheduled only after the popup is shown. Example: showSeconds 0 gives a 3 *
     * 1000 = 3000 ms delay. The isShowing check skips a popup that is already closed.
     */
    private static void showAndDismissLater(final PopupWindow pop, final View anchor, final int yOffset, final int showSeconds) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                pop.showAsDropDown(anchor, 0, yOffset);
                int timer = (showSeconds <= 0) ? 3 : showSeconds;
                TimerUtil.executeOnUI(new Runnable() {
                    @Override
                    public void run() {
                        if (pop.isShowing()) {
                            pop.dismiss();
                        }
                    }
                }, timer * 1000);
            }
        });
    }

    /**
     * 显示弹出提示信息
     *
     * @param showSeconds 显示的秒数，小于等于0时显示3秒
     */
    public static PopupWindow showPopupMsg(Context context, View parent, String message, int showSeconds) {
        // A 300 by 60 dp popup placed with TOP gravity. For an Activity, its y is the parent's y
        // from ViewUtil plus the system bar height, minus the 60dp popup height. For any other
        // context, the parent's top edge is used.
        View layout = LayoutInflater.from(context).inflate(R.layout.base_common_popup_msg, null);
        layout.setAlpha(0.8f);
        int w = DimenUtil.dip2px(context, 300);
        int h = DimenUtil.dip2px(context, 60);
        final PopupWindow pop = new PopupWindow(layout, w, h);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());

        TextView msgTV = (TextView) layout.findViewById(R.id.base_pop_msg_tv);
        msgTV.setText(message);

        int topY = 0;
        if (context instanceof Activity) {
            float y = ViewUtil.getY((Activity) context, parent);
            topY = (int) (y + ViewUtil.getSystemBarHeight((Activity) context)) - DimenUtil.dip2px(context, 60);
        } else {
            topY = parent.getTop();
        }

        LogUtil.d(TAG, "show Popup at parent: y=%d, top = %d", topY, msgTV.getTop());
        final View finalParent = parent;
        final int popY = topY;
        // Showing is posted to the parent. The timed dismiss() here runs even if the popup was
        // already closed, since it has no isShowing check.
        parent.post(new Runnable() {
            @Override
            public void run() {
                pop.showAtLocation(finalParent, Gravity.TOP, 0, popY);
                int timer = (showSeconds <= 0) ? 3 : showSeconds;
                TimerUtil.executeOnUI(new Runnable() {
                    @Override
                    public void run() {
                        pop.dismiss();
                    }
                }, timer * 1000);
            }
        });
        return pop;
    }

    public static void showInputDialog(Context context, String title, String defaultName,
                                       String err, OnInputOverListener listener) {
        // Defaults to single-line input with maxLength 0 and no length error, so only the empty
        // check can block confirming.
        showInputDialog(context, title, defaultName, err, true, 0, null, listener);
    }

    /**
     * The dialog can't be cancelled by back or an outside touch, so only its buttons close it. The
     * soft keyboard is shown when the dialog appears and hidden by either button.
     */
    public static void showInputDialog(Context context, String title, String defaultName,
                                       String err, boolean isSingleLineMode, final int maxLength,
                                       final String lengthErr, final OnInputOverListener listener) {
        final Context c = context;
        View titleView = View.inflate(c, R.layout.base_dialog_input_title, null);
        TextView tvTitle = (TextView) titleView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        final String emptyErrMsg = err;
        View v = LayoutInflater.from(c).inflate(R.layout.base_dialog_input, null,
                false);
        final EditText nameTV = (EditText) v.findViewById(R.id.base_dialog_input_et);
        if (defaultName != null) {
            nameTV.setText(defaultName);
            nameTV.setSelection(defaultName.length());
        }
        if (isSingleLineMode) {
            nameTV.setSingleLine(true);
        } else {
            nameTV.setSingleLine(false);
            // Multi-line input is limited to 8 visible lines.
            nameTV.setMaxLines(8);
        }
        final AlertDialog mDialog = new AlertDialog.Builder(c).setCustomTitle(titleView).setView(v)
                .setPositiveButton(c.getString(R.string.base_confirm_btn_title), null).setCancelable(false)
                .setNegativeButton(c.getString(R.string.base_cancel_btn_title), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ViewUtil.hideSoftInputPanel(nameTV.getContext(), nameTV);
                        dialog.dismiss();

                    }
                }).create();
        // The positive button is built with a null listener and replaced here in onShow, because
        // getButton returns a usable button only once the dialog is shown. Failed validation then
        // returns early and the dialog stays open.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ViewUtil.showSoftInputPanel(nameTV.getContext(), nameTV);
                Button b = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Input is trimmed first, so whitespace alone counts as empty. The empty
                        // error is shown only when err is non-null.
                        String name = nameTV.getText().toString().trim();
                        if (TextUtils.isEmpty(name) && emptyErrMsg != null) {
                            nameTV.setError(emptyErrMsg);
                            return;
                        }
                        // Length is measured by TxtUtil.getChineseLength and checked only when
                        // lengthErr is non-empty. Example: maxLength 0 with lengthErr null, as in
                        // the short overload, skips the check altogether.
                        int len = TxtUtil.getChineseLength(name);
                        if (len > maxLength && !TextUtils.isEmpty(lengthErr)) {
                            nameTV.setError(lengthErr);
                            return;
                        }
                        // The listener receives the trimmed text before the keyboard is hidden and
                        // the dialog dismissed.
                        if (listener != null) {
                            listener.onInputOver(name);
                        }
                        ViewUtil.hideSoftInputPanel(nameTV.getContext(), nameTV);
                        mDialog.dismiss();
                    }
                });
            }
        });
        mDialog.show();
    }

    /**
     * A cancelable AlertDialog showing the caller's content view, with confirm and cancel buttons.
     * The cancel button has no listener, and the title is set only when it is non-null and
     * non-empty.
     */
    public static Dialog showPasteAlert(String title, View contentView, Context context,
                                        DialogInterface.OnClickListener posBtnListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (null != title && !"".equals(title)) {
            builder.setTitle(title);
        }
        builder.setView(contentView);
        builder.setPositiveButton(R.string.base_confirm_btn_title,
                posBtnListener);
        builder.setNegativeButton(R.string.base_cancel_btn_title, null);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Called once per successful confirm, with the trimmed input that passed the empty and length
     * checks.
     */
    public interface OnInputOverListener {
        public void onInputOver(String input);
    }
}
