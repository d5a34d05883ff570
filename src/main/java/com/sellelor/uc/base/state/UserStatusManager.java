/*
 * Keeps one process-wide store of other users' presence, sends queries and subscriptions through
 * QueryUserStatusTask on a shared thread pool, and hands results to registered listeners. Pushed
 * presence messages go through processStatusMsg, which updates the cache and posts a notification
 * to the application's handler; a push about the logged-in user also updates the no-disturb flag
 * saved in preferences. Almost every operation first checks isShow, so when the user's
 * configuration forbids chat, queries, subscriptions, cache writes and pushes are all ignored.
 */
package com.sellelor.uc.base.state;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.QueryUserStatusTask;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.MessagePresence;
import com.sellelor.uc.thrift.PresenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserStatusManager
{
    private static final String TAG = "UserStatusManager";
    private static UserStatusManager instance;
    /**
     * Maps user id to last known presence; a missing key means no status has been cached for that
     * user.
     */
    private HashMap<Integer, PresenceType> cacheStatus = new HashMap<Integer, PresenceType>();
    /**
     * Cached copy of the logged-in user's no-disturb flag, also kept in preferences.
     */
    private boolean no_disturb;
    // 监听列表
    private List<OnUserStatusChangeListener> listeners = new ArrayList<OnUserStatusChangeListener>(5);
    
    public static class UserStatus
    {
        public int userID;
        public PresenceType status;
        
        public UserStatus(int userID, PresenceType status)
        {
            this.userID = userID;
            this.status = status;
        }
    }
    
    public interface OnUserStatusChangeListener
    {
        void onReceive(boolean push, List<UserStatus> data);
    }
    
    private UserStatusManager()
    {
    	
    }
    
    public static synchronized UserStatusManager getInstance()
    {
        if (instance == null)
        {
            instance = new UserStatusManager();
        }
        return instance;
    }
    
    /**
     * Gate for the whole class: true when no user is logged in, otherwise the user's canChat
     * setting.
     */
    public boolean isShow()
    {
    	UserInfo user = MyApplication.getInstance().getUserInfo();
    	if (user == null)
    		return true;
    	else
    		return user.config.canChat();
    }
    
    public PresenceType getCachedStatus(int userId)
    {
        // Returns null for a user with no cached status.
        return cacheStatus.get(userId);
    }
    
    public void clearCache()
    {
        cacheStatus.clear();
    }
    
    public synchronized void addCachedStatus(int userId, PresenceType status)
    {
    	if (isShow()) 
    		cacheStatus.put(userId, status);
    }
    
    /**
     * Unlike addCachedStatus, only replaces an existing entry, so users never added stay out of
     * the cache.
     */
    public synchronized void updateCachedStatus(int userId, PresenceType status)
    {
    	if (isShow() && cacheStatus.containsKey(userId))
    		cacheStatus.put(userId, status);
    }
    
    public void registerUserStatusChangedListener(OnUserStatusChangeListener listener)
    {
    	// Skips a listener already in the list, so no listener is notified twice for one event.
    	if (isShow() && !listeners.contains(listener))
    		listeners.add(listener);
    }
    
    public void unRegisterUserStatusChangedListener(OnUserStatusChangeListener listener)
    {
        listeners.remove(listener);
    }
    
    /** 查询单个用户状态 */
    public void queryUserStatus(int queryUserId)
    {
        queryUserStatus(new int[] {queryUserId});
    }
    
    /** 查询多个用户状态 */
    public void queryUserStatus(int[] queryUserId)
    {
    	if (isShow()) 
    	{
            // Passes the ids as the first argument with null listener arrays and false for the
            // last flag.
            new QueryUserStatusTask(queryUserId, null, null, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }
    
    public void queryUserStatus(int[] queryUserId, OnTaskFinishListener<List<UserStatus>> onTaskFinishListener)
    {
        if (isShow()) 
        {
            new QueryUserStatusTask(queryUserId, onTaskFinishListener).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }
    
    /** 订阅 */
    public void subscribeUserStatus(int[] subscribeUserId)
    {
    	if (isShow()) 
    	{
    		new QueryUserStatusTask(null, subscribeUserId, null, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }
    
    /** 取消订阅 */
    public void unsuballUserStatus()
    {
    	if (isShow()) 
    	{
    		// Drops all listeners and cached statuses before sending the task with its last flag
    		// set to true.
    		listeners.clear();
            clearCache();
            new QueryUserStatusTask(null, null, null, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }
    
    public void queryUserStatus(int[] queryUserId, int[] subscribeUserId, int[] unsubusersId, boolean unsuball)
    {
    	if (isShow()) 
    		new QueryUserStatusTask(queryUserId, subscribeUserId, unsubusersId, unsuball).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
    
    /** 接收推送的状态消息 */
    public void processStatusMsg(Message msg)
    {
        if (msg == null || !isShow())
        {
            LogUtil.e(TAG, "processStatusMsg-> msg is null or no show");
            return;
        }
        // Assumes the message content is a MessagePresence; any other type would throw
        // ClassCastException.
        MessagePresence presence = (MessagePresence) msg.content;
        if (presence == null || presence.status == null)
        {
            LogUtil.w(TAG, "processStatusMsg->error presence content = %s", presence);
            return;
        }
        int userid = msg.from.userID;
        int status = presence.status.getValue();
        // Turns the status into its int value and back into a PresenceType; a value with no match
        // yields null and the message is ignored.
        final PresenceType type = PresenceType.findByValue(status);
        if (type != null)
        {
            addCachedStatus(userid, type);
            final List<UserStatus> data = new ArrayList<UserStatusManager.UserStatus>(1);
            data.add(new UserStatus(userid, type));
            // Posts the notification to the application's handler, so listeners run on that
            // handler's thread rather than the caller's.
            MyApplication.getInstance().getHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                	UserStatusManager.getInstance().notifyAllListener(true, data);
                }
            });
            
            // 如果是当前登录用户, 更新状态 
            if (userid == MyApplication.getInstance().getAppUserId())
            {
            	this.setNoDisturb(type);
            }
        }
    }
    
    /** 通知listener in listeners */
    public void notifyAllListener(boolean push, List<UserStatus> data)
    {
        for (OnUserStatusChangeListener lis : listeners)
        {
            lis.onReceive(push, data);
        }
    }
    
    /** 通知最后一个listener */
    public void notifyLastListener(List<UserStatus> data)
    {
        if (!listeners.isEmpty())
        {
            // Only the most recently registered listener is told, with push set to false.
            listeners.get(listeners.size() - 1).onReceive(false, data);
        }
    }
   
    public boolean isNoDisturb()
    {
    	// Reads preferences only while the field is false, so once true it stays true until
    	// setNoDisturb changes it.
    	if (!no_disturb)
    		no_disturb = PreferenceMgr.getInstance().getBooleanConfigValue("status" + MyApplication.getInstance().getAppUserId());
    	return no_disturb;
    }
    
    public void setNoDisturb(PresenceType type)
    {
    	if (type != null)
    	{
    		// Busy and Meeting mean no disturb; any other non-null presence clears it, for example
    		// Away gives false.
    		no_disturb = type == PresenceType.Busy || type == PresenceType.Meeting;
    		PreferenceMgr.getInstance().setBooleanConfigValue("status" + MyApplication.getInstance().getAppUserId(), no_disturb);
    	}
    }
    
    public static int getResourceId(PresenceType status)
    {
        int resId = R.drawable.user_status_online_icon;
        // Switching on a null status throws NullPointerException, so callers must pass a value.
        switch (status)
        {
            case Online:
                resId = R.drawable.user_status_online_icon;
                break;
            case Busy:
                resId = R.drawable.user_status_busy_icon;
                break;
            case Away:
                resId = R.drawable.user_status_away_icon;
                break;
            case Meeting:
                resId = R.drawable.user_status_conf_icon;
                break;
            case Offline:
                resId = R.drawable.user_status_offline_icon;
                break;
            // Call, Meeting_Ctrl and Meeting_Phone share one call icon.
            case Call:
            case Meeting_Ctrl:
            case Meeting_Phone:
                resId = R.drawable.user_status_call_icon;
                break;
            // An unlisted value is logged and falls back to the online icon set above.
            default:
                LogUtil.w(TAG, "getResourceId->unkown PresenceType " + status.getValue());
                break;
        }
        return resId;
    }
}
