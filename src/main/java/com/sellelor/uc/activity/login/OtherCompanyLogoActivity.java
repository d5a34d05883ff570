/*
 * A full-screen splash that shows an image loaded from the file path in the Constants.EXTRA_PATH
 * extra for 1.5 seconds, then routes the logged-in user onward. If no drawable can be made from
 * the path, routing happens at once. showNextActivity reads the cached UserInfo and chooses, in
 * this order: phone confirmation, a forced password change, completing the user info, or the main
 * screen. It finishes this activity on every branch.
 */
package com.sellelor.uc.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class OtherCompanyLogoActivity extends Activity {
    public NBSTraceUnit _nbs_trace;
    ImageView appStartImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.init_splash);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        appStartImg = (ImageView) findViewById(R.id.app_start_img);

        String path = getIntent().getStringExtra(Constants.EXTRA_PATH);
        showSecondImg(path);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void showSecondImg(String path) {
        // createFromPath gives null when the file cannot be opened or decoded. The else branch
        // then routes at once, with no delay.
        Drawable drawable = Drawable.createFromPath(path);
        if (drawable != null) {
            // setBackground exists only from API 16 on, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                appStartImg.setBackgroundDrawable(drawable);
            } else {
                appStartImg.setBackground(drawable);
            }
            // The 1500 ms delay is posted on the image view, so the routing runs on the main
            // thread.
            appStartImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNextActivity();
                }
            }, 1500);
        } else {
            showNextActivity();
        }
    }

    void showNextActivity() {
        MyApplication mApplication = MyApplication.getInstance();
        UserInfo user = mApplication.getUserInfo();

        // Phone confirmation is checked first, so an unconfirmed account goes there even when a
        // password change is also due.
        if (!SystemInit.isPhoneConfirmed(user.userAccount)) {
            startActivity(new Intent(OtherCompanyLogoActivity.this, ConfirmPhoneNumberActivity.class));
            finish();
            return;
        }

        if (user.needModifyInitialPwd()) {
            Intent intent = new Intent(OtherCompanyLogoActivity.this, InitialPwdModifyActivity.class);

            // Precedence runs from first login (1), to a required initial change (2), to an
            // expired password when pwdExpiredDays is zero or less (3). If none of these holds, no
            // flag is added and InitialPwdModifyActivity keeps its default instruction text.
            if (user.firstLoginApp) {
                intent.putExtra("extra_flag", 1);
            } else if (user.needInitialPwdModify) {
                intent.putExtra("extra_flag", 2);
            } else if (user.pwdExpiredDays <= 0) {
                intent.putExtra("extra_flag", 3);
            }

            startActivity(intent);
            finish();
        } else if (user.needCompleteInfo()) {
            Intent intent = new Intent(OtherCompanyLogoActivity.this, CompleteUserInfoActivity.class);
            intent.putExtra("extra_flag", true);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(OtherCompanyLogoActivity.this, MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
