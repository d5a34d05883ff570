/*
 * Uploads local log files through QsLogUploaderManager from the external log root directory,
 * choosing the files by a device-specific prefix and the "log" suffix. With the one-argument form
 * this instance receives the completion: it reports the result to LoginInfoData and posts a
 * LocalUploadEvent. With the two-argument form the caller's listener receives the completion, so
 * neither of those steps runs.
 */
package com.sellelor.sdk.control.service;

import android.os.Build;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.ZalneTia.LogCatAdapter.CommonBase.CLogCatConfig;
import com.ZalneTia.LogUploader.IQsLogUploaderListener;
import com.ZalneTia.LogUploader.QsLogUploaderManager;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

public class UploadLocalLog implements IQsLogUploaderListener {

	private final static String TAG = UploadLocalLog.class.getSimpleName();
    private final static String PREFIX = "QSAndroidControl";
	private final static String SUFFIX = "log";
	private static UploadLocalLog mInstance = null;
	public static UploadLocalLog getInstance(){
        if(mInstance == null)
        {
            synchronized(UploadLocalLog.class)
            {
                if(mInstance == null) {
                	mInstance = new UploadLocalLog();
                }
            }
        }
        return mInstance;
    }
	
	public int uploadLocalLog(boolean isOnlyControlUpload){
		// Spaces are removed from the manufacturer but become underscores in the model; for
		// example, manufacturer "Ab Cd" and model "X 10" give "QSAndroidControl_abcd_x_10", and
		// isOnlyControlUpload adds "_O".
		String mPrefix = PREFIX +"_"+Build.MANUFACTURER.toLowerCase().replace(" ", "")+"_"+Build.MODEL.toLowerCase().replace(" ", "_");
		// Returns the upload manager's own return value without change.
		return QsLogUploaderManager.getInstance().uploadLog(CLogCatConfig.getExternalRootDir(), (isOnlyControlUpload?(mPrefix +"_O"):(mPrefix)), SUFFIX, UploadLocalLog.this);
	} 	

	public int uploadLocalLog(boolean isOnlyControlUpload,IQsLogUploaderListener listener){
		String mPrefix = PREFIX +"_"+Build.MANUFACTURER.toLowerCase().replace(" ", "")+"_"+Build.MODEL.toLowerCase().replace(" ", "_");
		return QsLogUploaderManager.getInstance().uploadLog(CLogCatConfig.getExternalRootDir(), (isOnlyControlUpload?(mPrefix +"_O"):(mPrefix)), SUFFIX, listener);
	} 
	
	@Override
	public void onLogUploadDone(int result, String desc) {
		// Called when an upload started by the one-argument uploadLocalLog finishes; the result
		// code goes to LoginInfoData before the event is posted.
		CLogCatAdapter.i(TAG,"control upload result:" + result +",desc:" + desc);
		LoginInfoData.getInstance().uploadLocalLog(result);
		EventBus.getDefault().post(new SDKCoreEvents.LocalUploadEvent());
	}
}
