/*
 * Shows a modal dialog with a title, a message and up to two buttons, all described by the
 * fragment's argument bundle. Builder, or makeConfirmCancel on top of it, writes that bundle.
 * onCreateDialog reads the cancelable flag, onActivityCreated picks up the listener and request
 * code, and onCreateView binds the texts and button visibility. Each button dismisses the dialog
 * and then reports the request code to the listener, so one listener can tell several dialogs
 * apart. A static field holds a shared instance for getInstance and newIntance, and dismiss clears
 * it. The lifecycle overrides wrap their super calls in tracing hooks.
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
public class AutoMuteDialogFragment extends DialogFragment {
    /**
     * Bundle keys shared by Builder.build, which writes them, and the fragment's callbacks, which
     * read them.
     */
    private static final String ARGUMENT_REQUEST_CODE = "request_code";
    private static final String ARGUMENT_IMAGE_ID = "image_id";
    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String ARGUMENT_NEGATIVE_BUTTON_TEXT = "negative_button_text";
    private static final String ARGUMENT_CANCELABLE = "cancelable";

    /**
     * Shared instance: getInstance creates it lazily, newIntance replaces it and dismiss sets it
     * to null; Builder.build does not touch it.
     */
    private static AutoMuteDialogFragment mFragmentDialog;
    public NBSTraceUnit _nbs_trace;
    private AutoMuteDialogListener mListener;
    private int mRequestCode;

    /**
     * Returns the same instance until dismiss runs; an instance created here has no arguments set.
     */
    public static AutoMuteDialogFragment getInstance() {
        if (mFragmentDialog == null) {
            mFragmentDialog = new AutoMuteDialogFragment();
        }
        return mFragmentDialog;
    }

    /**
     * Always replaces the shared instance with a new one carrying the given bundle, even if an
     * earlier one is still showing.
     */
    public static AutoMuteDialogFragment newIntance(Bundle bundle) {
        mFragmentDialog = new AutoMuteDialogFragment();
        mFragmentDialog.setArguments(bundle);
        return mFragmentDialog;
    }

    /**
     * Shows the dialog with a null tag.
     */
    @Deprecated public void show(FragmentManager fm) { show(fm, null); }
    /**
     * Uses the given fragment's own FragmentManager.
     */
    public void show(Fragment fragment) { show(fragment.getFragmentManager()); }
    /**
     * A listener set here is replaced in onActivityCreated when the parent fragment or the
     * activity provides one.
     */
    public void setListener(AutoMuteDialogListener listener) { mListener = listener;}

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When a parent fragment exists, only it is asked for a listener; the activity is
        // consulted only when there is no parent fragment.
        Fragment fragment = getParentFragment();
        if (fragment == null) {
            Activity activity = getActivity();
            if (activity instanceof AutoMuteDialogListenerProvider) {
                mListener = ((AutoMuteDialogListenerProvider)activity).getDialogListener();
            }
        } else if (fragment instanceof AutoMuteDialogListenerProvider) {
            mListener = ((AutoMuteDialogListenerProvider)fragment).getDialogListener();
        }

        Bundle bundle = getArguments();
        // Arguments must be set before this runs; a bundle without the request code yields 0.
        mRequestCode = bundle.getInt(ARGUMENT_REQUEST_CODE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancelable flag comes from the arguments; without it, back presses and outside
        // taps do not close the dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.UpgradeDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
        Bundle args = getArguments();
        setCancelable(args != null && args.getBoolean(ARGUMENT_CANCELABLE, false));
        return dialog;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");

        View rootView = inflater.inflate(R.layout.gsdk_control_auto_mute_dialog_laouyt, container);

        Button cancel = rootView.findViewById(R.id.cancel);
        // Dismisses first, which clears the shared instance, then reports onNeutralButtonClicked
        // rather than onNegativeButtonClicked.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                if (mListener != null) {
                    mListener.onNeutralButtonClicked(mRequestCode);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        Button confirm = rootView.findViewById(R.id.confirm);
        // Follows the same order as the cancel button, reporting onPositiveButtonClicked with the
        // request code read in onActivityCreated.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                if (mListener != null) {
                    mListener.onPositiveButtonClicked(mRequestCode);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        TextView title = rootView.findViewById(R.id.title);
        TextView title_detail = rootView.findViewById(R.id.title_detail);

        // A null or empty title or message becomes empty text; the views stay visible.
        Bundle bundle = getArguments();
        CharSequence titleText = bundle.getCharSequence(ARGUMENT_TITLE);
        if (!TextUtils.isEmpty(titleText)) {
            title.setText(titleText);
        } else {
            title.setText("");
        }

        CharSequence message = bundle.getCharSequence(ARGUMENT_MESSAGE);

        if (!TextUtils.isEmpty(message)) {
            title_detail.setText(message);
        } else {
            title_detail.setText("");
        }

        // An absent or empty button text hides that button; for example, a bundle with only a
        // positive text shows just the confirm button.
        CharSequence negativeTitle = bundle.getCharSequence(ARGUMENT_NEGATIVE_BUTTON_TEXT);
        if(TextUtils.isEmpty(negativeTitle)){
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(negativeTitle);
            cancel.setVisibility(View.VISIBLE);
        }

        // Hiding the confirm button also hides the split line between the buttons; hiding only the
        // cancel button leaves the line shown.
        CharSequence positiveTitle = bundle.getCharSequence(ARGUMENT_POSITIVE_BUTTON_TEXT);
        if(TextUtils.isEmpty(positiveTitle)) {
            confirm.setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_split_line).setVisibility(View.GONE);
        } else {
            confirm.setText(positiveTitle);
            confirm.setVisibility(View.VISIBLE);
        }

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");
        return rootView;
    }

    @Override
    public void dismiss() {
        // Clearing the shared field before the base dismiss lets the next getInstance call build a
        // fresh fragment.
        mFragmentDialog = null;
        super.dismiss();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace for this fragment starts here, before the base onCreate; the following
        // lifecycle overrides call session hooks around their super calls.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.sellelor.sdk.control.components.AutoMuteDialogFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    /**
     * A no-op base class, so subclasses override only the callbacks they need; within this class
     * only the positive and neutral callbacks are invoked.
     */
    public static class AutoMuteDialogListener {
        public void onPositiveButtonClicked(int requestCode) {}
        public void onNeutralButtonClicked(int requestCode) {}
        public void onNegativeButtonClicked(int requestCode) {}
        public void onCancel(int requestCode) {}
        public void onDismiss(int requestCode) {}
    }

    /**
     * Implemented by an activity or parent fragment to supply the listener automatically in
     * onActivityCreated.
     */
    public interface AutoMuteDialogListenerProvider {
        AutoMuteDialogListener getDialogListener();
    }


    /**
     * Resource arguments go through the int overloads. A positiveBtnResId of 0 or less falls back
     * to the common confirm text, while negativeBtnResId is looked up directly and must be a valid
     * string resource.
     */
    public static AutoMuteDialogFragment makeConfirmCancel(int requestCode, String title,
            String message, Context context, boolean cancelable, int positiveBtnResId,
            int negativeBtnResId) {
        return new Builder(context).setRequestCode(requestCode).setTitle(title).setMessage(
                message).setCancelable(cancelable).setPositiveButtonText(
                positiveBtnResId).setNegativeButtonText(negativeBtnResId).build();
    }

    /**
     * Collects dialog settings and writes them into a new fragment's arguments. Fields left unset
     * stay null, 0 or false, so without setCancelable the dialog cannot be cancelled.
     */
    public static class Builder {
        private Context mContext;
        private int mRequestCode;
        private int mImageId;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        private boolean mCancelable;

        public Builder(Context context) { mContext = context; }
        public Builder setRequestCode(int requestCode) { mRequestCode = requestCode; return this; }
        public Builder setImageId(int imageId) { mImageId = imageId; return this; }
        public Builder setTitle(CharSequence title) { mTitle = title; return this; }
        /**
         * A resource ID of 0 or less gives an empty title instead of a lookup.
         */
        public Builder setTitle(int res) { return res <= 0 ? setTitle("") : setTitle(mContext.getText(res)); }
        /**
         * A null Integer leaves the current title unchanged.
         */
        public Builder setTitle(Integer res) { if (res != null) setTitle(res.intValue()); return this; }

        public Builder setMessage(CharSequence message) { mMessage = message; return this; }
        /**
         * Unlike setTitle(int), this has no guard: the ID is looked up as given.
         */
        public Builder setMessage(int res) { return setMessage(mContext.getText(res)); }
        public Builder setPositiveButtonText(CharSequence text) {
            mPositiveButtonText = text; return this;
        }
        /**
         * Zero or negative IDs fall back to gsdk_control_common_confirm_btn_title instead of a
         * lookup.
         */
        public Builder setPositiveButtonText(int res) {
            return res <= 0 ? setPositiveButtonText(mContext.getText(R.string.gsdk_control_common_confirm_btn_title)) :
                    setPositiveButtonText(mContext.getText(res));
        }
        public Builder setNegativeButtonText(CharSequence text) {
            mNegativeButtonText = text; return this;
        }
        public Builder setNegativeButtonText(int res) {
            return setNegativeButtonText(mContext.getText(res));
        }
        public Builder setCancelable(boolean cancelable) { mCancelable = cancelable; return this; }
        /**
         * Each call builds a new fragment, so the same Builder can produce several dialogs with
         * identical arguments.
         */
        public AutoMuteDialogFragment build() {
            AutoMuteDialogFragment fragment = new AutoMuteDialogFragment();
            // The bundle obtained through ensureArguments is filled by the puts below and read
            // back through getArguments in the fragment's callbacks.
            Bundle args = FragmentUtils.ensureArguments(fragment);
            args.putInt(ARGUMENT_REQUEST_CODE, mRequestCode);
            args.putCharSequence(ARGUMENT_TITLE, mTitle);
            args.putCharSequence(ARGUMENT_MESSAGE, mMessage);
            args.putCharSequence(ARGUMENT_POSITIVE_BUTTON_TEXT, mPositiveButtonText);
            args.putCharSequence(ARGUMENT_NEGATIVE_BUTTON_TEXT, mNegativeButtonText);
            args.putBoolean(ARGUMENT_CANCELABLE, mCancelable);
            args.putInt(ARGUMENT_IMAGE_ID, mImageId);
            return fragment;
        }
    }
}
