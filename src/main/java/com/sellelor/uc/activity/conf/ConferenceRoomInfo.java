/*
 * Models one conference room as a serializable record with public fields, holding its device and
 * manager lists, and offers static helpers over lists of rooms. A process-wide cache of room lists
 * is kept in static fields guarded by one ReentrantLock. setAllDevice stores a list with the
 * current time, getAllDevice hands it back only while it is non-empty and under five minutes old,
 * and clearAllDevice empties it. isRoomInValid decides which rooms the free and busy counters
 * skip. Rooms sort by display group through compareTo, while equals and hashCode use roomId alone,
 * so two rooms that compare as 0 need not be equal.
 */
package com.sellelor.uc.activity.conf;

import android.support.annotation.NonNull;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.builder.EqualsBuilder;

public class ConferenceRoomInfo implements Serializable, Comparable<ConferenceRoomInfo>
{
    private static final String TAG = "ConferenceRoomInfo";

    /**
     * Status codes shared by roomStatus and equipStatus; isRoomInValid and isDeviceUnavailable
     * treat both DELETED and DISABLE as unusable, leaving COMMON usable.
     */
    public static final int DEVICE_STATUS_DELETED = 0;
    public static final int DEVICE_STATUS_COMMON = 1;
    public static final int DEVICE_STATUS_DISABLE = 2;

    /**
     * Values of roomBFStatus; getFreeRoomCount and getBusyRoomCount each count one of them, and
     * compareTo puts FREE rooms first.
     */
    public static final int DEVICE_BF_STATUS_FREE = 0;
    public static final int DEVICE_BF_STATUS_BUSY = 1;

    /**
     * roomFlag values; compareTo ranks a ROOM_SHOW_ALL_FLAG room between free rooms and the rest,
     * regardless of roomBFStatus.
     */
    public static final int ROOM_NORMAL_FLAG = 0;   // 普通显示
    public static final int ROOM_SHOW_ALL_FLAG = 1; // 始终显示
    
    public long roomId;
    public int roomStatus;
    public String roomName;
    public String roomLocation;
    public String roomCity;
    public String roomBriefUrl;
    public String roomDes;
    
    public int roomCapacity;
    public int roomBFStatus;
    public int roomFloor=0;
    
    public String applyName;
    public int applyUserId;
    /**
     * An approvalStatus of 1 makes isRoomInValid report the room invalid, whatever roomStatus
     * holds.
     */
    public int approvalStatus=0;
    public int roomFlag = ROOM_NORMAL_FLAG; // 显示标志.

    //存储设备列表
    public List<DeviceInfoBean> mDeviceInfoList;
    public List<ManagerInfoBean> mManagerInfoList;
    
    /**
     * Both lists start empty rather than null, so callers can iterate or add to a freshly built
     * room without a null check.
     */
    public ConferenceRoomInfo(){
        mDeviceInfoList = new ArrayList<DeviceInfoBean>();
        mManagerInfoList = new ArrayList<ManagerInfoBean>();
    }

    /**
     * 设备管理员信息
     *
     */
    public class ManagerInfoBean implements Serializable
    {
        public int mangerId;//设备管理员ID
        public String managerName;//设备管理员名称
    }
    

    /**
     * 设备信息
     *
     */
    public class DeviceInfoBean implements Serializable ,Comparable<DeviceInfoBean>
    {
        public boolean isSelected;
        
        public long equipId;          //设备ID
        public String equipName;      //设备名称
        public int equipStatus;        //设备绑定状态
        public String equipBriefUrl;  //详细信息URL
        public String equipNote;      //详细备注信息
        
        public int equipTypeId;         //设备类型ID
        public String equipTypeName; //设备类型名称
        
        public String equipLabel;; //设备标签 
        
        @Override
        public int compareTo(@NonNull DeviceInfoBean another)
        {
            // Devices are ordered by equipTypeId only. The result is -1 when this type id is
            // smaller, 0 when the type ids are equal and 1 when it is larger.
            return (equipTypeId < another.equipTypeId ?  -1 : (equipTypeId == another.equipTypeId ? 0 : 1));
        }
    }
    /**
     * Cached room list shared by every caller in the process; setAllDevice keeps the very list
     * object it is given, so clearAllDevice empties that same object.
     */
    private static List<ConferenceRoomInfo> allDeviceInfos = new ArrayList<ConferenceRoomInfo>();
    /**
     * Millisecond time of the last setAllDevice call, used by getAllDevice for the five-minute
     * expiry; clearAllDevice leaves it unchanged.
     */
    private static long lastAllDeviceTimeStamp = 0;
    /**
     * Guards allDeviceInfos and lastAllDeviceTimeStamp together, so a reader never pairs a new
     * list with an old timestamp.
     */
    private static Lock lock = new ReentrantLock();

    /**
     * 设置设备列表
     * @param dvs
     */
    public static void setAllDevice(List<ConferenceRoomInfo> dvs)
    {
        lock.lock();
        lastAllDeviceTimeStamp = System.currentTimeMillis();
        allDeviceInfos = dvs;
        lock.unlock();
    }

    /**
     * 清空设备列表
     */
    public static void clearAllDevice()
    {
        lock.lock();
        allDeviceInfos.clear();
        lock.unlock();
    }

