/*
 * Resolves an outgoing number to a contact off the UI thread and hands the result to the overload
 * that matches its type. Short numbers go to the PBX extension lookup, and numbers starting with
 * the main-line prefix go to the PBX number lookup. Anything else goes to a UC contact search by
 * phone number, with the local phonebook as fallback.
 */
package com.sellelor.uc.biz.call;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

public class OutgoingCallHelper
{
    private static final String TAG = "OutgoingCallHelper";

    public static void loadContacterByOutgoingNumber(String outgoingNumber)
    {
        AsyncTask<Object, Void, ReturnMessage> task = new AsyncTask<Object, Void, ReturnMessage>() {
            @Override
            protected ReturnMessage doInBackground(Object... params)
            {
                // The number arrives as the only execute argument; a null number fails both PBX
                // checks and goes to the phone-number lookup.
                final String number = (String) params[0];
                ReturnMessage rm;
                // Order matters: the length check runs first, so a six-character string starting
                // with 788 counts as an extension, not a PBX number.
                if (PBXCallUtil.isExtNumber(number))
                {// sub number such as "7890"
                    rm = ContacterMgr.getInstance().getContacterByPbxExtNumber(number);
                }
                else if (PBXCallUtil.isPBXNumber(number))
                {// main-line number starting with "788"
                    rm = ContacterMgr.getInstance().getContacterByPbxNumber(number);
                }
                else
                {// call phone number
                    rm = ContacterMgr.getInstance().getContacterByPhoneNumber(number);
                    if(!rm.isSuccessFul()){
                        // The phonebook is consulted only when the UC lookup fails; a hit is
                        // wrapped as a success with the PhoneContacter as body, and a miss becomes
                        // code -1.
                        PhoneContacter pcontacter = PhoneBookMgr.getInstance().getDataByPhoneNum(number, false);
                        if(pcontacter!=null){
                            rm = new ReturnMessage(0,null,pcontacter);
                        }else{
                            rm = new ReturnMessage(-1);
                        }
                    }
                }
                return rm;
            }

            @Override
            protected void onPostExecute(ReturnMessage rm)
            {
                if (rm.isSuccessFul())
                {
                    // Runs on the UI thread; the runtime type of the body decides which overload
                    // receives it.
                    if(rm.body instanceof Contacter){
                        updateOutgoingContacter((Contacter)rm.body);
                    }else if(rm.body instanceof PhoneContacter){
                        updateOutgoingContacter((PhoneContacter)rm.body);
                    }else{
                        LogUtil.e(TAG, "onPostExecute->unknown rm.body:%s", rm.body);
                    }
                }else{
                    LogUtil.e(TAG, "onPostExecute->load contacter by pbxnumber failed, errCode:%d", rm.errorCode);
                }
                super.onPostExecute(rm);
            }
        };
        // Uses the shared app pool rather than AsyncTask's default serial executor; outgoingNumber
        // becomes params[0].
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, outgoingNumber);
    }

    private static void updateOutgoingContacter(Contacter contacter)
    {
        String avatarPath = null;
        // getAvatarFromContacter yields either a Bitmap (cached or default) or the avatar URL
        // string, so the branches split on its runtime type.
        Object avatar = PBXCallUtil.getAvatarFromContacter(contacter);
        if(avatar instanceof Bitmap){
            Bitmap bitmap = (Bitmap) avatar;
        }else if(avatar!=null){
            avatarPath = avatar.toString();
        }
    }

    public static void updateOutgoingContacter(PhoneContacter contacter)
    {
    }
}
