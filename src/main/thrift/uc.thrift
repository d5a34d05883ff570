/**
 * Message model of the UC channel: the body (UcMessageBody), its contents and the enums of app ids,
 * protocol types and protocol ids. UcMessageHead is kept in Java (see include/present.thrift).
 */
namespace java com.sellelor.uc.thrift

include "include/present.thrift"

// AppMeeting is 11: CoreService opens the app for push type "11_1_1" / "11_4_1" / "11_5_1" (meeting invite, update, forward).
enum AppId {
    AppChat = 1,
    AppPresence = 2,
    AppAck = 3,
    AppHeartbeat = 4,
    AppNotify = 5,
    AppOrganization = 6,
    AppAddressBook = 7,
    AppSync = 8,
    AppBroadcastAssist = 9,
    AppCalendar = 10,
    AppMeeting = 11,
    AppAudio = 12,
    AppFiletransfer = 13,
    AppAPI = 14,
    AppTimeNews = 15,
    AppTodoTask = 16,
    AppThirdparty = 17,
    AppRoomManagement = 18,
    AppCase = 19,
    AppPoll = 20
}

// Bit flags of UcMessageHead.pri: bit 0 is set on every message (MessageBuilder.getPri), bit 4 marks a group message.
enum PriType {
    thrift_type = 1,
    direct_type = 2,
    group_type = 0x10
}

enum ContentType {
    thrift_type = 1
}

enum GroupType {
    to_person = 0
}

// Bit flags of UcMessageHead.controlPri, in the order of MessageBuilder.getControlPri.
enum ControlPriType {
    unread_count_type = 1,
    display_type = 2,
    webpush_send_type = 4,
    webpush_count_type = 8
}

// Bit flags of UcMessageHead.channelPri, in the order of MessageBuilder.getChannelPri.
enum ChannelPriType {
    channel0 = 1,
    channel1 = 2,
    channel2 = 4,
    channel3 = 8,
    channel4 = 0x10
}

enum DeviceType {
    Android = 1
}

enum SessionType {
    SingleChat = 1,
    GroupChat = 2,
    DiscussionChat = 3,
    ConferenceType = 4,
    OrganizationType = 5,
    APIType = 6,
    SystemType = 7,
    CloudFileChat = 8,
    ThirdpartyType = 9,
    RoomManagementType = 10,
    TodoTaskType = 11
}

enum PingMessageType {
    DefaultType = 1
}

enum PingMessageID {
    DefaultId = 1
}

enum PresenceMessageType {
    DefaultType = 1
}

enum PresenceMessageID {
    DefaultId = 1
}

enum PresenceType {
    Online = 1,
    Busy = 2,
    Meeting = 3,
    Call = 4,
    Meeting_Phone = 5,
    Meeting_Ctrl = 6,
    Away = 7,
    Offline = 8
}

enum AckMessageType {
    DefaultType = 1,
    BatchAckType = 2
}

enum AckMessageID {
    AckRead = 1,
    AckReceived = 2,
    AckSent = 3,
    AckPlay = 4
}

enum ChatMessageType {
    NormalChat = 1,
    GroupChat = 2,
    DiscussionChat = 3,
    CloudFileChat = 4
}

// ChatMessageId, GroupMessageId, ClusterMessageId and CloudFileMessageId give a shared name the same value.
enum ChatMessageId {
    TextContent = 1,
    MediaContent = 2,
    DocumentSend = 3,
    DocumentForward = 4,
    DocumentDel = 5,
    EmojiContent = 6,
    CodeCreate = 7,
    CodeForward = 8,
    CodeDel = 9,
    CloudFileCreate = 10,
    LinkShareContent = 15,
    ReportContent = 0x10,
    RevocationMsg = 0x11,
    MessageForward = 0x12,
    CustomContent = 0x13
}

