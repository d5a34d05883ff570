/*
 * Wraps a MaterialDialog.Builder in a fluent helper: most setters forward straight to the builder,
 * while button text, listeners and enable flags are kept in fields. create() applies the kept
 * button settings, attaches one button callback and the shared list callback, then builds the
 * dialog with the light theme. Settings must be made before create(), because the dialog is built
 * from the builder's state at that moment. Positive and negative buttons appear only when their
 * listener setters were called. List clicks reach the ItemClickListener only once create has
 * stored the dialog.
 */
package com.velvovik.library.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.velvovik.library.R;

/**
 * Dialog Helper
 */
public class DialogHelper {

    /**
     * Made in the constructor and changed by every forwarding setter; create builds from its state
     * at call time.
     */
    private MaterialDialog.Builder mBuilder;
    /**
     * Set only by create and null before it, which also makes listItem ignore selections.
     */
    private MaterialDialog         mDialog;

    private String                 mOkBtnStr;
    private String                 mCancelBtnStr;
    private Context                mContext;

    private DialogBtnListener      mPositiveListener;
    private DialogBtnListener      mNegativeListener;
    private ItemClickListener      mItemClickListener;
    /**
     * Set only by setOnPositiveListener (even with a null listener); without it create adds no OK
     * button at all.
     */
    private boolean isOkEnable;
    private boolean isCancelEnable;

    public DialogHelper setOkBtnStr(String okBtnStr) {
        this.mOkBtnStr = okBtnStr;
        return this;
    }

    public DialogHelper setCancelBtnStr(String cancelBtnStr) {
        this.mCancelBtnStr = cancelBtnStr;
        return this;
    }

    public DialogHelper(Context mContext) {
        this.mContext = mContext;
        mBuilder = new MaterialDialog.Builder(mContext);
    }

    public static DialogHelper build(Context mContext) {
        return new DialogHelper(mContext);
    }

    public MaterialDialog create() {
        if (isOkEnable) {
            // A null or empty text falls back to the ok string resource, and the fallback is
            // stored, so a later create reuses it. For example, setOnPositiveListener(l) with no
            // setOkBtnStr shows the ok resource text.
            if (TextUtils.isEmpty(this.mOkBtnStr)) {
                this.mOkBtnStr = mContext.getString(R.string.ok);
            }
            mBuilder.positiveText(mOkBtnStr);
            mBuilder.positiveColor(mContext.getResources().getColorStateList(R.color.alert_button_text_selector));
        }

        if (isCancelEnable) {
            if (TextUtils.isEmpty(this.mCancelBtnStr)) {
                this.mCancelBtnStr = mContext.getString(R.string.cancel);
            }
            mBuilder.negativeText(mCancelBtnStr);
            mBuilder.negativeColor(mContext.getResources().getColorStateList(R.color.alert_button_text_selector));
        }

        mBuilder.callback(new MaterialDialog.ButtonCallback() {
                              @Override
                              public void onPositive(MaterialDialog dialog) {
                                  // Unlike onNegative there is no explicit dismiss here, so
                                  // whether OK closes the dialog depends on the builder's
                                  // auto-dismiss setting (see setAutoDismiss).
                                  super.onPositive(dialog);

                                  if (mPositiveListener != null) {
                                      mPositiveListener.onClick(dialog);
                                  }
                              }

                              @Override
                              public void onNegative(MaterialDialog dialog) {
                                  super.onNegative(dialog);
                                  // Cancel always dismisses before notifying the listener, so the
                                  // dialog closes even when auto-dismiss is off.
                                  dialog.dismiss();

                                  if (mNegativeListener != null) {
                                      mNegativeListener.onClick(dialog);
                                  }
                              }
                          }
        );
        // The same listItem callback is also passed by both setAdapter overloads, so every list
        // source reports to mItemClickListener.
        mBuilder.itemsCallback(listItem);
        mBuilder.theme(Theme.LIGHT);
        // Kept for getDialog and for the null check in listItem.
        mDialog = mBuilder.build();
        return mDialog;
    }

