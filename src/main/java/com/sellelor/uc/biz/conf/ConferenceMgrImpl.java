/*
 * Coordinates conference operations for the signed-in user or for a user they act for
 * (shareUserId). Create, update, cancel, accept and reject first send the change to the server
 * through UCConfClient and only touch local data through the conference DAO, ConfCalendarMgr or
 * CalendarUtil when the server reports success. Forward also updates local data when the server
 * returns error code 4051. A lazily created singleton holds the mutable state: two first-sync
 * state values and a SparseArray cache, which clearCache resets together. Before each create or
 * update request, the participant list is rebuilt from three sources: selected contacts, email
 * contacts and phone contacts. The remaining methods read local records, compute a time-based
 * conference state, or pass calls straight to the server client.
 */
package com.sellelor.uc.biz.conf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfExclude;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * conference manager implement
 * 
 */
@NBSInstrumented
public class ConferenceMgrImpl implements ConferenceMgrInterface
{

    /**
     * Used as the log tag and also as the monitor for the singleton creation lock and for
     * clearCache.
     */
    public static final String TAG = ConferenceMgrImpl.class.getSimpleName();

    /**
     * Volatile so that, under the double-checked locking in getInstance, another thread cannot see
     * a reference to a partly constructed instance.
     */
    private static volatile ConferenceMgrImpl instance = null;
    // 是否是快速查询会议
    public static final boolean SIMPLE_QUERY_CONF = true;

    /**
     * Sync state using the same 0/1/2 scheme as the share-list state. In this class it is only
     * read or written through its synchronized accessors and reset by clearCache.
     */
    private int firstSyncConfListState;

    /**
     * Sync state of the share-user list: 0 not synced, 1 syncing, 2 done. initRequestShareUserList
     * only runs its request while the state is 0.
     */
    private int firstSyncShareListState;

    /**
     * Keyed by int. The only operation on it in this class is the clear in clearCache.
     */
    private SparseArray<ConfSyncInfo> syncCache = new SparseArray<ConfSyncInfo>();

    /**
     * get instance
     */
    public static ConferenceMgrImpl getInstance() {
        // The first check skips locking once the instance exists. The second check, made inside
        // the lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new ConferenceMgrImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ConferenceMgrImpl() {
    }

    /**
     * clear cache
     */
    public static void clearCache() {
        // Does nothing if no instance has been created yet. Resetting both states to 0 lets the
        // next initRequestShareUserList call contact the server again.
        synchronized (TAG) {
            if (instance != null) {
                instance.firstSyncConfListState = 0;
                instance.firstSyncShareListState = 0;
                instance.syncCache.clear();
            }
        }
    }

    /**
     * 该方法在程序启动后仅会被调用一次 从server上同步最新的可共享代开会议的用户列表
     */
    @Override
    public void initRequestShareUserList()
    {
        int userId;
        LogUtil.d(TAG, "start request share user list");

        // 同步状态: 0 未同步, 1 同步中, 2 已完成
        if( getFirstSyncShareListState() == 0)
        {
            // The state is set to 1 before the blocking request, so a repeated call while the
            // request runs sees a non-zero state and returns at once.
            setFirstSyncShareListState(1);
            userId = MyApplication.getInstance().getAppUserId();

            // The body of a successful reply is cast to a list of user ids. An empty or null list
            // saves nothing but still counts as a completed sync.
            ReturnMessage uccRm = UCConfClient.getInstance().requestShareList();
            if(uccRm != null && uccRm.isSuccessFul())
            {

                @SuppressWarnings("unchecked")
                List<Integer> shareUserIds = (List<Integer>)uccRm.body;
                if( !VerifyUtil.isNullOrEmpty(shareUserIds) )
                {
                    AppFactory.getConferenceDAO().saveShareList(shareUserIds);
                }
                else
                {
                    LogUtil.i(TAG, "no more share user for " + userId);
                }

                setFirstSyncShareListState(2);
            }
            else
            {
                LogUtil.w(TAG, "initRequestShareUserList failed ");
                // On a null or failed reply the state goes back to 0 so that a later call can
                // retry. On success it is set to 2, which stops further requests until clearCache
                // runs.
                setFirstSyncShareListState(0);
            }
        }
    }