enum GroupMessageId {
    TextContent = 1,
    MediaContent = 2,
    DocumentForward = 4,
    DocumentDel = 5,
    EmojiContent = 6,
    CodeCreate = 7,
    CodeForward = 8,
    CodeDel = 9,
    CloudFileCreate = 10,
    LinkShareContent = 15,
    ReportContent = 0x10,
    RevocationMsg = 0x11,
    MessageForward = 0x12,
    SummaryCreate = 0x14,
    CommentCreate = 0x15,
    CommentDel = 0x16,
    DiscussionCreate = 0x17,
    DisMemberAdd = 0x18,
    DisMemberDel = 0x19,
    DisMemberKick = 0x1a,
    DisNameUpdate = 0x1b,
    DisAvatarUpdate = 0x1c,
    DiscussionTop = 0x1d,
    DiscussionClose = 0x1e,
    MsgNotifyUpdate = 0x21,
    AlertRuleUpdate = 0x22
}

enum ClusterMessageId {
    TextContent = 1,
    MediaContent = 2,
    DocumentForward = 4,
    DocumentDel = 5,
    EmojiContent = 6,
    CodeCreate = 7,
    CodeForward = 8,
    CodeDel = 9,
    CloudFileCreate = 10,
    LinkShareContent = 15,
    ReportContent = 0x10,
    RevocationMsg = 0x11,
    MessageForward = 0x12,
    SummaryCreate = 0x14,
    CommentCreate = 0x15,
    CommentDel = 0x16,
    DiscussionCreate = 0x17,
    DisMemberAdd = 0x18,
    DisMemberDel = 0x19,
    DisMemberKick = 0x1a,
    DisNameUpdate = 0x1b,
    DisAvatarUpdate = 0x1c,
    DiscussionTop = 0x1d,
    DiscussionClose = 0x1e,
    DisStateUpdate = 0x1f,
    OwnerTransfer = 0x20,
    MsgNotifyUpdate = 0x21
}

enum CloudFileMessageId {
    TextContent = 1,
    MediaContent = 2,
    EmojiContent = 6,
    CloudFileCreate = 10,
    CloudFileUpdate = 11,
    CloudFileDel = 12,
    CloudFileMove = 13,
    CloudFileRename = 14,
    LinkShareContent = 15,
    ReportContent = 0x10,
    RevocationMsg = 0x11,
    MessageForward = 0x12,
    CommentCreate = 0x15,
    CommentDel = 0x16,
    DiscussionCreate = 0x17,
    DisMemberAdd = 0x18,
    DisMemberDel = 0x19,
    DisMemberKick = 0x1a,
    DisNameUpdate = 0x1b,
    DisAvatarUpdate = 0x1c,
    DiscussionClose = 0x1e,
    MsgNotifyUpdate = 0x21,
    MemberRoleUpdate = 0x23
}

enum ChatMediaType {
    MediaTypeImage = 1,
    MediaTypeAudio = 2,
    MediaTypeVideo = 3,
    MediaTypeMeetingRecord = 4
}

enum TextContentType {
    PlainText = 1,
    MimeText = 2,
    HybridText = 3,
    OAText = 4
}

enum CloudType {
    FS = 1,
    VelvoVik = 2
}

enum CloudFileDetailType {
    VelvoVikCreate = 1
}

enum MemberRoleType {
    Admin = 1
}

// Weekday bits of a group alert rule (DateUtil.parseNextAlertTime: bit 0 Monday ... bit 6 Sunday, 0 daily).
enum AlertRuleType {
    NoDay = 0,
    Monday = 1,
    Tuesday = 2,
    Wednesday = 4,
    Thursday = 8,
    Friday = 0x10,
    Saturday = 0x20,
    Sunday = 0x40
}

// ConfInviteMsg, ConfUpdateMsg and ConfForwardMsg are 1, 4 and 5 (CoreService push types).
enum ConfMessageType {
    ConfInviteMsg = 1,
    ConfCancelMsg = 2,
    ConfAlertMsg = 3,
    ConfUpdateMsg = 4,
    ConfForwardMsg = 5,
    ConfChatMsg = 6,
    ConfSummaryMsg = 7,
    ConfShareMsg = 8,
    ConfStateMsg = 9,
    ConfUploadMsg = 10,
    ConfDelDocMsg = 11,
    ConfReportMsg = 12,
    NormalInstantConfInviteMsg = 13,
    DiscussionInstantConfInviteMsg = 14
}

enum ConfInviteMessageId {
    IQInvite = 1,
    IQReceive = 2,
    IQReject = 3
}

enum InstantConfInviteMessageId {
    IQInvite = 1,
    IQReceive = 2,
    IQReject = 3
}

