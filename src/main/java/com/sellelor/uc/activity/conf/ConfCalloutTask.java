/*
 * Runs one voice-conference phone request off the UI thread and hands the resulting ReturnMessage
 * to the listener on the main thread. The event type set in the constructor picks the branch in
 * both doInBackground and onPostExecute. JOIN_CONF_CALL_OUT dials the current user's own number
 * into the conference. JOIN_CONF_HANG_UP hangs up a single called-out party, so it needs the
 * four-argument constructor, which supplies mCallOutResultInfo.
 */
package com.sellelor.uc.activity.conf;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.ConfCallOutPart;
import com.sellelor.uc.biz.conf.ConfCallOutResultInfo;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;

import java.util.ArrayList;
import java.util.List;

public class ConfCalloutTask extends AsyncTask<Void, Void, ReturnMessage>
{
    public static final int JOIN_CONF_CALL_OUT = 2001;
    public static final int JOIN_CONF_HANG_UP = 2002;

    /**
     * 会议成员角色信息，0为表示普通与会方，1表示主讲方
     */
    private static final String CPART_PART_ROLE = "0";

    private static final String CPART_HOST_ROLE = "1";
    
    private String TAG = ConfCalloutTask.class.getSimpleName();

    private int eventType;

    private Conference mConference;

    private ConfCallOutResultInfo mCallOutResultInfo;

    private OnTaskFinishListener<ReturnMessage> onTaskFinishListener;

    public ConfCalloutTask(int eventType, Conference conf,
            OnTaskFinishListener<ReturnMessage> listener)
    {
        this.eventType = eventType;
        this.mConference = conf;
        this.onTaskFinishListener = listener;
    }

    public ConfCalloutTask(int eventType, Conference conf,
            ConfCallOutResultInfo mCallOutResultInfo,
            OnTaskFinishListener<ReturnMessage> listener)
    {
        this.eventType = eventType;
        this.mConference = conf;
        this.mCallOutResultInfo = mCallOutResultInfo;
        this.onTaskFinishListener = listener;
    }

    @Override
    protected void onPreExecute()
    {

    }

    @Override
    protected ReturnMessage doInBackground(Void... params)
    {
        ReturnMessage rm = new ReturnMessage();

        // Without a conference there is no id to send, so the task returns errorCode -1 and makes
        // no manager call.
        if (mConference == null)
        {
            rm.errorCode = -1;
            return rm;
        }
        // The conference's billingCode, as a string, is the id passed to both the call-out and
        // hang-up requests.
        String confId = String.valueOf(mConference.billingCode);
        // An eventType other than the two constants matches no case, so the freshly created
        // ReturnMessage is returned untouched.
        switch (eventType)
        {
            case JOIN_CONF_CALL_OUT:
            	 // 获取与会方列表
	            List<ConfCallOutPart> partyList = getPartyList(mConference);
	            // getPartyList returns null when the local country code or local number setting is
	            // empty; -100 lets the caller tell this apart from the -1 used for missing inputs.
	            if (partyList == null)
	            {
	                rm.errorCode = -100;
	                return rm;
	            }
                // 请求语音会议中的电话呼出
                rm = ConferenceMgrImpl.getInstance().requstCallOut(confId,
                		partyList, "");
                break;

            case JOIN_CONF_HANG_UP:
                // Only the four-argument constructor sets mCallOutResultInfo; without it there is
                // no party id to hang up, so -1 is returned.
                if (mCallOutResultInfo != null)
                {
                    String[] partyIds = new String[1];
                    partyIds[0] = mCallOutResultInfo.partyId;

                    // 请求语音会议中的呼出挂机
                    rm = ConferenceMgrImpl.getInstance().requstHangUp(confId,
                    		partyIds);
                }
                else
                {
                    rm.errorCode = -1;
                }
                break;
        }

        return rm;
    }

    @Override
    protected void onPostExecute(ReturnMessage result)
    {
        // Both cases forward the result the same way; an unknown eventType reaches no case and the
        // listener is never called.
        switch (eventType)
        {
            /**
             * 与会方呼出
             */
            case JOIN_CONF_CALL_OUT:
                if (onTaskFinishListener != null)
                {
                    onTaskFinishListener.onFinish(result);
                }
                break;

            /**
             * 挂断
             */
            case JOIN_CONF_HANG_UP:
                if (onTaskFinishListener != null)
                {
                    onTaskFinishListener.onFinish(result);
                }
                break;
        }
    }

    /**
     * Builds a one-element list holding only the current user, with a dialable number and a role.
     * The parameter shadows the field of the same name.
     */
    private List<ConfCallOutPart> getPartyList(Conference mConference)
    {
        List<ConfCallOutPart> list = null;

        // A null conference gives an empty list rather than null, so doInBackground would not
        // treat it as the -100 case.
        if (mConference == null)
        {
        	LogUtil.i(TAG, " getPartyList->mConference is null");
            list = new ArrayList<ConfCallOutPart>();
            return list;
        }

        list = new ArrayList<ConfCallOutPart>();
        ConfCallOutPart cPart = new ConfCallOutPart();

        int userID = MyApplication.getInstance().getAppUserId();
        String countryCode = AppFactory.getSettingDAO().getNumValue("local_countrycode");
		String phoneNumber = AppFactory.getSettingDAO().getNumValue("local_number");
		if(!TextUtils.isEmpty(countryCode)){
			// A code written with "+" is reformatted, e.g. "+86" becomes "(86)"; a code without
			// "+" such as "86" stays as it is, without parentheses.
			if(countryCode.contains("+")){
				countryCode = countryCode.replace("+", "");
				countryCode = "("+countryCode+")";
			}
			
        	if(!TextUtils.isEmpty(phoneNumber)){
        		// Only one leading zero is dropped; countryCode "+86" and number "0123" give
        		// phonenum "(86)123".
        		if(phoneNumber.startsWith("0")){
        			phoneNumber = phoneNumber.substring(1, phoneNumber.length());
        		}
        	}else{
        		return null;
        	}
        }else{
        	return null;
        }
		cPart.phonenum = countryCode + phoneNumber;
        // The owner of the conference joins with the host role "1"; everyone else joins as an
        // ordinary participant "0".
        final boolean isOwn = mConference.isOwenConf(userID);
        if (isOwn)
        {
            cPart.role = CPART_HOST_ROLE;
        }
        else
        {
            cPart.role = CPART_PART_ROLE;
        }
        cPart.userId = userID;
        list.add(cPart);

        return list;
    }
}
