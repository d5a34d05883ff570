/*
 * Re-fetches the server settings map and the login misc data on an AsyncTask background thread,
 * the same two calls LoginInitTask makes during login.
 */
package com.sellelor.uc.biz.settings;

import android.os.AsyncTask;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.rest.UCClient;

public class SyncSettingsTask extends AsyncTask<Void, Void, Void> 
{
	public static final String TAG= SyncSettingsTask.class.getSimpleName();
	@Override
	protected Void doInBackground(Void... params) 
	{
		LogUtil.i(TAG, "SyncSettingsTask executed.");
		AppFactory.getSettingsMgr().syncSettingInfo();
		UCClient.getInstance().getLoginMiscData();
		
		return null;
	}

}
