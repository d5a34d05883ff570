/*
 * Runs on each heartbeat alarm. On API 19 and above it re-arms the next heartbeat first, so the
 * chain continues even when this round stops early for no network or no logged-in user. When the
 * channel state is 0 it restarts UCAC; otherwise it sends a heartbeat under a partial wake lock.
 * It also sends a date-changed broadcast when the day differs from the previous heartbeat's.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.service.NotifyService;

public class HeatBeatActionReceiver extends BroadcastReceiver
{
	private static final String TAG = "HeartBeatActionReceiver";
	/**
	 * Static, so the value survives between receiver instances within the process; it starts at 0.
	 */
	private static long lastHeartTimestamp = 0;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogUtil.i(TAG, "receive broadcast :" + intent.getAction() + "ucac state :" + UCACClient.getChannelState());
		
		if ("com.sellelor.uc.action.heartbeat".equals(intent.getAction()))
		{
			// ALARM TIME 适配API 19
            if (Build.VERSION.SDK_INT >= 19) {
                TimerUtil.startHeatbeatTask(context);
            }
            
			if(!NetworkUtil.isNetworkAvailable(context))
			{
				LogUtil.i(TAG, "onReceive->network unavailable, cancel this time task");
				return;
			}

			if (MyApplication.getInstance().getCurLoginUser() == null)
			{
				LogUtil.i(TAG, "current user is null");
				return;
			}

			// 无通道时重新启动UCAC连接
			if (UCACClient.getChannelState() == 0)
			{
				NotifyService.startUCAC(context);
			}
			else
			{
                PowerManager pm = (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HeartBeatActionReceiver");
                // The timed acquire releases the lock on its own after 5000 ms, keeping the CPU
                // awake while the heartbeat goes out.
                wakeLock.acquire(5000L);

				MessageDeliver.sendHeatMessage();
			}

			long currentTimeMillis = System.currentTimeMillis();
			if (!DateUtil.isSameDayOfMillis(lastHeartTimestamp, currentTimeMillis))
			{
				Intent i = new Intent("com.sellelor.uc.action.dateChanged");
				BroadcastUtil.sendBroadcast(i);
				LogUtil.i(TAG, "send date change broadcast, lastTime: %d, currentTime: %d", lastHeartTimestamp, currentTimeMillis);
			}

			// Updated only on rounds that pass the network and user checks, because the early
			// returns skip this line.
			lastHeartTimestamp = currentTimeMillis;
		}
	}
}