enum ConfCancelMessageId {
    DefaultId = 1,
    RecurrentConfCancel = 2
}

enum ConfAlertMessageId {
    FifteenMinutesAlert = 1,
    ZeroMinutesAlert = 2,
    ConfStartAlert = 3,
    ConfEndAlert = 4
}

enum ConfChatMessageId {
    TextType = 1,
    MediaType = 2,
    EmojiMsg = 3,
    RevocationMsg = 4,
    CloudFileCreate = 5,
    LinkShareMsg = 6,
    SystemNotify = 7,
    MessageForward = 8,
    RoomApproval = 9
}

enum ConfSummaryMessageId {
    SummaryCreate = 1,
    SummaryUpdate = 2
}

enum ConfShareMessageId {
    ConfShareCreate = 1,
    ConfShareCancel = 2,
    ConfShareGrantorLeave = 3,
    ConfShareGranteeLeave = 4,
    ConfShareGrantorDisable = 5,
    ConfShareGranteeDisable = 6,
    ConfShareGranteeTransfer = 7
}

enum ConfStateMessageId {
    callState = 1
}

enum CalendarMessageType {
    CalendarShareType = 1
}

enum AudioChatMessageType {
    DefaultType = 1,
    GroupType = 2,
    DiscussionType = 3,
    AudioCallRecord = 4,
    AudioUnfamiliarCallRecord = 5
}

enum AudioChatMessageId {
    AudioInvite = 1,
    AudioReceive = 2,
    AudioReject = 3,
    AudioStop = 4,
    AudioBlockCall = 5,
    AudioCancelCall = 6,
    AudioRecentCall = 7
}

// Shares its values with AudioChatMessageId.
enum AudioCallMessageId {
    AudioBlockCall = 5,
    AudioRecentCall = 7,
    AudioRejectCall = 8
}

enum FileTransmissionMessageType {
    DefaultType = 1
}

enum FileTransmissionMessageId {
    TransInvite = 1,
    TransReceive = 2,
    TransReject = 3,
    TransStop = 4
}

enum APIMessageType {
    AppMsg = 1,
    AppAck = 2,
    AppControl = 3
}

enum APIMessageId {
    Text = 1,
    Image = 2,
    File = 3,
    OA = 4,
    Customized = 5
}

// AckSent has the value of AckMessageID.AckSent (AppMsgTransceiver tests app acks against AckMessageID).
enum APIAckMessageId {
    AckSent = 3
}

enum APIControlMessageId {
    AppChangeNotify = 1,
    AppEventChangeNotify = 2,
    OAStatusChange = 3
}

enum APIAppChangeEventType {
    AppChangeEventAdd = 1,
    AppChangeEventModify = 2,
    AppChangeEventDisable = 3
}

enum APITextDetailType {
    URLType = 1
}

enum APIFileDetailType {
    FSType = 1,
    URLType = 2
}

enum AddressBookMessageType {
    ContacterRelationUpdateMsg = 1,
    CardUpdateMsg = 2
}

enum ContacterRelationUpdateMessageId {
    ContacterAdd = 1,
    ContacterDel = 2
}

enum OrganizeProtoMessageType {
    OrganizeType = 1
}

enum OrganizeProtoMessageId {
    DeptUpdate = 1,
    DeptTransfer = 2,
    PositionUpdate = 3,
    EmployeeEntry = 4,
    EmployeeLeave = 5,
    EmployeeRightsUpdate = 6,
    DeptParentChange = 7,
    CompanyJoin = 8,
    DeptDelete = 9,
    DeptTransferConfirm = 10,
    DeptTransferReject = 11,
    EmployeeEntryConfirm = 12,
    EmployeeEntryReject = 13,
    EmployeeLeaveConfirm = 14,
    EmployeeLeaveReject = 15
}

enum SystemProtoMessageType {
    SystemWelcome = 1,
    ClientUpdate = 2,
    CompleteInfoType = 3,
    clientInstallGuide = 4,
    PasswordModify = 5,
    PwdRuleUpdate = 6,
    GroupRemind = 7,
    SensitiveWordDelete = 8
}

enum SystemMessageId {
    DefaultId = 1
}

