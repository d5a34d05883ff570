/*
 * Shows the settings screen: two switches read their starting state from YKConfig and write each
 * toggle straight back, the clear-cache and feedback rows are handled in onClick, and the cache
 * size label is filled in asynchronously. The lock row is hidden at creation, but onStart still
 * rewrites the lock status label from the stored lock settings each time the screen starts. A
 * static reference to the live instance is set in onCreate and cleared in onDestroy, so other code
 * can reach the screen through getInstance.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.callback.ParamsCallBack;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class SettingActivity extends BaseActionBarActivity implements View.OnClickListener
{
    private TextView mTv_textSize;
    private TextView mTv_LockStatus;
    /**
     * Holds the live instance from onCreate until onDestroy; it is null before creation and after
     * destruction.
     */
    private static SettingActivity mInstance;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        setTitle(R.string.title_setting);
        SwitchButton accessSwitchButton = (SwitchButton) findViewById(R.id.setting_access_push_switch_btn);
        accessSwitchButton.setChecked(YKConfig.getSettingAccessPushMessage(this));
        // Each toggle is saved at once, with no separate save step, so the stored value follows
        // the switch from its first change.
        accessSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                YKConfig.saveSettingAcesssPushMessage(SettingActivity.this,
                        isChecked);
            }
        });
        /*获得消息提示音状态*/
        SwitchButton soundAccessSwitchButton = (SwitchButton) findViewById(R.id.setting_access_push_sound_btn);
        soundAccessSwitchButton.setChecked(YKConfig.getSettingRingtone(this));
        soundAccessSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                YKConfig.saveSettingRingtone(SettingActivity.this,isChecked);
            }
        });
        findViewById(R.id.setting_clear_cache_ll).setOnClickListener(this);
        findViewById(R.id.setting_feedback_ll).setOnClickListener(this);

        // Hides the lock row; only the clear-cache and feedback rows are registered above with
        // this activity's click handler.
        findViewById(R.id.setting_lock_ll).setVisibility(View.GONE);

        mTv_textSize = (TextView) findViewById(R.id.setting_cache_size_tv);
        mTv_LockStatus = (TextView) findViewById(R.id.setting_lock_status);

        mInstance = this;
        refreshSize();
    }

    /**
     * Shows a placeholder text first, then replaces it when YKConfig reports the cache size; the
     * callback value is turned into a string and parsed as a byte count, so a value of 2048 goes
     * to Util.formatFileSize as 2048L for display. It runs on creation and again after a cache
     * clear.
     */
    private void refreshSize()
    {
        mTv_textSize.setText(R.string.computing);
        YKConfig.getApplicationCache(new ParamsCallBack()
        {
            public void callBack(Object obj)
            {
                long size = Long.parseLong(obj.toString());
                mTv_textSize.setText(Util.formatFileSize(SettingActivity.this, size));
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The enter and exit instrumentation calls bracket the whole handler; the exit call sits
        // after every branch, so it runs whichever row was tapped.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vId = v.getId();

        if(vId==R.id.setting_clear_cache_ll)
        {
            // The callback runs only after the dialog's clear action, and only then are the toast
            // shown and the size label recomputed.
            YKUtilDialog.showDialogClearCache(this, new CallBack()
            {

                @Override
                public void call()
                {
                    UtilDialog.showNormalToast(String.format(getString(R.string.action_succuss), getString(R.string.clear_cache)));
                    refreshSize();
                }
            });

        }else if(vId==R.id.setting_feedback_ll)
        {
            // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject is
            // built from the member name and the app version.
            Intent adviceIntent = new Intent(Intent.ACTION_SENDTO);
            adviceIntent.setType("text/plain");
            adviceIntent.setData(Uri.parse("mailto:feedback@vendor.example"));
            adviceIntent.putExtra(Intent.EXTRA_SUBJECT,  String.format(getString(R.string.format_advise_email_title), YKHttpEngine.getInstance().getMemberName(), Util.getVersion(this)));
            startActivity(Intent.createChooser(adviceIntent, getString(R.string.title_send_email)));
        }else if(vId==R.id.setting_lock_ll)
        {

            // Password lock takes precedence over pattern lock. When the password flag is set the
            // handler opens with lockmode 1, a pattern alone uses -1, and with neither flag set
            // the user is sent to pick a lock mode.
            if (YKConfig.getSettingPassWordLock(this))         //密码
            {
                Intent intent = new Intent(this, LockHandleActivity.class);
                intent.putExtra("lockmode", 1);
                startActivity(intent);
            } else if (YKConfig.getSettingPasswordLockPattern(this))  //图案
            {
                Intent intent = new Intent(this, LockHandleActivity.class);
                intent.putExtra("lockmode", -1);
                startActivity(intent);

            } else
            {
                Intent lockIntent = new Intent(this, LockModeActivity.class);
                startActivity(lockIntent);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, not only on creation, so the label is read again from YKConfig
        // after returning from the lock screens; the same password-before-pattern order as in
        // onClick applies.
        if(YKConfig.getSettingPassWordLock(this)){
            mTv_LockStatus.setText(R.string.lock_mode_number_title);
        }else if(YKConfig.getSettingPasswordLockPattern(this)){
            mTv_LockStatus.setText(R.string.lock_mode_pattern_title);
        }else{
            mTv_LockStatus.setText(R.string.closed);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mInstance = null;
    }

    public static SettingActivity getInstance()
    {
        return mInstance;
    }

}
