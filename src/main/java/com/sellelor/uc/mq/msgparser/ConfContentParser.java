/*
 * Translates conference messages between the decoded Thrift body and the Message object, in both
 * directions. On receive, parseContent branches on protocoltype, and then in several helpers on
 * protocolid. The chosen helper copies the matching UcMessageBody field into msg.content and
 * records that field's Thrift id in contentFieldId. Where it applies, the helper also fills
 * relateUIds and sets canSave from the current user id, the sender, shareUserID and, for cancels,
 * a stored participant state. On send, packContent casts msg.content back into the matching body
 * field and sets its isSet flag, or returns null for types it does not pack.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ConfAlertContent;
import com.sellelor.uc.thrift.ConfAlertMessageId;
import com.sellelor.uc.thrift.ConfCancelContent;
import com.sellelor.uc.thrift.ConfCancelMessageId;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfInviteMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ConfStateMessageId;
import com.sellelor.uc.thrift.ConfSummaryContent;
import com.sellelor.uc.thrift.IQInviteContent;
import com.sellelor.uc.thrift.IQReceiveContent;
import com.sellelor.uc.thrift.IQRejectContent;
import com.sellelor.uc.thrift.InstantConfInviteMessageId;
import com.sellelor.uc.thrift.InstantIQInviteContent;
import com.sellelor.uc.thrift.InstantIQReceiveContent;
import com.sellelor.uc.thrift.InstantIQRejectContent;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * Its only field is the constant TAG, so the single instance can be shared by every caller.
 */
public class ConfContentParser implements IContentParser {
	private final static String TAG = ConfContentParser.class.getSimpleName();

	private ConfContentParser() {
	}

	public static ConfContentParser getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Holder idiom: the JVM builds the instance once, when getInstance first touches this class,
	 * and class initialisation makes that thread-safe without locking.
	 */
	private static class InstanceHolder {
		public final static ConfContentParser instance = new ConfContentParser();
	}

	@Override
	public void parseContent(Message msg, UcMessageBody ucMessageBody, byte[] record) {
		// Invite, update and forward share the same three sub-ids, so they are resolved together
		// by protocolid. An unmatched protocolid in this group leaves msg unchanged, including
		// canSave.
		if (msg.protocoltype == ConfMessageType.ConfInviteMsg.getValue()
				|| msg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue()
				|| msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
			if (msg.protocolid == ConfInviteMessageId.IQInvite.getValue()) {
				parseConfInviteContent(msg, ucMessageBody);
			} else if (msg.protocolid == ConfInviteMessageId.IQReceive.getValue()) {
				parseConfReceiveContent(msg, ucMessageBody);
			} else if (msg.protocolid == ConfInviteMessageId.IQReject.getValue()) {
				parseConfRejectContent(msg, ucMessageBody);
			}
		} else if (msg.protocoltype == ConfMessageType.ConfCancelMsg.getValue()) {
			parseConfCancelContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfAlertMsg.getValue()) {
			parseConfAlertContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.NormalInstantConfInviteMsg.getValue()
				|| msg.protocoltype == ConfMessageType.DiscussionInstantConfInviteMsg.getValue()) {
			parseInstantConfContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfChatMsg.getValue()) {
			// Chat is the only branch that passes the raw record bytes on, because its helper may
			// fall back to them as content.
			parseConfChatContent(msg, ucMessageBody, record);
		} else if (msg.protocoltype == ConfMessageType.ConfSummaryMsg.getValue()) {
			parseConfSummaryContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfShareMsg.getValue()) {
			parseConfShareContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfStateMsg.getValue()) {
			parseConfStateContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfUploadMsg.getValue()) {
			parseConfUploadContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfDelDocMsg.getValue()) {
			parseConfDelDocContent(msg, ucMessageBody);
		} else if (msg.protocoltype == ConfMessageType.ConfReportMsg.getValue()) {
			parseConfReportContent(msg, ucMessageBody);
		} else {
			// Unrecognised conference types are logged and marked not to be stored.
			LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
			msg.canSave = false;
		}
	}

