/*
 * Once an earlier task finishes, opens CallActivity for a one-to-one audio call. It passes the
 * signed-in user as originator, the stored contact as recipient, and the single-chat session type.
 * The result argument is ignored.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.contact.Contacter;
import com.tang.gnettangsdkui.entity.UserType;

public class TangSingleCallTaskFinishListener implements OnTaskFinishListener {
    private static final String TAG = "TangSingleCallTaskFinishListener";
    private Context context;
    private Contacter contacter;

    public TangSingleCallTaskFinishListener(Context context, Contacter contacter) {
        this.context = context;
        this.contacter = contacter;
    }

    @Override
    public void onFinish(Object result) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("extra_myself_entity", MyApplication.getInstance().getUserInfo().createUserEntity(UserType.Originator));
        intent.putExtra("extra_peer_entity", contacter.createUserEntity(UserType.Recipient));
        intent.putExtra("extra_audio_chat_type", Constants.SESSION_TYPE_SINGLECHAT);
        // The new-task flag lets the activity start even when the stored context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Clearing both references frees the caller's Context once the activity is launched, so
        // each listener instance serves one call.
        context = null;
        contacter = null;
    }
}
