/*
 * Shows a first-use hint dialog built from caller-supplied parts: a background image, a title, a
 * message and a confirm caption. Confirm is a Button, and cancel is an ImageView. The constructor
 * stores the values, and onCreate inflates the layout and binds them. Unlike the confirmation
 * dialogs, it extends the support-library AlertDialog and leaves the window size to the style and
 * layout. A tap on confirm or cancel dismisses the dialog and then forwards the view to the
 * matching listener, if any.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.util.LangUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 首次使用提示对话框
 */
@NBSInstrumented
public class UserFirstUseDialog extends AlertDialog implements
        android.view.View.OnClickListener {

    private Context mContext;

    private android.view.View.OnClickListener onPositiveClickListener; //确定按钮的点击
    private android.view.View.OnClickListener onNegativeClickListener; //取消按钮的点击

    private String mTitle;
    private String mMessage;
    private String mConfirm;
    /**
     * A resource id set as the background of the top-level area; 0 clears any background the
     * layout gave it.
     */
    private int mImageResId;

    private TextView mTitleTV; //标题
    private TextView mMessageTV; //内容
    private Button mPositiveBTN; //确定按钮
    private ImageView mNegativeIV; //取消按钮

    public UserFirstUseDialog(Context context, int imageResId, String title, String message, String confirm,
                              android.view.View.OnClickListener onPositiveClickListener, android.view.View.OnClickListener onNegativeClickListener
    ) {

        // Uses the BasicDialog style rather than the confirmation-dialog style.
        super(context, R.style.BasicDialog);
        this.mImageResId = imageResId;
        this.mContext = context;
        this.mTitle = title;
        this.mMessage = message;
        this.mConfirm = confirm;
        this.onPositiveClickListener = onPositiveClickListener;
        this.onNegativeClickListener = onNegativeClickListener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.ts_common_firstuse_view, null);
        setContentView(view);
        initView(view);
    }

    private void initView(View view) {
        RelativeLayout mBackAreaRV = (RelativeLayout)view.findViewById(R.id.ts_firstuse_area);
        mBackAreaRV.setBackgroundResource(mImageResId);

        mTitleTV = (TextView) view.findViewById(R.id.ts_firstuse_title);
        mMessageTV = (TextView) view.findViewById(R.id.ts_firstuse_content);
        mPositiveBTN = (Button) view.findViewById(R.id.ts_firstuse_confirm);
        mNegativeIV = (ImageView)view.findViewById(R.id.ts_firstuse_cancel);

        // When LangUtil.isLunarSetting() returns false, the title and message shrink to 14 sp and
        // 11 sp, since setTextSize(float) takes sp. Otherwise the layout's sizes stay.
        if (!LangUtil.isLunarSetting()) {
            mTitleTV.setTextSize(14);
            mMessageTV.setTextSize(11);
        }

        // Title, message and caption are each applied only when non-null, so a null argument keeps
        // the layout's default text for that view.
        if (mTitle != null) {
            mTitleTV.setText(mTitle);
        }
        if (mMessage != null) {
            mMessageTV.setText(mMessage);
        }
        if (mConfirm != null) {
            mPositiveBTN.setText(mConfirm);
        }

        mPositiveBTN.setOnClickListener(this);
        // The cancel control is an ImageView, made clickable by giving it this listener.
        mNegativeIV.setOnClickListener(this);
    }

    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.ts_firstuse_confirm) {
            // The dialog is dismissed before either callback runs, matching the other dialogs.
            dismiss();
            if(onPositiveClickListener != null) {
                onPositiveClickListener.onClick(v);
            }
        } else if (v.getId() == R.id.ts_firstuse_cancel) {
            dismiss();
            if(onNegativeClickListener != null) {
                onNegativeClickListener.onClick(v);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
