/*
 * Shows a centred notice dialog with a caller-supplied message and a single acknowledge button. It
 * is laid out at the same 275 by 163 dp size as the two-button confirmation dialog. The
 * constructor stores the message and listener, and onCreate inflates, binds and sizes the window.
 * A button tap dismisses the dialog first and then forwards the tapped view to the listener, if
 * one was given.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 用户自定义dialog，一个按钮
 */
@NBSInstrumented
public class UserConfirmGetDialog extends AlertDialog implements View.OnClickListener {

    private Context mContext;

    /**
     * May be null, in which case the button only closes the dialog.
     */
    private View.OnClickListener onPositiveClickListener; //确定按钮的点击

    private String mMessage; //内容

    private TextView mMessageTV; //内容

    private Button mPositiveBTN; //正面按钮
    private TextView mPositiveTV; //正面按钮描述文字

    public UserConfirmGetDialog(Context context, String message,
                                View.OnClickListener onPositiveClickListener) {

        // Uses the same style resource as the two-button confirmation dialog.
        super(context, R.style.UserConfirmDialog);
        this.mContext = context;
        this.mMessage = message;
        this.onPositiveClickListener = onPositiveClickListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates a separate one-button layout, but the view ids it looks up match those of the
        // two-button dialog.
        View view = View.inflate(mContext, R.layout.ts_common_user_confirm_get_dialog, null);
        setContentView(view);
        initView(view);

        Window win = getWindow();
        android.view.WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dp sizes are converted through DimenUtil, so the physical size is the same on every
        // density; at density 3 the height is about 489 px.
        lp.height = (int)DimenUtil.dip2px(mContext, 163);
        lp.width = (int)DimenUtil.dip2px(mContext, 275);
        win.setAttributes(lp);
    }

    private void initView(View view) {
        mMessageTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_message_tv);

        mPositiveBTN = (Button) view.findViewById(R.id.ts_task_transfer_manager_positive_btn);
        mPositiveTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_positive_tv);

        // A null message skips setText and leaves the layout's text in place.
        if (mMessage != null) {
            mMessageTV.setText(mMessage);
        }

        // The caption is fixed to the string resource and cannot be chosen by the caller.
        mPositiveTV.setText(R.string.ts_common_got_it);

        mPositiveBTN.setOnClickListener(this);
    }

    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.ts_task_transfer_manager_positive_btn) {
            // Closing happens before the listener runs, so the callback sees the dialog already
            // dismissed.
            dismiss();
            if(onPositiveClickListener != null) {
                onPositiveClickListener.onClick(v);
            }
        }
        // Runs even when the id does not match, keeping it paired with the enter hook.
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Uses the system density, and the 0.5 makes a later int cast round to nearest: 20 dp at
     * density 1.5 gives 30.5, which casts to 30.
     */
    public static float dip2px(float dipValue)
    {
        float scale = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }
}
