/*
 * Parses a conference call-string response: the JSON body goes through HttpBaseData, and on status
 * 0 with a non-empty result, that result is read as a /key:value command line from which user_id
 * and auv are extracted. On success both the raw data and this bean are published through
 * CacheData.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.cydelix.tangnetwork.http.CacheData;
import com.cydelix.tangnetwork.http.HttpBaseData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * [会议调用命令行]
 */
public class CbGetConfCallstring extends CbHttpBase
{
    private HttpBaseData data;

    public HttpBaseData getData()
    {
        return data;
    }

    public String getUser_id()
    {
        return user_id;
    }

    public long getAllowUserVide()
    {
        return lAllowUserVideo;
    }

    private String user_id;
    private long lAllowUserVideo = 0;

    /**
     * All three failure paths (unparseable body, status other than 0, empty result) record the
     * same error code 1004, and none of them touches CacheData.
     */
    @Override
    public void onGetResponseString(String responseString) throws Exception
    {
        data = HttpBaseData.parseJsonString(responseString);
        if (null == data)
        {
            CLogCatAdapter.e(tag, "null == data");
            initError(1004);
        } else if (data.status == 0)
        {
            if (data.result != null && data.result.length() > 0)
            {
                // Parsing runs before the bean is cached, so readers of
                // CacheData.confCallStringDataEx see user_id and auv already set.
                initCallStringData();
                CacheData.confCallStringData = data;
                CacheData.confCallStringDataEx = this;
            } else
            {
                CLogCatAdapter.e(tag, "data.result is null");
                initError(1004);
            }
        } else
        {
            CLogCatAdapter.e(tag, "data.status!=0");
            initError(1004);
        }

    }

    private void initCallStringData()
    {
        String cmdline;
        if (null != (data) && null != data.result && 0 != data.result.length())
        {
            cmdline = data.result;
            cmdline = cmdline.replaceAll("\"", "");

            // 形如 /key:value/key:value 的参数串
            String regex = "/([_\\w]+):(.*?)(?=(/([_\\w]+):)|$)";
            // The lazy value group stops at the next /key: or at the end, so /user_id:42/auv:1
            // yields user_id=42 and auv=1, while a slash not followed by word characters and a
            // colon stays inside the value.
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(cmdline);
            String key, value;
            while (m.find())
            {
                key = m.group(1);
                value = m.group(2);

                if (null != key && key.length() > 0)
                {
                    // 明文参数
                    if (key.equals("user_id"))
                    {
                        user_id = value;
                    } else if (key.equals("auv"))
                    {
                        try
                        {
                            // A non-numeric auv falls back to 0; if auv is absent, the field keeps
                            // 0 and CacheData.m_lAllowUserVideo is left unchanged.
                            lAllowUserVideo = Long.valueOf(value);
                        } catch (NumberFormatException e)
                        {
                            lAllowUserVideo = 0;
                        }
                        CacheData.m_lAllowUserVideo = lAllowUserVideo;
                    }
                }
            }
        } else
        {
            CLogCatAdapter.e(tag, "initCallStringData() data==null");
        }
    }

}
