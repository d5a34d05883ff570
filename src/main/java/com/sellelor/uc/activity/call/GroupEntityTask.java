/*
 * An AsyncTask that builds a GroupEntity for a multi-person call from a discussion group: its
 * avatar, name and member list. The background step loads the group first and then its contacters,
 * and stops with a null result if either request fails. Results live in the groupEntity field,
 * which onPostExecute hands to the listener. The returned ReturnMessage only signals success, and
 * it is the member-list response, not the group response.
 */
package com.sellelor.uc.activity.call;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.ArrayList;

/**
 * 获取多人通话的群组、成员列表
 */
@SuppressWarnings("ALL")
public class GroupEntityTask extends AsyncTask<Object, Void, ReturnMessage> {
    private static String TAG = "GroupEntityTask";
    private OnTaskFinishListener listener;
    /**
     * Kept as a long, but narrowed to int for every DiscussionMgr call and for the entity id
     * string.
     */
    private long groupId;
    /**
     * Filled in doInBackground and read in onPostExecute. AsyncTask runs these two steps in that
     * order.
     */
    private GroupEntity groupEntity;

    public GroupEntityTask(long groupId, OnTaskFinishListener listener) {
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        ReturnMessage returnMessage = null;
        groupEntity = new GroupEntity();
        groupEntity.setGroupId(Long.toString((int) groupId));
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup((int) groupId);
        if (rm.body != null && rm.isSuccessFul()) {
            Discussion group = (Discussion) rm.body;
            // Falls back to the default project bitmap when the avatar download returns null.
            Bitmap bitmap = ImageUtil.downloadBitmap(group.avatarUrl);
            if (bitmap == null) {
                bitmap = AvatarUtil.getDefaultProjectBitmap();
            }
            groupEntity.setGroupAvatar(bitmap);
            groupEntity.setGroupName(group.name);
            returnMessage = DiscussionMgr.getInstance().getDiscussionContacterList((int) groupId);
            if (returnMessage.body != null && returnMessage.isSuccessFul()) {
                ArrayList<Contacter> memberUserList = (ArrayList<Contacter>) returnMessage.body;
                //会议成员列表
                ArrayList<UserEntity> userEntityList = new ArrayList<>();
                // group.memberIds is indexed with the same i, so it must follow the contacter
                // list's order. A null contacter is skipped but still advances i, keeping the two
                // in step.
                for (int i = 0; i < memberUserList.size(); i++) {
                    Contacter memberUser = memberUserList.get(i);
                    if (memberUser == null) {
                        LogUtil.e(TAG, "memberUser is null");
                        continue;
                    }
                    UserEntity userEntity = null;
                    //群主作为发起者，其他成员作为接收者
                    if (group.memberIds[i] == group.ownerId) {
                        userEntity = memberUser.createUserEntity(UserType.Originator);
                    } else {
                        userEntity = memberUser.createUserEntity(UserType.Recipient);
                    }
                    userEntityList.add(userEntity);
                }
                groupEntity.setParticipants(userEntityList);
            } else {
                LogUtil.e(TAG, "getDiscussionContacterList return null, groupid: " + groupId);
                // Null here means the task reports failure, even though the avatar and name are
                // already set on groupEntity.
                returnMessage = null;
            }
        } else {
            LogUtil.e(TAG, "getDiscussionGroup return null");
            returnMessage = null;
        }
        return returnMessage;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        // Delivers groupEntity, not the message body, and only when the member-list request
        // succeeded.
        if (returnMessage != null && returnMessage.body != null && returnMessage.isSuccessFul()) {
            if (listener != null) {
                listener.onFinish(groupEntity);
            }
        } else {
            LogUtil.e(TAG, "GroupEntityTask return failed");
        }
    }
}
