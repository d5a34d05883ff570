/*
 * Handles joining a conference by phone. enterConference picks the password for the current user,
 * checks whether the phone is already busy, and then either reports a conflict or dials. Dialing
 * saves the password and the dial time to user preferences, builds a tel: URI holding the access
 * number, pauses and password, and starts a call activity, with handling that differs by device
 * model. The password saved under enterPwd is what a later entry compares against to decide
 * whether a different conference is already running. Delayed runnables scheduled through TimerUtil
 * show follow-up hints.
 */
package com.sellelor.uc.biz.conf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.widget.CommonAlertFrom;
import com.sellelor.uc.biz.settings.UserInfo;

/** 
 * @ClassName: EnterConferenceUtil 
 * @Description: 进入会议的工具类
 */
public class EnterConferenceUtil {

	/** 
	 * @Fields TAG :日志TAG
	 */ 
	private static String TAG = EnterConferenceUtil.class.getSimpleName();

	public static Runnable dialNumRunnable;
	

	/**
	 * 拔打接入号
	 * 
	 * @param accessNumber
	 * @param pwd
	 * @param conf
	 */
	public static void dailAccessNum(final Context mcontext,
			String accessNumber, String pwd, final Conference conf) {
		// The password is saved before dialing, so a later enterConference made while the phone is
		// busy can tell whether it is the same conference.
		PreferenceMgr.getUserInstance().setStringConfigValue("enterPwd", pwd);
		LogUtil.d(TAG, "passcode saved");
		PreferenceMgr.getUserInstance().setLongConfigValue("lastDialTime", System.currentTimeMillis());
		String pstnUri = getPSTNUri(mcontext,accessNumber, pwd);
		//不同的手机厂家的进入会议不同需做不同处理
		String mobileModel = android.os.Build.MODEL.toLowerCase();
		LogUtil.i(TAG, "mobileModel="+mobileModel);
		Intent myIntentDial;
		// One model gets a toast and the DIAL action, which only fills in the dialer for the user
		// to confirm, instead of placing the call directly.
		if(mobileModel.equals("coolpad8809")){
			PromptUtil.showToastMessage(mcontext.getString(R.string.coolpadenternote), mcontext, false);
			// # is escaped as %23 because Uri.parse would otherwise treat it and what follows as a
			// URI fragment, not as part of the number.
			myIntentDial = new Intent("android.intent.action.DIAL", Uri.parse(pstnUri.replace("#", "%23")));
			myIntentDial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mcontext.startActivity(myIntentDial);
		}else if(mobileModel.equals("x909")){
			// For this model, a delayed check is scheduled before the call is started.
			cutDownReceiveBroadCast(mcontext, conf);
			myIntentDial = new Intent();
			myIntentDial.setAction("android.intent.action.CALL");
			myIntentDial.setData(Uri.parse(pstnUri.replace("#", "%23")));
			mcontext.startActivity(myIntentDial);
		}else{
			myIntentDial = new Intent();
			// ACTION_CALL places the call at once and needs the call-phone permission on Android.
			myIntentDial.setAction("android.intent.action.CALL");
			myIntentDial.setData(Uri.parse(pstnUri.replace("#", "%23")));
			Uri uri = myIntentDial.getData();
			String.valueOf(uri);
			mcontext.startActivity(myIntentDial);
		}
	}

	/**
	 *
	 * @Description: 判断是自己在打电话还是有别人在打
	 * 
	 * @param mcontext
	 * @param conf
	 */
	private static void cutDownReceiveBroadCast(final Context mcontext,
			final Conference conf) {
		// The check runs 10 * 1000 ms later. It tests, in order, for an available network, a
		// non-2G connection, an APN result other than 4 and the phone being in use.
		TimerUtil.execute(new Runnable() {

			@Override
			public void run() {
				if (NetworkUtil.isNetworkAvailable(mcontext)
						&& !NetworkUtil.is2GNet(mcontext) 
						&& DeviceUtil.checkApn(mcontext) != 4
						&& DeviceUtil.isPhoneUse())
					{
				}
			}
		}, 10 * 1000);
	}

	/**
	 * 返回值 ：tel:接入号,,,密码# 密码
	 * @param accessNumber
	 * @param pwd
	 * @return
	 */
	private static String getPSTNUri(Context mcontext,String accessNumber, String pwd) {
		// A null or empty access number is replaced by a fixed default.
		if (accessNumber == null || accessNumber.equals("")) {
			accessNumber = "01000000000";
		}
		// pwd must not be null. Passwords longer than 12 are split into groups of 6, 6 and the
		// rest, so 12345678901234 becomes 123456,789012,34. Passwords of 7 to 12 are split after
		// the sixth digit only on certain models or networks; up to 6 stay whole.
		if (pwd.length() > 6) {
			if (pwd.length() > 12) {
				pwd = pwd.substring(0, 6) + "," + pwd.substring(6, 12) + ","
						+ pwd.substring(12);
			} else if (android.os.Build.MODEL.toLowerCase().startsWith("mi")&&DeviceUtil.isChinaTelecomNet(mcontext)) {
				pwd = pwd.substring(0, 6) + "," + pwd.substring(6);
			}else if (android.os.Build.MODEL.toLowerCase().startsWith("nx403a")) {
				pwd = pwd.substring(0, 6) + "," + pwd.substring(6);
			}
		}
		// A comma is a dial pause. One model puts a P before the password instead of three encoded
		// commas. Example: access 123 and password 123456 give tel:123%2C%2C%2C123456#.
		if (android.os.Build.MODEL.toLowerCase().equals("coolpad8809")) {
			accessNumber += "P" + pwd + "#";
		} else {
			accessNumber = accessNumber
					+ Uri.encode(",") + Uri.encode(",") + Uri.encode(",")
					+ pwd + "#";
		}
		LogUtil.i(TAG, "accessNumber built");
		return "tel:" + accessNumber;
	}