	@Override
	public UcMessageBody packContent(Message msg) {
		UcMessageBody ucMessageBody = new UcMessageBody();
		// Each cast must match the protocolid. A content object of another class throws
		// ClassCastException here rather than producing a wrong body.
		if (msg.protocoltype == ConfMessageType.ConfInviteMsg.getValue()
				|| msg.protocoltype == ConfMessageType.ConfUpdateMsg.getValue()
				|| msg.protocoltype == ConfMessageType.ConfForwardMsg.getValue()) {
			if (msg.protocolid == ConfInviteMessageId.IQInvite.getValue()) {
				ucMessageBody.confInvite = (IQInviteContent) msg.content;
				ucMessageBody.setConfInviteIsSet(true);
			} else if (msg.protocolid == ConfInviteMessageId.IQReceive.getValue()) {
				ucMessageBody.confReceive = (IQReceiveContent) msg.content;
				ucMessageBody.setConfReceiveIsSet(true);
			} else if (msg.protocolid == ConfInviteMessageId.IQReject.getValue()) {
				ucMessageBody.confReject = (IQRejectContent) msg.content;
				ucMessageBody.setConfRejectIsSet(true);
			}
		} else if (msg.protocoltype == ConfMessageType.ConfCancelMsg.getValue()) {
			// Both cancel ids pack the same content. Any other cancel protocolid returns the empty
			// body created above, not null.
			if (msg.protocolid == ConfCancelMessageId.DefaultId.getValue()) {
				ucMessageBody.confCancel = (ConfCancelContent) msg.content;
				ucMessageBody.setConfCancelIsSet(true);
			} else if (msg.protocolid == ConfCancelMessageId.RecurrentConfCancel.getValue()) {
				ucMessageBody.confCancel = (ConfCancelContent) msg.content;
				ucMessageBody.setConfCancelIsSet(true);
			}
		} else if (msg.protocoltype == ConfMessageType.ConfAlertMsg.getValue()) {
			ucMessageBody.confAlert = (ConfAlertContent) msg.content;
			ucMessageBody.setConfAlertIsSet(true);
		} else if (msg.protocoltype == ConfMessageType.NormalInstantConfInviteMsg.getValue()
				|| msg.protocoltype == ConfMessageType.DiscussionInstantConfInviteMsg.getValue()) {
			if (msg.protocolid == InstantConfInviteMessageId.IQInvite.getValue()) {
				ucMessageBody.instantInvite = (InstantIQInviteContent) msg.content;
				ucMessageBody.setInstantInviteIsSet(true);
			} else if (msg.protocolid == InstantConfInviteMessageId.IQReceive.getValue()) {
				ucMessageBody.instantReceive = (InstantIQReceiveContent) msg.content;
				ucMessageBody.setInstantReceiveIsSet(true);
			} else if (msg.protocolid == InstantConfInviteMessageId.IQReject.getValue()) {
				ucMessageBody.instantReject = (InstantIQRejectContent) msg.content;
				ucMessageBody.setInstantRejectIsSet(true);
			}
		} else if (msg.protocoltype == ConfMessageType.ConfChatMsg.getValue()) {
			ucMessageBody.confChat = (ConfChatContent) msg.content;
			ucMessageBody.setConfChatIsSet(true);
		} else if (msg.protocoltype == ConfMessageType.ConfSummaryMsg.getValue()) {
			ucMessageBody.confSummary = (ConfSummaryContent) msg.content;
			ucMessageBody.setConfSummaryIsSet(true);
		} else if (msg.protocoltype == ConfMessageType.ConfReportMsg.getValue()) {
			ucMessageBody.report = (ReportContent) msg.content;
		} else {
			LogUtil.w(TAG, "packContent->Unknown msg type : %s", msg);
			// Null tells the caller there is nothing to send. Types that are parsed but not packed
			// here, such as upload, document delete, share and state, also reach this branch.
			ucMessageBody = null;
		}
		return ucMessageBody;
	}

