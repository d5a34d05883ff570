/*
 * Builds the request parameters for contact-related server calls, either as name/value pair lists
 * or as a slash-separated path string. Each method is independent and only reads its arguments,
 * apart from the concerned-list path, which also reads the current user ID from the application
 * instance. ID arrays and member or phone-contact lists are serialised to JSON text and sent as a
 * single parameter value. Optional values are left out when they fall outside their valid range,
 * and a few parameters are always sent.
 */
package com.sellelor.uc.rest.contacter;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ContacterRequestPacker
{
    /**
     * Log tag used when JSON building or URL encoding fails.
     */
    private String TAG = ContacterRequestPacker.class.getSimpleName();

    /**
     * 请求联系人列表URL上所带参数键值对集合
     *
     * @param startPage  起始页码，小于0时不传
     * @param pageSize   每页联系人数量，不大于0时不传
     * @param updateTime 上次请求时间，小于0时不传
     * @param filterType 过滤类型
     */
    public List<NameValuePair> packContacterListParam(int startPage, int pageSize,
                                                      long updateTime, int filterType)
    {
        List<NameValuePair> reqParams = new ArrayList<>(8);
        if (startPage >= 0)
        {
            reqParams.add(new NameValuePair("page", String.valueOf(startPage)));
        }
        if (pageSize > 0)
        {
            reqParams.add(new NameValuePair("count", String.valueOf(pageSize)));
        }
        if (updateTime >= 0)
        {
            reqParams.add(new NameValuePair("last_contact_time", String.valueOf(updateTime)));
        }
        // filter_type has no range check and is always appended, so the list always holds at least
        // this one pair.
        reqParams.add(new NameValuePair("filter_type", filterType + ""));
        return reqParams;
    }

    /**
     * 请求关注列表URL上所带的路径参数
     *
     * @param startPage  起始页码，小于0时不传
     * @param pageSize   每页联系人数量，不大于0时不传
     * @param updateTime 上次请求时间，小于0时不传
     */
    public String packConcernedListParam(int startPage, int pageSize, long updateTime)
    {
        // The user ID always forms the first path segment, ahead of any optional ones.
        int curUserId = MyApplication.getInstance().getAppUserId();
        StringBuilder reqParams = new StringBuilder();
        reqParams.append("/" + curUserId);
        // Segments are positional with no names, so skipping one shifts the rest left. With user
        // 7, (2, 20, -1) gives "/7/2/20", while (-1, 20, 5) gives "/7/20/5".
        if (startPage >= 0)
        {
            reqParams.append("/" + startPage);
        }
        if (pageSize > 0)
        {
            reqParams.append("/" + pageSize);
        }
        if (updateTime >= 0)
        {
            reqParams.append("/" + updateTime);
        }
        return reqParams.toString();
    }

    /**
     * 标签中的参数打包
     */
    public List<NameValuePair> packTagListParam(int[] contacterIDs, long lasttime)
    {
        List<NameValuePair> reqParams = new ArrayList<>(5);
        // A null or empty array sends no contact_ids at all rather than "[]". Unlike
        // packRequestContacterInfo, IDs are not filtered here.
        if (contacterIDs != null && contacterIDs.length > 0)
        {
            JSONArray jsonIDArray = new JSONArray();
            for (int id : contacterIDs)
            {
                jsonIDArray.put(id);
            }
            reqParams.add(new NameValuePair("contact_ids", jsonIDArray.toString()));
        }

        // The time is always sent, even when negative.
        reqParams.add(new NameValuePair("last_contact_time", String.valueOf(lasttime)));

        return reqParams;
    }

    public List<NameValuePair> packRequestContacterInfo(int[] contactIDs)
    {
        // Passing 0 for both detail_info and need_check_visable.
        return packRequestContacterInfo(contactIDs, 0, 0);
    }

    /**
     * 请求联系人详细信息URL上所带参数
     *
     * @param contacterIDs 联系人的ID，不大于0的ID被忽略
     */
    public List<NameValuePair> packRequestContacterInfo(int[] contacterIDs, int info, int visible_cnt)
    {
        List<NameValuePair> reqParams = new ArrayList<>(5);
        // With a null or empty array the list comes back empty, and none of the three parameters
        // is sent.
        if (contacterIDs != null && contacterIDs.length > 0)
        {
            JSONArray jsonIDArray = new JSONArray();
            for (int id : contacterIDs)
            {
                // Only positive IDs are kept. If every ID is non-positive, "[]" is still sent.
                if (id > 0)
                {
                    jsonIDArray.put(id);
                }
            }


            String userIDs;

            try
            {
                // The JSON text is URL-encoded here, unlike the other packers. {3, 0, 5} becomes
                // "[3,5]", which encodes to "%5B3%2C5%5D".
                userIDs = URLEncoder.encode(jsonIDArray.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e)
            {
                LogUtil.e(TAG, "packRequestContacters->exception", e);

                // Reached only if UTF-8 is reported as unsupported. This falls back to the
                // platform default encoding.
                userIDs = URLEncoder.encode(jsonIDArray.toString());
            }

            reqParams.add(new NameValuePair("user_ids", userIDs));
            reqParams.add(new NameValuePair("detail_info", info + ""));
            reqParams.add(new NameValuePair("need_check_visable", visible_cnt + ""));
        }
        return reqParams;
    }

    /**
     * Returns null both for a null or empty list and when building a JSON object throws. Null
     * entries are skipped, so a list of only nulls yields an empty array instead of null.
     */
    private JSONArray packGroupMemberAddParam(List<Contacter> mArray)
    {
        try
        {
            if (null != mArray && mArray.size() > 0)
            {
                JSONArray jsonArray = new JSONArray();
                for (Contacter contacter : mArray)
                {
                    if (contacter == null)
                    {
                        continue;
                    }
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("user_id", contacter.userID);
                    // A missing pinyin name is sent as an empty string rather than being dropped
                    // from the object.
                    jsonObj.put("name_pinyin", contacter.realNameEn != null ? contacter.realNameEn : "");
                    jsonObj.put("is_admin", contacter.isAdmin);
                    jsonArray.put(jsonObj);
                }
                return jsonArray;
            }
        } catch (JSONException e)
        {
            LogUtil.e(TAG, "packMemberAdd->exception", e);
        }
        return null;
    }

    public List<NameValuePair> packGroupTagUpdate(int groupID, String modifyString, List<Contacter> mArray)
    {
        List<NameValuePair> reqParams = new ArrayList<>(3);

        reqParams.add(new NameValuePair("group_id", groupID + ""));

        // group_id is always sent, while data and member_info are added only when present.
        if (modifyString != null)
        {
            reqParams.add(new NameValuePair("data", modifyString));
        }

        // A null result, from an empty list or a JSON error, leaves member_info out of the
        // request.
        JSONArray jsonArray = packGroupMemberAddParam(mArray);

        if (jsonArray != null)
        {
            reqParams.add(new NameValuePair("member_info", jsonArray.toString()));
        }

        return reqParams;
    }

    public List<NameValuePair> packPhoneContacter(List<PhoneContacter> contactList)
    {
        List<NameValuePair> params = new ArrayList<>(1);
        JSONArray jsonArray = new JSONArray();
        if (contactList != null && !contactList.isEmpty())
        {
            try
            {
                for (PhoneContacter pc : contactList)
                {
                    String mobile = pc.getFirstNumber();
                    String email = pc.getEmail();
                    // A contact with neither a mobile number nor an email is skipped. When only
                    // one of them exists, the other is sent as "".
                    if (TextUtils.isEmpty(mobile) && TextUtils.isEmpty(email))
                    {
                        continue;
                    }
                    JSONObject jObj = new JSONObject();
                    jObj.put("display_name", pc.getDisplayName());
                    jObj.put("mobile", mobile == null ? "" : mobile);
                    jObj.put("email", email == null ? "" : email);
                    jObj.put("name_pinyin", pc.getPinyin());
                    jsonArray.put(jObj);
                }
            } catch (JSONException e)
            {
                LogUtil.e(TAG, e.getMessage());
            }
        }
        // data is always added, as "[]" when the list is null or empty or when every contact was
        // skipped.
        params.add(new NameValuePair("data", jsonArray.toString()));
        return params;
    }

}
