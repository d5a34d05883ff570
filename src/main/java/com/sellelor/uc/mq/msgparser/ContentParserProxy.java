/*
 * Routes each message to the content parser for its application id, so callers parse or pack any
 * message through one entry point. getContentParser maps msg.appid to a shared parser instance,
 * and both parseContent and packContent use it. An unmapped appid makes parseContent log and mark
 * the message unsaved, and makes packContent return null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.UcMessageBody;

public class ContentParserProxy {
	private static final String TAG = ContentParserProxy.class.getSimpleName();

	public static void parseContent(Message msg, UcMessageBody ucMessageBody, byte[] record) {
		IContentParser contentParser = getContentParser(msg);
		if (contentParser != null) {
			contentParser.parseContent(msg, ucMessageBody, record);
		} else {
			LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
			// With no parser, content stays untouched and only canSave is changed.
			msg.canSave = false;// 其他类型消息不保存
		}
	}

	public static UcMessageBody packContent(Message msg) {
		IContentParser contentParser = getContentParser(msg);
		if (contentParser != null) {
			return contentParser.packContent(msg);
		} else {
			// Null matches what the individual parsers return for types they cannot pack, so
			// callers handle one case.
			return null;
		}
	}

	/**
	 * Returns null for any appid not listed here. msg.appid is read at call time, so a parser that
	 * rewrites it, as ConfContentParser does for share messages, changes the result of later
	 * calls.
	 */
	public static IContentParser getContentParser(Message msg) {
		IContentParser contentParser = null;
		// Chat and broadcast-assistant messages share the chat parser.
		if (msg.appid == AppId.AppChat.getValue() ||msg.appid == AppId.AppBroadcastAssist.getValue()) {
			contentParser = ChatContentParser.getInstance();
		} else if (msg.appid == AppId.AppMeeting.getValue()) {
			contentParser = ConfContentParser.getInstance();
		} else if (msg.appid == AppId.AppCalendar.getValue()) {
			contentParser = CalendarContentParser.getInstance();
		} else if (msg.appid == AppId.AppNotify.getValue()) {
			contentParser = SystemContentParser.getInstance();
		} else if (msg.appid == AppId.AppOrganization.getValue()) {
			contentParser = OrganizationContentParser.getInstance();
		} else if (msg.appid == AppId.AppAudio.getValue()) {
			contentParser = AudioChatContentParser.getInstance();
		} else if (msg.appid == AppId.AppPresence.getValue()) {
			contentParser = PresenceContentParser.getInstance();
		} else if (msg.appid == AppId.AppHeartbeat.getValue()) {
			contentParser = HeartBeatContentParser.getInstance();
		} else if (msg.appid == AppId.AppAck.getValue()) {
			contentParser = AckContentParser.getInstance();
		} else if (msg.appid == AppId.AppAddressBook.getValue()) {
			contentParser = AddressBookContentParser.getInstance();
		} else if (msg.appid == AppId.AppFiletransfer.getValue()) {
			contentParser = FileTransportContentParser.getInstance();
		} else if (msg.appid == AppId.AppTimeNews.getValue()) {
			contentParser = TimeNewsContentParser.getInstance();
		} else if(msg.appid == AppId.AppAPI.getValue()){
			contentParser = AppContentParser.getInstance();
		}  else if(msg.appid == AppId.AppSync.getValue()){
			contentParser = SyncContentParser.getInstance();
		} else if(msg.appid == AppId.AppTodoTask.getValue()){
			contentParser = TodoContentParser.getInstance();
        }else if(msg.appid == AppId.AppThirdparty.getValue()){
			contentParser = ThirdPartyContentParser.getInstance();
		}else if (msg.appid == AppId.AppRoomManagement.getValue()){
			contentParser = RoomManagerParser.getInstance();
		}
		return contentParser;
	}
}
