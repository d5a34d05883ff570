/*
 * Holds per-user feature switches and limits as a Serializable object, with defaults set where the
 * fields are declared. Each canX predicate treats 0 as disabled and any other value as enabled.
 * canUsePBX, canUseCloudMeeting, canUseMeetingRoom and canPbxForward return false whatever the
 * fields hold. The limit getters fall back to defaults when stored values are not positive.
 * getCalendarAlarmMinutes converts the stored seconds to minutes.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserConfig implements Serializable
{
    /**
     * A fixed serialVersionUID lets serialized instances be read back while the class keeps
     * compatible fields.
     */
    private static final long serialVersionUID = 6762245245444534709L;
    
    public int cloudDiskType = 0;//网盘
    
    public int todoTaskType = 0;//tudou
    
    public int imType = 2;// Instant Messaging
    
    public int calendarType = 2;// Calendar
    
    public int confType = 2;// Audio/Video
    
    public int callType = 2;// PBX toll

    public int appCenterType = 2;
    
    public int appMomentsType = 2;
    
    public int appScanType = 2;//扫一扫
    
    private int pbxType = 0;// PBX
    
    public int cloud_meeting = 2;
    
    public int meeting_room = 2;
    
    public String pbxToken;
    
    public String pbxDeveloperKey;
    
    public int meeting_email_participant = 2;
    
    /**
     * -1 means unset; getCalendarAlarmMinutes then returns 3.
     */
    public int calendar_alarm_second = -1;
    
    public int document = 2;
    
    public int bbs_task_receive = 2;
    
    public int conf_call_forward = 0;//呼叫转移
    
    private int pbx_call_forward = 0;//分机转移    
    
    public int trip_remind = 0;//差旅提醒
    
    public int broadcast_station = 0;//直播台
    
    public int chat = 2;    //企信群聊
    
    public int hardware_video = 0;//H323硬件终端
    
    public int hardware_box = 0;//硬件产品
    
    public int join_conf_lync = 0;//是否允许入会lync
    
    /**
     * Defaults to allowing password changes.
     */
    public boolean isAllowChangePwd = true;

    public boolean loginNameUseSuffix;// 登录帐号是否需要由后缀

    public String loginNameSuffix;// 帐号登录后缀
    
    /**
     * The three limits are read through getters that replace values of zero or less with these
     * same defaults.
     */
    public int groupCountLimit = 500; // 每个用户的入群个数上限
    
    public int groupMemberLimit = 1000;// 每个群里的人数上限
    
    public int smallMemberLimit = 200;// 小群的人数上限
    
    /**
     * Starts as an empty list, so a fresh instance never has a null list here.
     */
    public List<String> hardwareIPList = new ArrayList<>();
    
    public boolean canUseIM()
    {
        return imType != 0;
    }
    
    public boolean canUseCalendar()
    {
        return calendarType != 0;
    }
    
    public boolean canUseConf()
    {
        return confType != 0;
    }
    
    public boolean canUseCall()
    {
        return callType != 0;
    }
    
    public boolean canUseAppCenter()
    {
        return appCenterType != 0;
    }
    public boolean canUseAppMoments(){
    	return appMomentsType != 0;
    }
    
    public boolean canUseScan()
    {
        return appScanType != 0;
    }
    
    /**
     * Always reports PBX as off; pbxType is not consulted.
     */
    public boolean canUsePBX()
    {
        return false;
    }
    
    /**
     * Always false; cloud_meeting is not read here, though UserInfo.isGNetAccount does read it.
     */
    public boolean canUseCloudMeeting()
    {
        return false;
    }
    
    /**
     * Always false; meeting_room is not consulted.
     */
    public boolean canUseMeetingRoom()
    {
        return false;
    }
    
    public boolean canInivitEmailParticipant()
    {
        return meeting_email_participant != 0;
    }
    
    public boolean canUseDocument()
    {
        return document != 0;
    }
    
    public boolean canUseTudou()
    {
        return todoTaskType != 0;
    }
    
    public boolean canReceiveTaskBBS()
    {
        return bbs_task_receive != 0;
    }
    
    public boolean canUserTripRemind()
    {
        return trip_remind != 0;
    }

    public boolean canConfForward()
    {
        return conf_call_forward != 0;
    }

    /**
     * Always false; pbx_call_forward is not consulted.
     */
    public boolean canPbxForward()
    {
        return false;
    }
    
    public boolean canBroadcastStation()
    {
        return broadcast_station != 0;
    }
    
    public boolean canChat()
    {
        return chat != 0;
    }
    
    public boolean canHardwareVideo()
    {
        return hardware_video != 0;
    }
    
    public boolean canHardwareBox()
    {
        return hardware_box != 0;
    }
    
    public boolean canAllowLync()
    {
        return join_conf_lync != 0;
    }
    
    public boolean canUseCloud()
    {
        return cloudDiskType != 0;
    }
    
    public int getGroupCountLimit()
    {
        // For example, 0 or -5 gives 500, and 300 gives 300.
        return groupCountLimit > 0 ? groupCountLimit : 500;
    }
    
    public int getGroupMemberLimit()
    {
        return groupMemberLimit > 0 ? groupMemberLimit : 1000;
    }
    
    public int getSmallMemberLimit()
    {
        return smallMemberLimit > 0 ? smallMemberLimit : 200;
    }
    
    public int getCalendarAlarmMinutes()
    {
        // Integer division: 900 gives 15, 90 gives 1, 30 gives 0, and the unset value -1 gives 3.
        return calendar_alarm_second >= 0 ? (calendar_alarm_second / 60) : 3;
    }
    
    @Override
    public String toString()
    {
        // Lists only some of the fields; the PBX keys, limits beyond the first two, and most
        // feature fields are left out.
        return "UserConfig{" +
        		"cloudDiskType=" + cloudDiskType +
        		"todoTaskType=" + todoTaskType +
                ", imType=" + imType +
                ", calendarType=" + calendarType +
                ", confType=" + confType +
                ", callType=" + callType +
                ", appCenterType=" + appCenterType +
                ", appMomentsType=" +appMomentsType +
                ", appScanType=" + appScanType +
                ", pbxType=" + pbxType +
                ", isAllowChangePwd=" + isAllowChangePwd +
                ", loginNameUseSuffix=" + loginNameUseSuffix +
                ", loginNameSuffix='" + loginNameSuffix + '\'' +
                ", groupCountLimit=" + groupCountLimit +
                ", groupMemberLimit=" + groupMemberLimit +
                ", calendar_alarm_second = " + calendar_alarm_second +
                '}';
    }
}
