/*
 * Loads full details for one PhoneContacter off the UI thread and then opens
 * PhoneBookDetailActivity with them. The constructor's context must be an Activity because it is
 * cast to one. That activity is held weakly, and nothing is started if it is gone or finishing, or
 * if no details came back.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.lang.ref.WeakReference;

public class GetMobileDetailTask extends AsyncTask<Object, Void, PhoneContacter>
{
    private static String TAG = "GetMobileDetailTask";
    private Context mContext;
    private WeakReference<Activity> activityWR;

    public GetMobileDetailTask(Context cxt)
    {
        mContext = cxt.getApplicationContext();
        activityWR = new WeakReference<Activity>((Activity) cxt);
    }

    @Override
    protected PhoneContacter doInBackground(Object... args)
    {
        // execute must receive the PhoneContacter as its first argument; any further arguments are
        // ignored.
        PhoneContacter userItem = (PhoneContacter) args[0];
        return PhoneBookMgr.getInstance().getDetailFromPhoneContacter(userItem);
    }

    @Override
    protected void onPostExecute(PhoneContacter contacter)
    {
        Activity activity = activityWR.get();
        if (activity == null || activity.isFinishing())
        {
            LogUtil.e(TAG, "activity is destoryed");
        }
        else if (contacter == null)
        {
            LogUtil.e(TAG, "get contacter is null");
        }
        else
        {
            Intent attachmentIntent = new Intent(activity, PhoneBookDetailActivity.class);
            attachmentIntent.putExtra("extra_phone_details", contacter);
            // A details screen already on top is reused instead of stacking a second one.
            attachmentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(attachmentIntent);
        }
    }

}
