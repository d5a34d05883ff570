/*
 * Locks the app behind a four-digit code, with one digit in each field. Typing into a field moves
 * focus to the next one. A digit in the last field joins all four, hashes them with
 * Util.convert2MD532 and compares the result with the code stored through YKConfig. A match
 * unlocks and resets the persisted error count, while each miss raises that count, and the fifth
 * consecutive miss, counted across launches, logs the user out. Back and the home menu item send
 * the user to the launcher rather than past the lock.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class PassActivity extends BaseActionBarActivity implements View.OnKeyListener, View.OnFocusChangeListener{
	EditText mPassWord1,mPassWord2,mPassWord3,mPassWord4;
	String mPassword;
	/**
	 * Compared after the increment, so starting from a stored count of 0 the fifth wrong code is
	 * the one that logs out.
	 */
	private static final int MAX_ERROR_COUNT = 5;
	TextView mtTextView;
	/**
	 * Loaded from YKConfig in initData and written back after each miss, so recreating the
	 * activity does not reset it.
	 */
	private int mErrorCount;
	private PopupWindow mLoadingPopupWindow;
	private LayoutInflater mInflater;
	private View mPopView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_lock);
		setUpView();
		initData();
	}

	private void setUpView(){
		mPassWord1 = (EditText) findViewById(R.id.pwd_et1);
		mPassWord2 = (EditText) findViewById(R.id.pwd_et2);
		mPassWord3 = (EditText) findViewById(R.id.pwd_et3);
		mPassWord4 = (EditText) findViewById(R.id.pwd_et4);
		mtTextView = (TextView) findViewById(R.id.enter_password_tv);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopView = mInflater.inflate(R.layout.loading_pop_up_window, null);
		// -1 by -1 is MATCH_PARENT in both directions, so the loading view covers the whole
		// window.
		mLoadingPopupWindow = new PopupWindow(mPopView, -1, -1);
        // All four fields share this activity's key and focus listeners and a single TextWatcher;
        // the handlers tell the fields apart by focus or view id.
        mPassWord1.setOnKeyListener(this);
        mPassWord2.setOnKeyListener(this);
        mPassWord3.setOnKeyListener(this);
        mPassWord4.setOnKeyListener(this);
        mPassWord1.addTextChangedListener(textWatcher);
        mPassWord2.addTextChangedListener(textWatcher);
        mPassWord3.addTextChangedListener(textWatcher);
        mPassWord4.addTextChangedListener(textWatcher);
        mPassWord1.setOnFocusChangeListener(this);
        mPassWord2.setOnFocusChangeListener(this);
        mPassWord3.setOnFocusChangeListener(this);
        mPassWord4.setOnFocusChangeListener(this);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Launching the home screen instead of finishing leaves this lock activity in its
			// task, so returning to the app comes back to it.
			Intent setIntence = new Intent(Intent.ACTION_MAIN);
			setIntence.addCategory(Intent.CATEGORY_HOME);
			startActivity(setIntence);
			break;
		default:
			break;
		}
		NBSActionInstrumentation.onOptionsItemSelectedExit();
		return false;
	}
	
	
	@Override
	 public void onBackPressed() {
		// super.onBackPressed is not called, so back never closes the lock; it goes to the home
		// screen like the menu item.
		Intent setIntence = new Intent(Intent.ACTION_MAIN);
		setIntence.addCategory(Intent.CATEGORY_HOME);
		startActivity(setIntence);
	}

	private void initData(){
        // mPassword holds the stored hash that afterTextChanged compares the hashed entry against.
        mPassword = YKConfig.getSettingPasswordLockPwd(this);
        mErrorCount = YKConfig.getErrorCount(this);
	}
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Empty text is ignored, so the setText("") calls that clear fields after a miss or on
			// focus neither move focus nor trigger a check.
			if (!s.toString().equals("")) {
				if (mPassWord1.isFocused()) {
					mPassWord2.requestFocus();
				} else if (mPassWord2.isFocused()) {
					mPassWord3.requestFocus();
				} else if (mPassWord3.isFocused()) {
					mPassWord4.requestFocus();
				} else if (mPassWord4.isFocused()) {
					// Digits are joined in field order; for example 1, 2, 3 and 4 give "1234",
					// which is hashed before the comparison.
					String password = mPassWord1.getText().toString()
							+ mPassWord2.getText().toString()
							+ mPassWord3.getText().toString()
							+ mPassWord4.getText().toString();
					if (mPassword.equals(Util.convert2MD532(password))) {
						// The popup is shown just before finish(); onDestroy dismisses it.
						mLoadingPopupWindow.showAtLocation(
								(View) findViewById(R.id.enter_password_tv),
								Gravity.CENTER, 0, 0);
						// Persists the unlocked state and zeroes the miss count before leaving.
						YKConfig.saveCurrentLockStatus(PassActivity.this, false);
						YKConfig.saveErrorCount(PassActivity.this, 0);
						finish();
					} else {
						mErrorCount++;
						// Example: with a stored count of 3, a miss makes it 4, which is below 5,
						// so the fields clear and the toast reports 1 attempt left.
						if(mErrorCount<MAX_ERROR_COUNT){
							mPassWord1.setText("");
							mPassWord2.setText("");
							mPassWord3.setText("");
							mPassWord4.setText("");
							// Focusing the first field also clears it through onFocusChange.
							mPassWord1.requestFocus();
							UtilDialog.showTopToast(PassActivity.this, String.format(
									PassActivity.this.getString(R.string.format_incorrect_password), ""+(MAX_ERROR_COUNT - mErrorCount)));
							YKConfig.saveErrorCount(PassActivity.this, mErrorCount);
						}else{
							// At the limit the user is logged out instead of the fields being
							// cleared, and the count is not saved on this branch.
							YKUtil.logOut(PassActivity.this, true);
							finish();
						}
					}
				}
			}
		}
	};

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		DebugFlag.logInfo(PassActivity.class.getSimpleName(), "v.getMemberId():"+v.getId() + "keyCode:"+keyCode);
		// Only key releases are handled; returning false below leaves the event unconsumed, so the
		// field still processes it normally.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if(v.getId() >= R.id.pwd_et1 && v.getId() <= R.id.pwd_et4){
				// the four field ids are consecutive, so id - 1 is the previous field
				if (keyCode == KeyEvent.KEYCODE_DEL&&v.getId() != R.id.pwd_et1) {
					// Moves focus back one field; onFocusChange then empties that field so the
					// previous digit can be retyped.
					EditText next = (EditText) findViewById(v.getId() - 1);
					next.requestFocus();
				}
			}else if(keyCode == KeyEvent.KEYCODE_BACK){
				Intent setIntence = new Intent(Intent.ACTION_MAIN);
				setIntence.addCategory(Intent.CATEGORY_HOME);
				startActivity(setIntence);
			}
		}
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Any field that gains focus is emptied, so each field holds only the digit typed since
		// focus arrived.
		if(hasFocus && v.getId() >= R.id.pwd_et1 && v.getId() <= R.id.pwd_et4){
			((EditText)findViewById(v.getId())).setText("");
		}
		
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy because the success path shows the popup and finishes
		// at once, and a popup still attached to a destroyed activity leaks its window.
		if (mLoadingPopupWindow != null)
			mLoadingPopupWindow.dismiss();
		super.onDestroy();
	}
	
}
