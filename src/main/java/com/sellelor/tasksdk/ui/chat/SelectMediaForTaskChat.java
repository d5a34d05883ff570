/*
 * Media picker setup for task chat: multiple selection, no videos, bottom bar shown and return
 * action 1. On finish it only logs the chosen list and closes the context if it is an Activity.
 */
package com.sellelor.tasksdk.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.media.SelectForWhat;

import java.util.List;

public class SelectMediaForTaskChat extends SelectForWhat {
    public SelectMediaForTaskChat() {
        setSingleSelect(false);
        setLoadVideo(false);
        setShowBottomBar(true);
        setReturnAction(1);
    }

    @Override
    public void onFinish(Context context, Bundle bundle, List<BaseData> list) {
        LogUtil.i(TAG, "mediaList: %s", list);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
