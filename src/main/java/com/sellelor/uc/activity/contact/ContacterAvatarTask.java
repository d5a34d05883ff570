/*
 * Loads one contact on a background thread and shows its avatar in the given ImageView, also
 * passing the contact to the listener. doInBackground tries the ContacterMgr cache and falls back
 * to a single-id request. onPostExecute then sets either the remote avatar or the default bitmap,
 * but only if the view still belongs to this contact.
 */
package com.sellelor.uc.activity.contact;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;

import java.util.List;

/**
 * 联系人头像加载的AsyncTask
 * 首先检查本地是否缓存了相应的信息，有则直接取用，没有则从网络下载
 */
public class ContacterAvatarTask extends AsyncTask<Object, Integer, Contacter> {
    private static final String TAG = ContacterAvatarTask.class.getSimpleName();
    private int contactId;
    private ImageView avatarIV;
    private OnTaskFinishListener<Contacter> listener;

    /**
     * Create a contacter avatar load task
     *
     * @param avatarIV  ImageView of contacter's avatar
     * @param contactId contacter's id
     * @param listener  on task finish listener
     */
    public ContacterAvatarTask(ImageView avatarIV, int contactId, OnTaskFinishListener<Contacter> listener) {
        this.avatarIV = avatarIV;
        this.contactId = contactId;
        this.listener = listener;

        // bind the tag of ImageView
        if (this.avatarIV != null) {
            // Stored as an Integer, so onPostExecute can compare it with Integer.valueOf(userID);
            // a view rebound to another contact carries a different tag and is left untouched.
            this.avatarIV.setTag(contactId);
        }
    }

    @Override
    protected Contacter doInBackground(Object... params) {
        // A cache hit returns at once, without any network request.
        Contacter contacter = ContacterMgr.getInstance().getContacter(contactId);
        if (contacter != null) return contacter;

        // 如果本地获取不到联系人详细信息,则重新发起请求获取
        ReturnMessage rm = ContacterMgr.getInstance().getContacterList(new int[]{contactId});
        if (rm.isSuccessFul()) {
            List<Contacter> contacterList = (List<Contacter>) rm.body;
            if (contacterList != null && contacterList.size() > 0) {
                contacter = contacterList.get(0);
            }
        }

        return contacter;
    }

    @Override
    protected void onPostExecute(Contacter contacter) {
        // Callback the listener of picture url
        if (contacter != null && contacter.avatarUrl != null) {
            // Nothing happens at all, not even the callback, when the contact or its avatar URL is
            // null.
            if (listener != null) {
                listener.onFinish(contacter);
            }

            // 为避免重复加载，需要进行判断
            if (!TextUtils.isEmpty(contacter.avatarUrl)) {
                if (avatarIV != null && Integer.valueOf(contacter.userID).equals(avatarIV.getTag())) {
                    AvatarUtil.setContacterAvatar(avatarIV, null, contacter.avatarUrl);
                }
            } else {
                if (avatarIV != null && Integer.valueOf(contacter.userID).equals(avatarIV.getTag())) {
                    avatarIV.setImageBitmap(AvatarUtil.getDefaultBitmap());// 设置默认头像
                }
            }
        } else {
            // Load failed, do nothing
            LogUtil.w(TAG, "doInBackground->not found contacter or contact.avatarUrl from local and server");
        }
    }

    @Override
    protected void onPreExecute() {
        if (avatarIV != null) {
            avatarIV.setVisibility(View.VISIBLE);
            // This placeholder stays in place if the lookup fails.
            avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);// 设置默认头像
        }
    }
}