enum ClientUpdateProtoMessageId {
    PCType = 1,
    IphoneType = 2,
    AndroidType = 3
}

enum CompleteInfoMessageId {
    tagAdd = 1,
    tagUpdate = 2,
    tagDel = 3
}

enum ClientGuideMessageId {
    PCClientGuide = 1,
    MobileClientGuide = 2
}

enum PwdRuleUpdateMessageId {
    ComplexType = 1,
    OutOfDateType = 2
}

enum PwdComplexType {
    type_1 = 1,
    type_2 = 2,
    type_3 = 3
}

// Same values as android.text.InputType.
enum InputType {
    TYPE_NULL = 0,
    TYPE_CLASS_TEXT = 1,
    TYPE_CLASS_NUMBER = 2,
    TYPE_CLASS_PHONE = 3,
    TYPE_TEXT_VARIATION_VISIBLE_PASSWORD = 0x90,
    TYPE_NUMBER_FLAG_DECIMAL = 0x2000,
    TYPE_TEXT_FLAG_MULTI_LINE = 0x20000,
    TYPE_TEXT_FLAG_NO_SUGGESTIONS = 0x80000
}

enum SyncMessageType {
    SessionTopType = 1,
    AtMessageType = 2,
    UserLoginType = 3,
    GroupScopeType = 4,
    ContactsRelationType = 5,
    UserSettingType = 6,
    TripRemindType = 7,
    GroupTagInfoUpdateType = 8,
    GroupPropertiesType = 9
}

enum SyncMessageId {
    SessionTopSet = 1,
    SessionTopUnset = 2,
    AtMessageReaded = 3,
    UserLoginNotify = 4,
    PCStatusNotify = 5,
    GroupScopeNotify = 6,
    ContactsRelationNotify = 7,
    MeetingAlertSettingNotify = 8,
    DnPushPCOnlineSettingNotify = 9,
    TripRemindNotify = 10,
    GroupTagInfoUpdateNotify = 11,
    GroupWatermarkNotify = 12,
    GroupPropertiesNotify = 13,
    BroadcastInfoNotify = 14
}

enum RoomManagementMessageType {
    RoomType = 1,
    AdminType = 2
}

enum RoomAdminMessageId {
    AdminAppoint = 1,
    AdminCancel = 2
}

struct JID {
    1: i32 userID,
    2: i32 siteID,
    3: i32 resID
}

struct MessagePing {
    1: i32 interval,
    2: DeviceType deviceType
}

struct MessagePresence {
    1: i8 pri,
    2: string show,
    3: PresenceType status,
    4: DeviceType deviceType
}

struct AckRead {
    1: i32 id,
    2: i64 seq,
    3: optional i8 sessionType
}

struct AckReceived {
    1: i32 id,
    2: i64 seq
}

struct AckSent {
    1: i32 id,
    2: i64 seq,
    3: i32 conversation
}

struct AckPlay {
    1: i32 id,
    2: i64 seq
}

struct BatchAckRead {
    1: list<i64> seqList,
    2: i8 sessionType
}

struct TextContent {
    1: i8 type,
    2: string text,
    3: optional string text_style,
    4: optional i8 auto_resp
}

struct MediaContent {
    1: i32 media_filesize,
    2: ChatMediaType media_type,
    3: string media_down_url,
    4: optional string media_filename,
    5: optional i32 media_duration,
    6: optional string media_thumb,
    7: optional string media_thumb_url,
    8: optional i32 operatorId
}

struct EmojiContent {
    1: i8 type,
    2: string packageId,
    3: string emIndex
}

struct DocumentContent {
    1: i32 operatorid,
    2: string doc_name,
    3: string down_url,
    4: optional i32 size,
    5: optional i32 contentId
}

struct DocumentDelContent {
    1: i32 operatorid,
    2: i32 contentId,
    3: string doc_name
}

struct SummaryCreateContent {
    1: i32 operatorid,
    2: string summary_name,
    3: string down_url,
    4: i32 size,
    5: i32 contentId
}

struct CodeCreateContent {
    1: i32 operatorid,
    2: string title,
    3: string langType,
    4: string desc,
    5: string downUrl,
    6: i32 size,
    7: i32 contentId
}

