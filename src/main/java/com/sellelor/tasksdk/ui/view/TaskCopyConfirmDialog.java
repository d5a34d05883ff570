/*
 * A confirmation dialog for copying tasks that offers an include-member option and a relevance
 * option. The first constructor takes three task counts; the second sets copy-only mode. onCreate
 * inflates the layout and calls initView, which fills the texts. initView also decides from the
 * counts whether the relevance box is disabled with a notice or hidden, and sizes the window. A
 * click dismisses the dialog, then either reports both checkbox states to
 * OnTaskCopyConfirmListener or forwards the click to the cancel listener.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 复制任务确认框
 */
@NBSInstrumented
@SuppressWarnings("all")
public class TaskCopyConfirmDialog extends AlertDialog implements View.OnClickListener{

	private Context mContext;

	private TextView mTitleTV;
	private TextView mMessageTV;
	private Button mPositiveBTN;
	private TextView mPositiveTV;
	private Button mNegativeBTN;
	private TextView mNegativeTV;
	private CheckBox mIsIncludeMemberCB;
	private CheckBox mIsRelevanceCB;

	private String mTitle;
	private String mMessage;
	
	/**
	 * These counts choose the relevance branch in initView; they stay 0 when the copy-only
	 * constructor is used.
	 */
	private int mNormalNum;
	private int mRelevanceNum;
	private int mCompleteNum;
	
	//是否单复制情况
	private boolean isOnlyCopy = false;
	
	private View.OnClickListener onNegativeClickListener;
	private OnTaskCopyConfirmListener onTaskCopyConfirmListener;
	public TaskCopyConfirmDialog(Context context, String title, String message, int normalNum, int relevanceNum, int completeNum, OnTaskCopyConfirmListener onTaskCopyConfirmListener, View.OnClickListener onNegativeClickListener) {
		super(context, R.style.UserConfirmDialog);
		this.mContext = context;
		this.mTitle = title;
		this.mMessage = message;
		this.mNormalNum = normalNum;
		this.mRelevanceNum = relevanceNum;
		this.mCompleteNum = completeNum;
		this.onTaskCopyConfirmListener = onTaskCopyConfirmListener;
		this.onNegativeClickListener = onNegativeClickListener;
	}
	
	/**
	 * Copy-only mode: initView hides both the notice and the relevance box and uses the short
	 * window height.
	 */
	public TaskCopyConfirmDialog(Context context, String title, String message, OnTaskCopyConfirmListener onTaskCopyConfirmListener, View.OnClickListener onNegativeClickListener) {
		super(context, R.style.UserConfirmDialog);
		this.mContext = context;
		this.isOnlyCopy = true;
		this.mTitle = title;
		this.mMessage = message;
		this.onTaskCopyConfirmListener = onTaskCopyConfirmListener;
		this.onNegativeClickListener = onNegativeClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(mContext, R.layout.ts_common_task_copy_confirm_dialog, null);
		this.setContentView(view);
		initView(view);

	}

