/*
 * Background task that builds a UserEntity for a call peer from a numeric user id and hands it to
 * a CallFragment for display. The fragment arrives as the first execute parameter. doInBackground
 * fills in the name from the local contact cache, or from the server on a cache miss. It then
 * resolves an avatar URL and downloads the bitmap, using the default avatar when the card fetch
 * fails, the URL is empty or the download returns null. onPostExecute runs on the UI thread and
 * refreshes the fragment's profile with the entity.
 */
package com.sellelor.uc.activity.call;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.tang.gnettangsdkui.activitys.CallFragment;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

/**
 * 通过userId 获取相应的用户信息及头像
 */

public class UserEntityTask extends AsyncTask<Object, Void, ReturnMessage> {
    private long userId;
    private static String TAG = UserEntityTask.class.getSimpleName();
    private UserEntity userEntity;
    private OnTaskFinishListener<UserEntity> listener;
    private CallFragment callFragment;


    public UserEntityTask(long userID){
        userId = userID;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        callFragment = (CallFragment) params[0];
        userEntity = new UserEntity();
        userEntity.setUserId(Long.toString(userId));
        // The id is narrowed to int for the contact manager calls, while the entity keeps the full
        // long id as a string.
        Contacter contacter = ContacterMgr.getInstance().getContacter((int)userId);

        if (contacter == null) {
            ReturnMessage rm = ContacterMgr.getInstance().getContacterByIdFromServer((int)userId, 0, 0);
            if (rm != null && rm.isSuccessFul())
                contacter = (Contacter) rm.body;
        }
        // If no contact is found, the entity keeps only its id, with no name or user type.
        if (contacter != null) {
            userEntity.setUserName(contacter.realName);
            userEntity.setUserType(UserType.Recipient);
        }

        // The cached avatar URL is tried first. Only an empty one triggers the contact card
        // request.
        String avatarUrl = ContacterMgr.getInstance().getAvatar((int)userId);
        if (TextUtils.isEmpty(avatarUrl)) {
            ReturnMessage rm = ContacterMgr.getInstance().getContacterCard((int)userId);
            if (!rm.isSuccessFul()) {
                LogUtil.i(TAG, "getImageWithBitmap->get contacter failure, errorCode = %d", rm.errorCode);
                setDefaultBitmap();
                return null;
            }
            avatarUrl = ((Contacter) rm.body).avatarUrl;
            if (TextUtils.isEmpty(avatarUrl)) {
                LogUtil.i(TAG, "getImageWithBitmap->avatarUrl null of userId = %d", userId);
                setDefaultBitmap();
                return null;
            }
        }
        Bitmap avatar = ImageUtil.downloadBitmap(avatarUrl);
        if (avatar != null) {
            userEntity.setAvatar(avatar);
        } else {
            setDefaultBitmap();
        }
        // The result is always null; the entity reaches the fragment through the userEntity field,
        // not through the return value.
        return null;
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        if(callFragment != null) {
            callFragment.refreshUserProfile(userEntity);
        }
    }


    private void setDefaultBitmap() {
        userEntity.setAvatar(AvatarUtil.getDefaultBitmap());
    }
}
