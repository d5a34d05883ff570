/*
 * Bottom-anchored dialog with three rows: create folder, create mf and close. onCreate sizes the
 * window to full width and a fixed height, pins it to the bottom edge and then inflates the rows.
 * Every row tap dismisses the dialog, and the two create rows then pass the tapped view to the
 * matching listener given to the constructor.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class MainListBottomCreateDialog extends AlertDialog implements View.OnClickListener  {

	private Context mContext;
	/**
	 * Either listener may be null, because onClick checks each one before calling it.
	 */
	private View.OnClickListener onCreateFolderClickListener;
	private View.OnClickListener onCreateMfClickListener;
	private RelativeLayout mCreateFolderBTN;
	private RelativeLayout mCreateMfBTN;
	private RelativeLayout mCreateCloseBTN;
	
	public MainListBottomCreateDialog(Context context, 
			View.OnClickListener onCreateFolderClickListener,
			View.OnClickListener onCreateMfClickListener) {
		super(context,R.style.UserConfirmDialog);
		this.mContext = context;
		this.onCreateFolderClickListener = onCreateFolderClickListener;
		this.onCreateMfClickListener = onCreateMfClickListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
    	WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT; 
		// Fixed height of 169 dp (45+39+39+46), converted to pixels with the dialog's context.
		lp.height = DimenUtil.dip2px(mContext, 45+39+39+46); 
		window.setAttributes(lp);
		window.setGravity(Gravity.BOTTOM);
		// Zeroing the decor padding lets the full-width content reach both screen edges.
		window.getDecorView().setPadding(0, 0, 0, 0);
		
		View view = View.inflate(mContext, R.layout.ts_main_list_bottom_create_dialog, null);
		this.setContentView(view);
		// Children are looked up on the freshly inflated view, so this must follow
		// setContentView's inflate, not precede it.
		initView(view);
	}

	private void initView(View view) {
		mCreateFolderBTN = (RelativeLayout)view.findViewById(R.id.ts_main_list_bottom_create_folder);
		mCreateMfBTN = (RelativeLayout)view.findViewById(R.id.ts_main_list_bottom_create_mf);
		mCreateCloseBTN = (RelativeLayout)view.findViewById(R.id.ts_main_list_bottom_create_close);
		
		mCreateFolderBTN.setOnClickListener(this);
		mCreateMfBTN.setOnClickListener(this);
		mCreateCloseBTN.setOnClickListener(this);
	}
	
	
	/**
	 * Scales by the system display density rather than a given context and adds 0.5 without
	 * truncating. For example, 10 at density 2.0 returns 20.5.
	 */
	public static float dip2px(float dipValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (float) (dipValue * scale + 0.5f);
    }

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v,this);
		if(v.getId() == R.id.ts_main_list_bottom_create_folder){
			// The dialog is dismissed before the caller's listener runs, so that listener always
			// sees this dialog already closing.
			this.dismiss();
            if (this.onCreateFolderClickListener != null) {
                this.onCreateFolderClickListener.onClick(v);
            }
		} else if(v.getId() == R.id.ts_main_list_bottom_create_mf){
			this.dismiss();
			if (this.onCreateMfClickListener != null) {
                this.onCreateMfClickListener.onClick(v);
            }
		}else if(v.getId() == R.id.ts_main_list_bottom_create_close){
			this.dismiss();
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
}
