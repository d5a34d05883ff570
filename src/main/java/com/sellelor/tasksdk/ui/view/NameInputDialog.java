/*
 * Shows a fixed-size, centered dialog with a title message, a text field and confirm and cancel
 * buttons, and reports the typed text to an OnInputListener. onCreate inflates the layout, wires
 * the views through initView, and then sizes the window. A text watcher checks the input after
 * every change. Any '#' or space reveals a warning and makes the confirm button grey and
 * unclickable. Both buttons dismiss the dialog first and then call their listener, if one was
 * given.
 */
package com.sellelor.tasksdk.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.util.LangUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class NameInputDialog extends AlertDialog implements
		View.OnClickListener {
	private TextView mMessageTV;
	private Button mPositiveBTN, mNegativeBTN;
	private String mMessage;
	private OnInputListener onPositiveClickListener;
	private View.OnClickListener onNegativeClickListener;;
	private Context mContext;
	private EditText mNameET;
	private TextView mWarnTV;

	public NameInputDialog(Context context, String message,
			OnInputListener onPositiveClickListener,
			View.OnClickListener onNegativeClickListener) {
		// Either listener may be null; onClick checks each one before calling it, so a button
		// without a listener only dismisses the dialog.
		super(context, R.style.UserConfirmDialog);
		mContext = context;
		mMessage = message;
		this.onPositiveClickListener = onPositiveClickListener;
		this.onNegativeClickListener = onNegativeClickListener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(mContext, R.layout.ts_common_input_dialog,
				null);
		setContentView(view);
		initView(view);
		Window win = this.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Sizes the window to 310 by 163 dp, converted to pixels by DimenUtil, and centers it;
		// this runs after setContentView and initView.
		lp.height = DimenUtil.dip2px(mContext, 163);
		lp.width = DimenUtil.dip2px(mContext, 310);
		win.setAttributes(lp);
	}

	private void initView(View view) {
		mMessageTV = (TextView) view.findViewById(R.id.title);
		mWarnTV = (TextView) view.findViewById(R.id.ts_warn);
		mNameET = (EditText) view.findViewById(R.id.ts_input);
		mPositiveBTN = (Button) view.findViewById(R.id.ts_confirm);
		mNegativeBTN = (Button) view.findViewById(R.id.ts_cancel);
		// A null message leaves the layout's own title text in place.
		if (mMessage != null) {
			mMessageTV.setText(mMessage);
		}
		mPositiveBTN.setText(R.string.ts_common_confirm);
		mNegativeBTN.setText(R.string.ts_common_cancel);
		// setTextSize(float) works in sp. The buttons get 14sp only when LangUtil.isLunarSetting()
		// is false; otherwise they keep the layout's size.
		if (!LangUtil.isLunarSetting()) {
			mPositiveBTN.setTextSize(14f);
			mNegativeBTN.setTextSize(14f);
		}
		mPositiveBTN.setOnClickListener(this);
		mNegativeBTN.setOnClickListener(this);
		mNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Clearing FLAG_ALT_FOCUSABLE_IM lets this dialog window work with the soft
					// keyboard. SOFT_INPUT_STATE_ALWAYS_VISIBLE then asks for the keyboard to show
					// once the field gains focus.
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		mNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String tag = s.toString();
				// A '#' or a space anywhere blocks confirmation: 'team a' or '#x' shows the
				// warning, while 'teamA' hides it. Deleting the offending character enables the
				// button again on the next change.
				if (tag.contains("#") || tag.contains(" ")) {
					showWarn(true);
				} else {
					showWarn(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		// The dialog is dismissed before the callback runs. The confirm listener receives the
		// button view and the field's text as typed, with no trimming.
		if (v.getId() == R.id.ts_confirm) {
			dismiss();
			if (onPositiveClickListener != null) {
				onPositiveClickListener.onInputResult(v, mNameET.getText()
						.toString());
			}

		} else if (v.getId() == R.id.ts_cancel) {
			dismiss();
			if (onNegativeClickListener != null) {
				onNegativeClickListener.onClick(v);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	private void showWarn(boolean isShow) {
		if (isShow) {
			mWarnTV.setVisibility(View.VISIBLE);
			// setClickable(false) blocks the confirm click. It takes effect because it runs after
			// initView has set the click listener, and setOnClickListener makes a view clickable
			// again.
			mPositiveBTN.setClickable(false);
			mPositiveBTN.setTextColor(mContext.getResources().getColor(
					R.color.ts_common_button_disable));
		} else {
			// INVISIBLE rather than GONE keeps the warning's space in the layout, so the content
			// does not shift when the warning toggles.
			mWarnTV.setVisibility(View.INVISIBLE);
			mPositiveBTN.setClickable(true);
			mPositiveBTN.setTextColor(mContext.getResources().getColor(
					R.color.ts_color_accent));
		}

	}

	/**
	 * Converts dp to pixels using the system display density and adds 0.5 without truncating: 10
	 * dp at density 2.0 returns 20.5.
	 */
	public static float dip2px(float dipValue) {
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (dipValue * scale + 0.5f);
	}

	/**
	 * 输入回调接口
	 */
	public interface OnInputListener {

		/**
		 * 输入结果回调
		 * 
		 * @param view
		 *            confirm按钮
		 * @param content
		 *            输入结果
		 */
		void onInputResult(View view, String content);
	}
}
