/*
 * Shows a centred confirmation dialog with a caller-supplied message and two buttons. The
 * constructor only stores the message and the two listeners. onCreate later inflates the layout,
 * binds the views and fixes the window at 275 by 163 dp. A tap on either button first dismisses
 * the dialog and then passes the tapped view to the matching listener, so caller code runs with
 * the dialog already closed.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 用户自定义dialog，两个按钮
 */
@NBSInstrumented
public class UserConfirmDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Kept because inflating the layout and converting dp sizes happen in onCreate, after the
     * constructor has returned.
     */
    private Context mContext;

    /**
     * Either listener may be null; onClick checks each one before calling it, so a null listener
     * just means the button only closes the dialog.
     */
    private View.OnClickListener onPositiveClickListener; //确定按钮的点击
    private View.OnClickListener onNegativeClickListener; //取消按钮的点击

    private String mMessage; //内容

    private TextView mMessageTV; //内容

    private Button mPositiveBTN; //正面按钮
    private TextView mPositiveTV; //正面按钮描述文字

    private Button mNegativeBTN; //负面按钮
    private TextView mNegativeTV; //负面按钮文字

    public UserConfirmDialog(Context context, String message, View.OnClickListener onPositiveClickListener,
                             View.OnClickListener onNegativeClickListener) {

        // The style resource goes to the AlertDialog superclass, which applies it as the dialog's
        // theme.
        super(context, R.style.UserConfirmDialog);
        this.mContext = context;
        this.mMessage = message;
        this.onPositiveClickListener = onPositiveClickListener;
        this.onNegativeClickListener = onNegativeClickListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.ts_common_user_confirm_dialog, null);
        setContentView(view);
        initView(view);

        // The fixed dp sizes are converted to pixels with DimenUtil, so the dialog keeps the same
        // physical size on any screen density; at density 2 the 275 dp width becomes about 550 px.
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.height = (int)DimenUtil.dip2px(mContext, 163);
        lp.width = (int)DimenUtil.dip2px(mContext, 275);
        win.setAttributes(lp);
    }

    private void initView(View view) {
        mMessageTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_message_tv);

        mPositiveBTN = (Button) view.findViewById(R.id.ts_task_transfer_manager_positive_btn);
        mPositiveTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_positive_tv);

        mNegativeBTN = (Button) view.findViewById(R.id.ts_task_transfer_manager_negative_btn);
        mNegativeTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_negative_tv);

        // With a null message, setText is skipped and the text from the layout stays.
        if (mMessage != null) {
            mMessageTV.setText(mMessage);
        }

        // The captions are set on separate TextViews rather than on the Button objects, so the
        // buttons' own text plays no part here.
        mPositiveTV.setText(R.string.ts_common_confirm);
        mNegativeTV.setText(R.string.ts_common_cancel);

        // Both buttons share this dialog as their listener; onClick tells them apart by view id.
        mPositiveBTN.setOnClickListener(this);
        mNegativeBTN.setOnClickListener(this);

    }

    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.ts_task_transfer_manager_positive_btn) {
            // Dismissing before the callback means a listener that opens another dialog or checks
            // visibility already sees this dialog gone.
            dismiss();
            if(onPositiveClickListener != null) {
                onPositiveClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.ts_task_transfer_manager_negative_btn) {
            dismiss();
            if(onNegativeClickListener != null) {
                onNegativeClickListener.onClick(v);
            }
        }
        // The exit hook runs for every click, whether or not an id matched, so it stays paired
        // with the enter call.
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Multiplies dp by the system display density and adds 0.5 so that a later int cast rounds to
     * the nearest pixel; 10 dp at density 1.75 gives 18.0, which casts to 18.
     */
    public static float dip2px(float dipValue)
    {
        float scale = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return (dipValue * scale + 0.5f);
    }
}