struct CodeDelContent {
    1: i32 operatorid,
    2: i32 contentId
}

struct CloudFileContent {
    1: i32 operatorId,
    2: string operatorName,
    3: string fileName,
    4: i64 size,
    5: i64 contentId,
    6: i16 cloudType,
    7: i8 detailType,
    8: string detailContent,
    9: i32 createTime,
    10: optional string fileNameTo,
    11: optional i8 isDir,
    12: optional i32 fileCounts
}

struct LinkShareContent {
    1: string linkTitle,
    2: string linkDescription,
    3: string linkUrl,
    4: string linkThumb
}

struct ReportContent {
    1: i64 eventId,
    2: string reportTitle,
    3: string reportUrl
}

struct RevocationContent {
    1: i64 seq
}

struct MessageForwardContent {
    1: string title,
    2: string describe,
    3: JID srcFrom,
    4: JID srcTo,
    5: i8 srcSessionType,
    6: list<i64> seqList
}

struct CustomContent {
    1: i32 msgType,
    2: string msg
}

struct CommentCreateContent {
    1: i32 operatorid,
    2: string operatorName,
    3: i32 contentId,
    4: string contentName,
    5: i32 commentId,
    6: string commentDesc,
    7: i32 createTime
}

struct CommentDelContent {
    1: i32 operatorid,
    2: i32 contentId,
    3: i32 commentId
}

struct GroupMemberInfo {
    1: i32 memberId,
    2: i32 join_time,
    3: i32 member_status,
    4: i8 role
}

struct GroupCreateContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: string group_name,
    4: list<GroupMemberInfo> memberList
}

struct GroupMemberAddContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: string group_name,
    4: string name_pinyin,
    5: string avatar,
    6: string group_chat_logo,
    7: list<GroupMemberInfo> memberList
}

struct GroupMemberDelContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: i32 memberId,
    4: optional string group_name,
    5: optional string name_pinyin,
    6: optional string avatar,
    7: optional string group_chat_logo
}

struct GroupMemberKickContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: string group_name,
    4: string name_pinyin,
    5: string avatar,
    6: string group_chat_logo,
    7: list<i32> memberList
}

struct GroupNameUpdateContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: string group_name,
    4: string name_pinyin
}

struct GroupAvatarUpdateContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: string avatar
}

struct GroupTopContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: i8 isTop
}

struct GroupOwnerTransferContent {
    1: i32 operatorid,
    2: i32 groupid,
    3: i32 transferee
}

struct DiscussionClose {
    1: i32 operatorId
}

struct MsgNotifyContent {
    1: i32 groupid,
    2: i8 state
}

struct AlertRuleContent {
    1: i32 groupid,
    2: i8 state,
    3: i32 rule,
    4: i32 time
}

struct MemberRoleUpdateContent {
    1: i32 groupid,
    2: map<i32,i8> roleMap
}

struct ConfChatContent {
    1: i32 confId,
    2: optional i32 eventId,
    3: optional i32 startTime,
    4: optional TextContent text,
    5: optional MediaContent media,
    6: optional EmojiContent emoji,
    7: optional RevocationContent revocation,
    8: optional CloudFileContent cloudFileContent,
    9: optional LinkShareContent linkShare,
    10: optional ConfSystemNotifyContent systemNotify,
    11: optional MessageForwardContent messageForward,
    12: optional present.RoomApprovalContent roomApproval
}

struct DeviceInfo {
    1: string name
}

struct ConfSystemNotifyContent {
    1: list<DeviceInfo> deletedEquip,
    2: list<DeviceInfo> deletedRoom,
    3: list<DeviceInfo> disabledEquip,
    4: list<DeviceInfo> disabledRoom
}

struct IQInviteContent {
    1: i64 eventId,
    2: i32 startTime,
    3: i32 hostId,
    4: i32 groupID,
    5: i32 shareUserID,
    6: i8 isRecurrent,
    7: string icalendar
}

struct IQReceiveContent {
    1: i64 eventId,
    2: i32 startTime,
    3: i32 hostId,
    4: i32 forwardUserID,
    5: i32 shareUserID,
    6: string icalendar
}

struct IQRejectContent {
    1: i64 eventId,
    2: i32 startTime,
    3: i32 hostId,
    4: i32 forwardUserID,
    5: i32 shareUserID,
    6: string icalendar
}

