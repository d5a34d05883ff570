/*
 * Turns the data URI of an incoming view Intent into an action request for
 * HandlerCallPopViewHelper. initData records the URI string and marks it valid. ykpAction or
 * ykpActionWithUrl then strips the scheme, URL-decodes the rest as UTF-8, parses it as JSON and
 * passes its "action" and "params" values on in a Bundle. The holder class creates the single
 * shared instance on the first getInstance call.
 */
package com.velvovik.cloud.callhelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeProtocolHelper {

    private static SchemeProtocolHelper mInstance;
    private boolean isValid;
    private String mYkpString;

    private static class SingletonHolder {
        private static final SchemeProtocolHelper INSTANCE = new SchemeProtocolHelper();
    }

    public static SchemeProtocolHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SchemeProtocolHelper() {
    }

    /**
     * Resets state on every call, so a non-VIEW intent leaves isValid false and mYkpString null.
     */
    public void initData(Intent intent) {
        isValid = false;
        mYkpString = null;

        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri ykp = intent.getData();
            String ykpString = ykp.toString();
            if (!TextUtils.isEmpty(ykpString)) {
                isValid = true;
                mYkpString = ykpString;
            }
        }
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Call only when isValid is true; otherwise mYkpString is null and startsWith throws
     * NullPointerException.
     */
    public void ykpAction() {
        ykpActionWithUrl(mYkpString);
    }

    public void ykpActionWithUrl(String ykpString){
        if (ykpString.startsWith(Constants.PROTOCOL_SCHEME)) {
            try {
                // replace removes every occurrence of the scheme string, not just the leading one.
                String request = ykpString.replace(Constants.PROTOCOL_SCHEME, "");
                String decodedRequest = URLDecoder.decode(request, "UTF-8");
                JSONObject json = new JSONObject(decodedRequest);

                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                // optString yields an empty string for a missing key, so both extras are always
                // present.
                bundle.putString("action", json.optString("action"));
                bundle.putString("params", json.optString("params"));
                intent.putExtras(bundle);
                HandlerCallPopViewHelper.getInstance().initData(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public static void releaseEngine() {
        if (mInstance != null) {
            mInstance = null;
        }
    }
}
