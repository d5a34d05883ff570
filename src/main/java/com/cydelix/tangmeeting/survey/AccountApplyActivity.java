/*
 * Form screen where a trial user applies for a formal account. initViewsAndEvents binds the four
 * fields, pre-fills name, phone and email from LoginContext, and wires the submit button to
 * submit. submit validates the input and sends an ApplyAccountReq through HttpMethods. On success
 * it records the application in SharedUtils under hasAppliedAccount, posts a sticky
 * TrailUserStateEvent(true) and an AccountApplyTipCloseEvent on the default EventBus, shows a
 * toast and finishes. On failure it only shows the server message and keeps the form open.
 */
package com.cydelix.tangmeeting.survey;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.http.biz.req.ApplyAccountReq;
import com.cydelix.http.subscriber.BaseSubscriber;
import com.cydelix.http.util.HttpMethods;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.components.QsToast;
import com.cydelix.tangmeeting.rxbus.event.AccountApplyTipCloseEvent;
import com.cydelix.tangmeeting.rxbus.event.TrailUserStateEvent;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.SharedUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 试用用户申请正式账号：填写姓名、手机、邮箱和公司后提交
 */
public class AccountApplyActivity extends BaseToolbarActivity {
    private EditText mNameEt;
    private EditText mPhoneEt;
    private EditText mEmailEt;
    private EditText mCompanyEt;

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_account_apply;
    }

    @Override
    protected void initViewsAndEvents() {
        AppBar appBar = (AppBar) findViewById(R.id.gnet_account_apply_appbar);
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                // The up button closes the screen without submitting anything.
                finish();
            }
        });
        mNameEt = (EditText) findViewById(R.id.gnet_account_apply_name);
        mPhoneEt = (EditText) findViewById(R.id.gnet_account_apply_phone);
        mEmailEt = (EditText) findViewById(R.id.gnet_account_apply_email);
        mCompanyEt = (EditText) findViewById(R.id.gnet_account_apply_company);
        // The name, phone and email come from the joined user; the company field is not
        // pre-filled.
        mNameEt.setText(LoginContext.getInstance().getSelfName());
        mPhoneEt.setText(LoginContext.getInstance().getMobile());
        mEmailEt.setText(LoginContext.getInstance().getEmail());
        findViewById(R.id.gnet_account_apply_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Input is trimmed, so text of only spaces counts as empty; name and phone are required,
        // while email and company may be blank.
        String name = mNameEt.getText().toString().trim();
        String phone = mPhoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)) {
            QsToast.show(this, getString(R.string.gnet_apply_account_input_tip));
            return;
        }
        // The request carries the meeting user id from LoginContext, which is an empty string when
        // the user joined without an account.
        ApplyAccountReq req = new ApplyAccountReq(LoginContext.getInstance().getMeetingUserId(), name, phone,
                mEmailEt.getText().toString().trim(), mCompanyEt.getText().toString().trim());
        HttpMethods.getInstance().applyAccount(req, new BaseSubscriber<String>() {
            @Override
            public void onSuccess(String s) {
                // The flag is persisted so it survives restarts, and the event is posted sticky so
                // subscribers that register later still receive the applied state.
                SharedUtils.put(AccountApplyActivity.this, "hasAppliedAccount", true);
                EventBus.getDefault().postSticky(new TrailUserStateEvent(true));
                // This event is not sticky, so only subscribers registered right now are asked to
                // close the application tip.
                EventBus.getDefault().post(new AccountApplyTipCloseEvent());
                QsToast.show(AccountApplyActivity.this, getString(R.string.gnet_submit_success));
                finish();
            }

            @Override
            public void onFailed(int code, String errorMsg, Object data) {
                // The form stays open with its input, so the user can retry.
                QsToast.show(AccountApplyActivity.this, errorMsg);
            }
        });
    }
}
