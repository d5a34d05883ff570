/*
 * Shows the signed-in user's presence and lets them switch between Online and Busy. The starting
 * status comes from the launching intent, and later changes arrive through UserStatusManager
 * callbacks. Both sources go through setStatus, which either makes the Online and Busy rows
 * selectable or, for any other status such as a call or meeting, greys them out, disables them and
 * shows a third read-only row. Tapping a row submits the new status on a background task behind a
 * progress popup. On success the activity returns the chosen status to its caller and finishes; on
 * failure it shows a toast and stays open.
 */
package com.sellelor.uc.activity.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.rest.message.UCMessageClient;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public class UserStatusActivity extends BaseActivity implements View.OnClickListener,
        UserStatusManager.OnUserStatusChangeListener {

    static final String TAG = UserStatusActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    private TextView titleTV;
    private ImageView backBtn;
    private ImageView selBtn1;
    private ImageView selBtn2;
    private RelativeLayout online_RL;
    private RelativeLayout other_RL;
    private RelativeLayout busy_RL;
    private TextView busy_TV;
    private TextView online_TV;
    private TextView other_TV;
    private View line;
    /**
     * The presence currently shown. It is set from the intent, then replaced by callbacks for the
     * app user, and setStatus reads it to choose the layout state.
     */
    private PresenceType status;// 实际状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_user_status);

        // findView must run before initData, because setStatus dereferences the views it assigns.
        // The listener is registered after the initial state is drawn and removed again in
        // onDestroy.
        findView();
        initData();
        UserStatusManager.getInstance().registerUserStatusChangedListener(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        // A PresenceType must be passed as a serializable extra under "extra_data", since
        // setStatus switches on it directly.
        status = (PresenceType) this.getIntent().getSerializableExtra("extra_data");
        setStatus();
    }

    @Override
    public void onReceive(boolean batch, List<UserStatusManager.UserStatus> infoList) {
        // Only batch updates are handled, and only the first entry is examined. For example, a
        // batch whose first entry belongs to another user changes nothing, even if a later entry
        // is for this user.
        if (batch && infoList != null && !infoList.isEmpty()) {
            UserStatusManager.UserStatus info = infoList.get(0);
            if (info.userID == MyApplication.getInstance().getAppUserId()) {
                this.status = info.status;
                setStatus();
            }
        }
    }

    private void setStatus() {
        switch (status) {
            case Online:
                selBtn1.setVisibility(View.VISIBLE);
                selBtn2.setVisibility(View.GONE);
                hideOther();
                break;
            case Busy:
                selBtn2.setVisibility(View.VISIBLE);
                selBtn1.setVisibility(View.GONE);
                hideOther();
                break;
            // Any status other than Online or Busy lands here. The two selectable rows are greyed,
            // both check marks are hidden, and the third row shows the status text from
            // AvatarUtil.
            default:
                online_TV.setTextColor(getResources().getColor(R.color.base_text_hint_grey_color));
                online_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_online_unavaible_bigicon), null, null, null);
                busy_TV.setTextColor(getResources().getColor(R.color.base_text_hint_grey_color));
                busy_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_busy_unavaible_bigicon), null, null, null);
                // 第三方
                other_RL.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                other_TV.setText(AvatarUtil.getStatusStr(this, status));
                selBtn1.setVisibility(View.GONE);
                selBtn2.setVisibility(View.GONE);

                // Call gets the call icon, and the three meeting variants share the conference
                // icon. Any other value only logs a warning, leaving other_TV with whatever icon
                // it already had.
                if (status == PresenceType.Call) {
                    other_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_call_bigicon), null, null, null);
                } else if (status == PresenceType.Meeting || status == PresenceType.Meeting_Ctrl || status == PresenceType.Meeting_Phone) {
                    other_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_conf_bigicon), null, null, null);
                } else {
                    LogUtil.w(TAG, "setStatus-> err status :" + status);
                }
                // Clearing the listeners stops the user from changing status while a call or
                // meeting status is active. hideOther reattaches them when a later update brings
                // Online or Busy.
                online_RL.setOnClickListener(null);
                busy_RL.setOnClickListener(null);
                break;
        }
    }

    /**
     * Undoes everything the default branch of setStatus changes: it restores click listeners,
     * accent colours and normal icons, then hides the third row and its divider.
     */
    private void hideOther() {
        online_RL.setOnClickListener(this);
        busy_RL.setOnClickListener(this);
        online_TV.setTextColor(getResources().getColor(R.color.action_bar_bg));
        busy_TV.setTextColor(getResources().getColor(R.color.action_bar_bg));
        online_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_online_bigicon), null, null, null);
        busy_TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.user_status_busy_bigicon), null, null, null);
        other_RL.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
    }

    /**
     * 获取相应view.
     */
    private void findView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.common_userstate_iv_hint);
        line = findViewById(R.id.line);
        selBtn1 = (ImageView) findViewById(R.id.common_option_btn1);
        selBtn2 = (ImageView) findViewById(R.id.common_option_btn2);

        online_RL = (RelativeLayout) findViewById(R.id.online_rl);
        busy_RL = (RelativeLayout) findViewById(R.id.busy_rl);
        other_RL = (RelativeLayout) findViewById(R.id.other_rl);
        busy_TV = (TextView) findViewById(R.id.busy_tv);
        online_TV = (TextView) findViewById(R.id.online_tv);
        other_TV = (TextView) findViewById(R.id.other_tv);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // The check mark moves at once, before the server answers. If the request fails, the mark
        // stays on the tapped row.
        if (id == R.id.online_rl) {
            selBtn2.setVisibility(View.GONE);
            selBtn1.setVisibility(View.VISIBLE);
            commitStatus(PresenceType.Online);
        } else if (id == R.id.busy_rl) {
            selBtn2.setVisibility(View.VISIBLE);
            selBtn1.setVisibility(View.GONE);
            commitStatus(PresenceType.Busy);
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 异步提交用户状态.
     */
    public void commitStatus(PresenceType type) {
        // Each tap starts its own task on the shared pool rather than the default serial executor.
        new UpdUserStateTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, type);
    }

    class UpdUserStateTask extends AsyncTask<PresenceType, Void, ReturnMessage> {
        PopupWindow pop;
        PresenceType type;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request. The progress popup is anchored to the
            // Online row and kept so onPostExecute can dismiss it.
            pop = PromptUtil.showProgressMsg(UserStatusActivity.this, online_RL, getString(R.string.msg_status_setting));
        }

        @Override
        protected ReturnMessage doInBackground(PresenceType... params) {
            // Saved in a field so onPostExecute can return the same value to the caller.
            type = params[0];
            return UCMessageClient.getInstance().setStatus(type);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // The popup is dismissed on both outcomes, before the result is inspected.
            if (pop != null && pop.isShowing()) {
                pop.dismiss();
            }
            if (result.isSuccessFul()) {
                Intent i = new Intent();
                // The caller receives the new presence under "status" together with RESULT_OK. On
                // failure no result is set and the screen remains open.
                i.putExtra("status", type);
                setResult(RESULT_OK, i);
                finish();
            } else {
                PromptUtil.showToastMessage(getString(R.string.msg_status_set_fail), false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the manager stops calling back into a
        // destroyed activity.
        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the lifecycle overrides below only wrap the superclass call with tracing hooks
        // and add no behaviour of their own.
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
