/*
 * Applies a cloud-library membership change to the discussion group of a mount, creating that
 * group when members are added before it exists. The member list is parsed from the list array,
 * and if it is empty nothing else happens. An existing group has the members added or removed
 * according to type. For a missing group, only an add creates one, named after the mount and using
 * the given avatar URL.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberNotifyProcessor implements NotifyProcessor {
	private static final String TAG = "MemberNotifyProcessor";
	private static class InstanceHolder {
		private static MemberNotifyProcessor instance = new MemberNotifyProcessor();
	}

	private MemberNotifyProcessor() { }

	public static MemberNotifyProcessor getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public void process(JSONObject msgBody) {
		int mountId = msgBody.optInt("mount_id");
		String mountName = msgBody.optString("mount_name");
		String operateType = msgBody.optString("type");
		String avatarUrl = msgBody.optString("url");
		msgBody.optInt("count");
		JSONArray array = msgBody.optJSONArray("list");
		List<Contacter> memberList = CloudGroupUtil.parseMemberList(array);

		// This check runs before the group lookup, so an empty or null member list also prevents
		// group creation.
		if(VerifyUtil.isNullOrEmpty(memberList)) {
			LogUtil.w(TAG, "process->no member change to operate: %s", msgBody);
			return;
		}
		ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(0, mountId);
		if(rm.isSuccessFul()) {
			Discussion discussion = (Discussion) rm.body;
			if("add".equalsIgnoreCase(operateType)) {
				CloudGroupUtil.addMemberToGroup(discussion.ID, memberList);
			} else if("delete".equalsIgnoreCase(operateType)) {
				CloudGroupUtil.delMemberFromGroup(discussion.ID, memberList);
			}
		} else {
			// Any failed lookup is treated as the group not existing, whatever the error code.
			if("add".equalsIgnoreCase(operateType)) {
				CloudGroupUtil.createGroup(mountName, memberList, mountId, avatarUrl);
			} else if("delete".equalsIgnoreCase(operateType)) {
				LogUtil.i(TAG, "process->no discussion exist, can't process delete msg");
			}
		}
	}
}
