/*
 * Parses notification strings as JSON and acts on their integer "act" field: 1 brings
 * LibraryListActivity to the front, and 2 asks the Authenticator singleton to re-authenticate.
 */
package com.velvovik.yunku.embed.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velvovik.library.transinterface.IMethod;
import com.velvovik.yunku.embed.activitys.LibraryListActivity;
import com.velvovik.yunku.embed.authenticator.Authenticator;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class EmbedUtil implements IMethod {


    @Override
    public void notify(String value, Context context) {
        if (!TextUtils.isEmpty(value)) {
            JSONObject jsonObject = null;
            // Text that fails to parse is printed and leaves jsonObject null, so the notification
            // is dropped without any action.
            try {
                jsonObject = NBSJSONObjectInstrumentation.init(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject != null) {
                // optInt yields 0 when "act" is missing or not numeric, so such messages, like any
                // value other than 1 or 2, match no case and are ignored.
                switch (jsonObject.optInt("act")) {
                    case 1:
                        goToRootView(context);
                        break;
                    case 2:
                        checkOauthFail();
                        break;
                }
            }
        }
    }

    private void goToRootView(Context context) {
        Intent intent = new Intent(context, LibraryListActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing LibraryListActivity in the task is reused and
        // the activities above it are finished, instead of a second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    private void checkOauthFail() {
        Authenticator.getInstance().notifyReAuthenticate();
    }
}