struct InstantIQInviteContent {
}

struct InstantIQReceiveContent {
}

struct InstantIQRejectContent {
}

struct ConfCancelContent {
    1: i64 eventId,
    2: i32 startTime,
    3: i32 oriStartTime,
    4: i32 shareUserID,
    5: string icalendar
}

struct ConfAlertContent {
    1: i64 eventId,
    2: i32 startTime,
    3: string icalendar
}

struct ConfSummaryContent {
    1: i64 eventId,
    2: i32 startTime,
    3: i32 operatorid
}

struct ConfUploadContent {
    1: i64 eventId,
    2: i64 operatorid,
    3: i32 contentId,
    4: string doc_name,
    5: string down_url,
    6: i64 size
}

struct ConfDelDocContent {
    1: i64 eventId,
    2: i64 operatorid,
    3: string doc_name
}

struct ConfShareContent {
}

struct CallStateContent {
    1: string partyId,
    2: i32 oldCallState,
    3: i32 newCallState
}

struct AudioInviteContent {
    1: string confId,
    2: i32 hostId,
    3: string confPwd
}

struct AudioReceiveContent {
    1: string confId,
    2: i32 hostId
}

struct AudioRejectContent {
    1: string confId,
    2: i32 hostId,
    3: optional string reason
}

struct AudioCancelCallContent {
}

struct AudioRecentCallContent {
    1: i32 duration,
    2: optional string phoneNum
}

struct AudioRejectCallContent {
    1: string phoneNum
}

struct AudioBlockCallContent {
    1: string phoneNum
}

struct FileTransmissionInviteContent {
    1: i64 taskId,
    2: string fileName,
    3: i64 fileSize,
    4: string fileMD5,
    5: i32 blockSize,
    6: i8 nZip
}

struct FileTransmissionReceiveContent {
    1: i64 sendTaskId,
    2: i64 receiveTaskId,
    3: string localIP,
    4: i16 serverPort,
    5: string forwardServerUrls,
    6: i8 transType,
    7: i64 transPoint
}

struct FileTransmissionRejectContent {
    1: i64 taskId,
    2: string fileName,
    3: i64 fileSize
}

struct FileTransmissionStopContent {
    1: i64 sendTaskId,
    2: i64 receiveTaskId,
    3: string fileName,
    4: i64 fileSize,
    5: i8 flag
}

struct APITextContent {
    1: string content,
    2: optional string title,
    3: optional i8 detailType,
    4: optional string detailContent,
    5: optional i8 detailAuth
}

struct APIImageContent {
    1: string mediaId,
    2: string mediaThumb,
    3: i8 detailType
}

struct APIFileContent {
    1: string mediaId,
    2: string fileName,
    3: i64 fileSize,
    4: i8 detailType
}

struct APIOAContent {
    1: string title,
    2: string titleStyle,
    3: string titleElements,
    4: string color,
    5: i16 status,
    6: string elements,
    7: string detailURL,
    8: i8 detailAuth,
    9: string customizedData
}

struct APIOAStatusChangeContent {
    1: i64 seq,
    2: i16 newStatus,
    3: string externalData
}

struct APICustomizedContent {
    1: string data1,
    2: string data3
}

struct APIAppChangeNotifyContent {
    1: i64 appId,
    2: i32 event
}

struct APIAppEventChangeNotify {
    1: i64 appId,
    2: i32 eventCount
}

struct CardUpdateContent {
    1: i32 userId,
    2: i32 cardVersion
}

struct ContacterAddContent {
}

struct ContacterDelContent {
}

struct CompanyJoinContent {
    1: string user_name
}

struct DeptUpdateContent {
    1: string new_dept_name
}

struct DeptTransferContent {
    1: string dept_name
}

struct PositionUpdateContent {
    1: string dept_name,
    2: string new_position
}

struct EmployeeEntryContent {
    1: i32 user_id,
    2: string user_name,
    3: string position
}

struct EmployeeLeaveContent {
    1: i32 user_id,
    2: string user_name,
    3: string dept_name
}

struct EmployeeRightsChangeContent {
    1: i32 user_id,
    2: string user_name,
    3: i32 dept_id,
    4: string dept_name
}

