/*
 * Finishes image picking for the chat screen by reopening the chat room activity with the picked
 * items and closing the current activity.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片处理-聊天界面
 * <p>
 */
public class ImageForChat extends ImageForWhat {
    public ImageForChat() {
        // Type 1 leaves comboxFlag at its default of true.
        super(1);
    }

    @Override
    public <T> void onFinish(Context context, Bundle oriBundle, List<T> loadList) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        if (!VerifyUtil.isNullOrEmpty(loadList)) {
            // The raw cast needs loadList to be an ArrayList at runtime; a null or empty list adds
            // no extra.
            intent.putExtra("extra_media_content_list", (ArrayList) loadList);
        }
        // Clears any activities stacked above an existing chat room instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        IntentUtil.setIntentSession(intent, oriBundle);

        // With a context that is not an Activity, nothing is started or finished.
        if (context instanceof Activity) {
            ((Activity) context).startActivity(intent);
            ((Activity) context).finish();
        }
    }
}
