/*
 * Passes every presence message to the user status manager, which applies it, and always returns
 * null instead of the message.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.biz.msgmgr.Message;

/**
 * @FileName PresenceMsgProcessor.java
 * @brief presence message processor
 */
public class PresenceMsgProcessor extends AbsMessageProcessor {
	private static final String TAG = PresenceMsgProcessor.class.getSimpleName();

	private PresenceMsgProcessor() {
	}

	/**
	 * 获取单例
	 * @return 实例
	 */
	public static PresenceMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }
	
	private static class InstanceHolder 
	{
		/**
		 * The holder class defers creating the instance until the first getInstance call.
		 */
		private static PresenceMsgProcessor instance = new PresenceMsgProcessor();
	}
	
	@Override
	protected Message processMsg(Message msg) {
	    UserStatusManager.getInstance().processStatusMsg(msg);
		return null;
	}

}
