/*
 * Keeps the locally stored @-mention messages for a recipient id in step with the server and with
 * each session's mention flag. Fetching replaces or clears the stored list. Deleting calls the
 * server first and removes rows locally only after success. When a session's list is filled or
 * emptied, its at flag is updated and SessionMgr broadcasts the change.
 */
package com.sellelor.uc.biz.msgmgr;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.AtMessageDao;
import com.sellelor.uc.base.db.SessionInfoDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.rest.message.UCMessageClient;

import java.util.ArrayList;
import java.util.List;

public class AtMessageMgr {
	
	private static String TAG = AtMessageMgr.class.getSimpleName();
	
	private static AtMessageMgr instance = null;
	
	private AtMessageMgr(){}
	
	/**
	 * Creates the single instance lazily; the second null check inside the lock stops two threads
	 * from each creating one.
	 */
	public static AtMessageMgr getInstance()
    {
        if (null == instance)
        {
            synchronized (AtMessageMgr.class)
            {
                if (null == instance)
                {
                    instance = new AtMessageMgr();
                }
            }
        }
        return instance;
    }
	
	/**
	 * Refreshes from the server with typeFlag 1, then returns the stored list for toId instead of
	 * the server reply; on failure the failed reply is returned.
	 */
	public ReturnMessage requestMyAtMsgList (long sessionId, int toId) {
		ReturnMessage rm = requestAtMsgList(sessionId, toId, 1);
		if(rm != null && rm.isSuccessFul()){
			rm = AppFactory.getDBDao(AtMessageDao.class).queryAtMessageByToId(toId);
		}
		return rm;
	}
	
	/**
	 * Returns the server reply when it failed or brought no messages, and otherwise the result of
	 * the local insert.
	 */
	public ReturnMessage requestAtMsgList(long chatSessionId, int toId, int typeFlag) {
		List<AtMessage> msgSeqList = new ArrayList<AtMessage>();
		ReturnMessage rm = UCMessageClient.getInstance().requestAtMsglist(toId, typeFlag, 0, 200);
		if(rm != null && rm.isSuccessFul()){
			List<AtMessage> atTempList = (List<AtMessage>) rm.body;
			
            if(!VerifyUtil.isNullOrEmpty(atTempList)){
                msgSeqList.addAll(atTempList);
            }
            // An empty reply means no pending mentions remain, so the local rows and the session
            // flag are cleared.
            if (VerifyUtil.isNullOrEmpty(msgSeqList)) {
                clearAtMsgList(chatSessionId, toId);
            } else {
                rm = AppFactory.getDBDao(AtMessageDao.class).insertAtMessageByToId(toId, msgSeqList);
                // After a successful insert, a positive chatSessionId gets its at flag set and a
                // broadcast; a session id of 0 or below skips both, though the rows are still
                // stored.
                if (rm != null && rm.isSuccessFul()) {
                    // 更新会话的Flag标识
                    if(chatSessionId > 0) {
                        AppFactory.getDBDao(SessionInfoDAO.class).updateAtFlag(chatSessionId, true);
                        // 发送广播通知
                        SessionMgr.getInstance().sendBroadcastForAtFlagUpdate(chatSessionId);
                    }
                }else{
                LogUtil.e(TAG, " requestAtMsgList-> insert AtMessage By ToId failed.");
                }
            }
        }
		
		return rm;
	}
	
	public void clearAtMsgList(long chatSessionID, int toId){
		// 删除本地TO_ID对应的@消息列表
		AppFactory.getDBDao(AtMessageDao.class).delAtMessageByToId(toId);
		// The rows for toId are deleted whatever chatSessionID is; only the flag update needs a
		// positive id.
		if(chatSessionID > 0){
			// 更新会话的Flag标识
			AppFactory.getSessionInfoDAO().updateAtFlag(chatSessionID, false);
			// 发送广播通知
			SessionMgr.getInstance().sendBroadcastForAtFlagUpdate(chatSessionID);
		}
	}
	
	/**
	 * Wraps the single sequence number in a list for the list overload.
	 */
	public ReturnMessage requestDelAtMsg(long chatSessionId, int toId, int typeFlag, long msgSeq) {
			List<Long> msgSeqList = new ArrayList<Long>();
			msgSeqList.add(msgSeq);
		
		return requestDelAtMsg(chatSessionId, toId, typeFlag, msgSeqList);
	}
	
	
	public ReturnMessage requestDelAtMsg(long chatSessionId, int toId, int typeFlag, List<Long> msgSeqList){		
		ReturnMessage rm = UCMessageClient.getInstance().delAtMsg(toId, typeFlag, msgSeqList);

            // Local rows are removed only after the server confirms, so a failed request leaves
            // local data unchanged.
            if (rm != null && rm.isSuccessFul()) {
                deleteAtMsgFromLocal(chatSessionId, toId, msgSeqList);
            }
            else
            {
                LogUtil.e(TAG, " requestDelAtMsg-> failed.");
            }

		return rm;
		
	}
	
	public ReturnMessage deleteAtMsgFromLocal(long chatSessionId, int toId, List<Long> msgSeqList){		
		//删除成功后，在删除本地库数据
		for(Long msgSeq : msgSeqList){
			AppFactory.getDBDao(AtMessageDao.class).delAtMessageBySeq(toId, msgSeq);
		}
		// 刷新@消息列表
		ReturnMessage rm = AppFactory.getDBDao(AtMessageDao.class).queryAtMessageByToId(toId);
		// The flag is cleared only if no rows remain for toId; unlike clearAtMsgList, there is no
		// chatSessionId > 0 check here.
		if(rm != null && rm.isSuccessFul()){
			List<AtMessage> atMsgList = (List<AtMessage>) rm.body;
				if(VerifyUtil.isNullOrEmpty(atMsgList)){
					// 更新会话的Flag标识
					AppFactory.getDBDao(SessionInfoDAO.class).updateAtFlag(chatSessionId, false);
					// 发送广播通知
					SessionMgr.getInstance().sendBroadcastForAtFlagUpdate(chatSessionId);
				}
            }
		
		return rm;
		
	}
}
