/**
 * Room of a conference-room approval (RoomApprovalContent.roomInfoList).
 */
namespace java com.sellelor.uc.thrift

struct RoomInfo {
    1: i32 applicantId,
    2: string roomName
}
