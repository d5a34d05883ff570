/*
 * Logs each broadcast it receives and, for the login action, logs one more line; it does nothing
 * else.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.base.log.LogUtil;

/**
 * @Description: 用户登录广播接收器
 */
public class UserLoginReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		LogUtil.i("UserLoginReceiver", "onReceive->login broadcast received");
		String action = intent.getAction();
		if ("com.sellelor.uc.action.login".equals(action))
		{
			LogUtil.d("UserLoginReceiver", "login->start mq connect task");
		}
	}
}