	private void initView(View view) {
		mTitleTV = (TextView) view.findViewById(R.id.ts_task_copy_confirm_title);
		mMessageTV = (TextView) view.findViewById(R.id.ts_task_copy_confirm_msg);
		mPositiveBTN = (Button) view.findViewById(R.id.ts_common_positive_btn);
		mPositiveTV = (TextView) view.findViewById(R.id.ts_common_positive_tv);
		mNegativeBTN = (Button) view.findViewById(R.id.ts_common_negative_btn);
		mNegativeTV = (TextView) view.findViewById(R.id.ts_common_negative_tv);
		mIsIncludeMemberCB = (CheckBox) view.findViewById(R.id.ts_task_copy_confirm_include_member);
		mIsRelevanceCB = (CheckBox) view.findViewById(R.id.ts_task_copy_confirm_relevance);
		TextView notAllowTV = (TextView) view.findViewById(R.id.ts_task_copy_confirm_not_allow);
		
		//设置dialog提示内容
		if(mTitle != null) {
			this.mTitleTV.setText(mTitle);
		}
		
		if(mMessage != null) {
			this.mMessageTV.setText(mMessage);
		}
		
		this.mPositiveTV.setText(R.string.ts_common_confirm);
		this.mNegativeTV.setText(R.string.ts_common_cancel);
		
		//设置是否关联
		boolean isSmall = false;
		// The branches are tried in order. With relevance 2 and complete 1, the first branch shows
		// a notice with both counts, even when normal is above 0. With relevance 2 and normal 3,
		// the second branch applies; with complete 1 and normal 3, the third. With relevance 2 and
		// normal 0, the box is hidden and the dialog is made short. If all three counts are 0, or
		// only normal tasks are above 0, no branch matches, and the box and notice keep their
		// layout defaults.
		if(!isOnlyCopy) {
			if(mRelevanceNum > 0 && mCompleteNum > 0) {
				notAllowTV.setText(mContext.getString(R.string.ts_task_list_setting_relevance_not_allow_relevance_and_complete, mRelevanceNum, mCompleteNum));
				mIsRelevanceCB.setChecked(false);
				mIsRelevanceCB.setEnabled(false);
				
			}else if(mRelevanceNum > 0 && mNormalNum > 0) {
				notAllowTV.setText(mContext.getString(R.string.ts_task_list_setting_relevance_not_allow_only_relevance, mRelevanceNum));
				mIsRelevanceCB.setChecked(false);
				mIsRelevanceCB.setEnabled(false);
				
			}else if(mCompleteNum > 0 && mNormalNum > 0) {
				notAllowTV.setText(mContext.getString(R.string.ts_task_list_setting_relevance_not_allow_only_complete, mCompleteNum));
				mIsRelevanceCB.setChecked(false);
				mIsRelevanceCB.setEnabled(false);
			}else if((mRelevanceNum > 0 || mCompleteNum > 0) && mNormalNum <= 0) {
				mIsRelevanceCB.setChecked(false);
				mIsRelevanceCB.setVisibility(View.GONE);
				isSmall = true;
			}
		}else {
			notAllowTV.setVisibility(View.GONE);
			mIsRelevanceCB.setVisibility(View.GONE);
			isSmall = true;
		}
		
		this.mPositiveBTN.setOnClickListener(this);
		this.mNegativeBTN.setOnClickListener(this);
		
		//确定dialog尺寸
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		// The short height of 223dp is used whenever the relevance box is hidden; otherwise the
		// height is 294dp. The width is always 275dp.
		if(isSmall) {
			lp.height = DimenUtil.dip2px(mContext, 223);
		}else {
			lp.height = DimenUtil.dip2px(mContext, 294);
		}
		lp.width = DimenUtil.dip2px(mContext, 275);
		win.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		if(v.getId() == R.id.ts_common_positive_btn) {
			dismiss();
			if(onTaskCopyConfirmListener != null) {
				// Both boxes are read after dismiss(). In copy-only mode the hidden relevance box
				// is never unchecked here, so its reported value is whatever the layout sets.
				onTaskCopyConfirmListener.onTaskCopyConfirmResult(v, mIsIncludeMemberCB.isChecked(), mIsRelevanceCB.isChecked());
			}
		}else if(v.getId() == R.id.ts_common_negative_btn) {
			dismiss();
			if(onNegativeClickListener != null) {
				// The cancel listener receives the clicked button view; when it is null, the click
				// just closes the dialog.
				onNegativeClickListener.onClick(v);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Uses the system display density and adds 0.5 without truncating. At density 2.0, an input of
	 * 275 returns 550.5, and rounding happens only if the caller casts to int.
	 */
	public static float dip2px(float dipValue){
		float scale = Resources.getSystem().getDisplayMetrics().density;
		return (dipValue * scale + 0.5f);
	}

	public interface OnTaskCopyConfirmListener {
		void onTaskCopyConfirmResult(View view, boolean isIncludeMember, boolean isRelevance);
	}
}
