/*
 * Shows a dialog with a title, a message and up to two buttons, all read from the fragment's
 * arguments bundle. Builder, or makeClose and makeConfirmCancel, writes the request code, the
 * texts and the cancelable flag into that bundle. onActivityCreated reads the request code and,
 * when the parent fragment or (without a parent) the activity implements
 * MultiTipsDialogListenerProvider, takes the listener from it, replacing any listener set through
 * setListener. onCreateView fills the texts and hides a button whose text is empty. Each click
 * dismisses the dialog first and then passes the request code to the listener, so one listener can
 * tell several dialogs apart. A static field holds the instance from newIntance or getInstance and
 * is cleared on dismiss.
 */
package com.sellelor.sdk.control.components;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.util.FragmentUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MultiTipsDialogFragment extends DialogFragment {
    /**
     * These keys are shared by Builder.build, which writes them, and onActivityCreated,
     * onCreateDialog and onCreateView, which read them; renaming a key on one side only loses its
     * value.
     */
    private static final String ARGUMENT_REQUEST_CODE = "request_code";
    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARGUMENT_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String ARGUMENT_CANCELABLE = "cancelable";

    public NBSTraceUnit _nbs_trace;
    private int mRequestCode;
    private MultiTipsDialogListener mListener;
    /**
     * Shared by newIntance and getInstance: newIntance replaces it, getInstance creates it only
     * when it is null, and dismiss clears it. Builder.build never sets it.
     */
    private static MultiTipsDialogFragment mFragmentDialog;

    // 新建实例
    public static MultiTipsDialogFragment newIntance(Bundle args) {
        // The given bundle becomes the arguments as they are. It must be non-null before the
        // dialog is shown, because onActivityCreated, onCreateDialog and onCreateView call methods
        // on getArguments() directly.
        mFragmentDialog = new MultiTipsDialogFragment();
        mFragmentDialog.setArguments(args);
        return mFragmentDialog;
    }

    // 获取实例
    public static MultiTipsDialogFragment getInstance() {
        // Returns the current shared instance or creates one without arguments; such an instance
        // needs arguments before it is shown, as noted for newIntance.
        if (mFragmentDialog == null) {
            mFragmentDialog = new MultiTipsDialogFragment();
        }
        return mFragmentDialog;
    }

    /**
     * Display the dialog, adding the fragment to the FragmentManager of the
     * given Fragment.
     *
     * @param fragment The Fragment to use to get the FragmentManager that will
     *                 hold the dialog fragment.
     */
    public void show(Fragment fragment) {
        // Uses the manager that holds the given fragment, not that fragment's child manager. The
        // dialog becomes its sibling, so that fragment is never the parent consulted in
        // onActivityCreated.
        show(fragment.getFragmentManager());
    }

    /**
     * Display the dialog, adding the fragment to the given FragmentManager. This
     * is a convenience method to construct a FragmentTransaction and call
     * <code>add</code> on it.
     *
     * @param fm The FragmentManager to add this dialog fragment to
     */
    @Deprecated
    public void show(FragmentManager fm) {
        // A null tag means the dialog cannot be found later through findFragmentByTag.
        show(fm, null);
    }

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void setListener(MultiTipsDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parent fragment, when present, decides the listener source; the activity is
        // consulted only when there is no parent.
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            // Fragment --> Activity
            Activity activity = getActivity();
            if (activity instanceof MultiTipsDialogListenerProvider) {
                MultiTipsDialogListenerProvider listenerProvider = (MultiTipsDialogListenerProvider) activity;
                mListener = listenerProvider.getDialogListener();
            }
        } else {
            // Fragment --> Fragment
            if (parentFragment instanceof MultiTipsDialogListenerProvider) {
                MultiTipsDialogListenerProvider listenerProvider = (MultiTipsDialogListenerProvider) parentFragment;
                mListener = listenerProvider.getDialogListener();
            }
        }

        Bundle bundle = getArguments();
        // A missing key yields 0.
        mRequestCode = bundle.getInt(ARGUMENT_REQUEST_CODE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.UpgradeDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable follows the ARGUMENT_CANCELABLE value, defaulting to non-cancelable.
        setCancelable(getArguments().getBoolean(ARGUMENT_CANCELABLE));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
        View v = inflater.inflate(R.layout.gsdk_control_multi_tips_dialog_laouyt, container);
        final Button cancel = (Button) v.findViewById(R.id.cancel);
        // The cancel button reports onNeutralButtonClicked, not onNegativeButtonClicked; in this
        // class only the neutral and positive callbacks are ever invoked.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Dismissing before the callback clears the static instance first, so a dialog the
                // listener creates through newIntance stays stored instead of being cleared
                // afterwards.
                dismiss();
                if (mListener != null) {
                    mListener.onNeutralButtonClicked(mRequestCode);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        final Button confirm = (Button) v.findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                if (mListener != null) {
                    mListener.onPositiveButtonClicked(mRequestCode);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        TextView title_detail = (TextView) v.findViewById(R.id.title_detail);
        TextView content_detail = (TextView) v.findViewById(R.id.content_detail);
        Bundle arguments = getArguments();
        CharSequence dialog_title = arguments.getCharSequence(ARGUMENT_TITLE);
        // Null and empty titles both show as empty text, but the title view stays visible.
        if (!TextUtils.isEmpty(dialog_title)) {
            title_detail.setText(dialog_title);
        } else {
            title_detail.setText("");
        }

        CharSequence contentDetail = arguments.getCharSequence(ARGUMENT_MESSAGE);
        if (!TextUtils.isEmpty(contentDetail)) {
            content_detail.setText(contentDetail);
        } else {
            content_detail.setText("");
        }

        CharSequence cancelButtonTitle = arguments.getCharSequence(ARGUMENT_NEGATIVE_BUTTON_TEXT);
        // Empty or null negative text removes the cancel button from the layout entirely.
        if (TextUtils.isEmpty(cancelButtonTitle)) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(cancelButtonTitle);
            cancel.setVisibility(View.VISIBLE);
        }

        CharSequence confirmButtonTitle = arguments.getCharSequence(ARGUMENT_POSITIVE_BUTTON_TEXT);
        // Empty or null positive text removes the confirm button and the split line beside it, so
        // makeClose produces a single-button dialog.
        if (TextUtils.isEmpty(confirmButtonTitle)) {
            confirm.setVisibility(View.GONE);
            v.findViewById(R.id.btn_split_line).setVisibility(View.GONE);
        } else {
            confirm.setText(confirmButtonTitle);
            confirm.setVisibility(View.VISIBLE);
        }

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
        return v;
    }

    @Override
    public void dismiss() {
        // The static instance is cleared before the superclass dismisses, so a later getInstance
        // call builds a fresh fragment.
        mFragmentDialog = null;
        super.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * 创建构造器(只关闭)
     *
     * @param requestCode
     * @param title
     * @param message
     * @param context
     * @param cancelable
     * @param negativeButtonTextId
     * @return
     */
    public static MultiTipsDialogFragment makeClose(int requestCode, String title, String message, Context context, boolean cancelable, int negativeButtonTextId) {
        // The negative id goes straight to Context.getText with no check, so it must be a valid
        // string resource.
        return new Builder(context)
                .setRequestCode(requestCode)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButtonText(negativeButtonTextId)
                .setCancelable(cancelable)
                .build();
    }

    /**
     * 创建构造器（确定，取消）
     *
     * @param requestCode
     * @param title
     * @param message
     * @param context
     * @param cancelable
     * @param positiveButtonTextId
     * @param negativeButtonTextId
     * @return
     */
    public static MultiTipsDialogFragment makeConfirmCancel(int requestCode, String title, String message, Context context, boolean cancelable, int positiveButtonTextId, int negativeButtonTextId) {
        // A positive id of 0 or less falls back to the default confirm string; the negative id
        // gets no fallback.
        return new Builder(context)
                .setRequestCode(requestCode)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButtonText(positiveButtonTextId)
                .setNegativeButtonText(negativeButtonTextId)
                .build();
    }

    /**
     * The builder
     */
    public static class Builder {
        /**
         * Unset texts stay null and build stores them as null, which onCreateView treats as empty:
         * a blank title or message, or a hidden button.
         */
        private int mRequestCode;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        private boolean mCancelable;

        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * 设置请求码
         *
         * @param requestCode
         * @return
         */
        public Builder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        /**
         * 设置标题 title
         *
         * @param title
         * @return
         */
        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        /**
         * Set the title using the given resource id.
         *
         * @see #setTitle(CharSequence)
         */
        public Builder setTitle(int titleId) {
            // An id of 0 or less gives an empty title instead of a resource lookup; setTitle(0)
            // yields "".
            if (titleId <= 0) {
                return setTitle("");
            } else {
                return setTitle(mContext.getText(titleId));
            }
        }

        /**
         * 设置标题 title
         * @param titleId
         * @return
         */
        public Builder setTitle(Integer titleId) {
            // A null Integer leaves the current title unchanged; the cast unboxes the value and
            // dispatches to the int overload.
            if (titleId != null)
                setTitle((int) titleId);

            return this;
        }

        /**
         * 设置消息体 message
         *
         * @param message
         * @return
         */
        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * 设置消息体 message
         * @param messageId
         * @return
         */
        public Builder setMessage(int messageId) {
            // Unlike the title overload, there is no check on the id here.
            return setMessage(mContext.getText(messageId));
        }

        /**
         * 设置确定按钮上的title
         *
         * @param text
         * @return
         */
        public Builder setPositiveButtonText(CharSequence text) {
            mPositiveButtonText = text;
            return this;
        }

        /**
         * Set the text to be displayed in the 'positive' button of the dialog
         * using the given resource id.
         *
         * @param textId The resource id of the text to display in the positive button
         */
        public Builder setPositiveButtonText(int textId) {
            // For example, setPositiveButtonText(0) shows the default confirm text, and any
            // positive id is looked up as is.
            if (textId <= 0) {
                return setPositiveButtonText(mContext.getText(R.string.gsdk_control_common_confirm_btn_title));
            } else {
                return setPositiveButtonText(mContext.getText(textId));
            }
        }

        /**
         * Set the text to be displayed in the 'negative' button of the dialog.
         *
         * @param text The text to display in the negative button
         */
        public Builder setNegativeButtonText(CharSequence text) {
            mNegativeButtonText = text;
            return this;
        }

        /**
         * Set the text to be displayed in the 'negative' button of the dialog
         * using the given resource id.
         *
         * @param textId The resource id of the text to display in the negative button
         */
        public Builder setNegativeButtonText(int textId) {
            return setNegativeButtonText(mContext.getText(textId));
        }

        /**
         * 设置是否允许取消
         *
         * @param cancelable
         * @return
         */
        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /**
         * Writes every field into the bundle, nulls included, under the keys the fragment reads
         * back; each call returns a new fragment.
         */
        public MultiTipsDialogFragment build() {
            MultiTipsDialogFragment dialogFragment = new MultiTipsDialogFragment();
            Bundle args = FragmentUtils.ensureArguments(dialogFragment);
            args.putInt(ARGUMENT_REQUEST_CODE, mRequestCode);
            args.putCharSequence(ARGUMENT_TITLE, mTitle);
            args.putCharSequence(ARGUMENT_MESSAGE, mMessage);
            args.putCharSequence(ARGUMENT_POSITIVE_BUTTON_TEXT, mPositiveButtonText);
            args.putCharSequence(ARGUMENT_NEGATIVE_BUTTON_TEXT, mNegativeButtonText);
            args.putBoolean(ARGUMENT_CANCELABLE, mCancelable);
            return dialogFragment;
        }
    }

    /**
     * A class with empty default bodies, so callers override only the callbacks they need.
     */
    public static class MultiTipsDialogListener {
        /**
         * 点击了确定按钮
         *
         * @param requestCode
         */
        public void onPositiveButtonClicked(int requestCode) {
        }

        /**
         * 点击了中间按钮
         *
         * @param requestCode
         */
        public void onNeutralButtonClicked(int requestCode) {
        }

        /**
         * 点击了取消按钮
         *
         * @param requestCode
         */
        public void onNegativeButtonClicked(int requestCode) {
        }

        /**
         * 点击了取消
         *
         * @param requestCode
         */
        public void onCancel(int requestCode) {

        }

        /**
         * 关闭
         */
        public void onDismiss(int mRequestCode) {

        }

    }

    /**
     * A null return from getDialogListener overwrites any listener set through setListener.
     */
    public interface MultiTipsDialogListenerProvider {
        /**
         * Retrieve the {@link MultiTipsDialogListener} for this dialog.
         *
         * @return The connected listener or null if none is assignable
         */
        MultiTipsDialogListener getDialogListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before the superclass call so that it covers the superclass's work.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
        
    }

    @Override
    public void onPause() {
        // The performance-tracing hooks wrap each lifecycle call and do not change the dialog's
        // behaviour.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
        
    }
    
    public void onResume(){
    	NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
    	super.onResume();
    	NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),  "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
    }
    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),  "com.sellelor.sdk.control.components.MultiTipsDialogFragment");
    }
}
