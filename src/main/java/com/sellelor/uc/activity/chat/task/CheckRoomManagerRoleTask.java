/*
 * Asks the conference server for the current user's room manager role and, when it differs from
 * the role cached in the application's UserInfo, updates the cache and broadcasts the change.
 * doInBackground only fetches; onPostExecute, on the UI thread, compares, stores and sends a
 * broadcast whose extra is an appoint or cancel message id.
 */
package com.sellelor.uc.activity.chat.task;

import android.content.Intent;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.RoomAdminMessageId;

public class CheckRoomManagerRoleTask extends AsyncTask<Void, Void, ReturnMessage>
{
    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        ReturnMessage rm = UCConfClient.getInstance().checkRoomManagerRole();
        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage rm)
    {
        // Only a successful reply with an Integer body is acted on; anything else leaves the
        // cached role untouched.
        if(rm.isSuccessFul() && (rm.body instanceof Integer))
        {
            int role = (Integer)rm.body;

            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
            // No broadcast is sent when the role is unchanged, so repeated checks with the same
            // answer stay silent.
            if(userInfo != null && userInfo.manager != null && role != userInfo.manager.role)
            {
                userInfo.manager.role = role;

                // Defaults to the cancel id and switches to appoint for any role other than -1,
                // e.g. role 2 sends AdminAppoint and role -1 sends AdminCancel; the id is cast to
                // short, so receivers must read a short extra.
                short data = (short)RoomAdminMessageId.AdminCancel.getValue();
                // -1: no room manager role
                if(userInfo.manager.role != -1)
                {
                    data = (short)RoomAdminMessageId.AdminAppoint.getValue();
                }

                Intent notifyIntent = new Intent("com.sellelor.uc.action.roommanager.msg");
                notifyIntent.putExtra("extra_data", data);
                BroadcastUtil.sendBroadcast(notifyIntent);
            }
        }
    }
}
