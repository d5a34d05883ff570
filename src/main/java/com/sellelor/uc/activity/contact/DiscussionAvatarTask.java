/*
 * Fetches one discussion group by id in the background and, back on the UI thread, sets the given
 * ImageView's avatar according to the kind of group, then notifies the listener. Before drawing, a
 * tag check on the view stops a recycled ImageView from getting an avatar meant for another group.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

public class DiscussionAvatarTask extends AsyncTask<Object, Integer, Discussion> {
    private static final String TAG = DiscussionAvatarTask.class.getSimpleName();

    private ImageView avatarIV;
    private int discussionID;
    private OnTaskFinishListener<Discussion> listener;

    public DiscussionAvatarTask(ImageView avatarIV, int discussionID, OnTaskFinishListener<Discussion> listener) {
        this.avatarIV = avatarIV;
        this.discussionID = discussionID;
        this.listener = listener;
    }

    @Override
    protected Discussion doInBackground(Object... params) {
        LogUtil.i(TAG, "doInBackground, discussionID = %d", discussionID);
        Discussion discussion = null;
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(discussionID);
        // A failed call or a null body leaves discussion null, and onPostExecute then does
        // nothing, not even calling the listener.
        if (rm.isSuccessFul() && rm.body != null) {
            discussion = (Discussion) rm.body;
        } else {
            LogUtil.w(TAG, "getDiscussionGroup->get discussion failed: errorCode = %d", rm.errorCode);
        }
        return discussion;
    }

    @Override
    protected void onPostExecute(Discussion discussion) {
        if (discussion != null) {
            Integer tagId = (Integer) avatarIV.getTag(R.id.group_avatar_tag);
            // A null tag skips the check; otherwise, a view tagged 7 is drawn only by the task for
            // group 7 and is skipped by a task for 5, while the listener is called either way.
            if (tagId == null || discussionID == tagId) { //这里判断可以防治avatarIV复用导致加载错误的情况
                LogUtil.i(TAG, "is_display ="+discussion.is_display);
                // Groups that are neither project nor cloud-file groups keep the image the view
                // already shows.
                if (discussion.isProjectGroup()) {
                    AvatarUtil.setProjectAvatar(avatarIV, discussion.avatarUrl);
                }else if(discussion.isCloudFileGroup()){
                    AvatarUtil.setCloudGroupAvatar(avatarIV,discussion.avatarUrl);
                }
            } else {
                LogUtil.i(TAG, "onPostExecute->tag of view not match: tagId = %s, discussionId = %d", tagId, discussionID);
            }

            if (listener != null) {
                listener.onFinish(discussion);
            }
        }
    }

}
