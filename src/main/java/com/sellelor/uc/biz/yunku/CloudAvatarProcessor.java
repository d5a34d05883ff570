/*
 * Resolves one user's avatar for the cloud SDK. It takes the avatar URL from the contact cache or,
 * failing that, from the contact card, downloads the image, and hands either that bitmap or the
 * app's default avatar to the callback. Work runs on the calling thread, and each execute call
 * reports through the callback once.
 */
package com.sellelor.uc.biz.yunku;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.velvovik.library.imageutils.IImageCallback;

public class CloudAvatarProcessor {
    private static final String TAG = "CloudAvatarProcessor";

    private int userId;
    private IImageCallback callback;

    public CloudAvatarProcessor(int userId, IImageCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * Blocking, because the card lookup and the download return their results directly. Any miss
     * (failed card, empty URL, null bitmap) falls back to the default bitmap rather than skipping
     * the callback.
     */
    public void execute() {
        String avatarUrl = ContacterMgr.getInstance().getAvatar(userId);
        if (TextUtils.isEmpty(avatarUrl)) {
            ReturnMessage rm = ContacterMgr.getInstance().getContacterCard(userId);
            if (!rm.isSuccessFul()) {
                LogUtil.i(TAG, "getImageWithBitmap->get contacter failure, errorCode = %d",
                        rm.errorCode);
                setDefaultResult();
                return;
            }
            // body is cast to Contacter; the card call is only reached when the cached URL is
            // empty.
            Contacter contacter = (Contacter) rm.body;
            avatarUrl = contacter.avatarUrl;
            if (TextUtils.isEmpty(avatarUrl)) {
                LogUtil.i(TAG, "getImageWithBitmap->avatarUrl null of userId = %d", userId);
                setDefaultResult();
                return;
            }
        }

        // 获取联系人头像
        Bitmap avatar = ImageUtil.downloadBitmap(avatarUrl);
        if (avatar != null) {
            setResult(avatar);
        } else {
            setDefaultResult();
        }

    }

    private void setResult(Bitmap avatar) {
        if (callback != null) {
            callback.callBack(avatar, userId);
        } else {
            LogUtil.w(TAG, "setResult->invalid callback null, userId = %d", userId);
        }
    }

    private void setDefaultResult() {
        setResult(AvatarUtil.getDefaultBitmap());
    }

}
