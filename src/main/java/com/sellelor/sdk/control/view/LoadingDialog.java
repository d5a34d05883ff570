/*
 * Title-less wait dialog that arms a 30-second timeout on every show and disarms it on dismiss.
 * When the timeout fires while still showing, it goes to the listener, or the dialog dismisses
 * itself if none is set; a back-key cancel reports onManualCancel. The message can be set before
 * or after the layout exists.
 */
package com.sellelor.sdk.control.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.sellelor.sdk.control.R;

/**
 * 等待框:超时自动关闭(onAutoCancel),用户按返回键取消(onManualCancel)
 */
public class LoadingDialog extends Dialog {
    private static final long AUTO_CANCEL_TIME = 30000L;

    private TextView mMessageTv;
    private String mMessage;
    private OnLoadingDialogListener mListener;
    /**
     * Created on the constructing thread's looper, so the dialog must be built on a looper thread,
     * normally the main one.
     */
    private final Handler mHandler = new Handler();

    public interface OnLoadingDialogListener {
        void onAutoCancel();

        void onManualCancel();
    }

    private final Runnable mAutoCancel = new Runnable() {
        @Override
        public void run() {
            if (isShowing()) {
                if (mListener != null) {
                    // With a listener set, the dialog stays open here unless the listener closes
                    // it.
                    mListener.onAutoCancel();
                } else {
                    dismiss();
                }
            }
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onManualCancel();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gsdk_control_loading_dialog);
        mMessageTv = (TextView) findViewById(R.id.loading_message);
        // Applies any message set before the view existed.
        mMessageTv.setText(mMessage);
    }

    public void setMessage(String message) {
        mMessage = message;
        // Before onCreate the text view is null, so the message is only stored.
        if (mMessageTv != null) {
            mMessageTv.setText(message);
        }
    }

    public void setOnLoadingDialogListener(OnLoadingDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // Removing first makes a repeated show restart the 30-second window instead of queuing two
        // timeouts.
        mHandler.removeCallbacks(mAutoCancel);
        mHandler.postDelayed(mAutoCancel, AUTO_CANCEL_TIME);
    }

    @Override
    public void dismiss() {
        // Drops the pending timeout so it does not stay queued once the dialog is closed.
        mHandler.removeCallbacks(mAutoCancel);
        super.dismiss();
    }
}
