/*
 * Forwards phone events as app broadcasts. For the outgoing-call action it sends an outgoing
 * broadcast with the dialed number. For any other action it registers the call-state listener with
 * TelephonyManager and sends an incoming broadcast with the incoming-number extra. The listener
 * sends an accept broadcast when a call goes off hook with a non-empty number.
 */
package com.sellelor.uc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.StringUtil;

/**
 * @Description: 拨号去电及来电广播接收器
 */
public class PhoneStateReceiver extends BroadcastReceiver
{

	private String TAG = PhoneStateReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		LogUtil.d(TAG, "onReceive->action=%s", action);
		// Read for every action but only used for outgoing calls; the other path reads the
		// incoming-number extra instead.
		String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		LogUtil.d(TAG, "onReceive->phoneNumber=%s", phoneNumber);
		if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			// 去电通知
			BroadcastUtil.sendOutGoingPhoneBroadcast(phoneNumber);
		}
		else
		{
			// 来电通知
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			BroadcastUtil.sendIncomingPhoneBroadcast(phoneNumber);
		}

	}
	
	/**
	 * The listener is an instance field, so each receiver instance registers its own listener
	 * object.
	 */
	private PhoneStateListener listener = new PhoneStateListener()
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			LogUtil.d(TAG, "onCallStateChanged->state=%d,incomingNumber=%s", state, incomingNumber);
			switch (state)
			{
				// Only the off-hook state is acted on; other states are just logged.
				case TelephonyManager.CALL_STATE_OFFHOOK: // 代表接听
					
					if (!StringUtil.isEmpty(incomingNumber))
					{
						BroadcastUtil.sendAcceptPhoneBroadcast(incomingNumber);
					}
					break;
			}
		}
	};
}
