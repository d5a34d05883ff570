/*
 * Entry point for messages pulled from the queue. A batch is copied and handed to the message
 * thread pool, where each raw entry is filtered, deserialized and passed one at a time to the
 * single-message method. That method sets the message state, logs the message and routes it by
 * application id to the matching processor singleton. Exceptions thrown while routing are caught
 * and logged for each message separately. An error entry stops the rest of the batch, releases the
 * client and starts a fresh login.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCTask;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.MessageRecv;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.thrift.AppId;

import java.util.List;

/**
 * @FileName MessageProcessor.java
 * @brief message processor
 */
public class MessageProcessor {
	private static final String TAG = MessageProcessor.class.getSimpleName();

	/**
	 * 处理一批uc消息
	 * @param recvList 从mq拉取到的消息列表
	 */
	public static void processMessage(List<MessageRecv> recvList) {
		if (recvList == null || recvList.isEmpty()) {
			LogUtil.w(TAG, "processMessage->Invalid param of recvList is null or empty");
			return;
		}

		// The list is copied to an array so the task works on its own snapshot even if the caller
		// changes the list afterwards.
		final MessageRecv[] array = recvList.toArray(new MessageRecv[recvList.size()]);
		
		ThreadPool.MSG_THREAD_POOL.execute(new UCTask<MessageRecv>(array){
            @Override
            public void run(MessageRecv... messageRecvs) {
                for (MessageRecv recv : messageRecvs){
                    if(recv == null){
                        LogUtil.w(TAG, "run->this element is null, continue");
                        continue;
                    }
                    
                    // This uses break rather than continue, so entries after an error entry in the
                    // same batch are not processed.
                    if(recv.isErrorMsg()){// error msg, login again
                        LogUtil.w(TAG, "recv is error msg \uff0clogin...");
                        UCACClient.releaseUCAC();
						UserMgr.getInstance().executeLoginTask();
                        break;
                    }

					if (recv.isNoopMsg()) { // noop msg
                        continue;
                    }

                    // Entries that deserialize to null are skipped without logging.
                    Message msg = MessageDeserializer.deserialize(recv.body);
                    if (msg == null) {
                        continue;
                    }
                    // The state 3 set here is overwritten by processMessage, which sets 4 for
                    // messages from this user and 3 otherwise.
                    msg.state = 3;
                    
                    // Each message is routed synchronously on this pool thread, so the messages of
                    // one batch are handled in list order.
                    MessageProcessor.processMessage(msg);
                }
            }
        });
	}

	/**
	 * 处理一条uc推送消息
	 * @param msg 消息体
	 */
	public static void processMessage(Message msg) {
		if (msg == null) {
			LogUtil.w(TAG, "processMessage->Invalid param of msg null");
			return;
		}
		msg.state = msg.isFromMe() ? (byte) 4 : (byte) 3;
		
		LogUtil.i(TAG, "processPushMsg->uc msg: %s", msg);
		
		// Catching here keeps one failing message from ending the loop over the rest of the batch.
		try {
			processMsg(msg);
		} catch (Exception e) {
			LogUtil.e(TAG, "processMessage->exception:", e);
		}
	}

	private static void processMsg(Message msg) {
		LogUtil.d(TAG, "Start to process message");

		IMessageProcessor messageProcessor = null;
		// Heartbeat, case, poll and any unlisted application id leave the processor null, so those
		// messages are logged but otherwise ignored.
		if (msg.appid == AppId.AppChat.getValue()) {
			messageProcessor = ChatMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppNotify.getValue()) {
			messageProcessor = SystemMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppAck.getValue()) {
			messageProcessor = AckMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppMeeting.getValue()) {
			messageProcessor = ConferenceMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppOrganization.getValue()) {
			messageProcessor = OrganizationMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppHeartbeat.getValue()) {// 服务端PING消息,不再响应

		} else if (msg.appid == AppId.AppPresence.getValue()) {
			messageProcessor = PresenceMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppAddressBook.getValue()) {
			messageProcessor = ContactMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppAudio.getValue()) {
			messageProcessor = AudioMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppFiletransfer.getValue()) {
			messageProcessor = FileTransferMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppCalendar.getValue()) {
			messageProcessor = ConferenceShareMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppTimeNews.getValue()) {
			messageProcessor = TimeNewsMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppCase.getValue() || msg.appid == AppId.AppPoll.getValue()) {
			// 暂不处理
		} else if (msg.appid == AppId.AppAPI.getValue()) {
			messageProcessor = AppMsgProcessor.getInstance();
		} else if (msg.appid == AppId.AppSync.getValue()) {// 数据同步模块
			messageProcessor = SyncMsgProcessor.getInstance();
		} else if(msg.appid == AppId.AppTodoTask.getValue()) {
			messageProcessor = TodoMsgProcessor.getInstance();
		}else if(msg.appid == AppId.AppThirdparty.getValue()){
            messageProcessor = ThirdPartyMsgProcessor.getInstance();
        }else if(msg.appid == AppId.AppRoomManagement.getValue()){
			messageProcessor = RoomManagerProcessor.getInstance();
        }
		
		if (messageProcessor != null) {
			messageProcessor.processMessage(msg);
		}
	}
}