    /**
     * 获取设备列表
     * @return
     */
    public static List<ConferenceRoomInfo> getAllDevice()
    {
        // Returns the shared list itself, not a copy, or null when the cache is null, empty or
        // expired; each branch releases the lock before returning. Example: stored at time t, a
        // read at t + 299999 ms gets the list, while a read at t + 300000 ms gets null.
        List<ConferenceRoomInfo> ret = null;
        lock.lock();
        long tm = System.currentTimeMillis();
        if ( allDeviceInfos != null && allDeviceInfos.size() > 0 )
        {
            // 有效期：5分钟
            if ( (tm - lastAllDeviceTimeStamp) < 1000 * 60 * 5 )
            {
                ret = allDeviceInfos;
                lock.unlock();
            }
            else
            {
                lock.unlock();
            }
        }
        else
        {
            lock.unlock();
        }

        return ret;
    }
    
    // 会议室是否无效, true:无效，false:有效
    public static boolean isRoomInValid(ConferenceRoomInfo room)
    {
        // A null room counts as invalid, which is why the counters below skip null entries.
        boolean isInvalid = true;
        if (null != room)
        {
            LogUtil.d(TAG, "isRoomInvalid approvalStatus: "+room.approvalStatus+", status: "+room.roomStatus);
            isInvalid = room.approvalStatus == 1 || room.roomStatus == DEVICE_STATUS_DISABLE || room.roomStatus == DEVICE_STATUS_DELETED;
        }
        
        return isInvalid;
    }
    
    public static boolean isDeviceUnavailable(DeviceInfoBean device)
    {
        // A null device counts as unavailable; any equipStatus other than DISABLE and DELETED
        // counts as available.
        return device == null || device.equipStatus == DEVICE_STATUS_DISABLE || device.equipStatus == DEVICE_STATUS_DELETED;
    }
    
    public static int getFreeRoomCount( List<ConferenceRoomInfo> roomlist )
    {
        // roomlist must not be null. Rooms that isRoomInValid rejects are left out even when free;
        // for example, a free room whose approvalStatus is 1 adds nothing.
        int count = 0;
        for ( int i = 0; i < roomlist.size(); i++ )
        {
            ConferenceRoomInfo room = roomlist.get( i );
            if (!isRoomInValid(room)) // 无效的不统计到空闲中
            {
                if (room.roomBFStatus == DEVICE_BF_STATUS_FREE)
                {
                    ++count;
                }
            }
        }

        return count;
    }
    
    public static int getBusyRoomCount( List<ConferenceRoomInfo> roomlist )
    {
        // Mirrors getFreeRoomCount for BUSY; a valid room whose roomBFStatus is neither FREE nor
        // BUSY is counted by neither method.
        int count = 0;
        for ( int i = 0; i < roomlist.size(); i++ )
        {
            ConferenceRoomInfo room = roomlist.get( i );
            if (!isRoomInValid(room)) // 无效的不统计到忙碌中
            {
                if (room.roomBFStatus == DEVICE_BF_STATUS_BUSY)
                {
                    ++count;
                }
            }
        }

        return count;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        ConferenceRoomInfo roomInfo = (ConferenceRoomInfo)obj;

        // Equality rests on roomId only; names, status and lists are ignored, matching hashCode.
        return new EqualsBuilder().append(roomId, roomInfo.roomId).isEquals();
    }

    @Override
    public int hashCode()
    {
        // Folds the high 32 bits of roomId into the low 32; for roomId 2^32 + 5 the result is 5 ^
        // 1 = 4.
        return (int)(roomId ^ (roomId >>> 32));
    }


    public static List<Long> getDeviceIdList(String devstr)
    {
        List<Long> devIdList;
        if (StringUtil.isEmpty(devstr))
        {
            devIdList = new ArrayList<Long>();
        }
        else
        {
            // Splits on commas and keeps only entries that parse to zero or more, so the -1
            // fallback given to the parser is dropped by the same test. Example: "3,-2,7" yields
            // [3, 7].
            devIdList = new ArrayList<Long>();
            String strs[] = devstr.split(",");
            if(strs != null && strs.length > 0) 
            {
                for(int i=0; i<strs.length; i++)
                {
                     Long id = StringUtil.parseStringToLong(strs[i], -1L);
                     if(id >= 0){
                        devIdList.add(id);
                     }
                }
            }
        }
        return devIdList;
    }

    /**
     * 转换设备字符串
     * @param devstr 设备列表
     * @return
     */
    public static String getDeviceRequestString(String devstr)
    {
        // Turns the comma-separated form into a semicolon-separated one, so "1,2,3" becomes
        // "1;2;3"; an empty input gives "" rather than null.
        return (StringUtil.isEmpty(devstr) ? "" :devstr.replaceAll(",", ";" ) ) ;
    }

    @Override
    public int compareTo(@NonNull ConferenceRoomInfo another)
    {
        // Free rooms come first, then the entry with ROOM_SHOW_ALL_FLAG (whatever its status), then
        // the rest. Rooms in the same group compare as 0.
        int rank = this.roomFlag == ROOM_SHOW_ALL_FLAG ? 1 : (this.roomBFStatus == DEVICE_BF_STATUS_FREE ? 0 : 2);
        int otherRank = another.roomFlag == ROOM_SHOW_ALL_FLAG ? 1 : (another.roomBFStatus == DEVICE_BF_STATUS_FREE ? 0 : 2);
        return rank < otherRank ? -1 : (rank == otherRank ? 0 : 1);
    }
}