    public DialogHelper setList(int arrayRes) {
        setItems(arrayRes);
        return this;
    }

    public DialogHelper setList(String[] arr) {
        // A null array is ignored, leaving any items set earlier in place.
        if (arr != null) setItems(arr);
        return this;
    }

    /**
     * Skips a null adapter, while the ListAdapter overload forwards anything; which overload runs
     * depends on the argument's static type.
     */
    public DialogHelper setAdapter(ArrayAdapter adapter) {
        if (adapter != null) {
            mBuilder.adapter(adapter, listItem);
        }
        return this;
    }

    public MaterialDialog getDialog() {
        return mDialog;
    }

    /**
     * Enables the OK button even if listener is null; in that case the button shows but its click
     * is not forwarded.
     */
    public DialogHelper setOnPositiveListener(DialogBtnListener listener) {
        isOkEnable = true;
        this.mPositiveListener = listener;
        return this;
    }

    public DialogHelper setOnNegativeListener(DialogBtnListener negativeListener) {
        isCancelEnable = true;
        this.mNegativeListener = negativeListener;
        return this;
    }

    public DialogHelper setListItemClickListener(ItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
        return this;
    }

    public DialogHelper setOnShowListener(DialogInterface.OnShowListener listener) {
        mBuilder.showListener(listener);
        return this;
    }

    public DialogHelper setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        mBuilder.keyListener(onKeyListener);
        return this;
    }

    public DialogHelper setTitle(int titleId) {
        mBuilder.title(titleId);
        return this;
    }


    public DialogHelper setTitle(CharSequence title) {
        mBuilder.title(title);
        return this;
    }

    public DialogHelper setMessage(int messageId) {
        mBuilder.content(messageId);
        return this;
    }

    public DialogHelper setMessage(CharSequence message) {
        mBuilder.content(message);
        return this;
    }

    public DialogHelper setIcon(int iconId) {
        mBuilder.icon(mContext.getResources().getDrawable(iconId));
        return this;
    }

    public DialogHelper setIcon(Drawable icon) {
        mBuilder.icon(icon);
        return this;
    }


    public DialogHelper setCancelable(boolean cancelable) {
        mBuilder.cancelable(cancelable);
        return this;
    }

    public DialogHelper setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mBuilder.cancelListener(onCancelListener);
        return this;
    }

    public DialogHelper setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mBuilder.dismissListener(onDismissListener);
        return this;
    }

    public DialogHelper setItems(int itemsId) {
        mBuilder.items(itemsId);
        return this;
    }

    public DialogHelper setItems(CharSequence[] items) {
        mBuilder.items(items);
        return this;
    }

    public DialogHelper setAdapter(ListAdapter adapter) {
        mBuilder.adapter(adapter, listItem);
        return this;
    }


    public DialogHelper setView(int layoutResId) {
        // false means the custom view is not wrapped in a scroll view.
        mBuilder.customView(layoutResId, false);
        return this;
    }

    public DialogHelper setView(View view) {
        mBuilder.customView(view, false);
        return this;
    }

    public DialogHelper setAutoDismiss(boolean autoDismiss) {
        mBuilder.autoDismiss(autoDismiss);
        return this;
    }

    /**
     * Forwards only the clicked position; the item view and text are dropped.
     */
    MaterialDialog.ListCallback listItem = new MaterialDialog.ListCallback() {

        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            if (mDialog != null) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(which);
                }
            }
        }
    };

    /**
     * Called with the MaterialDialog whose button was pressed.
     */
    public interface DialogBtnListener {
        void onClick(DialogInterface dialogInterface);
    }

    public interface ItemClickListener {
        /**
         * position is the list callback's which value, the index of the clicked item.
         */
        void onItemClick(int position);
    }
}
