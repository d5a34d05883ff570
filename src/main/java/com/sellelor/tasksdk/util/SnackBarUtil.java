/*
 * Shows a TSnackbar in the activity's content view with one shared style: white message and action
 * text, a left icon, icon padding and a fixed background color. The delete, complete and
 * undo-complete helpers choose an icon and attach an action. setSnackBarStyle applies part of that
 * style to a snackbar the caller already built.
 */
package com.sellelor.tasksdk.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;

public class SnackBarUtil {

    public static void showSnackBar(Activity context, String msg, int imgRes, TSnackbar.Callback callback) {
        // Message with icon and optional callback; no action, short duration.
        showSnackBar(context, msg, imgRes, null, null, false, callback);
    }

    public static void showDelSnackBar(Activity context, String msg, String actionLabel, View.OnClickListener onClickListener) {
        showSnackBar(context, msg, R.mipmap.ts_common_snackbar_del_icon, actionLabel, onClickListener, false, null);
    }

    public static void showCompleteSnackBar(Activity context, String msg, String actionLabel, View.OnClickListener onClickListener) {
        showSnackBar(context, msg, R.mipmap.ts_common_snackbar_complete_icon, actionLabel, onClickListener, false, null);
    }

    public static void showUndoCompleteSnackBar(Activity context, String msg, String actionLabel, View.OnClickListener onClickListener) {
        showSnackBar(context, msg, R.mipmap.ts_common_snackbar_undo_complete_icon, actionLabel, onClickListener, false, null);
    }

    public static void showSnackBar(Activity context, String msg, int imgRes, String actionLabel, View.OnClickListener onClickListener, boolean isLong, TSnackbar.Callback callback) {

        View parentView = context.findViewById(android.R.id.content);

        TSnackbar snackbar = TSnackbar.make(parentView, msg, isLong ? TSnackbar.LENGTH_LONG : TSnackbar.LENGTH_SHORT);

        snackbar.setActionTextColor(Color.WHITE);

        // The message TextView is looked up by the library's own id; the null check skips
        // recoloring if it is absent.
        TextView textView = (TextView) snackbar.getView().findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
        if(textView != null) {
            textView.setTextColor(Color.WHITE);
        }

        // Passing 0 or a negative resource id shows no icon; otherwise the icon is placed left at
        // size 33.
        if (imgRes > 0) {
            snackbar.setIconLeft(imgRes, 33F);
        }
        snackbar.setIconPadding(DimenUtil.dip2px(context, 15));

        View sbView = snackbar.getView();
        sbView.setBackgroundResource(R.color.ts_snackbar_bg_color);

        // An action is attached only when both the label and the listener are non-null.
        if (actionLabel != null && onClickListener != null) {
            snackbar.setAction(actionLabel, onClickListener);
        }

        if(callback != null) {
            snackbar.setCallback(callback);
        }

        snackbar.show();
    }

    public static TSnackbar setSnackBarStyle(TSnackbar snackbar) {
        // A null snackbar returns null. Unlike showSnackBar, this leaves the message color and the
        // icon unchanged.
        if (snackbar == null) return null;
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.setIconPadding(DimenUtil.dip2px(snackbar.getView().getContext(), 15));
        View sbView = snackbar.getView();
        sbView.setBackgroundResource(R.color.ts_snackbar_bg_color);
        return snackbar;
    }
}