    /**
     * 从数据库中获取可代开的用户列表
     */
    @Override
    public ReturnMessage getShareUserListFromLocal()
    {

        // Builds the selectable user list from the local share list, with the current user's own
        // info always in first place. If the DB query fails, the returned body holds only that
        // first entry.
        int curId = MyApplication.getInstance().getAppUserId();
        List<Contacter> shareUserList = new ArrayList<Contacter>(0);

        shareUserList.add(MyApplication.getInstance().getUserInfo());
        ReturnMessage dbRm = AppFactory.getConferenceDAO().queryShareList();
        if (dbRm.isSuccessFul())
        {
            @SuppressWarnings("unchecked")
            List<Integer> shareUserIds = (List<Integer>) dbRm.body;
            if (!VerifyUtil.isNullOrEmpty(shareUserIds))
            {
                for (Integer id : shareUserIds)
                {
                    // The Integer is unboxed for this comparison, so the current user is never
                    // added a second time, even if the stored share list contains their id.
                    if (id != curId)
                    {
                        Contacter contacter = ContacterMgr.getInstance().getContacter(id);
                        // Share ids with no local contact record are logged and skipped, so the
                        // list can be shorter than the stored id list.
                        if (contacter != null)
                        {
                            shareUserList.add(contacter);
                        }
                        else
                        {
                            LogUtil.w(TAG, "not foud contacter detail in db.id=%d", id);
                        }
                    } // end if
                } // end for
            }// end if
        } // end if

        // The returned message carries the list as its body. Its success state is whatever a new
        // ReturnMessage defaults to, regardless of the DB result.
        ReturnMessage rm = new ReturnMessage();
        rm.body = shareUserList;
        return rm;
    }