	/**
	 * Upload, document-delete and report content are always marked for saving, even when the body
	 * field they copy is null.
	 */
	private void parseConfUploadContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.confUpload;
		msg.contentFieldId = UcMessageBody._Fields.CONF_UPLOAD.getThriftFieldId();
		msg.canSave = true;
	}

	private void parseConfDelDocContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.confDocDel;
		msg.contentFieldId = UcMessageBody._Fields.CONF_DOC_DEL.getThriftFieldId();
		msg.canSave = true;
	}

	private void parseConfReportContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.report;
		msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
		msg.canSave = true;
	}

	/**
	 * An invite is not stored when msg.isFromMe() is true, when the current user is the host, or
	 * when shareUserID is positive. Otherwise a forward is stored, a plain invite is stored, and
	 * an update is stored unless the local conference has updFlag 1.
	 */
	private void parseConfInviteContent(Message msg, UcMessageBody ucMessageBody) {
		int curUserId = MyApplication.getInstance().getAppUserId();
		if (ucMessageBody.confInvite != null) {
			msg.content = ucMessageBody.confInvite;
			msg.contentFieldId = UcMessageBody._Fields.CONF_INVITE.getThriftFieldId();
			// The conference is parsed before the checks because the update branch needs its
			// updFlag. A null result means the iCalendar text could not be parsed.
			Conference conference = msg.getConfFromIcanlendar(ucMessageBody.confInvite.icalendar);

			// A sender id of 0 is replaced by the current user's id, so the relateUIds built below
			// hold a real user id.
			if (msg.from.userID==0){
				msg.from.userID = curUserId;
			}

			if (msg.isFromMe() || curUserId == ucMessageBody.confInvite.hostId) {
				msg.canSave = false;// 自己邀请获取自己的不保存
			} else {
				if (msg.isConfForwardMsg()) {// 转发时都保存到点对点消息
					msg.canSave = true;
				} else if (msg.isConfUpdateMsg()) {// 跟新消息时，有本地未读的更新消息     false   否则为true
					// If parsing failed, canSave keeps whatever value msg already had; it is only
					// logged.
					if (conference != null) {
						if (conference.updFlag == 1) {
							msg.canSave = false;
						} else {
							msg.canSave = true;
						}
					} else {
						LogUtil.i(TAG, "body.confInvite.icalendar parse fail");
					}
				}  else {
					msg.canSave = true;
				}
			}
			// This runs after the branches above, so a positive shareUserID overrides even a
			// forward's true. For example, shareUserID 7 gives false and 0 keeps the earlier
			// decision.
			if (ucMessageBody.confInvite.shareUserID>0){
				msg.canSave = false;
			}
			// Links the message to both the sender and the host, for example {from.userID,
			// hostId}.
			msg.relateUIds = new int[] { msg.from.userID, ucMessageBody.confInvite.hostId };
		} else {
			LogUtil.w(TAG, "IQInvite->content null:%s", msg);
			msg.canSave = false;
		}
	}

	/**
	 * Receipts are never stored, whether or not content is present. When content is present they
	 * are linked to the sender and the host.
	 */
	private void parseConfReceiveContent(Message msg, UcMessageBody ucMessageBody) {
		if (ucMessageBody.confReceive != null) {
			msg.content = ucMessageBody.confReceive;
			msg.canSave = false;
			msg.relateUIds = new int[] { msg.from.userID, ucMessageBody.confReceive.hostId };
			msg.contentFieldId = UcMessageBody._Fields.CONF_RECEIVE.getThriftFieldId();
		} else {
			msg.canSave = false;
			LogUtil.w(TAG, "parseConfReceiveContent->content null:%s", msg);
		}
	}

	/**
	 * Like a receipt, a reject is never stored. When content is present it records the sender and
	 * host ids.
	 */
	private void parseConfRejectContent(Message msg, UcMessageBody ucMessageBody) {
		if (ucMessageBody.confReject != null) {
			msg.content = ucMessageBody.confReject;
			msg.canSave = false;
			if (ucMessageBody.confReject.shareUserID>0){
				msg.canSave = false;
			}
			msg.relateUIds = new int[] { msg.from.userID, ucMessageBody.confReject.hostId };
			msg.contentFieldId = UcMessageBody._Fields.CONF_REJECT.getThriftFieldId();
		} else {
			msg.canSave = false;
			LogUtil.w(TAG, "IQReject->content null:%s", msg);
		}
	}

	/**
	 * Content is assigned before any check, so msg.content may be null here. A cancel is stored
	 * only when it concerns the user, was not sent by them, has content, has shareUserID <= 0, and
	 * the stored invite state is not 2.
	 */
	private void parseConfCancelContent(Message msg, UcMessageBody ucMessageBody) {
		int curUserId = MyApplication.getInstance().getAppUserId();
		msg.content = ucMessageBody.confCancel;
		msg.contentFieldId = UcMessageBody._Fields.CONF_CANCEL.getThriftFieldId();
		// Example: pri 0x11 passes through its 0x10 bit whoever the message is addressed to, while
		// pri 0x01 passes only when to.userID is the current user.
		if (((msg.pri & 0x10) == 0) && msg.to.userID != curUserId) {// 直接判断是否是与会者 不是与会者则不保存消息
			msg.canSave = false;
		} else {
			if (msg.from.userID == curUserId) {// 自己取消 自己会议的时候不保存
				msg.canSave = false;
			} else {
				// Example: shareUserID 0 gives true and 5 gives false. Null content gives false
				// without dereferencing confCancel.
				msg.canSave = msg.content != null ? ucMessageBody.confCancel.shareUserID<=0 : false;// 取消对应的会议存在且是邀请会议时保存
				if (msg.content != null) {
					// Looks up the current user's invite state for the cancelled eventId; a state
					// of 2 vetoes storage. This DAO query runs for every cancel that reaches this
					// branch.
					if (AppFactory.getConferenceDAO().queryConfPartInviteState(ucMessageBody.confCancel.eventId, MyApplication.getInstance().getAppUserId()) == 2) {
						msg.canSave = false;
					}
				}
			}
			msg.relateUIds = new int[] { msg.from.userID };

		}
		msg.relateUIds = new int[] { msg.from.userID };
	}

	/**
	 * Both known alert ids and any other id end with canSave false; only the unknown ids are
	 * logged.
	 */
	private void parseConfAlertContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.confAlert;
		msg.contentFieldId = UcMessageBody._Fields.CONF_ALERT.getThriftFieldId();
		if (msg.protocolid == ConfAlertMessageId.FifteenMinutesAlert.getValue() || msg.protocolid == ConfAlertMessageId.ZeroMinutesAlert.getValue()) {
			msg.canSave = false;
		} else {
			LogUtil.w(TAG, "parseConfAlertContent->unknown msg type %s", msg);
			msg.canSave = false;
		}
	}

	/**
	 * getChatContent() is checked after confChat is assigned. When it returns null, content
	 * becomes the raw record bytes and contentFieldId is left as it was. Either way the chat is
	 * stored.
	 */
	private void parseConfChatContent(Message msg, UcMessageBody ucMessageBody, byte[] record) {
		msg.content = ucMessageBody.confChat;
		if (msg.getChatContent() != null) {
			msg.contentFieldId = UcMessageBody._Fields.CONF_CHAT.getThriftFieldId();
		} else {
			msg.content = record;
		}
		msg.canSave = true;
		msg.relateUIds = new int[] { msg.from.userID };
	}

	private void parseConfSummaryContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.confSummary;
		msg.contentFieldId = UcMessageBody._Fields.CONF_SUMMARY.getThriftFieldId();
		msg.canSave = true;
		msg.relateUIds = new int[] { msg.from.userID };
	}

	/**
	 * Share messages are moved to the calendar appid, so a later ContentParserProxy lookup on this
	 * msg picks the calendar parser. canSave is left unchanged.
	 */
	private void parseConfShareContent(Message msg, UcMessageBody ucMessageBody) {
		msg.content = ucMessageBody.confShare;
		msg.contentFieldId = UcMessageBody._Fields.CONF_SHARE.getThriftFieldId();
		msg.appid = (short) AppId.AppCalendar.getValue();
		msg.relateUIds = new int[] { msg.from.userID, msg.to.userID };
	}

	/**
	 * Only the callState id carries content, and neither branch stores the message.
	 */
	private void parseConfStateContent(Message msg, UcMessageBody ucMessageBody) {
		if (msg.protocolid == ConfStateMessageId.callState.getValue()) {
			msg.content = ucMessageBody.callState;
			msg.contentFieldId = UcMessageBody._Fields.CALL_STATE.getThriftFieldId();
			msg.canSave = false;
		} else {
			LogUtil.w(TAG, "parseConfStateContent->unknown msg type %s", msg);
			msg.canSave = false;
		}
	}

	/**
	 * None of the three instant sub-types is stored. Only the invite is linked to a user, namely
	 * the sender.
	 */
	private void parseInstantConfContent(Message msg, UcMessageBody ucMessageBody) {
		if (msg.protocolid == InstantConfInviteMessageId.IQInvite.getValue()) {
			msg.content = ucMessageBody.instantInvite;
			msg.contentFieldId = UcMessageBody._Fields.INSTANT_INVITE.getThriftFieldId();
			msg.relateUIds = new int[] { msg.from.userID };
			msg.canSave = false;
		} else if (msg.protocolid == InstantConfInviteMessageId.IQReceive.getValue()) {
			msg.content = ucMessageBody.instantReceive;
			msg.contentFieldId = UcMessageBody._Fields.INSTANT_RECEIVE.getThriftFieldId();
			msg.canSave = false;
		} else if (msg.protocolid == InstantConfInviteMessageId.IQReject.getValue()) {
			msg.content = ucMessageBody.instantReject;
			msg.contentFieldId = UcMessageBody._Fields.INSTANT_REJECT.getThriftFieldId();
			msg.canSave = false;
		} else {
			LogUtil.w(TAG, "parseInstantConfContent->unknown msg type %s", msg);
			msg.canSave = false;
		}
	}
}
