/*
 * Sets or clears the app lock from a screen built entirely in code. It shows either a 3x3 grid of
 * numbered buttons for a pattern or a 4-digit numeric field. The OK button passes the current
 * input to onInput. Whether that input verifies the existing lock or sets a new one is fixed once
 * in onCreate through mIsClosing. mFirstInput carries the first entry between presses while a new
 * lock is being set.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.Util;

/**
 * 设置或关闭密码锁。lockmode 1 为4位数字密码，-1 为图案（依次点九宫格中的点）。
 * 已设密码锁时先验证当前密码，验证通过即关闭；未设时输入两次新密码后开启。密码以 MD5 保存，与 PassActivity 的校验一致
 */
public class LockHandleActivity extends BaseActionBarActivity {

    private static final int NUMBER_LENGTH = 4;
    private static final int PATTERN_MIN_LENGTH = 4;

    private boolean mIsPattern;
    private boolean mIsClosing;
    private String mFirstInput;
    private TextView mTipView;
    private EditText mNumberEdit;
    private final StringBuilder mPattern = new StringBuilder();
    private TextView mPatternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_setting_password_title);
        // Only -1 selects the pattern mode. A missing extra or any other value gives the numeric
        // field.
        mIsPattern = getIntent().getIntExtra("lockmode", 1) == -1;
        // Either stored flag means a lock exists, so this screen verifies and removes it instead
        // of creating one.
        mIsClosing = YKConfig.getSettingPassWordLock(this) || YKConfig.getSettingPasswordLockPattern(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Util.dip2px(this, 24);
        layout.setPadding(padding, padding, padding, padding);
        mTipView = new TextView(this);
        mTipView.setText(mIsClosing ? R.string.yk_lock_input_current : R.string.yk_lock_input_new);
        layout.addView(mTipView);
        if (mIsPattern) {
            mPatternView = new TextView(this);
            layout.addView(mPatternView);
            GridLayout grid = new GridLayout(this);
            grid.setColumnCount(3);
            for (int i = 1; i <= 9; i++) {
                final String dot = String.valueOf(i);
                Button button = new Button(this);
                button.setText(dot);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each dot can be used once, and repeated taps are ignored. For example,
                        // tapping 1, 2, 1, 5 records "125", so a pattern is at most 9 characters.
                        if (mPattern.indexOf(dot) < 0) {
                            mPattern.append(dot);
                            mPatternView.setText(mPattern);
                        }
                    }
                });
                grid.addView(button);
            }
            layout.addView(grid);
        } else {
            mNumberEdit = new EditText(this);
            mNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // The filter caps input at 4 digits, and onInput requires at least 4, so a numeric
            // code is exactly 4 digits.
            mNumberEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NUMBER_LENGTH)});
            layout.addView(mNumberEdit);
        }
        Button okButton = new Button(this);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInput(mIsPattern ? mPattern.toString() : mNumberEdit.getText().toString());
            }
        });
        layout.addView(okButton);
        setContentView(layout);
    }

    private void clearInput() {
        if (mIsPattern) {
            mPattern.setLength(0);
            mPatternView.setText("");
        } else {
            mNumberEdit.setText("");
        }
    }

    private void onInput(String input) {
        int minLength = mIsPattern ? PATTERN_MIN_LENGTH : NUMBER_LENGTH;
        // Input that is too short is rejected without clearing the field and without changing any
        // state.
        if (TextUtils.isEmpty(input) || input.length() < minLength) {
            UtilDialog.showNormalToast(R.string.password_change_tip_empty);
            return;
        }
        // The field is cleared before checking, so every accepted attempt, right or wrong, leaves
        // the next entry starting blank.
        clearInput();
        if (mIsClosing) {
            // The MD5 of the input is compared with the stored value. A match clears the stored
            // hash, the pattern flag and the screen lock flag, while a mismatch only shows an
            // error and keeps the screen open.
            if (Util.convert2MD532(input).equals(YKConfig.getSettingPasswordLockPwd(this))) {
                YKConfig.saveSettingPasswordLockPwd(this, "");
                YKConfig.saveSettingPasswordLockPattern(this, false);
                YKConfig.saveScreenLock(this, false);
                UtilDialog.showNormalToast(R.string.yk_lock_closed);
                finish();
            } else {
                UtilDialog.showNormalToast(R.string.password_change_tip_error);
            }
            return;
        }
        // The first entry is kept in memory as typed, and the second entry must equal it exactly.
        if (mFirstInput == null) {
            mFirstInput = input;
            mTipView.setText(R.string.yk_lock_input_again);
        } else if (mFirstInput.equals(input)) {
            YKConfig.saveSettingPasswordLockPwd(this, Util.convert2MD532(input));
            // Both modes store the same kind of hash, so this flag is what records whether the
            // saved secret is a pattern.
            YKConfig.saveSettingPasswordLockPattern(this, mIsPattern);
            YKConfig.saveScreenLock(this, true);
            UtilDialog.showNormalToast(R.string.yk_lock_set_success);
            finish();
        } else {
            // A mismatch throws away the first entry, so the user starts over with two fresh
            // entries.
            mFirstInput = null;
            mTipView.setText(R.string.yk_lock_input_new);
            UtilDialog.showNormalToast(R.string.yk_lock_not_match);
        }
    }
}