struct DeptParentChangeContent {
    1: string dept_name,
    2: string old_dept_name,
    3: string new_dept_name
}

struct DeptDeleteContent {
    1: string dept_name
}

struct DeptTransferConfirmContent {
    1: string user_name
}

struct EmployeeEntryConfirmContent {
    1: string user_name
}

struct EmployeeLeaveConfirmContent {
    1: string user_name
}

struct SystemWelcomeContent {
    1: string title,
    2: string target_link,
    3: string desc,
    4: string image_url
}

struct ClientUpdateContent {
    1: string desc
}

struct InfoCell {
    1: i32 tagId,
    2: string label,
    3: i32 inputType,
    4: i32 scope,
    5: i32 type,
    6: i32 state
}

struct CompleteInfoContent {
    1: list<InfoCell> info_cell_list
}

struct TagDelContent {
}

struct MobileClientGuide {
}

struct PCClientGuide {
}

struct PasswordModifyContent {
    1: string password
}

struct PwdComplexUpdateContent {
    1: PwdComplexType type
}

struct PwdExpireContent {
    1: i32 dueDays
}

struct GroupRemindContent {
    1: list<i32> groupIdList
}

struct SessionTopContent {
    1: JID to,
    2: i8 sessionType,
    3: i64 topindex
}

struct AtMessageReadedContent {
    1: JID to,
    2: i8 sessionType,
    3: string fullId,
    4: list<i64> seqList
}

struct PCStatusNotifyContent {
    1: i8 clientType,
    2: i8 status
}

struct GroupScopeNotifyContent {
    1: i32 groupid,
    2: i32 displayScope
}

struct ContactsRelationNotifyContent {
    1: i32 contacts,
    2: i8 operation
}

struct MeetingAlertSettingNotifyContent {
    1: i32 alertTime
}

struct DnPushPCOnlineSettingNotifyContent {
    1: i32 dnPushFlag
}

struct TripLocation {
    1: string desc,
    2: double lat,
    3: double lng
}

struct TripRemindContent {
    1: i64 eventId,
    2: string eventName,
    3: i32 type,
    4: TripLocation origin,
    5: TripLocation dest,
    6: i64 duration,
    7: i64 currentTime
}

struct GroupTagInfoUpdateContent {
    1: i32 groupid,
    2: string tagInfo
}

struct GroupWatermarkNotifyContent {
    1: i32 groupid,
    2: i32 watermark
}

struct GroupPropertiesContent {
    1: i32 groupid,
    2: i32 reachCountLimit,
    3: i32 onlyAdmininvite
}

struct RoomAdminContent {
    1: string adminName
}

struct RoomApplyContent {
    1: string operatorName,
    2: string roomName
}

