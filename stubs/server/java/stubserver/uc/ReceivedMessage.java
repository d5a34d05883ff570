/*
 * Stands in for the chat servers' record of what a client sent on the message channel: one entry
 * per record taken by the send call, as the sender wrote it, for tests to read.
 */
package stubserver.uc;

public final class ReceivedMessage {
    public final int fromUserId;
    /** receiving user, or the group id when {@link #group} is set */
    public final int toId;
    public final boolean group;
    public final int appId;
    public final int protocolType;
    public final int protocolId;
    /** the client's own message id (head.id) */
    public final int msgId;
    /** serialized UcMessageBody (Thrift compact) */
    public final byte[] body;
    /** the whole record as sent: head + body */
    public final byte[] record;

    ReceivedMessage(int fromUserId, int toId, boolean group, int appId, int protocolType, int protocolId, int msgId,
            byte[] body, byte[] record) {
        this.fromUserId = fromUserId;
        this.toId = toId;
        this.group = group;
        this.appId = appId;
        this.protocolType = protocolType;
        this.protocolId = protocolId;
        this.msgId = msgId;
        this.body = body;
        this.record = record;
    }

    @Override
    public String toString() {
        return "ReceivedMessage[from=" + fromUserId + ", to=" + toId + (group ? " (group)" : "") + ", app=" + appId
                + ", type=" + protocolType + ", id=" + protocolId + ", msgId=" + msgId + ", body=" + body.length + "B]";
    }
}
