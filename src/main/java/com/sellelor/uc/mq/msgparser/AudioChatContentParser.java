/*
 * Maps audio-call messages between a Message and the Thrift UcMessageBody, choosing first by
 * protocoltype and then by protocolid. Call-record types are matched against AudioCallMessageId
 * ids, and all other types against AudioChatMessageId ids. parseContent copies the matching body
 * field into msg.content and records its Thrift field id so the content can later be rebuilt on
 * its own. packContent does the reverse, casting the content into a fresh body. One lazily created
 * instance is shared through getInstance.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AudioBlockCallContent;
import com.sellelor.uc.thrift.AudioCallMessageId;
import com.sellelor.uc.thrift.AudioCancelCallContent;
import com.sellelor.uc.thrift.AudioChatMessageId;
import com.sellelor.uc.thrift.AudioChatMessageType;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.AudioReceiveContent;
import com.sellelor.uc.thrift.AudioRecentCallContent;
import com.sellelor.uc.thrift.AudioRejectCallContent;
import com.sellelor.uc.thrift.AudioRejectContent;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 语音通话消息的解析: 通话邀请、最近通话和通话记录保存, 其余呼叫控制消息不保存
 */
public class AudioChatContentParser implements IContentParser {
    private static final String TAG = AudioChatContentParser.class.getSimpleName();

    private AudioChatContentParser() {
    }

    /**
     * The holder idiom creates the instance on the first call, and class initialization guarantees
     * a single instance across threads.
     */
    public static AudioChatContentParser getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public final static AudioChatContentParser instance = new AudioChatContentParser();
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] record) {
        // Call-record messages take their own branch and keep the canSave and relateUIds values
        // the message already had, unless the id is unknown.
        if (isCallRecordType(msg.protocoltype)) {
            parseCallRecordContent(msg, body);
            return;
        }
        // Defaults to not saved; only AudioInvite and AudioRecentCall switch it back on below, so
        // receive, reject, cancel and block messages are handled but not stored.
        msg.canSave = false;
        if (msg.protocolid == AudioChatMessageId.AudioInvite.getValue()) {
            msg.content = body.audioInvite;
            msg.contentFieldId = UcMessageBody._Fields.AUDIO_INVITE.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid == AudioChatMessageId.AudioReceive.getValue()) {
            msg.content = body.audioReceive;
            msg.contentFieldId = UcMessageBody._Fields.AUDIO_RECEIVE.getThriftFieldId();
        } else if (msg.protocolid == AudioChatMessageId.AudioReject.getValue()) {
            msg.content = body.audioReject;
            msg.contentFieldId = UcMessageBody._Fields.AUDIO_REJECT.getThriftFieldId();
        } else if (msg.protocolid == AudioChatMessageId.AudioCancelCall.getValue()) {
            msg.content = body.callCancel;
            msg.contentFieldId = UcMessageBody._Fields.CALL_CANCEL.getThriftFieldId();
        } else if (msg.protocolid == AudioChatMessageId.AudioBlockCall.getValue()) {
            msg.content = body.callBlock;
            msg.contentFieldId = UcMessageBody._Fields.CALL_BLOCK.getThriftFieldId();
        } else if (msg.protocolid == AudioChatMessageId.AudioRecentCall.getValue()) {
            msg.content = body.callRecent;
            msg.contentFieldId = UcMessageBody._Fields.CALL_RECENT.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocolid != AudioChatMessageId.AudioStop.getValue()) {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
        }
        // Every chat-type path, known or unknown, relates the message to its sender only; this
        // dereferences msg.from, so it must be set.
        msg.relateUIds = new int[] { msg.from.userID };
    }

    /**
     * For record messages canSave is cleared only when the id is unknown; recognized ids leave it
     * as it was set beforehand.
     */
    private void parseCallRecordContent(Message msg, UcMessageBody body) {
        if (msg.protocolid == AudioCallMessageId.AudioRecentCall.getValue()) {
            msg.content = body.callRecent;
            msg.contentFieldId = UcMessageBody._Fields.CALL_RECENT.getThriftFieldId();
        } else if (msg.protocolid == AudioCallMessageId.AudioRejectCall.getValue()) {
            msg.content = body.callReject;
            msg.contentFieldId = UcMessageBody._Fields.CALL_REJECT.getThriftFieldId();
        } else if (msg.protocolid == AudioCallMessageId.AudioBlockCall.getValue()) {
            msg.content = body.callBlock;
            msg.contentFieldId = UcMessageBody._Fields.CALL_BLOCK.getThriftFieldId();
        } else {
            LogUtil.w(TAG, "parseCallRecordContent->Unknown msg type %s", msg);
            msg.canSave = false;
        }
    }

    /**
     * Mirrors parseContent: each branch casts msg.content to the type the body setter expects, so
     * content of another type throws ClassCastException. It returns null for unknown ids, and
     * AudioStop yields an empty body with no field set.
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        UcMessageBody body = new UcMessageBody();
        // The protocoltype test comes first so record messages are matched against
        // AudioCallMessageId and never against the chat ids below.
        if (isCallRecordType(msg.protocoltype)) {
            if (msg.protocolid == AudioCallMessageId.AudioRecentCall.getValue()) {
                body.setCallRecent((AudioRecentCallContent) msg.content);
            } else if (msg.protocolid == AudioCallMessageId.AudioRejectCall.getValue()) {
                body.setCallReject((AudioRejectCallContent) msg.content);
            } else if (msg.protocolid == AudioCallMessageId.AudioBlockCall.getValue()) {
                body.setCallBlock((AudioBlockCallContent) msg.content);
            } else {
                LogUtil.w(TAG, "packContent->Unknown msg type : %s", msg);
                body = null;
            }
        } else if (msg.protocolid == AudioChatMessageId.AudioInvite.getValue()) {
            body.setAudioInvite((AudioInviteContent) msg.content);
        } else if (msg.protocolid == AudioChatMessageId.AudioReceive.getValue()) {
            body.setAudioReceive((AudioReceiveContent) msg.content);
        } else if (msg.protocolid == AudioChatMessageId.AudioReject.getValue()) {
            body.setAudioReject((AudioRejectContent) msg.content);
        } else if (msg.protocolid == AudioChatMessageId.AudioCancelCall.getValue()) {
            body.setCallCancel((AudioCancelCallContent) msg.content);
        } else if (msg.protocolid == AudioChatMessageId.AudioBlockCall.getValue()) {
            body.setCallBlock((AudioBlockCallContent) msg.content);
        } else if (msg.protocolid == AudioChatMessageId.AudioRecentCall.getValue()) {
            body.setCallRecent((AudioRecentCallContent) msg.content);
        } else if (msg.protocolid != AudioChatMessageId.AudioStop.getValue()) {
            LogUtil.w(TAG, "packContent->Unknown msg type : %s", msg);
            body = null;
        }
        return body;
    }

    /**
     * True for both the normal and the unfamiliar call-record types, which share the same branch
     * in parsing and packing.
     */
    private boolean isCallRecordType(byte protocoltype) {
        return protocoltype == AudioChatMessageType.AudioCallRecord.getValue()
                || protocoltype == AudioChatMessageType.AudioUnfamiliarCallRecord.getValue();
    }
}