	/**
	 * 进入会议
	 * @param mcontext 
	 * @param conference
	 * @param activityName
	 * @param accessNumber
	 */
	public static void enterConference(final Context mcontext,final Conference conference, String activityName,String accessNumber){
		String billingCode = null;
		UserInfo user =  MyApplication.getInstance().getUserInfo();
		String confId = conference.hosterName;
		String pwd ;
		// The conference owner joins with the host password; everyone else uses the conference
		// password.
		if(conference.isOwenConf(user.userID)){
			pwd = conference.hosterPwd;
		}
		else {
			pwd = conference.confPwd;
		}
		String enterPwd = PreferenceMgr.getUserInstance().getStringConfigValue("enterPwd");
		String accessNum = accessNumber;
		PreferenceMgr.getUserInstance().setStringConfigValue("confHostName",confId);
		
		LogUtil.d(TAG," phone calling");
		/**
		 * 已经参加某一场会议，密码相同可以进。密码不同提示“已在某一场会议中”
		 */
		if(DeviceUtil.isPhoneUse()){//手机占用提示
			if(NetworkUtil.isNetworkAvailable(mcontext))//有电话占用处理，电话占用只是要注意密码
			{
				LogUtil.d(TAG, "phoneUserAndNetAvailable");
				if(!pwd.equals(enterPwd) && !"".equals(enterPwd))
				{
					LogUtil.d(TAG,"-->notSameMeet","有一场会议正在进行，请先退出再开始本场会议！");
					showNoteDialog(mcontext, mcontext.getResources().getString(R.string.hasmeetingnote), true);
				}else{
					user.accessNumber = accessNum;
					PreferenceMgr.getUserInstance().setStringConfigValue("enterPwd",pwd);
				}
			}else {
				showCannotEnterDialog(mcontext);
			}
		}else{//手机网络处理
			// The 3-second check runs only when the caller passes an activity name.
			if(activityName!=null){
				startCutDownRefused(mcontext, activityName);//启动3秒倒数计时拔打电话
			}
			user.accessNumber = accessNum;
			PreferenceMgr.getUserInstance().setStringConfigValue("enterBillingCode",billingCode);
			LogUtil.i(TAG, "accessNumber="+accessNum);
			// The clicked conference goes into the application cache under
			// global_access_conference before dialing starts.
			MyApplication.getInstance().pushToCache("global_access_conference", conference);//将点击的这个会议放入全局缓存
			dailAccessNum(mcontext,accessNumber, pwd, conference);
		}
	}
	

	/**
	 * 3秒后未拔打电话，给个提示
	 */
	public static void startCutDownRefused(final Context mcontext, final String activityName) {
		 // The runnable is kept in the static dialNumRunnable, so each call replaces the previous
		 // reference.
		 dialNumRunnable = new Runnable() {
			@Override
			public void run() {
				// After 3000 ms, a toast is shown only if the given activity is still the top one,
				// meaning nothing has covered it since the dial attempt.
				boolean isTop = DeviceUtil.isOnTopActivity(mcontext, activityName);
				LogUtil.d(TAG, "startCutDownRefused->isHomeActivity %s = %b", activityName, isTop);
				if (isTop) {
					PromptUtil.showToastMessage(mcontext.getString(R.string.nodailpermissionnote), mcontext, true);
				}
			}
		};
		TimerUtil.execute(dialNumRunnable, 3000);
	}
	
	/**
	 * 手机有通电话，不能进入会议
	 */
	private static void showCannotEnterDialog(Context mcontext) {
			CommonAlertFrom commonAlertFrom = new CommonAlertFrom(null, mcontext.getString(R.string.phoneusenonet), null, null,false) {
				@Override
				public void onConfirmBtnClick() {
					LogUtil.i(TAG,"showCannotEnterDialog->confirm btn clicked");
				}
			};
			IntentUtil.showCommonDialog(mcontext, commonAlertFrom);
	}
	
	/**
	 * 进入无权限的会议
	 */
	private static void showNoPermissionDialog(Context mcontext) {
		CommonAlertFrom commonAlertFrom = new CommonAlertFrom(null, mcontext.getString(R.string.no_host_competence), null, null, true) {
			@Override
			public void onConfirmBtnClick() {
				LogUtil.d(TAG,"enterMonitor->进入会议监控室");
				// The login screen is started from the application context, so
				// FLAG_ACTIVITY_NEW_TASK is needed; Android requires this flag when starting an
				// activity from a non-activity context.
				Intent homeIntent = new Intent(MyApplication.getInstance(), LoginActivity.class);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyApplication.getInstance().startActivity(homeIntent);	
			}
		};
		IntentUtil.showCommonDialog(mcontext, commonAlertFrom);
	}
	
	/**
	 * 未知异常发生提示
	 * @param messageNote
	*/
	private static void showNoteDialog(Context _mcontext,String messageNote,final boolean enterMonitor) {
		CommonAlertFrom commonAlertFrom = new CommonAlertFrom(null, messageNote, null, null, false) {
			private static final long serialVersionUID = 1197317214967680538L;

			@Override
			public void onConfirmBtnClick() {
				// Confirming only logs; the dialog just informs the user and changes no state.
				LogUtil.d(TAG,"enterMonitor->enter  meetroom");
			}
        };
        IntentUtil.showCommonDialog(_mcontext, commonAlertFrom);
	}
}
