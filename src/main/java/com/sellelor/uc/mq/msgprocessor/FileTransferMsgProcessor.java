/*
 * Applies file-transfer messages from other sources to the local transfer records. An invite is
 * converted to an FTInfo and saved, and it is the only case that returns the message. Receive,
 * reject and stop messages update the stored state of a transfer for one user, broadcast the
 * message and return null, as do self-originated messages and messages with empty content. A stop
 * from another user also cancels the peer-to-peer task matching its receive task id, reading that
 * id from the database when the message carries no usable value.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FTInfo;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.FTMessageHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.thrift.FileTransmissionMessageId;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;

/**
 * @FileName FileTransferMsgProcessor.java
 * @brief file transfer message processor 
 */
public class FileTransferMsgProcessor extends AbsMessageProcessor {
	private static final String TAG = FileTransferMsgProcessor.class.getSimpleName();

	/**
	 * 获取单例
	 * @return 实例
	 */
	public static FileTransferMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }
	
	private static class InstanceHolder 
	{
		private static final FileTransferMsgProcessor instance = new FileTransferMsgProcessor();		
	}
	
	@Override
	protected Message processMsg(Message msg) {
		// The whole sender identity is compared with the current user's JID, while isFromMe below
		// compares only user ids. A message from the same user on another device therefore passes
		// this check with isFromMe set to true.
		if (msg.from.equals(MessageParserUtil.getCurrentUserJID())) {// 当前设备发出的文件传输消息不处理
			LogUtil.w(TAG, "processFTInviteMsg->msg from current device");
			return null;
		}

		int self = MyApplication.getInstance().getAppUserId();
		boolean isFromMe = msg.from.userID == self;
		if(msg.protocolid == FileTransmissionMessageId.TransInvite.getValue()){// 处理文件传输邀请消息
		    FTInfo info = FTMessageHelper.getFTInfoFromFTMsg(msg);
            AppFactory.getFTDAO().saveOrUpdateFTInfo(info);
            return msg;
		}else if(msg.protocolid == FileTransmissionMessageId.TransReceive.getValue()){// 处理文件传输接受消息
			FileTransmissionReceiveContent ftReceiveContent = (FileTransmissionReceiveContent) msg.content;
			if(ftReceiveContent == null){
				LogUtil.e(TAG, "processFTMsg->receive content is null, msg = %s", msg);
				return null;
			}
			// 只处理当前用户在其他设备上的接收
			if(isFromMe){
				// Only an acceptance made by this user on another device is recorded, as state 6
				// for the recipient on the send task. Acceptances from others fall through with no
				// effect.
				AppFactory.getFTDAO().updateFTState(ftReceiveContent.sendTaskId, msg.to.userID, 6);
				BroadcastUtil.sendFTMsgBroadcast(msg);
			}
		}else if(msg.protocolid == FileTransmissionMessageId.TransReject.getValue()){// 处理文件传输拒绝消息
			FileTransmissionRejectContent ftRejectContent = (FileTransmissionRejectContent) msg.content;
			if(ftRejectContent == null){
				LogUtil.e(TAG, "processFTMsg->reject content is null, msg = %s", msg);
				return null;
			}
			int userId = msg.to.userID;
			
			// The same rejection is stored as state 3 when this user sent it and as state 4
			// otherwise.
			AppFactory.getFTDAO().updateFTState(ftRejectContent.taskId, userId, isFromMe ? 3 : 4);
			BroadcastUtil.sendFTMsgBroadcast(msg);
		}else if(msg.protocolid == FileTransmissionMessageId.TransStop.getValue()){// 处理文件传输终止消息
			FileTransmissionStopContent ftStopContent = (FileTransmissionStopContent) msg.content;
			if(ftStopContent == null){
				LogUtil.i(TAG, "processFTMsg->stop content is null, msg = %s", msg);
				return null;
			}
			
			// Flag 1 records the state against the recipient, and any other flag records it
			// against the sender. For example, flag 0 from user 7 updates user 7's row.
			int userId = ftStopContent.flag == 1 ? msg.to.userID : msg.from.userID;
			AppFactory.getFTDAO().updateFTState(ftStopContent.sendTaskId, userId, isFromMe ? 3 : 4);
			
			if(!isFromMe){
				// A zero or negative receive task id is replaced by the stored value for the send
				// task and the user chosen above. If the query fails, the message's value is kept
				// and still passed to the cancel call.
				if(ftStopContent.receiveTaskId <= 0L){// 如果stop消息中的rTaskId为非法值, 使用db值补充
					ReturnMessage rm = AppFactory.getFTDAO().queryFTInfo(ftStopContent.sendTaskId, userId);
					if(rm.isSuccessFul()){
						ftStopContent.receiveTaskId = ((FTInfo)rm.body).receiveTaskId;
						LogUtil.i(TAG, "processFTMsg->rTaskId from stop msg invalid, use rTaskId = %d from db", ftStopContent.receiveTaskId);
					}
				}
				
				FileTransportManager.instance().cancelP2PByTaskId(ftStopContent.receiveTaskId);
			}
			
			BroadcastUtil.sendFTMsgBroadcast(msg);
		}
		
		return null;
	}
	
}
