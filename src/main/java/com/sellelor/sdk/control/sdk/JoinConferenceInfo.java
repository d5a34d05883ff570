/*
 * Holds the details for joining a conference: name, pcode, mobile, a country code that defaults to
 * "86", a box ID and a numeric conference ID. The three-argument constructor and setPcode,
 * setMobile and setCountryCode ignore null or empty values, so earlier values or defaults stay.
 * The four-argument constructor, setName and setBoxId store any value as given, null included.
 * clone makes a field-by-field copy of the object.
 */
package com.sellelor.sdk.control.sdk;

import android.text.TextUtils;

public class JoinConferenceInfo implements Cloneable {
     /**
      * Each string field starts as "" so its getter returns "" rather than null, unless null is
      * stored through the four-argument constructor, setName or setBoxId.
      */
     private String     mName        = "";
     private String     mPcode       = "";
     private String     mMobile      = "";
     private String     mCountryCode = "86";
     private String     mBoxId       = "";
     private long       mConferenceId = 0;
     
     /**
      * A null or empty argument keeps that field's "" default; box ID stays "", conference ID
      * stays 0 and country code stays "86".
      */
     public JoinConferenceInfo(String name, String pcode, String mobile){
    	 if(!TextUtils.isEmpty(name)){
    		 this.mName = name;
    	 }
    	 if(!TextUtils.isEmpty(pcode)){
    		 this.mPcode = pcode;
    	 }
    	 if(!TextUtils.isEmpty(mobile)){
    		 this.mMobile = mobile;
    	 }
     }
     
     /**
      * 加入指定主讲的会议
      * @param name
      * @param pcode
      * @param mobile
      * @param boxId 主讲盒子的ID
      */
     public JoinConferenceInfo(String name,String pcode, String mobile, String boxId){
    	 // Values are stored without the empty check used by the other constructor, so passing
    	 // null here makes the matching getter return null.
    	 this.mName = name;
    	 this.mPcode = pcode;
    	 this.mMobile = mobile;
    	 this.mBoxId = boxId;
     }
     
     public long getConferenceId() {
		return mConferenceId;
	}

     public void setConferenceId(long conferenceId) {
		mConferenceId = conferenceId;
	}

	public String getBoxId() {
		return mBoxId;
	}

	public void setBoxId(String boxId) {
		this.mBoxId = boxId;
	}
     
	public String getName() {
		return mName;
	}
	
	public String getPcode(){
		return mPcode;
	}
	
	public String getMobile(){
		return mMobile;
	}
	
	public void setName(String name){
		this.mName = name;
	}
	
	public void setPcode(String pcode){
		// A null or empty pcode is ignored, so this setter cannot clear a pcode back to "".
		if(!TextUtils.isEmpty(pcode)){
			this.mPcode = pcode;
		}
	}
	
	public void setMobile(String mobile){
		if(!TextUtils.isEmpty(mobile)){
			this.mMobile = mobile;
		}
	}
		
	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String countryCode) {
		// For example, setCountryCode("") leaves the current value in place, which is "86" if it
		// was never set.
		if(!TextUtils.isEmpty(countryCode))
		     this.mCountryCode = countryCode;
	}
     
	@Override
	public Object clone()throws CloneNotSupportedException {
     	/**
     	 *   直接调用object对象的clone()方法    
     	 */    
     	JoinConferenceInfo clClone= (JoinConferenceInfo) super.clone();    
     	if(clClone != null){
     		// super.clone has already copied every field; these setters assign the same values
     		// again, and because the strings are immutable the clone shares them with the
     		// original.
     		clClone.setBoxId(getBoxId());
     		clClone.setPcode(getPcode());
     		clClone.setMobile(getMobile());
     		clClone.setName(getName());
     		clClone.setCountryCode(getCountryCode());
     		clClone.setConferenceId(getConferenceId());
     	}
	    	
        return clClone;    
    }  

}
