/*
 * Treats third-party messages as plain text: parseContent takes body.text as the content, and
 * packContent always returns null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;

public class ThirdPartyContentParser implements IContentParser {
	private static final String TAG = ThirdPartyContentParser.class.getSimpleName();
	
	private static class InstanceHolder {
		public static final ThirdPartyContentParser instance = new ThirdPartyContentParser();
	}
	
	private ThirdPartyContentParser() {
	}
	
	public static ThirdPartyContentParser getInstance() {
		return InstanceHolder.instance;
	}	
	
	@Override
	public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
		msg.content = body.text;
		// For example, pri 0x13 becomes 0x03, while 0x05 stays 0x05; canSave is left as the caller
		// set it.
		msg.pri &= 0xef; // clear the 0x10 priority bit
		msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
	}

	@Override
	public UcMessageBody packContent(Message msg) {
		return null;
	}

}
