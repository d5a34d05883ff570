/*
 * Fetches the remote server list over HTTP and starts the remote-controller model with it.
 * getInstance returns a lazily created shared instance. init registers an inner sink with the HTTP
 * layer, and requestRemoteServerList sends the request and marks a fetch as running. The sink's
 * onCbRemoteServerList reads the "ServerList" array and restarts the model with those addresses.
 * It then either schedules a retry after 5000 ms or posts a GetServerListEvent. Each fetch allows
 * up to three failed responses, and the third ends it with a false result.
 */
package com.sellelor.sdk.control.service;

import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.FenteFen.RemoteControllerModel.IRemoteControllerModel;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.util.SDKCoreEvents;
import com.sellelor.sdk.control.util.TimerUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.broadcast.IHttpsBroadcastListener;
import com.cydelix.tangnetwork.callbackBean.CbApplyNew;
import com.cydelix.tangnetwork.callbackBean.CbBoxAccountStatus;
import com.cydelix.tangnetwork.callbackBean.CbCancelReservConf;
import com.cydelix.tangnetwork.callbackBean.CbCheckUserInConference;
import com.cydelix.tangnetwork.callbackBean.CbConfLink;
import com.cydelix.tangnetwork.callbackBean.CbGetBoxVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetConfCallstring;
import com.cydelix.tangnetwork.callbackBean.CbGetConfInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetConfList;
import com.cydelix.tangnetwork.callbackBean.CbGetConfSummaryList;
import com.cydelix.tangnetwork.callbackBean.CbGetConferenceList;
import com.cydelix.tangnetwork.callbackBean.CbGetContactsList;
import com.cydelix.tangnetwork.callbackBean.CbGetEnterpriseContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetMobileVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetSearchContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetSiteConfig;
import com.cydelix.tangnetwork.callbackBean.CbGetSpaceList;
import com.cydelix.tangnetwork.callbackBean.CbGetStartArrange;
import com.cydelix.tangnetwork.callbackBean.CbGetUploadAddressBook;
import com.cydelix.tangnetwork.callbackBean.CbGetUserIcon;
import com.cydelix.tangnetwork.callbackBean.CbGetUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbLogin;
import com.cydelix.tangnetwork.callbackBean.CbLogout;
import com.cydelix.tangnetwork.callbackBean.CbMeetingInfo;
import com.cydelix.tangnetwork.callbackBean.CbModifyByPhone;
import com.cydelix.tangnetwork.callbackBean.CbModifyUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbMonitorServer;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbRemoteServerList;
import com.cydelix.tangnetwork.callbackBean.CbResetByEmail;
import com.cydelix.tangnetwork.callbackBean.CbResetByPhone;
import com.cydelix.tangnetwork.callbackBean.CbResetPassword;
import com.cydelix.tangnetwork.callbackBean.CbResetPasswordNew;
import com.cydelix.tangnetwork.callbackBean.CbResetRequestNew;
import com.cydelix.tangnetwork.callbackBean.CbSiteLogin;
import com.cydelix.tangnetwork.callbackBean.CbValidActiveCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyModifyPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyResetPhoneCode;
import com.cydelix.tangnetwork.httpwrapper.MainHttpBusiness;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetServerList {
	
    private static final String TAG = GetServerList.class.getSimpleName();
    
    /**
     * Key of the JSON array of server address strings in the response data.
     */
    private final String SERVER_LIST_JSON_KEY = "ServerList";
	
	/**
	 * Created on first use in getInstance under a class lock; the constructor is public, so only
	 * getInstance guarantees a single shared instance.
	 */
	private static GetServerList mInstance    = null;
	
	/**
	 * Counts consecutive failed responses. It goes back to 0 after a success or the third failure.
	 */
	private int mGetServerListFailTime; 
	/**
	 * True from a request until a success or the third failure, including while retries are
	 * pending; while it is true, requestRemoteServerList returns at once, so callers share one
	 * fetch.
	 */
	private boolean isGetting;
	public boolean isGetting() {
		return isGetting;
	}

	/**
	 * Whether the sink is registered; it guards init and unInit so the sink is added and removed
	 * only once.
	 */
	private boolean mIsStart; 
	
	private CMonitorServerSink mMonitorSink;

	public GetServerList(){
		mGetServerListFailTime = 0;
		isGetting = false;
		mMonitorSink = null;
	}

	public static GetServerList getInstance(){
        if(mInstance == null)
        {
            synchronized(GetServerList.class)
            {
                if(mInstance == null) {
                	mInstance = new GetServerList();
                }
            }
        }
        return mInstance;
    }
	
	public boolean init()
    {
    	boolean result = false;
    	// A second init while started returns false and adds no second sink.
    	if(mIsStart == false)
    	{
    		mMonitorSink = new CMonitorServerSink();
    		if (null == mMonitorSink)
    		{
    			CLogCatAdapter.e(TAG, "Init: Creating Monitor Server sink is null ");
    		}
    		else
    		{
    			mMonitorSink.addSink();
    			mIsStart = true;
    			result = true;
    		}
    	}
    	return result;
    }
    
    public boolean unInit()
    {
    	// Always returns true; isGetting and the failure count are left as they are.
    	if(mIsStart)
    	{
    		mMonitorSink.removeSink();
    		mIsStart = false;
    	}
    	
    	return true; 
    }
    
    public void requestRemoteServerList()
    {
    	CLogCatAdapter.v(TAG, "requestRemoteServerList: " + isGetting);
    	// The result is delivered later through onCbRemoteServerList, not returned here.
    	if (isGetting) 
    	{
    		return;
    	}
    	
    	getRemoteServerList();
    	isGetting = true;
    }
    
    private void getRemoteServerList() 
    {
    	MainHttpBusiness.getInstance().getHttp().getRemoteServerList();
    }
    
    // 重新获取时使用的Runnable
    final Runnable reGetServerList = new Runnable()
    {
        // Sends the request again without touching isGetting, which stays true across retries; it
        // is scheduled with a 5000 ms delay, and a pending run is cancelled on the third failure.
        public void run() 
        {
        	CLogCatAdapter.e(TAG, "reGetServerList: ");
        	getRemoteServerList();
        }
    };
    
    /**
     * Listens for HTTP results on behalf of the outer instance, whose failure count and isGetting
     * it updates; every callback except onCbRemoteServerList is empty.
     */
    @NBSInstrumented
    protected class CMonitorServerSink implements IHttpsBroadcastListener
    {    	
    	public void addSink()
        {
        	MainHttpBusiness.getInstance().addSink(this);
        }
        
        public void removeSink()
        {
        	MainHttpBusiness.getInstance().removeSink(this);
        }
    	
		@Override
		public void onCbGetSiteConfig(CbGetSiteConfig param) {
			
		}

		@Override
		public void onCbLogin(CbLogin cbdata) {
			
		}

		@Override
		public void onCbSiteLogin(CbSiteLogin param) {
			
		}

		@Override
		public void onCbGetConfList(CbGetConfList param) {
			
		}

		@Override
		public void onCbGetConfInviteeInfo(CbGetConfInviteeInfo param) {
			
		}

		@Override
		public void onCbGetConfSummaryList(CbGetConfSummaryList param) {
			
		}

		@Override
		public void onCbGetSpaceList(CbGetSpaceList param) {
			
		}

		@Override
		public void onCbGetConfCallstring(CbGetConfCallstring param) {
			
		}

		@Override
		public void onCbVerifyCode(CbVerifyCode param) {
			
		}

		@Override
		public void onCbGetEnterpriseContacts(CbGetEnterpriseContacts param) {
			
		}

		@Override
		public void onCbMonitorServer(CbMonitorServer param) {
			
		}

		@Override
		public void onCbGetContactsList(CbGetContactsList param) {
			
		}

		@Override
		public void onCbGetUploadAddressBook(CbGetUploadAddressBook param) {
			
		}

		@Override
		public void onCbGetSearchContacts(CbGetSearchContacts param) {
			
		}

		@Override
		public void onCbGetMobileVersion(CbGetMobileVersion param) {
			
		}

		@Override
		public void onCbGetBoxVersion(CbGetBoxVersion param) {
			
		}

		@Override
		public void onCbModifyUserInfo(CbModifyUserInfo param) {
			
		}

		@Override
		public void onCbConfLink(CbConfLink param) {
			
		}

		@Override
		public void onCbMeetingInfo(CbMeetingInfo param) {
			
		}

		@Override
		public void onCbGetStartArrange(CbGetStartArrange param) {
			
		}

		@Override
		public void onCbPhoneCode(CbPhoneCode param) {
			
		}

		@Override
		public void onCbPhoneCodeNew(CbPhoneCodeNew param) {
			
		}

		@Override
		public void onCbResetPassword(CbResetPassword param) {
			
		}

		@Override
		public void onCbResetPasswordNew(CbResetPasswordNew param) {
			
		}

		@Override
		public void onCbResetByPhone(CbResetByPhone param) {
			
		}

		@Override
		public void onCbResetByEmail(CbResetByEmail param) {
			
		}

		@Override
		public void onCbModifyByPhone(CbModifyByPhone param) {
			
		}

		@Override
		public void onCbVerifyPhoneCode(CbVerifyPhoneCode param) {
			
		}

		@Override
		public void onCbVerifyPhoneCodeNew(CbVerifyPhoneCodeNew param) {
			
		}

		@Override
		public void onCbVerifyModifyPhoneCode(CbVerifyModifyPhoneCode param) {
			
		}

		@Override
		public void onCbVerifyResetPhoneCode(CbVerifyResetPhoneCode param) {
			
		}

		@Override
		public void onCbGetConferenceList(CbGetConferenceList param) {
			
		}

		@Override
		public void onCbLogout(CbLogout param) {
			
		}

		@Override
		public void onCbCancelReservConf(CbCancelReservConf param) {
			
		}

		@Override
		public void onCbGetInviteeInfo(CbGetInviteeInfo param) {
			
		}

		@Override
		public void onCbBoxAccountStatus(CbBoxAccountStatus param) {
			
		}

		@Override
		public void onCbCheckUserInConference(CbCheckUserInConference param) {
			
		}

		@Override
		public void onCbValidActiveCodeNew(CbValidActiveCodeNew param) {
			
		}

		@Override
		public void onCbGetUserIcon(CbGetUserIcon param) {
			
		}

		@Override
		public void onCbApplyNew(CbApplyNew param) {
			
		}

		@Override
		public void onCbGetUserInfo(CbGetUserInfo param) {
			
		}

		@Override
		public void onCbResetRequestNew(CbResetRequestNew param) {
			
		}

		@Override
		public void onCbRemoteServerList(CbRemoteServerList param) {
			 String returnData = param.getData();
			 boolean isStartModel =false;
			 CLogCatAdapter.v(TAG, "CbRemoteServerList: " + returnData);
			 // The data is parsed only when it is present and the response reports success.
			 if (null != returnData && param.isSuccess() == true)
			 {
				 try 
				 {
					 // Malformed text or a missing "ServerList" key throws a JSONException, which
					 // is caught below, so isStartModel stays false.
					 JSONArray serverArray = NBSJSONObjectInstrumentation.init(returnData).getJSONArray(SERVER_LIST_JSON_KEY);
					 CLogCatAdapter.v(TAG, "The server list is: "+serverArray.length());
					 if (null != serverArray && serverArray.length() > 0) 
					 {
						ArrayList<String> list = new ArrayList<String>();
					 	for (int i = 0; i < serverArray.length(); i++)
					 	{
					 		// getString returns each entry as text; for example, a two-entry array
					 		// gives a list of two addresses in the same order.
					 		list.add(serverArray.getString(i));
					 	}
						if (null != list && list.size() > 0) 
					 	{
							IRemoteControllerModel model = null;
							model = CModelCreator.getRCModel();
							if (null != model)
							{
								// A running model is stopped first, so the model is started only
								// from the new list.
								if(model.isStarted()){
									model.stopModel();
								}
					    		model.startModel(list);
					    	}
							// Set once the list is non-empty, whether or not getRCModel returned a
							// model.
							isStartModel = true;
						}
				 	}
				 } 
				 catch (JSONException e)
				 {
					 CLogCatAdapter.e(TAG, "onCbMonitorServer: " + e.toString());
					 e.printStackTrace();
				 }
			 }	
			 
			 // Only the success flag decides the path: a successful response with no data, an
			 // empty array or bad JSON takes the success branch, posts false and is not retried.
			 if (!param.isSuccess()) 
			 {
				 mGetServerListFailTime++;
				 CLogCatAdapter.e(TAG, "mGetServerListFailTime= " + mGetServerListFailTime);
				 // For example, failures one and two each schedule a retry after 5000 ms; the
				 // third resets the counter and isGetting, cancels any pending retry and posts an
				 // event whose value is false, since isSuccess is false here.
				 if (mGetServerListFailTime >= 3) 
				 {
					 isGetting = false;
					 mGetServerListFailTime = 0;
					 TimerUtil.cancelTask(reGetServerList);
					 EventBus.getDefault().post(new SDKCoreEvents.GetServerListEvent(param.isSuccess()&&isStartModel));
				 }
				 else 
				 {
					 TimerUtil.execute(reGetServerList, 5000);
				 }
			}
			else 
			{
				// A success resets mGetServerListFailTime, so earlier failures do not count
				// toward the limit on the next request.
				mGetServerListFailTime = 0;
				// Clearing isGetting allows a new request; the event carries true only when the
				// model was started from a non-empty list.
				isGetting = false;
				EventBus.getDefault().post(new SDKCoreEvents.GetServerListEvent(param.isSuccess()&&isStartModel));
			}
		}
    }
}
