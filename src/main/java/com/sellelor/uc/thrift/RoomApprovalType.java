/*
 * Enumerates three approval outcomes, each bound to the integer 1, 2 or 3 that Thrift writes for
 * it; findByValue maps an integer back and returns null for any other value.
 */
package com.sellelor.uc.thrift;

import org.apache.thrift.TEnum;

/**
* name: RoomApprovalType
*/
public enum RoomApprovalType implements TEnum{
	 /** 审批 */
	 Approve(0x01),
	 /** 拒绝*/
	 Reject(0x02),
	 /** 取消*/
	 Cancel(0x03);

	// 实例变量
	private final int value;

	// 构造器
	RoomApprovalType(int value) {
		this.value = value;
	} 

	/**
	 * 获取值
	 */
	@Override
	public int getValue() {
		return value;
	}
	
	/**
	 * 根据值查找对应的类型
	 */
	public static RoomApprovalType findByValue(int value) { 
	
		switch (value) {
			case 1:
				return Approve;
			case 2:
				return Reject;
			case 3:
				return Cancel;
			default:
				return null;
		}
	}
}