struct UcMessageBody {
    1: optional MessagePing ping,
    2: optional MessagePresence presence,
    3: optional AckRead ackRead,
    4: optional AckReceived ackReceived,
    5: optional AckSent ackSent,
    6: optional AckPlay ackPlay,
    7: optional BatchAckRead batchAckRead,
    8: optional TextContent text,
    9: optional MediaContent media,
    10: optional EmojiContent emoji,
    11: optional DocumentContent docSend,
    12: optional DocumentDelContent docDel,
    13: optional SummaryCreateContent summaryCreate,
    14: optional CodeCreateContent codeCreate,
    15: optional CodeDelContent codeDel,
    16: optional CloudFileContent cloudFile,
    17: optional LinkShareContent linkShare,
    18: optional ReportContent report,
    19: optional RevocationContent revocation,
    20: optional MessageForwardContent messageForward,
    21: optional CustomContent customContent,
    22: optional CommentCreateContent commentCreate,
    23: optional CommentDelContent commentDel,
    24: optional GroupCreateContent groupCreate,
    25: optional GroupMemberAddContent groupAdd,
    26: optional GroupMemberDelContent groupDel,
    27: optional GroupMemberKickContent groupKick,
    28: optional GroupNameUpdateContent groupUpdate,
    29: optional GroupAvatarUpdateContent groupAvatarUpdate,
    30: optional GroupTopContent groupTop,
    31: optional DiscussionClose groupClose,
    32: optional GroupOwnerTransferContent ownerTransfer,
    33: optional MsgNotifyContent msgNotify,
    34: optional AlertRuleContent alertRule,
    35: optional MemberRoleUpdateContent memberRole,
    36: optional IQInviteContent confInvite,
    37: optional IQReceiveContent confReceive,
    38: optional IQRejectContent confReject,
    39: optional ConfCancelContent confCancel,
    40: optional ConfAlertContent confAlert,
    41: optional ConfChatContent confChat,
    42: optional ConfSummaryContent confSummary,
    43: optional ConfUploadContent confUpload,
    44: optional ConfDelDocContent confDocDel,
    45: optional ConfShareContent confShare,
    46: optional CallStateContent callState,
    47: optional InstantIQInviteContent instantInvite,
    48: optional InstantIQReceiveContent instantReceive,
    49: optional InstantIQRejectContent instantReject,
    50: optional AudioInviteContent audioInvite,
    51: optional AudioReceiveContent audioReceive,
    52: optional AudioRejectContent audioReject,
    53: optional AudioCancelCallContent callCancel,
    54: optional AudioRecentCallContent callRecent,
    55: optional AudioRejectCallContent callReject,
    56: optional AudioBlockCallContent callBlock,
    57: optional FileTransmissionInviteContent transInvite,
    58: optional FileTransmissionReceiveContent transReceive,
    59: optional FileTransmissionRejectContent transReject,
    60: optional FileTransmissionStopContent transStop,
    61: optional APITextContent apiText,
    62: optional APIImageContent apiImage,
    63: optional APIFileContent apiFile,
    64: optional APIOAContent apiOA,
    65: optional APIOAStatusChangeContent apiOAStatusChange,
    66: optional APICustomizedContent apiCustomized,
    67: optional APIAppChangeNotifyContent apiChangeNotify,
    68: optional APIAppEventChangeNotify apiEventNotify,
    69: optional AckSent apiAckSent,
    70: optional CardUpdateContent cardUpdate,
    71: optional ContacterAddContent contacterAdd,
    72: optional ContacterDelContent contacterDel,
    73: optional CompanyJoinContent companyJoin,
    74: optional DeptUpdateContent deptUpdate,
    75: optional DeptTransferContent deptTransfer,
    76: optional PositionUpdateContent positionUpdate,
    77: optional EmployeeEntryContent employeeEntry,
    78: optional EmployeeLeaveContent employeeLeave,
    79: optional EmployeeRightsChangeContent employeeRights,
    80: optional DeptParentChangeContent deprtParentChange,
    81: optional DeptDeleteContent deptDelete,
    82: optional DeptTransferConfirmContent deptConfirm,
    83: optional EmployeeEntryConfirmContent entryConfirm,
    84: optional EmployeeLeaveConfirmContent leaveConfirm,
    85: optional SystemWelcomeContent welcome,
    86: optional ClientUpdateContent clientUpdate,
    87: optional CompleteInfoContent completeInfo,
    88: optional TagDelContent tagDel,
    89: optional MobileClientGuide mobileGuide,
    90: optional PCClientGuide pcGuide,
    91: optional PasswordModifyContent pwdModify,
    92: optional PwdComplexUpdateContent pwdComplexUpdate,
    93: optional PwdExpireContent pwdExpire,
    94: optional GroupRemindContent remind,
    95: optional SessionTopContent sessionTop,
    96: optional AtMessageReadedContent atMessageReaded,
    97: optional PCStatusNotifyContent pcStatusNotify,
    98: optional PCStatusNotifyContent loginNotify,
    99: optional GroupScopeNotifyContent groupScopeNotify,
    100: optional ContactsRelationNotifyContent contactsRelationNotify,
    101: optional MeetingAlertSettingNotifyContent meetingAlertNotify,
    102: optional DnPushPCOnlineSettingNotifyContent dnPushNotify,
    103: optional TripRemindContent tripRemindNotify,
    104: optional GroupTagInfoUpdateContent groupTagInfoUpdateNotify,
    105: optional GroupWatermarkNotifyContent groupWatermarkNotify,
    106: optional GroupPropertiesContent groupPropertiesNotify,
    107: optional RoomAdminContent roomAdmin,
    108: optional RoomApplyContent roomApply
}
