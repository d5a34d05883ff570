/*
 * Wraps a QSRemoteControllerSDK core created by initSdk or initSdkEx. Until one of them runs, and
 * after unInitSdk, the other calls do nothing; uploadLocalLog returns 0 and unInitSdk returns
 * true. The instance subscribes to the default EventBus when constructed and again on each init.
 * It forwards leave, log-upload and box-ID join failure events to every registered listener on the
 * main thread. Both join methods copy the public JoinConferenceInfo into a JoinConferenceInfoImpl
 * before handing it to the core. unInitSdk releases the core, clears the listeners and
 * unsubscribes.
 */
package com.sellelor.sdk.control.sdk;

import android.app.Application;
import android.content.Context;

import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.util.LocaleUtils;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class QSRemoteControlSDKImpl implements IQSRemoteControlSDK {
    
    private QSRemoteControllerSDK mQSRemoteController;
    /**
     * Listeners in the order they were added; addListener rejects null and duplicates, so each
     * listener gets one call per event, in this order.
     */
    private ArrayList<QSRemoteControlListener> list = new ArrayList<QSRemoteControlListener>();
    
    public QSRemoteControlSDKImpl() {
		// Subscribing in the constructor lets events arrive before initSdk; registerEventBus
		// checks isRegistered, so the later calls in the init methods do not register twice.
		registerEventBus();
	}
    
    public boolean initSdk(Application context, String subFolderName, QSRemoteControlSDKConstants.Environment environment) {
        // A new core is created on every call, and the environment's name is passed through to it.
        mQSRemoteController = new QSRemoteControllerSDK();
        registerEventBus();
        return mQSRemoteController.initSdk(context, subFolderName, environment.getName(), "1.0.13");
        
    }
    
    public boolean initSdkEx(Application context, String fullPath, QSRemoteControlSDKConstants.Environment environment) {
        mQSRemoteController = new QSRemoteControllerSDK();
        registerEventBus();
        // Unlike initSdk, this passes a full path instead of a sub-folder name, and the
        // environment is not passed to the core.
        return mQSRemoteController.initSdkEx(context, fullPath, "1.0.13");
    }
    
    @Override
    public boolean unInitSdk() {
       boolean result;
       if (mQSRemoteController == null) {
            // With no core there is nothing to release, so uninitializing counts as a success.
            result = true;
        } else {
            result = mQSRemoteController.unInitSdk();
            // After this the instance stays unsubscribed until a later initSdk or initSdkEx
            // subscribes again.
            removeAll();
            mQSRemoteController = null;
            unRegisterEventBus();
        }
       return result;
    }
    
    public void setUserId(long userUMSID) {
        if (null != mQSRemoteController) {
            mQSRemoteController.setUserId(userUMSID);
        }
    }

	@Override
	public void addListener(QSRemoteControlListener mListener) {
		if (mListener != null && !list.contains(mListener)) {
			list.add(mListener);
		}
	}
	@Override
	public void removeListener(QSRemoteControlListener mListener) {
		if (mListener != null && list.contains(mListener)) {
			list.remove(mListener);
		}
	}
	@Override
	public void removeAll() {
		if(list != null){
			list.clear();
		}
	}
	
	@Override
	public int uploadLocalLog() {
		return mQSRemoteController == null ? 0 : mQSRemoteController.uploadLocalLog();
	}
	
	@Override
	public void setLanguage(Context context, QSRemoteControlSDKConstants.Language language) {
		if(mQSRemoteController != null){
			// Only ENGLISH selects the English locale; every other Language value gets the Chinese
			// locale.
			switch (language) {
			case ENGLISH:
				mQSRemoteController.setLanguage(context,LocaleUtils.LOCALE_ENGLISH);
				break;

			default:
				mQSRemoteController.setLanguage(context,LocaleUtils.LOCALE_CHINESE);
				break;
			}
		}
	}

	@Override
	public void joinConference(Context context,JoinConferenceInfo joinConferenceInfo) {
		if(mQSRemoteController != null){
			if(joinConferenceInfo != null){
				// Only name, pcode, mobile and country code are copied here; box ID and conference
				// ID are not passed on this path. A null info is forwarded to the core as null.
				JoinConferenceInfoImpl info = new JoinConferenceInfoImpl(joinConferenceInfo.getName(), joinConferenceInfo.getPcode(), joinConferenceInfo.getMobile());
				info.setCountryCode(joinConferenceInfo.getCountryCode());
				mQSRemoteController.joinConference(context, info);
			}else{
				mQSRemoteController.joinConference(context, null);
			}
		}
		
	}

	@Override
	public void joinConference(Context context) {
		if(mQSRemoteController != null){
			mQSRemoteController.joinConference(context);
		}
		
	}

	@Override
	public void setJoinConferenceParam(String from, String ucDomain) {
		if(mQSRemoteController != null){
			mQSRemoteController.setJoinConferenceParam(from, ucDomain);
		}
		
	}
	
	@Override
	public void joinConferenceWithBoxId(Context context,JoinConferenceInfo joinConferenceInfo) {
		if(mQSRemoteController != null){
			if(joinConferenceInfo != null){
				// Same copy as joinConference, plus the box ID and conference ID that the core
				// needs for a box-ID join.
				JoinConferenceInfoImpl info = new JoinConferenceInfoImpl(joinConferenceInfo.getName(), joinConferenceInfo.getPcode(), joinConferenceInfo.getMobile());
				info.setCountryCode(joinConferenceInfo.getCountryCode());
				info.setBoxId(joinConferenceInfo.getBoxId());
				info.setConferenceId(joinConferenceInfo.getConferenceId());
				
				mQSRemoteController.joinConferenceWithBoxId(context, info);
			}else{
				mQSRemoteController.joinConferenceWithBoxId(context, null);
			}
		}
		
	}

	private void registerEventBus() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	private void unRegisterEventBus() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
 	  
    /**
     * EventBus calls methods named onEventMainThread on the main thread and picks the handler by
     * the event's parameter type. Each handler below passes one value from its event to every
     * listener in list.
     */
    public void onEventMainThread(SDKCoreEvents.LeaveCallBackEvent mLeaveCallBackEvent){
		if(mLeaveCallBackEvent != null){
			QSRemoteControlListener mListener;
			for (Iterator iter = list.iterator(); iter.hasNext();) {  
				mListener = (QSRemoteControlListener)iter.next();  
				// Null entries are skipped, though addListener never adds one.
				if(mListener != null){
					mListener.onLeave(mLeaveCallBackEvent.getLeaveReason());
				}
		     }  
		}
	}
    public void onEventMainThread(SDKCoreEvents.UploadLocalLogCallBackEvent UploadLocalLogCallBackEvent){
 		if(UploadLocalLogCallBackEvent != null){
 			QSRemoteControlListener mListener;
 			for (Iterator iter = list.iterator(); iter.hasNext();) {  
 				mListener = (QSRemoteControlListener)iter.next();  
 				if(mListener != null){
 					mListener.onUploadLocalLog(UploadLocalLogCallBackEvent.getState());
 				}
 		     }  
 		}
 	}
    
    public void onEventMainThread(SDKCoreEvents.JoinConferenceWithBoxIdFailedBackEvent joinConferenceWithBoxIdFailedBackEvent){
 		if(joinConferenceWithBoxIdFailedBackEvent != null){
 			QSRemoteControlListener mListener;
 			for (Iterator iter = list.iterator(); iter.hasNext();) {  
 				mListener = (QSRemoteControlListener)iter.next();  
 				if(mListener != null){
 					mListener.onJoinConferenceWithBoxIdFailed(joinConferenceWithBoxIdFailedBackEvent.getFailedReason());
 				}
 		     }  
 		}
 	}
}
