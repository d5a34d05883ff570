/*
 * Handles heartbeat ping messages. parseContent takes the ping from the body and marks it never to
 * be saved. packContent wraps msg.content as the ping of a new body without checking the protocol
 * type or id.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MessagePing;
import com.sellelor.uc.thrift.UcMessageBody;

public class HeartBeatContentParser implements IContentParser {
	private final static String TAG = HeartBeatContentParser.class.getSimpleName();

	private HeartBeatContentParser() {
	}

	public static HeartBeatContentParser getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public final static HeartBeatContentParser instance = new HeartBeatContentParser();
	}

	@Override
	public void parseContent(Message msg, UcMessageBody ucMessageBody, byte[] record) {
		// No type or id check is made, so any body routed here yields its ping field, which may be
		// null.
		msg.content = ucMessageBody.ping;
		msg.contentFieldId = UcMessageBody._Fields.PING.getThriftFieldId();
		msg.canSave = false;
	}

	@Override
	public UcMessageBody packContent(Message msg) {
		UcMessageBody ucMessageBody = new UcMessageBody();
		// Throws ClassCastException if msg.content is not a MessagePing.
		ucMessageBody.setPing((MessagePing) msg.content);
		return ucMessageBody;
	}
}
