/*
 * Alert dialog fragment with either one close button or a confirm and a cancel button. The static
 * factories resolve title, message, button texts and button colors from resources into the
 * argument bundle, and onCreateDialog rebuilds the AlertDialog from that bundle alone. Clicks are
 * reported with the request code to a listener that is either set directly or, if still null when
 * the fragment attaches, taken from a parent fragment or the hosting activity that implements the
 * provider interface.
 */
package com.sellelor.sdk.control.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.sellelor.sdk.control.util.FragmentUtils;

/**
 * 提示对话框:一个关闭按钮或确认/取消两个按钮,按钮点击以requestCode回调
 */
public class SimpleDialogFragment extends DialogFragment {
    /**
     * Bundle keys; values are written only in make and read back only in onCreateDialog.
     */
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_button_text";
    private static final String ARG_NEGATIVE = "negative_button_text";
    private static final String ARG_POSITIVE_COLOR = "positive_button_color";
    private static final String ARG_NEGATIVE_COLOR = "negative_button_color";

    /**
     * Not stored in the arguments, so a recreated fragment starts with null here and relies on the
     * lookup in onAttach.
     */
    private SimpleDialogListener mListener;

    /**
     * A class with empty defaults rather than an interface, so callers override only the callbacks
     * they need.
     */
    public static class SimpleDialogListener {
        public void onPositiveButtonClicked(int requestCode) {
        }

        /**
         * Called by the negative button, which holds both the close text from makeClose and the
         * cancel text from makeConfirmCancel.
         */
        public void onNeutralButtonClicked(int requestCode) {
        }
    }

    /**
     * Implemented by a parent fragment or activity to supply the listener when none was set before
     * attach.
     */
    public interface SimpleDialogListenerProvider {
        SimpleDialogListener getDialogListener();
    }

    public void setListener(SimpleDialogListener listener) {
        mListener = listener;
    }

    /**
     * A null text leaves out that title, message or button, and a color of 0 keeps the default
     * button color.
     */
    private static SimpleDialogFragment make(int requestCode, CharSequence title, CharSequence message, boolean cancelable,
                                             CharSequence positive, int positiveColor, CharSequence negative, int negativeColor) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        Bundle args = FragmentUtils.ensureArguments(fragment);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putCharSequence(ARG_POSITIVE, positive);
        args.putInt(ARG_POSITIVE_COLOR, positiveColor);
        args.putCharSequence(ARG_NEGATIVE, negative);
        args.putInt(ARG_NEGATIVE_COLOR, negativeColor);
        // When false, the back key and outside touches do not close the dialog.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    private static CharSequence text(Context context, int resId) {
        // An ID of 0 or below means unset and yields null, which later drops that part of the
        // dialog.
        return resId > 0 ? context.getText(resId) : null;
    }

    private static int color(Context context, int resId) {
        // Unset IDs give 0, which setButtonColor reads as keep the default color.
        return resId > 0 ? ContextCompat.getColor(context, resId) : 0;
    }

    public static SimpleDialogFragment makeClose(int requestCode, int titleId, int messageId, Context context, boolean cancelable) {
        // Close text defaults to the platform OK string.
        return makeClose(requestCode, titleId, messageId, context, cancelable, android.R.string.ok);
    }

    public static SimpleDialogFragment makeClose(int requestCode, int titleId, int messageId, Context context, boolean cancelable, int closeTextId) {
        return makeClose(requestCode, titleId, messageId, context, cancelable, closeTextId, 0);
    }

    public static SimpleDialogFragment makeClose(int requestCode, int titleId, int messageId, Context context, boolean cancelable, int closeTextId, int closeColorId) {
        // The close button goes in the negative slot with no positive button, so its click reaches
        // onNeutralButtonClicked.
        return make(requestCode, text(context, titleId), text(context, messageId), cancelable,
                null, 0, text(context, closeTextId), color(context, closeColorId));
    }

    public static SimpleDialogFragment makeConfirmCancel(int requestCode, int messageId, Context context, boolean cancelable,
                                                         int positiveTextId, int negativeTextId) {
        // Title ID 0 resolves to null, so this dialog has no title.
        return makeConfirmCancel(requestCode, 0, messageId, context, cancelable, positiveTextId, negativeTextId);
    }

    public static SimpleDialogFragment makeConfirmCancel(int requestCode, int titleId, int messageId, Context context, boolean cancelable,
                                                         int positiveTextId, int negativeTextId) {
        return makeConfirmCancel(requestCode, titleId, messageId, context, cancelable, positiveTextId, 0, negativeTextId, 0);
    }

    public static SimpleDialogFragment makeConfirmCancel(int requestCode, int titleId, String message, Context context, boolean cancelable,
                                                         int positiveTextId, int negativeTextId) {
        // Message is taken as a string rather than a resource; both button colors stay at their
        // defaults.
        return make(requestCode, text(context, titleId), message, cancelable,
                text(context, positiveTextId), 0, text(context, negativeTextId), 0);
    }

    public static SimpleDialogFragment makeConfirmCancel(int requestCode, int titleId, int messageId, Context context, boolean cancelable,
                                                         int positiveTextId, int positiveColorId, int negativeTextId, int negativeColorId) {
        return make(requestCode, text(context, titleId), text(context, messageId), cancelable,
                text(context, positiveTextId), color(context, positiveColorId), text(context, negativeTextId), color(context, negativeColorId));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A listener set before attach wins; otherwise the parent fragment is checked before the
        // activity, and if neither implements the provider it stays null.
        if (mListener == null) {
            Fragment parent = getParentFragment();
            if (parent instanceof SimpleDialogListenerProvider) {
                mListener = ((SimpleDialogListenerProvider) parent).getDialogListener();
            } else if (activity instanceof SimpleDialogListenerProvider) {
                mListener = ((SimpleDialogListenerProvider) activity).getDialogListener();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Captured as final so both click listeners report the code without reading the bundle
        // again.
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An unset title resolves to null and setTitle is skipped.
        if (args.getCharSequence(ARG_TITLE) != null) {
            builder.setTitle(args.getCharSequence(ARG_TITLE));
        }
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // Only texts that were given become buttons; makeClose leaves this one null.
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no listener the click just closes the dialog.
                    if (mListener != null) {
                        mListener.onPositiveButtonClicked(requestCode);
                    }
                }
            });
        }
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onNeutralButtonClicked(requestCode);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // Colors are applied on show because the dialog's buttons exist only once it has been
        // shown; before that getButton returns null.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                setButtonColor(dialog.getButton(DialogInterface.BUTTON_POSITIVE), args.getInt(ARG_POSITIVE_COLOR));
                setButtonColor(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), args.getInt(ARG_NEGATIVE_COLOR));
            }
        });
        return dialog;
    }

    private static void setButtonColor(Button button, int color) {
        // Color 0 is treated as not set, so the theme's button color is kept.
        if (button != null && color != 0) {
            button.setTextColor(color);
        }
    }
}
