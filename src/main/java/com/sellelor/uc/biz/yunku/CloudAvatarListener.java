/*
 * Answers the SDK's avatar requests for a user id by running a new CloudAvatarProcessor, which
 * delivers the bitmap through the given callback.
 */
package com.sellelor.uc.biz.yunku;

import com.velvovik.library.imageutils.IImage;
import com.velvovik.library.imageutils.IImageCallback;

/**
 * 网盘头像接口
 */
public class CloudAvatarListener implements IImage {

    private static final String TAG = "CloudAvatarListener";

    @Override
    public void getImageWithBitmap(int userId, IImageCallback iImageCallback) {
        CloudAvatarProcessor processor = new CloudAvatarProcessor(userId, iImageCallback);
        processor.execute();
    }

}
