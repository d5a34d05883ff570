/*
 * Holds one conference, or one occurrence of a recurring conference, as a serializable and
 * cloneable record with public fields, and derives views from it. Identity rests on eventID;
 * equals and getConfKey add startTime for recurring occurrences, and sorting goes by startTime,
 * then eventID. The participant list is filtered by partType into strings, JSON arrays and contact
 * lists for other code: type 1 entries by userID, type 2 by email, and type 3 by their
 * phoneContacter. getConfState compares the stored times, in seconds, with the device clock. The
 * address helpers parse the URL-encoded extrasInfo JSON into addressInfoEntity and build the same
 * JSON shape back.
 */
package com.sellelor.uc.biz.conf;

import android.text.TextUtils;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.recurrent.ParseRecurrentTime;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfExclude;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfTime;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class Conference implements Serializable, Comparable<Conference>, Cloneable
{
    /**
     * Fixed serial version, so serialized Conference objects stay readable after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 4693981652476538833L;
    public static final String TAG = Conference.class.getSimpleName();

    public int confID;
    public long parentEventId;
    public long eventID;
    public int eventSource = 0;
    public long lastSyncDate;
    public String confName; // 会议名称
    /**
     * Set by createConfDate from startTime, rounded down to a whole day counted from the epoch.
     */
    public long confDate; // 会议日期
    /**
     * Seconds since the epoch, since getConfState compares it with System.currentTimeMillis() /
     * 1000; it is also the first sort key in compareTo and the low part of getConfKey.
     */
    public long startTime; // 会议时间
    public long endTime; // 会议结束时间
    public int hosterID; // 所有者ID
    public String hosterName; // 所有者姓名
    public String hosterPwd; // 主持人密码
    public String confPwd; // 密码
    public String confAddress; // 外网地址
    public String roomId; // 视频会议室ID
    public String confDesc; // 描述
    public int billingCode; // 计费码
    public int gnetState; // 状态
    public int inviteState; // 参会人邀请状态
    public String timezone; // 时区
    public int confState; // 会议状态
    public int categories; // 类型
    public int updFlag; // 更新标识 4-更新周期角色
    public int relateDiscussionID;// 预定会议ID
    public boolean isEffective = true;// 是否是有效会议
    public boolean isGnetConf;// 是否是Gnet会议
    public boolean isWholeDayConf; // 是否是全天会议
    public boolean isRecurrent; // 是否是周期会议
    public boolean isInstantConf; // 是否是即时会议
    public boolean isLocked; // 是否锁定
    public int speakerUserID; // 主持人ID
    public RecurrentConfProperty recurrentprop; // 周期会议属性
    /**
     * The partType of each entry decides which getters below include it: 1 by userID, 2 by email,
     * 3 by phoneContacter.
     */
    public List<ConferencePart> partList; // 参数人列表
    public List<RecurrentConfExclude> reConfExcludeList; // 周期会议例外
    public boolean isAllowHardware; // 允许硬件终端加入会议
    public boolean isAllowBox; // 允许VSEE BOX加入会议
    public boolean isAllowLync; // 允许Lync加入会议
    public int userOption; // 会议其他选项
    /**
     * getConfAddrFromExtraInfo URL-decodes this before parsing it as JSON.
     */
    public String extrasInfo; // 会议附加信息, json格式
    /**
     * Filled, or reset to null, by getConfAddrFromExtraInfo; getExtrasInfoJson reads it and needs
     * it non-null.
     */
    public ConfAddress addressInfoEntity; // 会议地址信息
    public int language = 0; // 会议内容语言
    public long lastUpdateTime;// 会议详情最后信息更新时间
    public long localUpdateTime;// 会议本地最后更新时间
    public String resInfos;  // 会议使用到的会议资源信息

    public long oriStartTime;// 周期会议例外原始会议时间
    public String externalId;// 外部会议者App标识
    public String rooms;// 其他的会议室


    public List<RecurrentConfTime> recurrentTimeList; // 周期会议时间列表
    public boolean importance; // 会议预定标记
    public boolean allow_ext_attend = true; // 是否允许外部用户参与
    public boolean isVirtual = false; // 是否是虚拟会议
    
    public long thirdAppId; // 第三方应用ID
    public long thirdSubType; // 第三方应用会议sub_type
    public long thirdSubId; // 第三方应用会议sub_id
    
    /**
     * Short summary ending in a newline, for logs.
     */
    public String printSimpleConfInfo()
    {
        StringBuilder confInfoStr = new StringBuilder();
        confInfoStr.append(" eventId=")
            .append(eventID)
            .append(" eventSource=")
            .append(eventSource)
            .append(",externalId=")
            .append(externalId)
            .append(",confName=")
            .append(confName)
            .append("\n");
        return confInfoStr.toString();
    }

    /**
     * Lists are printed element by element through Arrays.toString, and a null list prints as
     * null.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Conference [confID=")
            .append(confID)
            .append(", parentEventID=")
            .append(parentEventId)
            .append(", eventID=")
            .append(eventID)
            .append(", externalId=")
            .append(externalId)
            .append(", eventSource=")
            .append(eventSource)
            .append(", lastSyncDate=")
            .append(lastSyncDate)
            .append(", confName=")
            .append(confName)
            .append(", confDate=")
            .append(confDate)
            .append(", startTime=")
            .append(startTime)
            .append(", endTime=")
            .append(endTime)
            .append(", hosterID=")
            .append(hosterID)
            .append(", hosterName=")
            .append(hosterName)
            .append(", hosterPwd=")
            .append(hosterPwd)
            .append(", confPwd=")
            .append(confPwd)
            .append(", confAddress=")
            .append(confAddress)
            .append(", confDesc=")
            .append(confDesc)
            .append(", timezone=")
            .append(timezone)
            .append(", confState=")
            .append(confState)
            .append(", relateDiscussionID=")
            .append(relateDiscussionID)
            .append(", isGnetConf=")
            .append(isGnetConf)
            .append(", isAllowHardware=")
            .append(isAllowHardware)
            .append(", isAllowBox=")
            .append(isAllowBox)
            .append(", isAllowLync=")
            .append(isAllowLync)
            .append(", isWholeDayConf=")
            .append(isWholeDayConf)
            .append(", isRecurrent=")
            .append(isRecurrent)
            .append(", isInstantConf=")
            .append(isInstantConf)
            .append(", isLocked=")
            .append(isLocked)
            .append(", speakerUserID=")
            .append(speakerUserID)
            .append(", recurrentprop=")
            .append(recurrentprop)
            .append(", billingCode=")
            .append(billingCode)
            .append(", localUpdateTime=")
            .append(localUpdateTime)
            .append(", partList=")
            .append((null != partList) ? Arrays.toString(partList.toArray()) : null)
            .append(", reConfExcludeList=")
            .append((null != reConfExcludeList) ? Arrays.toString(reConfExcludeList.toArray()) : null)
            .append(", rooms=")
            .append(rooms)
            .append("]\n");
        return builder.toString();
    }

    /**
     * Does not parse extrasInfo itself, so it is true only after addressInfoEntity has been set,
     * for example by getConfAddrFromExtraInfo, and reports the outside type.
     */
    public boolean canGotoBaiDuMap()
    {
        return !android.text.TextUtils.isEmpty(extrasInfo) && addressInfoEntity != null && addressInfoEntity.isOutsideType();
    }

    /**
     * Orders by startTime, then eventID, both ascending. A null argument returns -1, so this
     * conference sorts first, and 0 comes only when both keys match. Example: two conferences with
     * the same start and eventIDs 10 and 12 give -1 for the first.
     */
    @Override
    public int compareTo(Conference another)
    {
        int result = 0;
        if (null == another)// 参数会议为null时当前会议排在前面
            result =  -1;
        else if (startTime < another.startTime)// 先比较开始时间,开始时间早的排前面
            result = -1;
        else if (startTime > another.startTime)
            result = 1;
        else if (eventID < another.eventID)// 如果开始时间都相等,按照eventId升序排列
            result = -1;
        else if (eventID > another.eventID)
            result = 1;
        
        return result;
    }

    /**
     * Folds the low and high 32 bits of eventID. Because equals requires equal eventIDs, equal
     * conferences always hash alike, and all occurrences of one series share a hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int)getIdentify();
        result = prime * result + (int)(getIdentify() >> 32);
        return result;
    }

    /**
     * Conferences are equal when both are recurring or both are not and their eventIDs match.
     * Recurring ones must also share startTime, so each occurrence is distinct. The class check
     * comes before the identity check, so a subclass instance never equals a plain Conference.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (null == obj)
            return false;
        if (getClass() != obj.getClass())
            return false;
        if (this == obj)
            return true;
        
        Conference other = (Conference)obj;
        if (other.isRecurrent != isRecurrent)
        {
            return false;
        }
        else if (other.eventID != eventID)
        {
            return false;
        }
        else if (isRecurrent && other.startTime != startTime)
        {
            // 周期会议还需比较本次开始时间
            return false;
        }

        return true;
    }

    /**
     * 获取所有与会者（包含外部邮箱）字符串, 用视频会议
     * 
     * @return 分号隔开的参会人
     */
    public String getConferencePartString()
    {
        // Stays an empty string when partList is null or empty.
        String partLists = "";
        if (null != partList && partList.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (ConferencePart part : partList)
            {
                switch (part.partType)
                {
                    case 1:
                        sb.append(part.userID);
                        break;
                    case 2:
                        sb.append(part.email);
                        break;
                    default:
                        break;
                }
                // Every part adds a separator, including types other than 1 and 2, which add
                // nothing else; userID 7, a type 3 entry and userID 9 give "7;;9".
                sb.append(";");
            }
            // Removes the final semicolon; the list is non-empty here, so sb holds at least one
            // character.
            partLists = sb.substring(0, sb.length() - 1);

            LogUtil.i(TAG, String.format("ConferencePart : %s", partLists));
        }
        else
        {
            LogUtil.w(TAG, "getConferencePartString -> partList is empty !!!");
        }

        return partLists;
    }

    /**
     * 生成所有与会者（包含外部邮箱）的JsonArray, 用于与SDK交互
     * 
     * @return Json格式字符串
     */
    public JSONArray getConferencePart()
    {
        // Stays null when partList is null or empty, so callers must check before use.
        JSONArray parts = null;
        if (null != partList && partList.size() > 0)
        {
            parts = new JSONArray();
            // The try wraps the whole loop, so a JSONException stops it and the array built so far
            // is returned.
            try
            {
                for (ConferencePart part : partList)
                {
                    JSONObject conventionerEntity = new JSONObject();
                    // Parts of any other type still yield an object holding only "type".
                    conventionerEntity.put("type", part.partType);

                    // 内部用户 type=1, 外部邮箱用户 type=2
                    if (part.partType == 1)
                    {
                        conventionerEntity.put("user", String.valueOf(part.userID));
                        conventionerEntity.put("name", part.realName);
                    }
                    else if (part.partType == 2)
                    {
                        conventionerEntity.put("user", part.email);
                        conventionerEntity.put("name", part.email);
                    }
                    parts.put(conventionerEntity);
                }
            }
            catch (JSONException e)
            {
                LogUtil.e(TAG, "getConferencePart Json exception: " + e);
            }
        }
        else
        {
            LogUtil.w(TAG, "getConferencePart->parts.len less than 0, parts = %s", partList);
        }

        return parts;
    }

    /**
     * 生成所有与会者（手机）的JsonArray, 用于与SDK交互
     * 
     * @return Json格式字符串
     */
    public JSONArray getPhoneAttendeeArrayList()
    {
        // Only partType 3 entries with a phoneContacter are added. A list without them gives an
        // empty array, while a null or empty partList gives null.
        JSONArray parts = new JSONArray();
        if (null != partList && partList.size() > 0)
        {
            for (ConferencePart part : partList)
            {
                if (part.partType == 3)
                {
                    JSONObject phoneJson = new JSONObject();
                    // The try sits inside the loop, so a JSONException drops only this
                    // participant.
                    try
                    {
                        if (null != part.phoneContacter)
                        {
                            phoneJson.put("phone", part.phoneContacter.getMeetingPhoneNum());
                            phoneJson.put("name", part.phoneContacter.getDisplayName());
                            phoneJson.put("email", part.phoneContacter.getEmail());
                            parts.put(phoneJson);
                        }
                    }
                    catch (JSONException e)
                    {
                        LogUtil.e(TAG, "getPhoneAttendeeArrayList json exception: " + e);
                    }
                }
            }
        }
        else
        {
            parts = null;
            LogUtil.w(TAG, "getPhoneAttendeeArrayList->parts.len less than 0, parts = %s", partList);
        }

        return parts;
    }

    /**
     * 生成所有外部联系人（手机）的List, 用于与SDK交互
     * 
     * @return 包含PhoneContacter的List
     */
    public List<PhoneContacter> getPhoneBookList()
    {
        // Each entry is a new PhoneContacter holding number, display name and email, so callers
        // can change it without touching partList. A null or empty partList gives null.
        List<PhoneContacter> phoneParts = new ArrayList<PhoneContacter>();
        if (null != partList && partList.size() > 0)
        {
            for (ConferencePart conventionerEntity : partList)
            {
                if (conventionerEntity.partType == 3)
                {
                    PhoneContacter phone = new PhoneContacter();
                    if (null != conventionerEntity.phoneContacter)
                    {
                        phone.setMeetingPhoneNum(conventionerEntity.phoneContacter.getMeetingPhoneNum());
                        phone.setDisplayName(conventionerEntity.phoneContacter.getDisplayName());
                        phone.setEmail(conventionerEntity.phoneContacter.getEmail());

                        phoneParts.add(phone);
                    }
                }
            }
        }
        else
        {
            phoneParts = null;
            LogUtil.e(TAG, "partList is null");
        }

        return phoneParts;
    }

    /**
     * 生成所有外部联系人（邮箱），用于与SDK交互
     * 
     * @return 包含ExternalContact的List
     */
    public List<ExternalContact> getExternalContactList()
    {
        // Null when partList is null or empty; otherwise a list of the type 2 entries, which may
        // be empty.
        List<ExternalContact> externalContacts = null;
        if (null != partList && partList.size() > 0)
        {
            externalContacts = new ArrayList<ExternalContact>();
            for (ConferencePart conventionerEntity : partList)
            {
                if (conventionerEntity.partType == 2)
                {
                    ExternalContact externalContact = new ExternalContact((byte) 2, conventionerEntity.email);
                    externalContacts.add(externalContact);
                }
            }
        }

        return externalContacts;
    }

    /**
     * 生成所有于及内部联系人（userID），用于与SDK交互
     * 
     * @return Contacter的List
     */
    public List<Contacter> getConventionerList()
    {
        // Never null. Each type 1 userID is looked up in the ContacterMgr singleton, and the
        // result is added as returned, without filtering.
        List<Contacter> contactList = new ArrayList<Contacter>();
        if (null != partList && partList.size() > 0)
        {
            for (ConferencePart part : partList)
            {
                if (part.partType == 1)
                {
                    Contacter contacter = ContacterMgr.getInstance().getContacter(part.userID);
                    contactList.add(contacter);
                }
            }
        }

        return contactList;
    }

    public List<ExternalContact> getCustomConventionerList()
    {
        // Unlike getExternalContactList, this returns an empty list, not null, when partList is
        // null or empty.
        List<ExternalContact> contactList = new ArrayList<ExternalContact>(0);
        if (null != partList && partList.size() > 0)
        {
            for (ConferencePart part : partList)
            {
                if (part.partType == 2)
                {
                    // partType is 2 here, so this builds the same entries as
                    // getExternalContactList.
                    ExternalContact externalContact = new ExternalContact(part.partType, part.email);
                    contactList.add(externalContact);
                }
            }
        }

        return contactList;
    }

    public List<PhoneContacter> getCustomPhonePartList()
    {
        // Makes the same copies as getPhoneBookList and likewise returns null for a null or empty
        // partList, but writes no log.
        List<PhoneContacter> phoneList = new ArrayList<PhoneContacter>();
        if (null != partList && partList.size() > 0)
        {
            for (ConferencePart part : partList)
            {
                if (part.partType == 3)
                {
                    if (null != part.phoneContacter)
                    {
                        PhoneContacter phone = new PhoneContacter();
                        phone.setDisplayName(part.phoneContacter.getDisplayName());
                        phone.setMeetingPhoneNum(part.phoneContacter.getMeetingPhoneNum());
                        phone.setEmail(part.phoneContacter.getEmail());
                        phoneList.add(phone);
                    }
                }
            }
        }
        else
        {
            phoneList = null;
        }

        return phoneList;
    }

    public void createConfDate()
    {
        // Rounds startTime, in seconds, down to a multiple of 86400, a day boundary counted from
        // the epoch and not adjusted by timezone; startTime 90000 gives 90000 - 3600 = 86400.
        confDate = startTime - startTime % (24 * 60 * 60);
    }

    /**
     * Compares hosterID only; speakerUserID plays no part.
     */
    public boolean isOwenConf(int userId)
    {
        return userId == hosterID;
    }

    /**
     * 获取当前参会人邀请状态,当未参加会议时返回-1;
     * 
     * @param userId 参会人ID
     * @return int类型的邀请状态
     */
    public int getPartInviteState(int userId)
    {
        // -1 means not found. The first part whose userID matches supplies the result, whatever
        // its partType.
        int inviteState = -1;
        if (!VerifyUtil.isNullOrEmpty(partList))
        {
            for (ConferencePart part : partList)
            {
                if (part.userID == userId)
                {
                    inviteState = part.inviteState;
                    break;
                }
            }
        }
        else
        {
            LogUtil.w(TAG, " eventId :  " + eventID + " partList is null");
        }
        return inviteState;
    }

    /**
     * 是否存在参会人,存在也许还需要判断邀请状态
     * 
     * @param userId 参会人ID
     * @return false 不存在这个参会人; true 存在这个参会人
     */
    public boolean containsPart(int userId)
    {
        // Relies on stored invite states being zero or more; a part with a negative inviteState
        // would count as absent.
        return (getPartInviteState(userId) >= 0);
    }

    /**
     * 是否是取消会议
     * 
     * @param userId 参会人ID
     * @return 是否取消
     */
    public boolean isCanceled(int userId)
    {
        // True for confState 5, or when the user is neither hoster nor a listed participant, so
        // the second test never marks the hoster's conference as cancelled.
        return 5 == this.confState || (this.hosterID != userId && !containsPart(userId));
    }

    /**
     * Used by hashCode: eventID alone, without startTime.
     */
    public long getIdentify()
    {
        return eventID;
    }

    public long getConfKey()
    {
        // Puts eventID in the high 32 bits and ORs startTime into the low bits, so occurrences of
        // one series get different keys; eventID 3 with startTime 100 gives 3 × 4294967296 + 100 =
        // 12884901988.
        return eventID << 32 | startTime;
    }

    @Override
    public Object clone()
    {
        Conference conf = null;
        try
        {
            // Object.clone makes a shallow copy, so partList, reConfExcludeList, recurrentprop and
            // other references are shared with the original.
            conf = (Conference)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            LogUtil.w(TAG, "clone failed", e);
            // 延展Conference字段之后需要补充
            conf = new Conference();
            conf.categories = categories;
            conf.confAddress = confAddress;
            conf.confDate = confDate;
            conf.confDesc = confDesc;
            conf.confID = confID;
            conf.confName = confName;
            conf.confPwd = confPwd;
            conf.confState = confState;
            conf.endTime = endTime;
            conf.eventID = eventID;
            conf.hosterID = hosterID;
            conf.hosterName = hosterName;
            conf.hosterPwd = hosterPwd;
            conf.isGnetConf = isGnetConf;
            conf.isInstantConf = isInstantConf;
            conf.isLocked = isLocked;
            conf.isRecurrent = isRecurrent;
            conf.isWholeDayConf = isWholeDayConf;
            conf.language = language;
            conf.lastUpdateTime = lastUpdateTime;
            // The lists are shared here too, not copied.
            conf.partList = partList;
            conf.reConfExcludeList = reConfExcludeList;
            conf.recurrentprop = recurrentprop;
            conf.relateDiscussionID = relateDiscussionID;
            conf.speakerUserID = speakerUserID;
            conf.startTime = startTime;
            conf.timezone = timezone;
            conf.userOption = userOption;
            conf.localUpdateTime = localUpdateTime;
            conf.roomId = roomId;
            conf.importance = importance;
            conf.allow_ext_attend = allow_ext_attend;
            conf.rooms = rooms;
            conf.isAllowHardware = isAllowHardware;
            conf.isAllowBox = isAllowBox;
            conf.isAllowLync = isAllowLync;
        }
        return conf;
    }

    /**
     * 本地计算会议状态
     * 
     * @return 1-待开始 2-15分钟内开始 3-进行中 4-已结束
     */
    public int getConfState()
    {
        int state = 3;
        // Seconds, to match startTime and endTime.
        long localTime = System.currentTimeMillis() / 1000;

        LogUtil.i(TAG, "localCalculateConfstate->startTime:" + startTime + ", endTime: " + endTime);

        // Boundaries count as in progress: a localTime equal to startTime or to endTime gives 3.
        if (localTime > endTime)
        {
            // 当前时间大于结束时间为已经结束
            state = 4;
        }
        else if (localTime < startTime)
        {
            // 本地时间小于开始时间, 分两种情况
            // 1. 15分钟内开始
            // 2. 15分钟外，状态为待开始
            if ((startTime - localTime) <= 900L)
            {
                // 900 seconds is 15 minutes; a start exactly 900 s away gives 2, and one 901 s
                // away gives 1.
                state = 2;// 15分钟内
            }
            else if ((startTime - localTime) > 900L)
            {
                state = 1;// 15分钟外, 显示为待开始
            }
        }
        else
        {
            state = 3;// 当前时间大于开始时间，小于结束时间，状态为进行时
        }

        return state;
    }

    /**
     * 根据周期类型来计算周期会议查询时间范围
     * return long 秒数的周期
     */
    public long getRecurrentTimestamp()
    {
        long period = 2592000; // 默认向后搜索周期为30天
        // A null recurrentprop, or any type not listed, keeps the 30-day default.
        if (recurrentprop != null)
        {
            switch (recurrentprop.recurrentType)
            {
                case RecurrentConfProperty.TYPE_MONTHLY_BY_DAY:
                case RecurrentConfProperty.TYPE_MONTHLY_BY_WEEK:
                    period = 31104000; // 360天
                    break;
                // Types 4 and 5 get a window ten times the one for the monthly types.
                case 4:
                case 5:
                    period = 311040000; // 3600天
                    break;
                default:
                    break;
            }
        }

        return period;
    }

    /**
     * 会议成员的个数，返回partList列表大小
     * 
     * @return partList大小，为null时返回0
     */
    public int getConfPartSize()
    {
        return (null != partList) ? partList.size() : 0;
    }

    /**
     * 通过比较会议基本属性值来确定二个会议实体是同一会议
     * 
     * @param other another conference to compare
     * @return true if conference is equals another
     */
    public boolean equalsByContent(Conference other)
    {
        if (other == null)
        {
            return false;
        }
        // Text fields are compared through StringUtil.equal; start and end times must match
        // exactly.
        boolean equal =
            StringUtil.equal(confAddress, other.confAddress) && StringUtil.equal(confDesc, other.confDesc) && StringUtil.equal(confName, other.confName) && endTime == other.endTime
                && startTime == other.startTime;
        // Example: participant counts 5 and 6 pass, while 5 and 7 fail; a null partList counts as
        // 0.
        return equal && Math.abs(getConfPartSize() - other.getConfPartSize()) <= 1; // 与会者的个数最多相差一人
    }

    public boolean isEmptyExternalId()
    {
        // The literal text "null", in any letter case, is treated like a missing id.
        return VerifyUtil.isNull(externalId) || "null".equalsIgnoreCase(externalId);
    }

    public ConfAddress getConfAddrFromExtraInfo()
    {
        // With empty extrasInfo, the field is left as it is and returned unchanged.
        if (!TextUtils.isEmpty(extrasInfo))
        {
            // The field is replaced before parsing, so a failed parse leaves it null rather than
            // holding the old address.
            addressInfoEntity = new ConfAddress();
            try
            {
                // When the decoded JSON has no "address" object, optJSONObject returns null, the
                // next line throws NullPointerException, and the generic catch below resets the
                // field to null.
                JSONObject jsonObjBuff = NBSJSONObjectInstrumentation.init(StringUtil.urlDecode(extrasInfo)).optJSONObject("address");
                addressInfoEntity.type = jsonObjBuff.optInt("type");
                addressInfoEntity.name = jsonObjBuff.optString("name");
                addressInfoEntity.address = jsonObjBuff.optString("location");
                // Latitude and longitude are written only when their keys exist; otherwise they
                // keep the values ConfAddress starts with.
                if (jsonObjBuff.has("latitude"))
                {
                    addressInfoEntity.latitude = jsonObjBuff.optDouble("latitude");
                }
                if (jsonObjBuff.has("longitude"))
                {
                    addressInfoEntity.longitude = jsonObjBuff.optDouble("longitude");
                }
            }
            catch (JSONException e)
            {
                addressInfoEntity = null;
                LogUtil.w(TAG, " getConfAddrFromExtraInfo->JSONException.%s", e.toString());
            }
            catch (Exception e)
            {
                addressInfoEntity = null;
                LogUtil.w(TAG, " getConfAddrFromExtraInfo->Exception.%s", e.toString());
            }
        }

        return addressInfoEntity;
    }

    public JSONObject getExtrasInfoJson()
    {
        // Builds {"address":{type,name,location,latitude,longitude}}, the shape
        // getConfAddrFromExtraInfo reads, but without URL-encoding; addressInfoEntity must be
        // non-null.
        JSONObject extraObj = new JSONObject();
        try
        {
            JSONObject addrObj = new JSONObject();
            addrObj.put("type", addressInfoEntity.type);
            addrObj.put("name", addressInfoEntity.name);
            addrObj.put("location", addressInfoEntity.address);
            addrObj.put("location", addressInfoEntity.address);
            // Coordinates below 0.0 are left out of the JSON.
            if (addressInfoEntity.latitude >= 0.0)
            {
                addrObj.put("latitude", addressInfoEntity.latitude);
            }
            if (addressInfoEntity.longitude >= 0.0)
            {
                addrObj.put("longitude", addressInfoEntity.longitude);
            }
            extraObj.put("address", addrObj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return extraObj;
    }

    public boolean isVideoRoomConf()
    {
        // An empty or null roomId, "0", or "null" in any letter case all mean there is no video
        // room.
        return !TextUtils.isEmpty(roomId) && !"0".equals(roomId) && !"null".equalsIgnoreCase(roomId);
    }

    /**
     * 返回周期会议的第一个执行时间，如果当前正在执行周期会议,则返回本次开始时间; 对应普通会议的startTime
     * 
     * @return 周期会议的第一个执行时间
     */
    public long getValidFirstStartTime()
    {
        // Recurring conferences ask the ParseRecurrentTime singleton for the effective occurrence
        // time; other conferences return startTime as is.
        return (!isRecurrent) ? startTime : ParseRecurrentTime.getInstance().getRecurrentConfEffectiveTime(this);
    }

    /**
     * 是否修改了周期会议服务端角色(或属性值),对于非周期会议永远返回false
     * 
     * @return if true changed recurrent cycle role
     */
    public boolean isChangedCycleRole()
    {
        // Tests the bit with value 4: updFlag 6 gives 6 & 4 = 4, and so true for a recurring
        // conference, while updFlag 3 gives 0 and false.
        return isRecurrent && (4 & updFlag) != 0;
    }

    /**
     * 是否和参数的会议的周期角色一样，非周期会议会返回false
     * 
     * @param another 参数会议
     * @return true 表示相同周期角色
     */
    public boolean isSameCycleRole(Conference another)
    {
        // Every condition must hold, so a null timezone or recurrentprop on either side gives
        // false; repeatEndTime is compared in addition to recurrentprop.equals.
        return another != null && isRecurrent && another.isRecurrent && startTime == another.startTime && endTime == another.endTime && timezone != null
            && another.timezone != null && timezone.equals(another.timezone) && recurrentprop != null && another.recurrentprop != null
            && recurrentprop.equals(another.recurrentprop) && recurrentprop.repeatEndTime == another.recurrentprop.repeatEndTime;
    }
}
