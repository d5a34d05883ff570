/*
 * Reports a connection state to at most one registered listener whenever its broadcast arrives.
 * Without network the state is forced to 0; otherwise it is read from UCACClient. With no listener
 * set, the broadcast is only logged.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.mq.UCACClient;

/**
 * @Description: 连接状态变化广播接收器
 */
public class ConnectionStateChangedReceiver extends BroadcastReceiver
{
	private static final String TAG = ConnectionStateChangedReceiver.class.getSimpleName();
	/**
	 * Holds a single listener; each setOnStateChangeListener call replaces the previous one.
	 */
	private OnConnectionStateChangeListener listener;

	public ConnectionStateChangedReceiver()
	{
		super();
	}
	
	public void setOnStateChangeListener(OnConnectionStateChangeListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogUtil.d(TAG, "onReceive-> action = %s", intent.getAction());
		
		int connectionState;
		if (!NetworkUtil.isNetworkAvailable(context)) {
			// 无网络时视为无通道
			connectionState = 0;
		} else {
			connectionState = UCACClient.getChannelState();
		}
		
		if(listener != null) {
			listener.onStateChange(connectionState);
		}
	}
	
	public interface OnConnectionStateChangeListener
	{
		void onStateChange(int state);
	}
}
