/*
 * Builds and inspects request parameter text from name/value pairs or a JSON object. format
 * produces a URL-encoded string, joining pairs with '&' and each name to its value with '='.
 * getParamsStr produces plain, unencoded text and drops any pair whose name contains "password".
 * The contains overloads test whether a key is present.
 */
package com.sellelor.uc.rest;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONObject;

@NBSInstrumented
public class ParameterUtil
{
    private static final String TAG = "ParameterUtil";

    private static final String PARAMETER_SEPARATOR = "&";

    private static final String NAME_VALUE_SEPARATOR = "=";

    private ParameterUtil()
    {
    }

    /**
     * A pair whose value is null is written as the bare encoded name with no '=', and '&' goes
     * only between pairs. Example: (q, "a b") and (flag, null) give "q=a+b&flag".
     */
    public static String format(final Iterable<? extends NameValuePair> parameters, final String charset)
    {
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters)
        {
            final String encodedName = encodeFormFields(parameter.getName(), charset);
            final String encodedValue = encodeFormFields(parameter.getValue(), charset);
            if (result.length() > 0)
                result.append(PARAMETER_SEPARATOR);
            result.append(encodedName);
            if (encodedValue != null)
            {
                result.append(NAME_VALUE_SEPARATOR);
                result.append(encodedValue);
            }
        }
       
        return result.toString();
    }

    /**
     * Returns null for null content, which lets format omit the '='. A null charset defaults to
     * UTF-8. If the named charset is not supported, the single-argument URLEncoder.encode is used
     * instead, which encodes with the platform default charset.
     */
    private static String encodeFormFields(final String content, final String charset)
    {
    	String encodedStr = null;
        try
        {
        	if (content == null)
        	{
        		encodedStr = null;
        	}
			else
			{
            	String targetCharset = "UTF-8";
            	if (charset != null)
            	{
                	targetCharset = charset;
            	}
            
				encodedStr = URLEncoder.encode(content, targetCharset);
			}
        }
        catch (UnsupportedEncodingException e)
        {
        	encodedStr = URLEncoder.encode(content);
        }
        
        return encodedStr;
    }

    /**
     * This is a case-sensitive substring test, so "user_password" matches and "Password" does not.
     */
    public static boolean isPrivateInfomation(final String paramName)
    {
        return paramName != null && paramName.contains("password");
    }

    /**
     * Values are appended raw rather than URL-encoded, and every kept pair is followed by '&'. So
     * [(user, bob), (password, x)] gives "user=bob&". A null list gives an empty string.
     */
    public static String getParamsStr(final List<NameValuePair> params)
    {
        String paramContent = "";

        if (params == null)
        {
            return paramContent;
        }

        final StringBuilder builder = new StringBuilder();

        for (final NameValuePair nameValuePair : params)
        {
            if (!isPrivateInfomation(nameValuePair.getName()))
            {
                builder.append(nameValuePair.getName()).append("=").append(nameValuePair.getValue());
                builder.append('&');
            }
        }
        paramContent = builder.toString();
        return paramContent;
    }

    /**
     * Names are compared ignoring case, and a null list gives false.
     */
    public static boolean contains(final List<NameValuePair> params, final String key)
    {
        if (params != null)
        {
            for (final NameValuePair nameValuePair : params)
            {
                if (key.equalsIgnoreCase(nameValuePair.getName()))
                {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Unlike the list overload, this match is case-sensitive, because JSONObject.has compares keys
     * exactly.
     */
    public static boolean contains(final JSONObject params, final String key)
    {
        if (params == null)
            return false;
        return params.has(key);
    }

    /**
     * A null object gives an empty string rather than the text "null".
     */
    public static String getParamsStr(final JSONObject params)
    {
        String paramsStr = "";
        if (params != null)
        {
            paramsStr = NBSJSONObjectInstrumentation.toString(params);
        }

        return paramsStr;
    }
}
