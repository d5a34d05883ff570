/*
 * Applies cloud-library changes to a mount itself to the matching discussion group: rename, delete
 * and avatar update. process finds the group by mount id and dispatches on type, ignoring case.
 * Each action is a single DiscussionMgr call, wrapped in a helper that logs success or the error
 * code. Unlike membership notices, nothing here creates a group: a missing group is only logged,
 * and an add notice is logged and skipped.
 */
package com.sellelor.uc.biz.yunku;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

import org.json.JSONObject;

public class MountNotifyProcessor implements NotifyProcessor {
	private static final String TAG = "MountNotifyProcessor";
	private static class InstanceHolder {
		private static MountNotifyProcessor instance = new MountNotifyProcessor();
	}

	private MountNotifyProcessor() { }

	public static MountNotifyProcessor getInstance() {
		return InstanceHolder.instance;
	}

	@Override
	public void process(JSONObject msgBody) {
		int mountId = msgBody.optInt("mount_id");
		msgBody.optString("name");
		// name_to holds the new name used by update_name, and url holds the new avatar used by
		// update_url.
		String mountNameTo = msgBody.optString("name_to");
		String type = msgBody.optString("type");
		String avatarUrl = msgBody.optString("url");

		ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(0, mountId);
		if(rm.isSuccessFul()) {
			Discussion discussion = (Discussion) rm.body;
			if("update_name".equalsIgnoreCase(type)) { //重命名群组名称
				groupRename(discussion.ID, mountNameTo);
			} else if("delete".equalsIgnoreCase(type)) { //删除群组
				groupDelete(discussion.ID);
			} else if("add".equalsIgnoreCase(type)) { //创建群组
				LogUtil.i(TAG, "process->not process mount-add notify msg");
			} else if("update_url".equalsIgnoreCase(type)) { //更新群组头像
				groupUpdateAvatar(discussion.ID, avatarUrl);
			} else {
				LogUtil.w(TAG, "process->Unknown notify type: %s", type);
			}
		} else {
			LogUtil.i(TAG, "process->can't get discussion by mountId = %d, errorCode = %d", mountId, rm.errorCode);
		}
	}

	/**
	 * The helpers report only through the log; a failed call is neither retried nor reported back
	 * to process.
	 */
	private void groupRename(int groupId, String groupName) {
		ReturnMessage rm = DiscussionMgr.getInstance().updateDiscussionName(groupId, groupName);
		if(rm.isSuccessFul()) {
			LogUtil.i(TAG, "groupRename->success, groupId = %d, groupName = %s", groupId, groupName);
		} else {
			LogUtil.e(TAG, "groupRename->failure, errorCode: %d", rm.errorCode);
		}
	}

	private void groupDelete(int groupId) {
		ReturnMessage rm = DiscussionMgr.getInstance().endDiscussion(groupId);
		if(rm.isSuccessFul()) {
			LogUtil.i(TAG, "groupDelete->success, groupId = %d", groupId);
		} else {
			LogUtil.e(TAG, "groupDelete->failure, errorCode: %d", rm.errorCode);
		}
	}

	private void groupUpdateAvatar(int groupId, String avatarUrl) {
		ReturnMessage rm = DiscussionMgr.getInstance().updateGroupLogo(groupId, avatarUrl);
		if(rm.isSuccessFul()) {
			LogUtil.i(TAG, "groupUpdateAvatar->success, groupId = %d, avatarUrl = %s", groupId, avatarUrl);
		} else {
			LogUtil.e(TAG, "groupUpdateAvatar->failure, errorCode: %d", rm.errorCode);
		}
	}
}
