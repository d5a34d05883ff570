/*
 * Shows the signed-in user's profile hub: avatar, presence status, an upgrade dot, and links to
 * settings, meeting settings, feedback and task features. onCreate binds the views and hides links
 * the user's config does not allow. It also registers an upgrade broadcast receiver and a status
 * listener, and onDestroy removes both. The status comes from the status manager's cache, or else
 * from a subscription whose callback fills the label. onResume reloads the contact card on a
 * thread pool to show the avatar, and a status picked in the status screen updates the label and
 * the cache and is sent as a no-disturb request.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public class MeActivity extends BaseActivity implements View.OnClickListener, UserStatusManager.OnUserStatusChangeListener {
	private static final String TAG = "MeActivity";
	public NBSTraceUnit _nbs_trace;
	private CircleImageView mAvatarIV;
	private ImageView mBackup;
	private TextView mTitle;
	private TextView statusTV;
	private RelativeLayout statusLayout;
	private RelativeLayout avatarLayout;
	private RelativeLayout settingLayout;
	private RelativeLayout confSettingLayout;
	private RelativeLayout feedBackLayout;
	private RelativeLayout tudouSettingLayout;
	private RelativeLayout achieveLayout;
	private BroadcastReceiver receiver;
	private  ImageView  ivNewVersion ;
	/**
	 * Set in initView from the application; used to match status callbacks, load the card and key
	 * the cached status.
	 */
	private int userId;
	/**
	 * Last status shown; while null, tapping the status row subscribes again instead of opening
	 * the picker.
	 */
	private PresenceType status;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_me_info);
		initView();
		initListener();
		registerReceiver();
		// Registered here and removed in onDestroy, so callbacks arrive for the whole life of the
		// activity, including while it is stopped.
		UserStatusManager.getInstance().registerUserStatusChangedListener(this);
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		mAvatarIV = (CircleImageView) findViewById(R.id.avatar_iv);
		mBackup = (ImageView) findViewById(R.id.common_back_btn);
		mTitle = (TextView) findViewById(R.id.common_title_tv);
		statusTV = (TextView) findViewById(R.id.setting_me_status);
		avatarLayout = (RelativeLayout) findViewById(R.id.avatar_layout);
		mAvatarIV.setOnClickListener(this);
		settingLayout = (RelativeLayout) findViewById(R.id.setting_layout);
		tudouSettingLayout = (RelativeLayout) findViewById(R.id.tudou_setting_layout);
		confSettingLayout = (RelativeLayout) findViewById(R.id.conf_setting_layout);
		achieveLayout = (RelativeLayout) findViewById(R.id.todo_achieve_layout);
		feedBackLayout = (RelativeLayout) findViewById(R.id.feedBack_layout);
		statusLayout = (RelativeLayout) findViewById(R.id.status_layout);
		// The status row and its divider line are hidden together when the status manager says
		// status is not shown.
		if (!UserStatusManager.getInstance().isShow()){
			statusLayout.setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
		}
		ivNewVersion = (ImageView) findViewById(R.id.new_version_prompt_iv);
		mBackup.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.me);
		userId = MyApplication.getInstance().getAppUserId();
		// This local shadows the field; the field is filled only through setStatus.
		PresenceType status = UserStatusManager.getInstance().getCachedStatus(userId);

		// A cached status shows at once; otherwise a subscription is sent and the label keeps its
		// layout text until onReceive delivers a status.
		if (status != null)
			setStatus(status);
		else
			UserStatusManager.getInstance().subscribeUserStatus(new int[] { userId });
		
		
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Without user info or a config, every link stays visible.
        if(user != null && user.config != null)
        {
            if(!user.config.canUseTudou())
            {
                achieveLayout.setVisibility(View.GONE);
                tudouSettingLayout.setVisibility(View.GONE);
            }
            if(!user.config.canUseCloudMeeting())
            {
                confSettingLayout.setVisibility(View.GONE);
            }
        }
        
        // 显示是否有升级
        showNewVersionDot();
	}

	private void initListener() {
		mAvatarIV.setOnClickListener(this);
		mBackup.setOnClickListener(this);
		avatarLayout.setOnClickListener(this);
		settingLayout.setOnClickListener(this);
		statusLayout.setOnClickListener(this);
		feedBackLayout.setOnClickListener(this);
		achieveLayout.setOnClickListener(this);
		tudouSettingLayout.setOnClickListener(this);
		confSettingLayout.setOnClickListener(this);
	}
	
	/**
	 * The receiver reacts only to the upgrade action and re-evaluates the dot; onDestroy
	 * unregisters it.
	 */
	private void registerReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The constant goes first so a null action compares false instead of throwing.
                if("com.sellelor.uc.action.upgrade".equals(intent.getAction()))
                {
                    showNewVersionDot();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.upgrade"); // 升级
        BroadcastUtil.registerReceiver(receiver, filter);
    }

	@Override
	public void onReceive(boolean isPush, List<UserStatusManager.UserStatus> cacheStatusList) {
		if (cacheStatusList == null || cacheStatusList.isEmpty())
			return;

		// only the first entry is considered
		UserStatusManager.UserStatus userStatus = cacheStatusList.get(0);
		// The label updates only when that entry's userID equals this user's id; statuses pushed
		// for other users do nothing here.
		if (userStatus.userID == userId) {
			PresenceType status = userStatus.status;
			setStatus(status);
		}
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		// Runs on every resume, so the avatar is reloaded each time the screen comes back into
		// view.
		new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Integer[0]);
		NBSAppInstrumentation.activityResumeEndIns();
	}

	/**
	 * Fetches this user's contact card off the main thread. onPostExecute shows the avatar, or,
	 * when the call succeeds with no body, shows a failure prompt that closes the activity once
	 * dismissed.
	 */
	class DataLoadTask extends AsyncTask<Integer, Integer, ReturnMessage> {
		@Override
		protected ReturnMessage doInBackground(Integer... params) {
			return ContacterMgr.getInstance().getContacterCard(userId);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(ReturnMessage result) {
			// A result that is not successful is ignored, and the avatar keeps whatever it showed
			// before.
			if (result.isSuccessFul()) {
				Contacter obj = (Contacter) result.body;
				if (obj != null)
					showContacter(obj);
				else {
					PromptUtil.showProgressResult(MeActivity.this,
							getString(R.string.common_get_contact_card_failure), -1, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
				}
			}
			super.onPostExecute(result);
		}
	}

	private void showContacter(Contacter contacter) {
		AvatarUtil.setContacterAvatar(mAvatarIV, null, contacter.avatarUrl);
	}

	/**
	 * 设置用户的状态
	 * 
	 * @param status
	 */
	private void setStatus(PresenceType status) {
		// Keeps the status so a tap on the status row can pass it to the picker.
		this.status = status;
		statusTV.setText(AvatarUtil.getStatusStr(this, status));
		// The icon goes to the left of the text; the status manager picks the drawable for each
		// status.
		statusTV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(UserStatusManager.getResourceId(status)), null,
				null, null);
	}

	private void showNewVersionDot() {
    	// The dot shows only when needUpgrade reports an upgrade for the stored version info;
    	// otherwise it is hidden, also after a later broadcast.
    	if (SystemInit.needUpgrade(Constants.vInfo, false))
        {
    		ivNewVersion.setVisibility(View.VISIBLE);
        }
        else
        {
        	ivNewVersion.setVisibility(View.GONE);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver and the listener registration in onCreate.
		BroadcastUtil.unregisterReceiver(receiver);
		UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int vid = v.getId();
		if (vid == R.id.avatar_layout || vid == R.id.avatar_iv) {
			Intent userinfoIntent = new Intent(this, ContacterCardActivity.class);
			userinfoIntent.putExtra("extra_contacter_id", userId);
			// SINGLE_TOP reuses the card screen if it is already on top instead of stacking a
			// second copy.
			userinfoIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(userinfoIntent);
		} else if (vid == R.id.setting_layout) {
			Intent settingIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingIntent);
		} else if (vid == R.id.conf_setting_layout) {
			Intent confSettingIntent = new Intent(this, ConfSettingActivity.class);
			startActivity(confSettingIntent);
		} else if (vid == R.id.tudou_setting_layout) {
			TaskAPI.getInstance().showSettings(this);
		} else if (vid == R.id.todo_achieve_layout) {
			// The achievement view takes its user id from the task SDK's cache, not from userId.
			TaskAPI.getInstance().showAchieve(this, CacheManager.instance().getUserId());
		} else if (vid == R.id.feedBack_layout) {
			Intent feedBackIntent = new Intent(this, FeedBackActivity.class);
			startActivity(feedBackIntent);
		} else if (vid == R.id.status_layout) {
			if (status != null) {
				Intent intent = new Intent(this, UserStatusActivity.class);
				intent.putExtra("extra_data", status);
				// Request code 1 matches the only handled case in onActivityResult.
				startActivityForResult(intent, 1);
			} else {
				UserStatusManager.getInstance().subscribeUserStatus(new int[] { userId });
			}
		} else if (vid == R.id.common_back_btn) {
			finish();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// The chosen status arrives under "status"; it is shown, cached under this user's
				// id so later getCachedStatus calls find it, and then sent as a no-disturb
				// request.
				PresenceType status = (PresenceType) data.getSerializableExtra("status");
				setStatus(status);
				UserStatusManager.getInstance().addCachedStatus(userId, status);
				// 发送免打扰请求
				UserStatusManager.getInstance().setNoDisturb(status);
			}
			break;
		default:
			break;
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
