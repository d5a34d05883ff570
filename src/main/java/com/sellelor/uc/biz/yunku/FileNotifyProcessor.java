/*
 * Turns a cloud-library file notification into a chat message in the discussion group tied to the
 * notification's mount. process reads mount_id and the type from the JSON, converts the whole JSON
 * text into a CloudFileContent, and gets the group, creating it if needed. On success it hands the
 * content and the group to one of five handlers chosen by type. Each handler takes the same steps:
 * wrap the discussion as a chat session, build a chat message tagged with a file message id, send
 * it through the session manager, and log the outcome.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONObject;

@NBSInstrumented
public class FileNotifyProcessor implements NotifyProcessor {
	private static final String TAG = "FileNotifyProcessor";
	/**
	 * Holder idiom: the instance is created when getInstance first touches the nested class, and
	 * JVM class initialisation makes that happen once.
	 */
	private static class InstanceHolder {
		private static FileNotifyProcessor instance = new FileNotifyProcessor();
	}

	public static FileNotifyProcessor getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public void process(JSONObject jsonObj) {
		// optInt yields 0 when mount_id is absent or not numeric, and that 0 is then passed to the
		// group lookup.
		int mountId = jsonObj.optInt("mount_id");
		// The content is parsed from the full notification text before the group lookup, whether
		// or not the type is one handled below.
		CloudFileContent content = CloudFileUtil.getCloudFileContentByFileJson(jsonObj.toString());
		String type = jsonObj.optString("type");
		ReturnMessage rm = DiscussionMgr.getInstance().getOrCreateGroupByMountId(mountId);
		if(rm.isSuccessFul()) {
			Discussion discussion = (Discussion) rm.body;
			// Types match ignoring case. A missing type (optString gives an empty string) or any
			// other value falls through every branch, so the notification is dropped without a log
			// line.
			if("add".equalsIgnoreCase(type)) {
				processFileAdd(content, discussion);
			} else if("move".equalsIgnoreCase(type)) {
				processFileMove(content, discussion);
			} else if("rename".equalsIgnoreCase(type)) {
				processFileRename(content, discussion);
			} else if("delete".equalsIgnoreCase(type)) {
				processFileDelete(content, discussion);
			} else if("update".equalsIgnoreCase(type)) {
				processFileUpdate(content, discussion);
			}
		} else {
			// A failed lookup is only logged and the notification is not retried.
			LogUtil.i(TAG, "process->can't get discussion by mountId = %d, errorCode = %d", mountId, rm.errorCode);
		}
	}

	private void processFileAdd(CloudFileContent content, Discussion discussion) {
		ChatSession chatSession = ChatSession.fromDiscussion(discussion);
		// The five handlers differ only in the message id: CloudFileCreate here, and the move,
		// rename, delete and update ids in the handlers below.
		Message msg = MessageBuilder.buildChatMessage(chatSession, content, CloudFileMessageId.CloudFileCreate.getValue());
		// sendChatMsg reports success as a boolean. On false nothing is retried, and the error log
		// records the inputs because no built message was confirmed sent.
		boolean result = SessionMgr.getInstance().sendChatMsg(msg);
		if(result) {
			LogUtil.i(TAG, "processFileAdd->success, message: %s", msg);
		} else {
			LogUtil.e(TAG, "processFileAdd->failure, content: %s, discussion: %s", content, discussion);
		}
	}

	private void processFileMove(CloudFileContent content, Discussion discussion) {
		ChatSession chatSession = ChatSession.fromDiscussion(discussion);
		Message msg = MessageBuilder.buildChatMessage(chatSession, content, CloudFileMessageId.CloudFileMove.getValue());
		boolean result = SessionMgr.getInstance().sendChatMsg(msg);
		if(result) {
			LogUtil.i(TAG, "processFileMove->success, message: %s", msg);
		} else {
			LogUtil.e(TAG, "processFileMove->failure, content: %s, discussion: %s", content, discussion);
		}
	}

	private void processFileRename(CloudFileContent content, Discussion discussion) {
		ChatSession chatSession = ChatSession.fromDiscussion(discussion);
		Message msg = MessageBuilder.buildChatMessage(chatSession, content, CloudFileMessageId.CloudFileRename.getValue());
		boolean result = SessionMgr.getInstance().sendChatMsg(msg);
		if(result) {
			LogUtil.i(TAG, "processFileRename->success, message: %s", msg);
		} else {
			LogUtil.e(TAG, "processFileRename->failure, content: %s, discussion: %s", content, discussion);
		}
	}

	private void processFileDelete(CloudFileContent content, Discussion discussion) {
		ChatSession chatSession = ChatSession.fromDiscussion(discussion);
		Message msg = MessageBuilder.buildChatMessage(chatSession, content, CloudFileMessageId.CloudFileDel.getValue());
		boolean result = SessionMgr.getInstance().sendChatMsg(msg);
		if(result) {
			LogUtil.i(TAG, "processFileDelete->success, message: %s", msg);
		} else {
			LogUtil.e(TAG, "processFileDelete->failure, content: %s, discussion: %s", content, discussion);
		}
	}

	private void processFileUpdate(CloudFileContent content, Discussion discussion) {
		ChatSession chatSession = ChatSession.fromDiscussion(discussion);
		Message msg = MessageBuilder.buildChatMessage(chatSession, content, CloudFileMessageId.CloudFileUpdate.getValue());
		boolean result = SessionMgr.getInstance().sendChatMsg(msg);
		if(result) {
			LogUtil.i(TAG, "processFileUpdate->success, message: %s", msg);
		} else {
			LogUtil.e(TAG, "processFileUpdate->failure, content: %s, discussion: %s", content, discussion);
		}
	}
}