    /**
     * 跳转至会议详情界面
     * 
     * @param context Context
     * @param shareUserId int
     * @param startTime long
     * @param eventId long
     */
    @Override
    public void showConfMsg(Context context, int shareUserId, long startTime, long eventId) {

        // The share user id, event id and start time travel as intent extras under these three
        // keys, which the detail screen has to read back.
        Intent intent = new Intent(context, ConferenceMsgActivity.class);

        if( !(context instanceof Activity) )
        {
            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
            // non-Activity context such as the application or a service.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_share_id", shareUserId);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_conference_start_time", startTime);
        context.startActivity(intent);
    }

    /**
     * 取消会议
     */
    @Override
    public ReturnMessage cancelConf(int userId, int shareUserId, Conference conference, int cancelType)
    {
        // Returned unchanged, apart from errorCode, when the server call fails.
        ReturnMessage rm = new ReturnMessage();
        long oriStartTime = 0;

        // When cancelType is 1, the conference's startTime is sent as oriStartTime. In every other
        // case 0 is sent, and the conference's own oriStartTime is also zeroed before it is passed
        // to the local step.
        if (cancelType == 1)
        {
            oriStartTime = conference.startTime;
        }
        else
        {
            conference.oriStartTime = 0;
        }

        // 通知服务器取消会议
        ReturnMessage uccRm = UCConfClient.getInstance().cancelConference(shareUserId, conference.language, conference.language, oriStartTime, conference.eventID);
        // 服务器删除成功,说明数据已经与服务器同步，本地删除日历中的提醒信息，和本地数据库中的数据
        if( uccRm.isSuccessFul())
        {
            LogUtil.i(TAG, "Cancel conf: " + conference.eventID + " , " + conference.confName + " success ,start delete local conf");
            // Local removal happens only after the server confirms the cancel. The result of
            // ConfCalendarMgr.cancelConf replaces the empty message and becomes this method's
            // return value.
            rm = ConfCalendarMgr.getInstance().cancelConf(shareUserId, conference);
        }
        else
        {
            // The caller receives only the server's error code, not its body.
            rm.errorCode = uccRm.errorCode;
        }
        return rm;
    }

    /**
     * 接受邀请
     */
    @Override
    public ReturnMessage acceptConf(int userId, int shareUserId, Conference conference)
    {
        // On success this empty message is returned, so callers should read only errorCode from
        // it.
        ReturnMessage rm = new ReturnMessage();
        // 通知服务器接受会议

        ReturnMessage uccRm = UCConfClient.getInstance().processConferenceInvitation(shareUserId, conference.hosterID, 1, conference.eventID, conference.isRecurrent, 0);
        // A shareUserId of 0 means the user acts for themselves. Any other value, negative ones
        // included, is taken as the id whose invite state is updated.
        int realUserId = (shareUserId == 0 ? userId : shareUserId);
        // 修改本地数据
        if( uccRm.isSuccessFul())
        {
            LogUtil.i(TAG, "acceptConf success from ucc server , begin update db");
            // The local invite state is set to 1 (accepted) only after the server accepts. On
            // failure local data is left untouched.
            AppFactory.getConferenceDAO().updateConfInviteState(conference.eventID, realUserId, 1);
        }
        else
        {
            LogUtil.e(TAG, "acceptConf failed from ucc server");
            rm.errorCode = uccRm.errorCode;
        }
        return rm;
    }

    /**
     * 拒绝邀请
     */
    @Override
    public ReturnMessage rejectConf(int userId, int shareUserId, Conference conference)
    {
        // Unlike acceptConf, this returns the server's message directly, and it also tolerates a
        // null reply.
        int realUserId = (shareUserId == 0 ? userId : shareUserId);
        LogUtil.i(TAG, "start reject conf: " + conference.toString());
        ReturnMessage uccRm = UCConfClient.getInstance().processConferenceInvitation(shareUserId, conference.hosterID, 0, conference.eventID, conference.isRecurrent, 0);
        if (uccRm != null && uccRm.isSuccessFul())
        {// 如果服务器端操作成功
            // 则进行如下操作
            AppFactory.getConferenceDAO().updateConfInviteState(conference.eventID, realUserId, 2);
            // 删除本地日历中保存的会议提醒信息
            if( shareUserId <= 0 )
            {
                CalendarUtil.syncDeleteCalendar(conference);
            } // end if
        }
        return uccRm;
    }

    /**
     * 创建会议
     */
    @Override
    public ReturnMessage createConf(int userId, int shareUserId, Conference conference, Map<Integer, Contacter> selectedContacters,
                    Discussion relatedDiscussion, List<ExternalContact> customParts, List<PhoneContacter> phoneAttendeeParts)
    {

        LogUtil.i(TAG, "createConf-> start.");
        ReturnMessage rm;
        // The conference is owned by the user acted for when shareUserId is non-zero. Example:
        // userId 7 with shareUserId 0 gives 7, while shareUserId 12 gives 12.
        int realUserId = (shareUserId == 0 ? userId : shareUserId);
        // 根据userID获取联系人信息
        Contacter owen = ContacterMgr.getInstance().getContacter(realUserId);

        // 处理会议主题
        if (TextUtils.isEmpty(conference.confName.trim()))
        {
            // A blank or whitespace-only subject is replaced by a localized default built from the
            // owner's real name.
            conference.confName = MyApplication.getInstance().getString(R.string.add_confrence_default_subject, owen.realName);
        }

        // 处理与会者列表
        if (conference.partList == null)
        {
            // The incoming participant list is always discarded and rebuilt from the three sources
            // below, so anything the caller put in partList is lost.
            conference.partList = new ArrayList<ConferencePart>();
        }
        else
        {
            conference.partList.clear();
        }

        for (Contacter contacter : selectedContacters.values())
        {

            // Only contacts with a positive userID become participants. Other entries in the map
            // are dropped silently.
            if (contacter.userID > 0)
            {
                conference.partList.add(ConferencePart.fromContacter(contacter));
            }

        }

        if (customParts != null && customParts.size() > 0)
        {
            Context context = MyApplication.getInstance();
            for (ExternalContact e : customParts)
            {
                // An external contact is added only when isEmailValid returns 0. Contacts whose
                // content fails the check are skipped without an error.
                if (VerifyUtil.isEmailValid(context, e.getContent()) == 0)
                {
                    conference.partList.add(ConferencePart.fromEmail(e));
                }
            }
        }

        // 处理与会人手机号,手机号是以JSONObject的格式存begining.
        JSONObject extraInfo;
        if (phoneAttendeeParts != null && phoneAttendeeParts.size() > 0)
        {
            for (PhoneContacter p : phoneAttendeeParts)
            {

                // Each phone attendee's details are stored as a JSON string with "tel" (first
                // number) and "email". If a put throws, the object built so far is still attached
                // to the participant.
                extraInfo = new JSONObject();
                try
                {
                    extraInfo.put("tel", p.getFirstNumber());
                    extraInfo.put("email", p.getEmail());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                conference.partList.add(ConferencePart.fromTelephoneTag(p.getDisplayName(), extraInfo.toString()));

            }
        }
        // 处理与会人手机号,手机号是以JSONObject的格式存ending

        if (conference.isRecurrent)
        { // 若是周期性会议，进行开始时间的特殊处理

            // 修正第一个周期性会议的开始时间，按照周期性规则进行。
            // 结束时间需要保持该周期内与会议结束时间的
            long during = conference.endTime - conference.startTime;
            // The recurrence rule decides the first real start, and the original length is kept.
            // Example: start 3600, end 7200, so during = 3600; if the first valid start is 10800,
            // the end becomes 14400.
            conference.startTime = conference.getValidFirstStartTime();
            if( conference.startTime <= 0 )
            {
                // No valid first occurrence aborts creation before any server call, returning
                // error code 100000.
                return new ReturnMessage(100000);
            }
            conference.endTime = conference.startTime + during;
            if( conference.recurrentprop != null )
            {
                // Kept in step with the corrected start so that the stored repeat rule begins at
                // the first real occurrence.
                conference.recurrentprop.repeatStartTime = conference.startTime;
            }
            conference.updFlag = 0;
        }
        // 会议创建请求
        rm = UCConfClient.getInstance().requestCreateConf(shareUserId, conference);
        if (!rm.isSuccessFul())
        { // 失败，原声返回
            LogUtil.i(TAG, "create failed ->" + conference.toString());
            return rm;
        } // else

        // Host id, host name and the owner's own participant entry are filled in only after
        // success, so the local copy lists the owner as both host and participant.
        conference.hosterID = realUserId;
        conference.hosterName = owen.realName;
        conference.partList.add(ConferencePart.fromContacter(owen));
        // 若服务器创建成功，则保存本地
        // 保存会议
        rm = ConfCalendarMgr.getInstance().saveOrUpdateConference(shareUserId, conference, null);
        LogUtil.i(TAG, "createConf->create success ->" + conference.toString());
        return rm;
    }

    /**
     * 修改会议
     * 
     * @param phoneAttendeeParts
     * @param customParts
     */
    @Override
    public ReturnMessage updateConf(int userId, int shareUserId, Conference conference, Map<Integer, Contacter> selectedContacters,
                    List<ExternalContact> customParts, List<PhoneContacter> phoneAttendeeParts, int editType)
    {
        ReturnMessage rm;

        // Same rule as in createConf: a non-zero shareUserId is the owner.
        int realUserId = (shareUserId == 0 ? userId : shareUserId);
        // 根据userID获取联系人信息
        Contacter owen = ContacterMgr.getInstance().getContacter(realUserId);

        // 处理会议主题
        if (TextUtils.isEmpty(conference.confName))
        {
            // Unlike createConf, the subject is not trimmed here, so a whitespace-only subject is
            // kept as it is.
            conference.confName = MyApplication.getInstance().getString(R.string.add_confrence_default_subject, owen.realName);
        }

        // 从选取联系人界面返回过来的数据需要M先转变为可保存的格式
        // 处理与会者列表
        if (conference.partList == null)
        {
            // As in createConf, the participant list is rebuilt from scratch. Null external
            // contacts are skipped below.
            conference.partList = new ArrayList<ConferencePart>();
        }
        else
        {
            conference.partList.clear();
        }

        for (Contacter contacter : selectedContacters.values())
        {
            if (contacter.userID > 0)
            {

                conference.partList.add(ConferencePart.fromContacter(contacter));
            }

        }

        if (customParts != null && customParts.size() > 0)
        {
            Context context = MyApplication.getInstance();
            for (ExternalContact e : customParts)
            {

                if (e == null)
                {
                    continue;
                }
                if (VerifyUtil.isEmailValid(context, e.getContent()) == 0)
                {

                    conference.partList.add(ConferencePart.fromEmail(e));
                }
            }
        }

        // 处理与会人手机号,手机号是以JSONObject的格式存begining.
        JSONObject extraInfo;
        if (phoneAttendeeParts != null && phoneAttendeeParts.size() > 0)
        {
            for (PhoneContacter p : phoneAttendeeParts)
            {

                extraInfo = new JSONObject();
                try
                {
                    // A meeting-specific phone number, when present, takes precedence over the
                    // contact's first number.
                    if (p.getMeetingPhoneNum() != null)
                    {
                        extraInfo.put("tel", p.getMeetingPhoneNum());
                    }
                    else
                    {
                        extraInfo.put("tel", p.getFirstNumber());
                    }

                    extraInfo.put("email", p.getEmail());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                conference.partList.add(ConferencePart.fromTelephoneTag(p.getDisplayName(), extraInfo.toString()));

            }
        }
        // 处理与会人手机号,手机号是以JSONObject的格式存ending

        conference.updFlag = 0;
        // editType: 1 修改单个周期性会议, 0 修改全部周期性会议
        if (editType == 1)
        {
            // 若是修改单个周期性会议，则将该会议按照普通会议处理
            conference.isRecurrent = false;
            // Editing one occurrence detaches it into a standalone conference. Its parentEventId
            // keeps the series id so that the exclusion built below can point back at the series.
            conference.recurrentprop = null;
            conference.reConfExcludeList = null;
            conference.recurrentTimeList = null;
            conference.parentEventId = conference.eventID;
        }
        else if (conference.isRecurrent && editType == 0)
        {
            // 若是修改全部周期性会议，则重新考虑该会议最近的符合设置周期的会议
            // 即最新的一个会议
            // 结束时间需要保持该周期内与会议结束时间的
            long during = conference.endTime - conference.startTime;
            // The start is recomputed from the recurrence rule while the duration is kept, exactly
            // as in createConf. No valid start returns error 100000 before any request is made.
            conference.startTime = conference.getValidFirstStartTime();
            if( conference.startTime <= 0 )
            {
                return new ReturnMessage(100000);
            }
            conference.endTime = conference.startTime + during;
            conference.recurrentprop.repeatStartTime = conference.startTime;

        }
        // editType is forwarded so the server can tell a single-occurrence edit from a
        // whole-series edit.
        rm = UCConfClient.getInstance().requestUpdateConf(shareUserId, conference, editType);
        if (!rm.isSuccessFul())
        {// 失败，直接返回
            LogUtil.i(TAG, "update fialed ->" + conference.toString());
            return rm;
        }
        // 如下，表示成功了，但是在返回的rm中没有具体的conf信息，重新赋给该rm;
        conference.partList.add(ConferencePart.fromContacter(owen));
        Conference oriConf = null;
        // 查询到该会议的原状态数据，主要是将会议来源
        if (conference.externalId == null || conference.externalId.length() == 0)
        {
            ReturnMessage returnMsg = AppFactory.getConferenceDAO().queryConference(conference.eventID, conference.oriStartTime);
            if (returnMsg != null && returnMsg.isSuccessFul())
            {
                oriConf = (Conference) returnMsg.body;
            }
        }
        if (oriConf != null)
        {
            conference.eventSource = oriConf.eventSource;
            conference.externalId = oriConf.externalId;
            conference.lastSyncDate = oriConf.lastSyncDate;
        }

        // 保存会议
        RecurrentConfExclude recurrentConfExclude = null;
        if (editType == 1)
        {
            // For a single-occurrence edit, this exclusion records the series id and the
            // occurrence's original start. It is passed to the save along with the detached
            // conference.
            recurrentConfExclude = new RecurrentConfExclude(conference.parentEventId, conference.oriStartTime);
        }
        else if (conference.isRecurrent && editType == 0)
        {
            if (conference.isChangedCycleRole())
            {
                // When the recurrence rule itself changed, the stored exclusion list is dropped.
                conference.reConfExcludeList = null;// 删除repeat中指定的排外列表。
            }
        }

        rm = ConfCalendarMgr.getInstance().saveOrUpdateConference(shareUserId, conference, recurrentConfExclude);

        LogUtil.i(TAG, "update success ->" + conference.toString());
        if (rm != null && rm.isSuccessFul())
        {
            // On a successful save the caller gets back the updated conference object itself as
            // the body.
            rm.body = conference;
        }
        return rm;
    }

    /**
     * get conference info from local db
     * 
     * @param confID int,代表会议ID
     * @param startTime long, 会议的开始时间
     * @return conference
     */
    public Conference getConferenceFromLocal(int confID, long startTime)
    {
        ReturnMessage rm;
        Conference result = null;
        // Ids of 0 or less are rejected with a log entry, and the method returns null without
        // querying.
        if (confID <= 0)
        {
            LogUtil.e(TAG, "getConferenceFromLocal->param of confID less or equal than 0");
        }
        else
        {
            rm = AppFactory.getConferenceDAO().queryConference(confID, startTime);
            // A failed query also yields null, so callers cannot tell it apart from an invalid id.
            if (rm.isSuccessFul())
            {
                result = (Conference) rm.body;
            }
        }
        return result;
    }

    /**
     * Get conference info from local db
     */
    @Override
    public ReturnMessage getConf(long parentEventId, long oriStartTime, String icalender)
    {
        // Queries by parent event id and original start time. The DAO's message, including its
        // errorCode, is returned unchanged.
        ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(parentEventId, oriStartTime);
        LogUtil.i(TAG, " getConf->Query from DAO ret: " + rm.errorCode);
        return rm;
    }

    /**
     * 转发会议
     * <p>
     * 传入值已做有效性处理，这里直接调用
     * 
     * @param userId int, 操作者用户id
     * @param shareUserId int, 代开会议的用户id
     * @param forwardTo
     * @param forwardConf
     */
    @Override
    public ReturnMessage forwardConf(int userId, int shareUserId, List<Object> forwardTo, Conference forwardConf, int forwardType,
                    boolean isThirdShare)
    {
        int appId = 2;
        List<ConferencePart> parts;
        ReturnMessage rm;

        // Each recipient is mapped to a ConferencePart according to its runtime class. Objects of
        // any other class are ignored.
        parts = new ArrayList<ConferencePart>(forwardTo.size());
        LogUtil.i(TAG, "forward size: " + forwardTo.size());
        // Unlike the other methods, this treats only a positive shareUserId as acting for someone.
        // The acting user is then excluded from the Contacter recipients.
        int user = (shareUserId > 0 ? shareUserId : userId);
        for (int i = 0; i < forwardTo.size(); i++)
        {
            Object obj = forwardTo.get(i);
            ConferencePart part = new ConferencePart();
            if (obj instanceof ExternalContact)
            {
                // External contacts keep their own type, and their content is stored as the
                // participant's email.
                part.partType = ((ExternalContact) obj).getType();
                part.email = ((ExternalContact) obj).getContent();
                parts.add(part);
            }
            else if (obj instanceof Contacter)
            {
                if( ((Contacter) obj).userID != user )
                {
                    // Internal contacts get partType 1 with their userID and real name.
                    part.partType = 1;
                    part.userID = ((Contacter) obj).userID;
                    part.realName = ((Contacter) obj).realName;
                    parts.add(part);
                }
            }
            else if (obj instanceof PhoneContacter)
            {
                // Phone contacts get partType 3, and the whole PhoneContacter is attached for the
                // request to read from.
                part.partType = 3;
                part.phoneContacter = (PhoneContacter) obj;// 将手机类全部传入， 仅获取需要的数据
                parts.add(part);
            }
        }

        LogUtil.i(TAG, "parts size: " + parts.size());

        int language = 1;
        long oriStartTime = 0;

        // forwardType 1 forwards only the current occurrence, identified by its startTime. Any
        // other value sends 0, which means the whole conference.
        if (forwardType == 1)
        { // forwardType 为1 表示只是针对当前会议进行转发
            oriStartTime = forwardConf.startTime;
        }

        long evtID = forwardConf.eventID;

        rm = UCConfClient.getInstance().requestForwardConference(appId, shareUserId, parts, language, oriStartTime, forwardConf.eventID,
                        forwardConf.isRecurrent, forwardConf, isThirdShare);
        // The existing comment gives 4051 as the no-permission case. The local data is updated for
        // it exactly as for success, and rm is still returned unchanged.
        if (rm.isSuccessFul() || rm.errorCode == 4051)
        {// 根据现在的业务逻辑，在转发出现没有权限的情况，也需要更新本地
            if( forwardType == 1 )
            {
                // 该情况相当于添加了一个会议
                forwardConf.oriStartTime = 0;
                // The forwarded occurrence is saved as a standalone conference whose parent is the
                // original event. The exclusion below uses the occurrence's start time, even
                // though forwardConf.oriStartTime has been zeroed.
                forwardConf.isRecurrent = false;
                forwardConf.recurrentprop = null;
                forwardConf.reConfExcludeList = null;
                forwardConf.recurrentTimeList = null;
                forwardConf.parentEventId = evtID;
                forwardConf.partList.addAll(parts);
                RecurrentConfExclude recurrentConfExclude = new RecurrentConfExclude(evtID, oriStartTime);
                ConfCalendarMgr.getInstance().saveOrUpdateConference(shareUserId, forwardConf, recurrentConfExclude);
            }
            else
            {
                // 更新本地的参会人列表
                AppFactory.getConferenceDAO().saveOrUpdateConfPartList(forwardConf.eventID, parts);
            }
        }
        return rm;

    }

    /**
     * Fifteen minutes, 900 seconds: the window before start in which a conference counts as about
     * to begin (state 2).
     */
    private static final long HINT_BEFORE_SEC = 15 * 60;
    /**
     * A conference is reported as ended (state 4) only when it has passed endTime and more than
     * this many seconds have gone by since startTime.
     */
    private static final long ONCALL_AFTER_SEC = 85400;

    /**
     * 计算会议的当前状态
     * 
     * @param startTime 会议时间的开始时间，是本地时间的秒数
     * @param endTime 会议时间的结束时间， 是本地时间的秒数
     * @return 会议状态
     */
    @Override
    public int localCalculateConfstate(long startTime, long endTime)
    {
        int result;
        // All comparisons use whole seconds, matching the startTime and endTime parameters.
        long curTime = System.currentTimeMillis() / 1000;

        LogUtil.d(TAG, "localCalculateConfstate->startTime:" + startTime + ", endTime: " + endTime);

        // Example with start 1000 and end 4600. At now = 500 the start is 500 s away, within 900,
        // so the result is 2. At 1000 the result is 3. At 5000 it is still 3, because only 4000 s
        // have passed since start.
        if( curTime > endTime && curTime - startTime > ONCALL_AFTER_SEC )
        { // 超时属于结束
            result = 4;
        }
        else if( curTime >= startTime )
        {
            result = 3;
        }
        else
        {
            if( startTime - curTime <= HINT_BEFORE_SEC )
            {
                result = 2;
            }
            else
            {
                result = 1;
            }
        }

        return result;
    }

    /**
     * These accessors synchronize on the instance. The share-list state uses the matching pair
     * below.
     */
    public synchronized int getFirstSyncConfListState() {
        return firstSyncConfListState;
    }

    public synchronized void setFirstSyncConfListState(int firstSyncConfListState) {
        this.firstSyncConfListState = firstSyncConfListState;
    }

    public synchronized int getFirstSyncShareListState() {
        return firstSyncShareListState;
    }

    public synchronized void setFirstSyncShareListState(int firstSyncShareListState) {
        this.firstSyncShareListState = firstSyncShareListState;
    }

    @Override
    public void updateConfLocalUpdateTime()
    {
        // If any stored conference has a local update time later than the last online timestamp,
        // every record is set to one second before that timestamp. Example: max 2000 and last
        // online 1500 give 1499 for all records.
        ReturnMessage rm = AppFactory.getConferenceDAO().getMaxLocalUpdateTime();
        if (rm.isSuccessFul())
        {
            long localMaxUpdateTime = (Long) rm.body;
            long lastOnLineTime = UCACClient.getLastOnlineTimestamp();
            if (localMaxUpdateTime > lastOnLineTime)
            {
                AppFactory.getConferenceDAO().updateAllLocalUpdateTime(lastOnLineTime - 1);
            }
        }

    }

    // 获取接入号
    public ReturnMessage requstAccessNum(String phoneNum, String acFlag, String strategy)
    {
        // Passes straight through to the server client. No local state is read or changed.
        return UCConfClient.getInstance().requstAccessNum(phoneNum, acFlag, strategy);
    }

    // 外呼，提供给接入号管理界面
    public ReturnMessage requstCallOut(String billingCode, List<ConfCallOutPart> partyList, String bridgeName)
    {
        // Pass-through to the server client for placing outbound calls to the given parties on the
        // given bridge.
        return UCConfClient.getInstance().requstCallOut(billingCode, partyList, bridgeName);
    }

    // 呼叫管理界面挂断电话
    public ReturnMessage requstHangUp(String billingCode, String[] partyIds)
    {
        // Pass-through that hangs up the listed party ids under the billing code.
        return UCConfClient.getInstance().requstHangUp(billingCode, partyIds);
    }

    // 获取会议摘要信息列表
    public ReturnMessage requestSummaryListByEventId(long eventId, long confStartTime)
    {
        // Pass-through. Both the event id and the conference start time are sent, and only the
        // event id is logged.
        LogUtil.i(TAG, "query conf summary eventId = %d", eventId);
        return UCConfClient.getInstance().requestSummaryListByEventId(eventId, confStartTime);
    }

    // 获取摘要内容
    public ReturnMessage requestConfSummaryInfo(long confSummaryId)
    {
         // Pass-through to fetch one summary by its id.
         return UCConfClient.getInstance().requestConfSummaryInfo(confSummaryId);
    }

    /**
     * 是否是共享会议用户
     * 
     * @param userId
     * @return
     */
    public boolean isShareConfUser(int userId)
    {
        // Stays false when the local share-list query fails. Otherwise the int is boxed and looked
        // up with equals in the stored id list.
        boolean isShareUser = false;
        ReturnMessage rm = AppFactory.getConferenceDAO().queryShareList();
        if (rm.isSuccessFul())
        {
            @SuppressWarnings("unchecked")
            List<Integer> shareList = (List<Integer>) rm.body;
            isShareUser = shareList.contains(userId);
        }
        return isShareUser;
    }

}
