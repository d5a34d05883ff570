/*
 * Converts file-transfer messages between the Thrift body and Message. Only the default protocol
 * type is handled, and within it protocolid selects invite, receive, reject or stop. parseContent
 * copies that body field into msg.content with its field id, and packContent casts it back and
 * sets the isSet flag. Anything else is logged; on receive it is marked unsaved, and on send it
 * packs to null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.FileTransmissionInviteContent;
import com.sellelor.uc.thrift.FileTransmissionMessageId;
import com.sellelor.uc.thrift.FileTransmissionMessageType;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class FileTransportContentParser implements IContentParser {
	private final static String TAG = FileTransportContentParser.class.getSimpleName();

	private FileTransportContentParser() {
	}

	public static FileTransportContentParser getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public final static FileTransportContentParser instance = new FileTransportContentParser();
	}

	@Override
	public void parseContent(Message msg, UcMessageBody ucMessageBody, byte[] record) {
		if (msg.protocoltype == FileTransmissionMessageType.DefaultType.getValue()) {
			// Relate ids are set for every default-type message, including those with an unknown
			// protocolid, before the sub-type check.
			msg.relateUIds = new int[] { msg.from.userID, msg.to.userID };
			int curUserId = MyApplication.getInstance().getAppUserId();
			if (msg.protocolid == FileTransmissionMessageId.TransInvite.getValue()) {
				msg.content = ucMessageBody.transInvite;
				msg.contentFieldId = UcMessageBody._Fields.TRANS_INVITE.getThriftFieldId();
				// An invite from someone else keeps whatever canSave value msg already had. This
				// parser never sets canSave to true.
				if (msg.from.userID == curUserId) {
					msg.canSave = false;
				}
			} else if (msg.protocolid == FileTransmissionMessageId.TransReceive.getValue()) {
				msg.content = ucMessageBody.transReceive;
				msg.contentFieldId = UcMessageBody._Fields.TRANS_RECEIVE.getThriftFieldId();
				msg.canSave = false;
			} else if (msg.protocolid == FileTransmissionMessageId.TransReject.getValue()) {
				msg.content = ucMessageBody.transReject;
				msg.contentFieldId = UcMessageBody._Fields.TRANS_REJECT.getThriftFieldId();
				msg.canSave = false;
			} else if (msg.protocolid == FileTransmissionMessageId.TransStop.getValue()) {
				msg.content = ucMessageBody.transStop;
				msg.contentFieldId = UcMessageBody._Fields.TRANS_STOP.getThriftFieldId();
				msg.canSave = false;
			} else {
				LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
				msg.canSave = false;// 其他类型消息不保存
			}
		} else {
			LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
			msg.canSave = false;// 其他类型消息不保存
		}
	}

	@Override
	public UcMessageBody packContent(Message msg) {
		// The body is built only for the default type, and every unknown path ends in null, so
		// callers can treat null as nothing to send.
		UcMessageBody ucMessageBody;
		if (msg.protocoltype == FileTransmissionMessageType.DefaultType.getValue()) {
			ucMessageBody = new UcMessageBody();
			if (msg.protocolid == FileTransmissionMessageId.TransInvite.getValue()) {
				// The cast must match the protocolid. Content set for another sub-type throws
				// ClassCastException.
				ucMessageBody.transInvite = (FileTransmissionInviteContent) msg.content;
				ucMessageBody.setTransInviteIsSet(true);
			} else if (msg.protocolid == FileTransmissionMessageId.TransReceive.getValue()) {
				ucMessageBody.transReceive = (FileTransmissionReceiveContent) msg.content;
				ucMessageBody.setTransReceiveIsSet(true);
			} else if (msg.protocolid == FileTransmissionMessageId.TransReject.getValue()) {
				ucMessageBody.transReject = (FileTransmissionRejectContent) msg.content;
				ucMessageBody.setTransRejectIsSet(true);
			} else if (msg.protocolid == FileTransmissionMessageId.TransStop.getValue()) {
				ucMessageBody.transStop = (FileTransmissionStopContent) msg.content;
				ucMessageBody.setTransStopIsSet(true);
			} else {
				LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
				ucMessageBody = null;
			}
		} else {
			LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
			ucMessageBody = null;
		}
		return ucMessageBody;
	}

}
