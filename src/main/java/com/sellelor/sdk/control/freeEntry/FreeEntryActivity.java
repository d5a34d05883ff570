/*
 * Join-without-login screen. The nickname field starts with the nickname from LoginInfoData. The
 * join button needs a non-blank conference code, then stores the nickname and code as join info
 * and opens the scan screen. Back, from the toolbar up button or the hardware key, leaves the SDK
 * with a fixed reason code and closes the screen. The screen has no presenter, so BaseActivity's
 * onDestroy has none to stop.
 */
package com.sellelor.sdk.control.freeEntry;

import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.AppBar;
import com.sellelor.sdk.control.core.base.BaseNotFullScreenActivity;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.scan.CaptureActivity;
import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.util.PromptUtil;

/**
 * 免登录加入:输入昵称和参会密码后扫码连接盒子
 */
public class FreeEntryActivity extends BaseNotFullScreenActivity {
    private EditText mNickName;
    private EditText mPcode;
    private TextView mJoinBtn;

    @Override
    protected void getViews() {
        setContentView(R.layout.gsdk_control_activity_free_entry);
        AppBar appBar = (AppBar) findViewById(R.id.free_entry_toolbar);
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                goBack();
            }
        });
        mNickName = (EditText) findViewById(R.id.free_entry_nick_name);
        mPcode = (EditText) findViewById(R.id.free_entry_pcode);
        mJoinBtn = (TextView) findViewById(R.id.btn_free_entry_join);
    }

    @Override
    protected void setViewsValue() {
        mNickName.setText(LoginInfoData.getInstance().getNickName());
    }

    @Override
    protected void setListeners() {
        mJoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected int getMode() {
        // Mode 2, the control-operation kind described in BaseActivity's getMode doc.
        return 2;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    private void join() {
        String pcode = mPcode.getText().toString().trim();
        // The code is trimmed first, so a code of only spaces is rejected with a prompt and
        // nothing is stored.
        if (TextUtils.isEmpty(pcode)) {
            PromptUtil.prompt(this, getString(R.string.gsdk_control_please_enter_pcode), Integer.MAX_VALUE, null);
            return;
        }
        // The third field is always empty here. The nickname may also be empty, because only the
        // code is checked.
        LoginInfoData.getInstance().setJoinConferenceInfo(
                new JoinConferenceInfoImpl(mNickName.getText().toString().trim(), pcode, ""));
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(intent);
        // Finishing removes this screen, so back from scanning does not return to it.
        finish();
    }

    private void goBack() {
        LoginInfoData.getInstance().leaveSDK(1001L);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so that the platform's default finish cannot skip leaving the SDK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
