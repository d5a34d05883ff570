/*
 * Static helpers for calls. They turn a record's callType and callResult codes into display
 * strings, classify and split number strings, resolve a contact's avatar, check call permissions
 * and dial. They also put record icons on TextViews and derive ids from numbers. callInputNumber
 * strips a country code and hands the number to OutgoingCallHelper for an asynchronous contact
 * lookup. No state is kept; the user-dependent checks read the current UserInfo from the
 * application on each call.
 */
package com.sellelor.uc.biz.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.call.TangCallUtil;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.settings.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class PBXCallUtil
{
    private static final String TAG = "PBXCallUtil";

    /**
     * Joins the direction label and the outcome text from parseRecordResultDesc with a space; an
     * unrecognized callType is logged and leaves the direction part unset.
     */
    public static String parseRecordContentDesc(Context context, CallRecord record)
    {
        String callTypeDesc = null;
        if (record.callType == 0)
        {// INCOMING
            callTypeDesc = context.getString(R.string.phone_call_callin_label);
        }
        else if (record.callType == 1)
        {// OUTGOING
            callTypeDesc = context.getString(R.string.phone_call_callout_label);
        }
        else
        {
            LogUtil.w(TAG, "parseRecordContentDesc->unknown callType = %d", record.callType);
        }

        String callResultDesc = parseRecordResultDesc(context, record);
        return callTypeDesc + " " + callResultDesc;
    }

    public static String parseRecordResultDesc(Context context, CallRecord record)
    {
        // callResult codes: 0 success with duration, 1 no answer, 2 rejected, 3 cancelled. A
        // rejection reads as rejected by me for incoming calls and by the other side for outgoing
        // ones. Code 3 is recognized only for outgoing calls, and unmatched codes are logged and
        // return null.
        String callResultDesc = null;
        if (record.callType == 0)
        {// INCOMING
            if (record.callResult == 0)
            {// SUCCESS
                // duration is in seconds and fills the placeholder of the success string after
                // DateUtil formatting.
                callResultDesc = context.getString(R.string.phone_call_success_desc, DateUtil.formatSecondDuration(record.duration));
            } else if (record.callResult == 1)
            {// NOANSWER
                callResultDesc = context.getString(R.string.phone_call_dismiss_desc);
            } else if (record.callResult == 2)
            {// REJECT
                callResultDesc = context.getString(R.string.phone_call_rejectbyme_desc);
            }
            else
            {
                LogUtil.w(TAG, "parseRecordResultDesc->unknown callResult = %d", record.callResult);
            }
        }
        else if (record.callType == 1)
        {// OUTGOING
            if (record.callResult == 0)
            {// SUCCESS
                callResultDesc = context.getString(R.string.phone_call_success_desc, DateUtil.formatSecondDuration(record.duration));
            } else if (record.callResult == 1)
            {// NOANSWER
                callResultDesc = context.getString(R.string.phone_call_dismiss_desc);
            } else if (record.callResult == 2)
            {// REJECT
                callResultDesc = context.getString(R.string.phone_call_rejectbyother_desc);
            } else if (record.callResult == 3)
            {// CANCEL
                callResultDesc = context.getString(R.string.phone_call_cancelbyme_desc);
            }
            else
            {
                LogUtil.w(TAG, "parseRecordResultDesc->unknown callResult = %d", record.callResult);
            }
        }
        else
        {
            LogUtil.w(TAG, "parseRecordResultDesc->unknown callType = %d", record.callType);
        }

        return callResultDesc;
    }

    /**
     * 是否为未接来电
     */ 
    public static boolean isDismissCall(CallRecord record)
    {
        // Missed means incoming (callType 0) and not answered (callResult 1); a null record is not
        // missed.
        if (record != null && record.callType == 0 && record.callResult == 1)
        {
            return true;
        }
        return false;
    }

    public static boolean isPBXNumber(String number)
    {
        return number == null ? false : number.startsWith("788");
    }

    public static boolean isExtNumber(String number)
    {
        // Any string of at most six characters counts, e.g. "7890" is true and "7881234" false;
        // the empty string also returns true.
        return number == null ? false : number.length() <= 6;
    }

    public static Object getAvatarFromContacter(Contacter contacter)
    {
        Object avatar;
        // Returns the default bitmap when there is no URL, the cached bitmap when one exists, and
        // otherwise the URL string itself, so callers must check the runtime type.
        if (TextUtils.isEmpty(contacter.avatarUrl))
        {
            avatar = AvatarUtil.getDefaultBitmap();
        }
        else
        {
            Bitmap avatarCache = ImageUtil.getBitmapFromCache(contacter.avatarUrl, true);
            if (avatarCache != null)
            {
                avatar = avatarCache;
            }
            else
            {
                avatar = contacter.avatarUrl;
            }
        }
        return avatar;
    }

    public static boolean isMyNumber(String phoneNumber)
    {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // String.valueOf turns a null number into the text "null" instead of throwing; a match
        // with the user's own PBX number also shows a toast before returning true.
        if (user != null && String.valueOf(phoneNumber).equalsIgnoreCase(user.detail.pbxNumber))
        {
            PromptUtil.showToastMessage(MyApplication.getInstance().getString(R.string.uc_call_my_pbx_number_msg), false);
            return true;
        }
        return false;
    }

    public static boolean isMultiNumber(String numberStr)
    {
        return numberStr == null ? false : numberStr.indexOf('/') >= 0;
    }

    public static String[] getMultiNumber(String numberStr)
    {
        String[] numbers;
        if (TextUtils.isEmpty(numberStr))
        {
            numbers = new String[0];
        }
        else
        {
            final int len = numberStr.length();
            int lastSplitIndex = -1;
            String temp;
            List<String> result = new ArrayList<String>(2);
            // Splits on '/' and drops empty pieces. For example, "123//456/" yields "123" at index
            // 3, nothing at index 4, then "456" at index 8, while "12/34" picks up "34" through
            // the last-character branch.
            for (int i = 0; i < len; i++)
            {
                if (numberStr.charAt(i) == '/')
                {
                    temp = numberStr.substring(lastSplitIndex + 1, i);
                    if (!TextUtils.isEmpty(temp))
                    {
                        result.add(temp);
                    }
                    lastSplitIndex = i;
                }
                else if (i == len - 1)
                {
                    temp = numberStr.substring(lastSplitIndex + 1);
                    if (!TextUtils.isEmpty(temp))
                    {
                        result.add(temp);
                    }
                }
            }

            numbers = result.toArray(new String[result.size()]);
        }
        return numbers;
    }

    public static boolean isValidPhoneNumber(String phoneNumber)
    {
        boolean flag = false;
        if (phoneNumber == null)
        {
            return flag;
        }
        // String.matches needs the whole string to match: one optional leading plus, then at least
        // one digit, so "+123" passes and "12-3" or "" fail.
        return phoneNumber.matches("(\\+)?(\\d)+");
    }

    public static boolean isCalling()
    {
        return false;
    }

    /**
     * 使用系统拨号拨打电话
     * 
     * @param context
     * @param phone 电话号码
     * @param contacter 未使用
     */
    public static void makeCall(Context context, String phone, Object contacter)
    {
        DeviceUtil.dialNumber(context, phone);
    }

    public static boolean canUseTangCall()
    {
        // Permission defaults to true when there is no user or config; only a loaded config can
        // deny it.
        boolean hasCallPermission = true;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null)
        {
            hasCallPermission = user.config.canUseCall();
        }
        return hasCallPermission;
    }

    /**
     *@Description: 尝试使用对应的呼叫类型进行拨打
     *@param context Activity
     *@param callRecord UC呼叫记录数据bean
     *@return false-无法使用对应的呼叫类型拨打
     */
    public static boolean callUseLastRecord(Activity context, CallRecord callRecord, Object extra)
    {
        boolean hasCallPermission = true;
        // callMode 1 starts a UC call only with permission and a Contacter extra; callMode 0
        // always yields false; any other mode returns true without dialing.
        if (callRecord.callMode == 1)
        {
            boolean hasTangPermission = PBXCallUtil.canUseTangCall();
            if (hasTangPermission && extra instanceof Contacter)
            {
                TangCallUtil.startTangSingleCall(context, (Contacter) extra);
            }
            else
            {
                hasCallPermission = false;
                LogUtil.w(TAG, "callUseLastRecord->can't make tang call, permission: %b, extra: %s", hasTangPermission, extra);
            }

        }
        else if (callRecord.callMode == 0)
        {
            hasCallPermission = false;
            if (!hasCallPermission)
            {
                LogUtil.w(TAG, "callUseLastRecord->user has not pbx call permission!");
            }
        }

        return hasCallPermission;
    }

    public static void updateLocalDrawable(TextView v, boolean isLocalAddr)
    {
        if (isLocalAddr)
        {
            Drawable domainDrawable = v.getContext().getResources().getDrawable(R.drawable.phone_record_local_icon);
            // 15 dp is converted to pixels so the icon keeps the same physical size on every
            // screen density; setCompoundDrawables needs bounds already set, hence setBounds
            // first.
            int domain_drawablesize = (int) DeviceUtil.convertDipToPx(15);
            domainDrawable.setBounds(0, 0, domain_drawablesize, domain_drawablesize);
            // Setting all four positions replaces any icon that updateOutCallDrawable put on the
            // same view, and the reverse holds too.
            v.setCompoundDrawables(null, null, domainDrawable, null);
        }
        else
        {
            v.setCompoundDrawables(null, null, null, null);
        }
    }

    public static void updateOutCallDrawable(TextView v, boolean show)
    {
        if (show)
        {
            Drawable outDrawable = v.getContext().getResources().getDrawable(R.drawable.phone_record_out);
            // Bounds use the drawable's own minimum size rather than a fixed dp value.
            outDrawable.setBounds(0, 0, outDrawable.getMinimumWidth(), outDrawable.getMinimumHeight());
            v.setCompoundDrawables(outDrawable, null, null, null);
        }
        else
        {
            v.setCompoundDrawables(null, null, null, null);
        }
    }

    public static int generateIdByPhoneNumber(String phoneNumber)
    {
        int id;

        if (TextUtils.isEmpty(phoneNumber))
        {
            // An empty number falls back to the current time in seconds; otherwise String.hashCode
            // gives the same id for the same number, possibly negative.
            id = DateUtil.getCurrentTimeSeconds();
            LogUtil.w(TAG, "generateIdByPhoneNumber->invalid param empty, use random: %d", id);
        }
        else
        {
            id = phoneNumber.hashCode();
        }

        return id;
    }

    public static void callInputNumber(String number){
        // A null code leaves the number unchanged.
        callInputNumber(null, number);
    }

    /**
     *@Description: 去掉国家码后，根据外呼号码加载联系人
     */
    public static void callInputNumber( String code, String number)
    {
        String numberNotContainCountryCode = number;
        // Only a leading match is removed, e.g. code "86" turns "86123456" into "123456".
        if (code != null && numberNotContainCountryCode.startsWith(code)) {
            numberNotContainCountryCode = numberNotContainCountryCode.substring(code.length());
        }
        // The lookup runs asynchronously, so this returns before any contact is resolved.
        OutgoingCallHelper.loadContacterByOutgoingNumber(numberNotContainCountryCode);
    }
}
