/*
 * A mutable, serializable call-log entry whose fields are public and set directly by callers.
 * Records sort by timestamp through compareTo. equals and hashCode look only at userId and
 * contactType, so two calls with the same contact are equal in hash-based collections whatever
 * their time or number. The boolean helpers turn the codes in callType, callMode and contactType
 * into named checks.
 */
package com.sellelor.uc.biz.call;

import java.io.Serializable;

public class CallRecord implements Serializable, Comparable<CallRecord>, Cloneable
{
    private static final String TAG = "CallRecord";

    /**
     * 通话类型，0: 呼入，1: 呼出
     */
    public byte callType;

    /**
     * 电话号码
     */
    public String phoneNumber;

    /**
     * 通话结果
     */
    public byte callResult;

    /**
     * 通话时间
     */
    public long timestamp;

    /**
     * memberId或phoneRawId
     */
    public int userId;

    /**
     * 用户名或联系人姓名
     */
    public String userName;

    public int id;

    public int loginId;

    public int duration;


    /**
     * 通话模式，0: PBX呼叫，1: UC呼叫
     */
    public byte callMode;

    /**
     * Defaults to 1; canShowCount is true only once this exceeds 1, e.g. 3 gives true and the
     * default 1 gives false.
     */
    public int recordCount = 1;

    public String callUUID;

    /**
     * Defaults to 0, which isUnknownNumberRecord treats as an unknown number; 1 is a UC contact
     * and 2 a local phonebook contact.
     */
    public int contactType =0;
    
    public boolean hasVideo;

    public int recordType;
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CallRecord");
        builder.append("{id=").append(id);
        builder.append(", callMode=").append(callMode);
        builder.append(", phoneNumber='").append(phoneNumber).append('\'');
        builder.append(", callType=").append(callType);
        builder.append(", callResult=").append(callResult);
        builder.append(", timestamp=").append(timestamp);
        builder.append(", duration=").append(duration);
        builder.append(", userId=").append(userId);
        builder.append(", userName='").append(userName).append('\'');
        builder.append(", callUUID='").append(callUUID).append('\'');
        builder.append(", recordType=").append(recordType);
        builder.append(", hasVideo=").append(hasVideo);
        builder.append(", contactType=").append(contactType);
        builder.append("}");
        return builder.toString();
    }

    @Override
    public int compareTo(CallRecord another)
    {
        // Sorts ascending by timestamp using comparisons rather than subtraction, so long values
        // never overflow the int result; e.g. 5 against 9 gives -1. A null argument sorts before
        // this record.
        return another == null ? 1 : (this.timestamp < another.timestamp ? -1 : (this.timestamp == another.timestamp ? 0 : 1));
    }

    public boolean hasRecord()
    {
        return true;
    }

    /**
     * 判断是否属于本地通讯录记录
     * 
     * @return true.本地通讯录 false.不在本地通记录里
     */
    public boolean isLocalAddrRecord()
    {
        return contactType == 2;
    }
    
    /**
     * 判断是否属于陌生号码
     * 
     * @return true.陌生号码 false.非陌生号码
     */
    public boolean isUnknownNumberRecord()
    {
        return contactType == 0;
    }
    
    /**
     * 判断是否属于uc联系人
     * 
     * @return true.uc联系人 false.非uc联系人
     */
    public boolean isUCAddrRecord()
    {
        return contactType == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CallRecord that = (CallRecord) o;
        if (userId != that.userId){
            return false;
        }
        if (contactType != that.contactType){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hash uses the same two fields as equals, which keeps equal records in the same bucket;
        // e.g. userId 7 and contactType 2 give 31*7+2 = 219.
        int result = userId;
        result = 31 * result + contactType;
        return result;
    }

    @Override
    public Object clone() {
        CallRecord cr = null;
        try{
            // Object.clone copies fields shallowly, so the clone shares the same String instances;
            // the class is Cloneable, so the catch is not reached in practice.
            cr = (CallRecord) super.clone();
        } catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cr;
    }

    public boolean isOutCall(){
        return this.callType == 1;
    }
    
    public boolean isInComingCall()
    {
        return this.callType == 0;
    }
    
    public boolean isPBXCall()
    {
        return this.callMode == 0;
    }

    public boolean isUCCall()
    {
        return this.callMode == 1;
    }

    public boolean canShowCount() {
        return this.recordCount > 1;
    }
}
