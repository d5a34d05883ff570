/**
 * Declarations of the message types whose Java is kept in src/main/java/com/sellelor/uc/thrift
 * (compiler output); this file is only included, never generated itself.
 *
 * UcMessageHead (UcMessageHead.java) cannot be written here, because its field "from" is a
 * reserved word of the IDL:
 *   1: i16 version, 2: optional i32 id, 3: i64 seq, 4: i16 appid, 5: i8 pri, 6: i8 protocoltype,
 *   7: i16 protocolid, 8: JID from, 9: JID to, 10: i64 timestamp, 11: optional i32 conversation,
 *   12: i8 controlPri, 13: i16 channelPri, 14: JID toPrivate, 15: list<JID> groupAtUsers
 */
namespace java com.sellelor.uc.thrift

include "../room.thrift"

enum RoomApprovalType {
    Approve = 1,
    Reject = 2,
    Cancel = 3
}

struct RoomApprovalContent {
    1: optional RoomApprovalType type,
    2: optional i32 adminId,
    3: optional string adminName,
    4: optional list<room.RoomInfo> roomInfoList
}
