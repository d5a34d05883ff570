/*
 * Loads the avatars for a group or discussion row in the background and draws them on the UI
 * thread. The string in avatarUrl is a comma-separated list of user ids. doInBackground resolves
 * the first two ids to Contacter objects, using the local contact manager first and then one batch
 * request for the ones it lacks. When a discussion id is given, it first fetches the discussion
 * and may take avatarUrl and a display name from it. onPostExecute draws either a single group
 * avatar or a two-image composite. It skips drawing when ownerIV has since been rebound, and only
 * then notifies the listener.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.List;

public class MultiChatAvatarTask extends AsyncTask<Object, Integer, List<Contacter>>
{
    private final static String TAG = MultiChatAvatarTask.class.getSimpleName();

    private ImageView ownerIV;
    private ImageView firMemIV;
    private ImageView singleIV;
    private View groupAvatarArea;
    /**
     * Holds comma-separated user ids. When a discussion id is set, doInBackground may overwrite it
     * with the fetched discussion's value, so onPostExecute sees the updated string.
     */
    private String avatarUrl;
    /**
     * Stays 0 with the first constructor, which makes isViewCurrent compare against viewTag
     * instead of the discussion id.
     */
    private int discussionID;
    /**
     * Snapshot of ownerIV's multichat tag taken at construction. Only the first constructor sets
     * it, and only the discussionID <= 0 branch of isViewCurrent reads it.
     */
    private Object viewTag;
    /**
     * Set only after a successful, non-null discussion fetch. Later it decides whether the
     * listener is called.
     */
    private Discussion discussion;
    private OnTaskFinishListener<Discussion> listener;

    /**
     * Uses a ready id string with no discussion lookup. It reads the tag now so that a later
     * rebind of the recycled view can be detected.
     */
    public MultiChatAvatarTask(ImageView ownerIV, ImageView firMemIV, String avatarUrl)
    {
        this.ownerIV = ownerIV;
        this.firMemIV = firMemIV;
        this.avatarUrl = avatarUrl;
        this.viewTag = ownerIV.getTag(R.id.multichat_avatar_tag);
    }

    /**
     * Leaves avatarUrl null, so the avatar depends entirely on the discussion fetched in
     * doInBackground. If that fetch fails, onPostExecute falls through to the empty-avatar branch.
     */
    public MultiChatAvatarTask(ImageView ownerIV, ImageView firMemIV, ImageView singleIV, int discussionID, OnTaskFinishListener<Discussion> listener)
    {
        this.ownerIV = ownerIV;
        this.firMemIV = firMemIV;
        this.discussionID = discussionID;
        this.listener = listener;
        this.singleIV = singleIV;
    }

    /**
     * Same as the previous constructor, but also hides groupAvatarArea when the single-avatar view
     * is shown.
     */
    public MultiChatAvatarTask(View groupAvatarArea, ImageView ownerIV, ImageView firMemIV, ImageView singleIV, int discussionID, OnTaskFinishListener<Discussion> listener)
    {
        this.ownerIV = ownerIV;
        this.firMemIV = firMemIV;
        this.discussionID = discussionID;
        this.listener = listener;
        this.singleIV = singleIV;
        this.groupAvatarArea = groupAvatarArea;
    }

    @Override
    protected List<Contacter> doInBackground(Object... params)
    {
        LogUtil.d(TAG, "doInBackground, avatarUrl = %s", avatarUrl);
        // The discussion lookup runs only for positive ids. With the first constructor, avatarUrl
        // is used as given.
        if (discussionID > 0) {
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(discussionID);
            if (rm.isSuccessFul() && rm.body != null) {
                discussion = (Discussion)rm.body;
                // Only multi-chat groups replace avatarUrl. Other discussions keep the
                // constructor's value, which is null for these constructors.
                if (discussion.isMultiChatGroup()) {
                    avatarUrl = discussion.avatarUrl;
                }

                // 如果讨论组名为空，那么需要组装一下名称的值
                if (TextUtils.isEmpty(discussion.name)) {
                    // The fallback name is built from the discussion's own id string, even when
                    // avatarUrl was not replaced.
                    discussion.name = DiscussionMgr.getNameStrByIds(discussion.avatarUrl);

                    // 要是发现创建讨论组的名字也为空时，默认为当前用户名
                    if (TextUtils.isEmpty(discussion.name)) {
                        discussion.name = MyApplication.getInstance().getUserInfo().realName;
                    }
                }
            }
        }
        List<Contacter> result = null;
        if (TextUtils.isEmpty(avatarUrl)) {
            LogUtil.w(TAG, "doInBackGround->invalid group avatar: %s", avatarUrl);
        } else {
            String[] ids = avatarUrl.split(",");
            // At most two ids are resolved, because the composite avatar draws two images. For
            // "7,8,9" only 7 and 8 are looked up.
            int len = ids.length > 2 ? 2 : ids.length;
            SparseArray<Integer> array = new SparseArray<Integer>(len);
            Object[] contacters = new Object[len];
            // Slot counter shared by cached and missing contacts, so each id keeps its order in
            // the result.
            int index = 0;
            for (int i = 0; i < len; i++) {
                // An empty entry uses no slot. For "12,,34" only 12 is resolved, and slot 1 stays
                // null.
                if (TextUtils.isEmpty(ids[i])) {
                    continue;
                }
                int userId = StringUtil.parseStringToInt(ids[i], 0);
                Contacter contacter = ContacterMgr.getInstance().getContacter(userId);
                if (contacter != null) {
                    contacters[index++] = contacter;
                } else {
                    // Remembers which slot a missing user should fill. With "5,5" and user 5 not
                    // cached, the second put overwrites the first, so slot 0 stays null and only
                    // slot 1 gets filled.
                    array.put(userId, index++);
                }
            }

            // Missing users are fetched in one request. If it fails, their slots stay null and are
            // drawn as empty avatars.
            if (array.size() > 0) {
                int[] keys = StringUtil.getKeysFromSparseArray(array);
                ReturnMessage rm = ContacterMgr.getInstance().getContacterList(keys);
                if (rm.isSuccessFul()) {
                    List<Contacter> notExistList = (List<Contacter>)rm.body;
                    for (Contacter c : notExistList) {
                        // Contacts that were returned but not requested have no mapped slot and
                        // are skipped.
                        Integer pos = array.get(c.userID);
                        if (pos != null) {
                            contacters[pos.intValue()] = c;
                        }
                    }
                }
            }

            // The list keeps null entries for slots that could not be resolved.
            result = Arrays.asList(contacters);
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<Contacter> contacters)
    {
        // Any non-null string without a comma, including an empty one, takes the single-view path.
        // When singleIV is null or the view is stale, nothing is drawn and the resolved contacts
        // are ignored.
        if (avatarUrl != null && !avatarUrl.contains(",")) {
            if (singleIV != null && isViewCurrent()) {
                singleIV.setVisibility(View.VISIBLE);
                ownerIV.setVisibility(View.GONE);
                firMemIV.setVisibility(View.GONE);
                if (groupAvatarArea != null) {
                    groupAvatarArea.setVisibility(View.GONE);
                }
                AvatarUtil.setGroupAvatar(singleIV, avatarUrl);
            }
        } else if (contacters != null && contacters.size() > 0) {
            List<String> avatarList = new ArrayList<String>(contacters.size());
            for (Contacter contacter : contacters) {
                if (contacter != null) {
                    avatarList.add(contacter.avatarUrl);
                } else {
                    // An empty string keeps the position, so each avatar stays paired with its
                    // image view.
                    avatarList.add("");
                }
            }
            // Applies the avatar only if ownerIV is still tagged as when the task started. A
            // recycled view bound to another discussion is left alone.
            if (isViewCurrent()) {
                if (singleIV != null) {
                    singleIV.setVisibility(View.GONE);
                }
                AvatarUtil.setMultiChatAvatar(ownerIV, firMemIV, avatarList);
            }
        } else {
            // With a null avatarUrl, or no resolved list, the composite is reset with a null
            // avatar list.
            if (isViewCurrent()) {
                if (singleIV != null) {
                    singleIV.setVisibility(View.GONE);
                }
                AvatarUtil.setMultiChatAvatar(ownerIV, firMemIV, null);
            }
        }

        // Runs even when the view was stale and nothing was drawn. It never runs when the
        // discussion fetch failed.
        if (discussion != null && listener != null) {
            listener.onFinish(discussion);
        }
    }

    /**
     * With no discussion id, the view counts as current if it had no tag at start or its tag is
     * unchanged. Otherwise the tag must equal the boxed discussion id, so a tag stored as a Long
     * or String with the same number does not match.
     */
    private boolean isViewCurrent()
    {
        Object curTag = ownerIV.getTag(R.id.multichat_avatar_tag);
        if (discussionID <= 0) {
            return viewTag == null || viewTag.equals(curTag);
        }
        return curTag != null && curTag.equals(discussionID);
    }
}
