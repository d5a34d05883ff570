/*
 * Watches outgoing calls for dials to the user's conference access number. Any non-null outgoing
 * number cancels a pending dial check timer. When the number starts with the access number, a task
 * runs 13 seconds later: if network, APN or phone checks fail it clears the saved conference
 * password, and in every case it removes the cached access conference.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.EnterConferenceUtil;

public class EnterConferenceReceiver extends BroadcastReceiver {
	private String TAG = EnterConferenceReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "onReceive->intent.action = " + intent.getAction());
		if(Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())){
			// getResultData gives the number as left by earlier receivers of the ordered
			// broadcast; null means no call will be placed, so nothing is done.
			String outNumber = getResultData();
			if(outNumber != null){
				// 判断在拨打会议号前是否已启动检测运营商的定时器, 有则取消
				if(EnterConferenceUtil.dialNumRunnable !=null){
					TimerUtil.cancelTask(EnterConferenceUtil.dialNumRunnable);
				}
				String accessNumber = MyApplication.getInstance().getUserInfo().accessNumber;
				LogUtil.i(TAG, "accessNum==" + accessNumber + "    outNum==" + outNumber);
				// A prefix match, so the access number followed by extra digits still counts; a
				// null access number skips scheduling.
				if(accessNumber != null && outNumber.startsWith(accessNumber)) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							Log.d(TAG, "skiptime==" + System.currentTimeMillis());
							Conference conf = (Conference) MyApplication.getInstance().pullFromCache("global_access_conference");

							// All four checks must pass to keep the saved password; a checkApn
							// result of 4 counts as a failure.
							if (NetworkUtil.isNetworkAvailable(context) && !NetworkUtil.is2GNet(context) && DeviceUtil.checkApn(context) != 4 && DeviceUtil.isPhoneUse()) {
								// 正确拨号, 判断当前网络是否3G或者WiFi,且在手机正常使用中
								if (conf == null) {
									LogUtil.w(TAG, "onRecieve->access conf is null");
								}
							} else {
								// 拨号失败时清空保存在首选项里的会议密码
								PreferenceMgr.getUserInstance().setStringConfigValue("enterPwd", "");
							}

							// 删除保存在内存中使用的数据
							MyApplication.getInstance().removeFromCache("global_access_conference");
						}
					};

					// Runs the check after 13 * 1000 = 13000 ms.
					TimerUtil.execute(runnable, 13 * 1000);
				}
			}

		}
	}
}
