/*
 * Completes an image pick for an avatar by sending the first selected MediaInfo's data back to the
 * calling activity as "extra_file_name" with RESULT_OK, then closing that activity.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.activity.chat.ImageForWhat;
import com.sellelor.uc.activity.chat.MediaInfo;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.List;

public class ImageForAvatar extends ImageForWhat{

    public ImageForAvatar() {
        super(2);
    }

    @Override
    public <T> void onFinish(Context context, Bundle oriBundle, List<T> list) {
        // With a null or empty list nothing is returned and the activity stays open.
        if(!VerifyUtil.isNullOrEmpty(list))
        {
            MediaInfo info = (MediaInfo) list.get(0);
            Intent intent = new Intent();
            intent.putExtra("extra_file_name", info.data);
            // A context that is not an Activity cannot receive a result, so the pick is ignored.
            if(context instanceof Activity)
            {
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        }
    }
}
