/*
 * Holds one @-mention record: sender and recipient ids, the message sequence number and the
 * sender's details. It can travel through a Parcel or Java serialization, and its identity is the
 * sequence number.
 */
package com.sellelor.uc.biz.msgmgr;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.uc.biz.contact.Contacter;

import java.io.Serializable;

public class AtMessage implements Parcelable, Serializable{
	
    public int fromId;
    
    public int toId;
    
    public long msgSeq;// long类型
    
    public Contacter fromUserinfo;
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AtMessage other = (AtMessage)obj;
        // Two distinct objects are equal only when both sequence numbers are positive and the
        // same; a record with msgSeq 0 or below equals only itself.
        if ((msgSeq > 0) && (other.msgSeq > 0))
        {
            if (msgSeq != other.msgSeq)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Folds the 64-bit msgSeq into 32 bits, so equal records always share a hash.
        return (int)(msgSeq ^ (msgSeq >>> 32));
    }
    
    public static final Creator<AtMessage> CREATOR = new Creator<AtMessage>()
    {
        
        @Override
        public AtMessage[] newArray(int size)
        {
            return new AtMessage[size];
        }
        
        @Override
        public AtMessage createFromParcel(Parcel source)
        {
        	// Reads the fields in the same order writeToParcel writes them; changing one side
        	// without the other corrupts unparcelling.
        	AtMessage u = new AtMessage();
            u.fromId = source.readInt();
            u.toId = source.readInt();
            u.msgSeq = source.readLong();
            u.fromUserinfo = source.readParcelable(AtMessage.class.getClassLoader());
            return u;
        }
    };
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
    	parcel.writeInt(fromId);
    	parcel.writeInt(toId);
    	parcel.writeLong(msgSeq);
    	parcel.writeParcelable(fromUserinfo, flags);
    }
}
