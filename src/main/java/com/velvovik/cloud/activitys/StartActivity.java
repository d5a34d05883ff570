package com.velvovik.cloud.activitys;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.callhelper.HandlerCallPopViewHelper;
import com.velvovik.cloud.callhelper.SchemeProtocolHelper;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.SHA1;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class StartActivity extends Activity implements View.OnClickListener, HttpEngine.DataListener
{
    /**
     * Assigned at the end of createStartView; cleared in onDestroy.
     */
    private static StartActivity mIntance;
    private LinearLayout mLl_Login;

    private LinearLayout mLl_Register;
    private Button mBtn_qqLogin;

    private Button mBtn_entLogin;
    private TextView mTv_copy;
    private TextView mTV_Version;
    private LinearLayout mLL_control;
    /**
     * Stays true until the slide-in animation ends, and onBackPressed does nothing while it is
     * true.
     */
    private boolean isLoading = true;

    public static StartActivity getIntance()
    {
        return mIntance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        createStartView();
    }

    @SuppressWarnings("deprecation")
    private void createStartView()
    {
        setContentView(R.layout.start_layout);
        mTV_Version = (TextView) findViewById(R.id.start_version);
        mTV_Version.setText(getString(R.string.version_format, Util.getVersion(this)));
        mTv_copy = (TextView) findViewById(R.id.start_copy_right_tv);
        mLL_control = (LinearLayout) findViewById(R.id.start_layout_control);
        // getUnixDateline is multiplied by 1000 to turn seconds into milliseconds before
        // formatting, and only the four-digit year is shown.
        mTv_copy.setText(String.format(getString(R.string.copyright), Util.formateTime(Util.getUnixDateline() * 1000L, "yyyy", this)));
        mLl_Login = (LinearLayout) findViewById(R.id.start_layout_login_btn_ll);
        mLl_Register = (LinearLayout) findViewById(R.id.start_layout_register_btn_ll);
        mBtn_qqLogin = (Button) findViewById(R.id.start_layout_other_login_btn);
        mBtn_entLogin = (Button) findViewById(R.id.start_layout_ent_login_btn);
        mLl_Login.setOnClickListener(this);
        mLl_Register.setOnClickListener(this);
        mBtn_qqLogin.setOnClickListener(this);
        mBtn_entLogin.setOnClickListener(this);
        // Clears any version data the application object holds each time this screen is built.
        GKApplication.getInstance().setVersionData(null);

        checkSdcard();
        Intent startIntent = getIntent();
        // The launch intent goes to the scheme helper first; only when it holds no valid scheme
        // request is it given to the pop-view helper, and otherwise the scheme action runs at
        // once.
        SchemeProtocolHelper.getInstance().initData(startIntent);
        if(!SchemeProtocolHelper.getInstance().isValid())
            HandlerCallPopViewHelper.getInstance().initData(getIntent());
        else
            SchemeProtocolHelper.getInstance().ykpAction();
        mIntance = this;
    }

    /**
     * Without mounted external storage, only a dialog is shown and the account check with the rest
     * of the launch flow never starts.
     */
    private void checkSdcard()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            checkBindingAccount();
        else
            YKUtilDialog.showDialogNoSdcard(this);
    }

    private void checkBindingAccount()
    {
        // A Handler built with no looper argument binds to the calling thread, here the main
        // thread from onCreate, so the check runs there after a 380 ms delay.
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                AccountManager am = AccountManager.get(StartActivity.this);
                // Any account of this type counts as signed in; finding one leads straight to the
                // main screen and this activity finishes.
                if(am!=null&&am.getAccountsByType(Constants.ACCOUNT_TYPE).length > 0)
                {
                    Intent i = new Intent(StartActivity.this, MainViewActivity.class);
                    startActivity(i);
                    finish();
                }
                else
                {

                   // Both scheme cases end in the same choice: a valid pop-view call logs in
                   // through the helper, and otherwise the login controls are animated in.
                   if(SchemeProtocolHelper.getInstance().isValid()){
                       if(HandlerCallPopViewHelper.getInstance().isValidCall())
                           popViewAction();
                       else
                           startAnimation();
                   }else{
                       if(HandlerCallPopViewHelper.getInstance().isValidCall())
                           popViewAction();
                        else
                           startAnimation();
                   }

                }
            }
        }, 380);

    }
     private void popViewAction(){
        // Posts the helper's login to the UI thread; when the caller is already on it, as the
        // delayed check is, runOnUiThread runs the task immediately.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                HandlerCallPopViewHelper.getInstance().login(StartActivity.this);
            }
        });
     }


    private void startAnimation()
    {
        mTv_copy.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom_for_start_page);
        if (animation != null)
        {
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mLL_control.setVisibility(View.VISIBLE);

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // From here on, back presses close the screen.
                    isLoading = false;
                }
            });
            mLL_control.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!isLoading)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void finish()
    {
        // Every finish, including the one after finding an account, fades this screen out while
        // the next one holds still.
        super.finish();

        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode)
    {

    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onDestroy()
    {
        // Clears the static reference only if it still points to this instance, so a newer
        // StartActivity registered since then is not dropped.
        if (mIntance == this)
            mIntance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.start_layout_login_btn_ll)
        {
            Intent intent = new Intent(this, AuthenticatorActivity.class);
            intent.putExtra("authtokenType", Constants.ACCOUNT_TYPE);
            startActivity(intent);
        } else if (id == R.id.start_layout_register_btn_ll)
        {
            Util.startActivity(this,RegisterActivity.class);
        } else if(id==R.id.start_layout_other_login_btn)
        {
            // The same key goes into the URL and is also passed separately to the web view
            // activity.
            String key=generateKey();
            String closeURL = YKConfig.URL_OTHER_LOGIN+"&key="+key+"&client=yk";
            FunctionExtendWebViewActivity.actionSlideWindow(StartActivity.this,
                    getString(R.string.other_method_login),
                    closeURL,key);
        }
        else if(id==R.id.start_layout_ent_login_btn)
        {
            String ssoLoginKey=generateKey();
            String closeUrlOfLoginWeb = YKConfig.URL_ENT+"&key="+ssoLoginKey;
            FunctionExtendWebViewActivity.actionSlideWindow(StartActivity.this,
                    getString(R.string.ent_login), closeUrlOfLoginWeb,ssoLoginKey);

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Returns a hex SHA-1 digest of the device's unique id followed by the current time in
     * milliseconds, so keys made in different milliseconds on one device differ.
     */
    private String generateKey(){
        long dataline = System.currentTimeMillis();
        String sdkUniqueId = Util.deviceUniqueId();
        String toEncode = sdkUniqueId + dataline;
        return SHA1.hex_sha1(toEncode);
    }


}
