/*
 * A two-button dialog for confirming a transfer of the person in charge. onCreate inflates the
 * layout, wires both buttons in initView and centers the window at 275 by 236 dp. Each button
 * dismisses the dialog and then calls its matching listener, if one is set.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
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
 * 转交负责人确认框
 */
@NBSInstrumented
@SuppressWarnings("all")
public class UserConfirmApplyDialog extends AlertDialog implements View.OnClickListener{

	private Context mContext;

	private TextView mMessageTV;
	private Button mPositiveBTN;
	private TextView mPositiveTV;
	private Button mNegativeBTN;
	private TextView mNegativeTV;

	/**
	 * Either listener may be null; the matching button then only closes the dialog.
	 */
	private View.OnClickListener onPositiveClickListener;
	private View.OnClickListener onNegativeClickListener;
	
	public UserConfirmApplyDialog(Context context, View.OnClickListener onPositiveClickListener, View.OnClickListener onNegativeClickListener) {
		super(context, R.style.UserConfirmDialog);
		this.mContext = context;
		this.onPositiveClickListener = onPositiveClickListener;
		this.onNegativeClickListener = onNegativeClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(mContext, R.layout.ts_common_user_confirm_apply_dialog, null);
		this.setContentView(view);
		initView(view);

		// The window size is set after setContentView, in onCreate, so it is applied each time the
		// dialog is created.
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.height = DimenUtil.dip2px(mContext, 236);
		lp.width = DimenUtil.dip2px(mContext, 275);
		win.setAttributes(lp);
	}

	private void initView(View view) {
		mMessageTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_message_tv);
		mPositiveBTN = (Button) view.findViewById(R.id.ts_task_transfer_manager_positive_btn);
		mPositiveTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_positive_tv);
		mNegativeBTN = (Button) view.findViewById(R.id.ts_task_transfer_manager_negative_btn);
		mNegativeTV = (TextView) view.findViewById(R.id.ts_task_transfer_manager_negative_tv);

		this.mPositiveBTN.setOnClickListener(this);
		this.mNegativeBTN.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		if(v.getId() == R.id.ts_task_transfer_manager_positive_btn) {
			// The dialog is dismissed before the listener runs, and the listener receives the
			// clicked button view.
			dismiss();
			if(onPositiveClickListener != null) {
				onPositiveClickListener.onClick(v);
			}
		}else if(v.getId() == R.id.ts_task_transfer_manager_negative_btn) {
			dismiss();
			if(onNegativeClickListener != null) {
				onNegativeClickListener.onClick(v);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Scales by the system display density and adds 0.5 without truncating. At density 3.0, an
	 * input of 10 returns 30.5.
	 */
	public static float dip2px(float dipValue){
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return (dipValue * scale + 0.5f);
	}
}
