/*
 * Serializable video room record with public fields; toConference turns it into a Conference
 * marked as a GNet conference.
 */
package com.sellelor.uc.biz.conf;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.io.Serializable;

/**
 * 视频会议室实体
 */
public class VideoRoom implements Serializable {
	/**
	 * 会议室号码
	 */
	public String roomId;
	
	/**
	 * 会议室主题
	 */
	public String roomTitle;
	
	/**
	 * 主持人ID
	 */
	public int roomHostId;
	
	/**
	 * 与会者权限：是否可以入会
	 */
	public int defaultAttendsJoin;
	
	/**
	 * 与会者是否在会场内显示
	 */
	public int defaultAttendsVisible;
	
	/**
	 * 是否需要输入密码
	 */
	public int isSetPassword;
	
	/**
	 * 房间密码
	 */
	public String roomPassword;
	
	/**
	 * 主持人密钥
	 */
	public String pcode1;
	
	/**
	 * 参会人密钥
	 */
	public String pcode2;
	
	/**
	 * 可与会者（用户id数组）
	 */
	public int[] attendLists;
	
	/**
	 * Kept as text; toConference parses it into Conference.billingCode.
	 */
	public String billingCode;
	
	/**
	 * 开始时间
	 */
	public long startTime;
	
	/**
	 * 结束时间
	 */
	public long endTime;
	
	/**
	 * 分组号码
	 */
	public int orgId;
	
	/**
	 * 备注
	 */
	public String remarks;
    public String conferenceId;
	
	/**
	 * The host key pcode1 becomes the host password and pcode2 the attendee password. The host
	 * name comes from ContacterMgr.getName, with the contacter's realName used when that name is
	 * null.
	 */
	public Conference toConference()
	{
		Conference c=new Conference();
		c.roomId=this.roomId;
		c.confName=this.roomTitle;
		c.isGnetConf=true;
		c.hosterID=this.roomHostId;
		c.hosterPwd=pcode1;
		c.confPwd=pcode2;
		c.hosterName = ContacterMgr.getInstance().getName(c.hosterID);
		if(c.hosterName== null){//从联系人中取主持人名字
					Contacter tmpContracter = ContacterMgr.getInstance().getContacter(c.hosterID);
					if(tmpContracter!=null){
						c.hosterName=tmpContracter.realName;
					}
		 }

		// Both numbers are parsed in one try. If billingCode is null or not numeric, conferenceId
		// is never parsed and confID keeps its default. With billingCode "12" and conferenceId
		// "x", billingCode becomes 12 and confID stays unset. Either failure is only logged.
		try{
			c.billingCode =Integer.valueOf(this.billingCode);
			c.confID =Integer.valueOf(this.conferenceId);
		}catch (Exception e){
			LogUtil.w("VideoRoom", "toConference ->   err to convert to integer number " + this.billingCode + "/ " +this.conferenceId);
		}
		return c;
	}
}
