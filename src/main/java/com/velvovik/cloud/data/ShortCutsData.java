/*
 * Holds one shortcut entry, made of a type, an integer value, a hash and a dateline, read from
 * JSON by either of two factories. The JSONObject factory reads the four fields directly and is
 * used for each element of a list. The Bundle factory parses the "response" string and records the
 * "code". On a non-200 code it keeps only the error code and message.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class ShortCutsData extends BaseData
{
    private static final String KEY_TYPE = "type";
    private static final String KEY_VALUE = "value";
    private static final String KEY_HASH = "hash";
    private static final String KEY_DATELINE = "dateline";

    /**
     * ShortCutsList treats type 1 as a favorite, whose value it keeps as is, and any other type as
     * a mount id to look up.
     */
    private int type, value;
    private String hash;
    private long dateline;

    public ShortCutsData()
    {
    }

    public ShortCutsData(int type, int value, String hash, long dateline)
    {
        this.type = type;
        this.value = value;
        this.hash = hash;
        this.dateline = dateline;
    }

    public static ShortCutsData create(JSONObject jsonObject)
    {
        // A null input returns null, so list builders can skip missing array elements.
        if (null == jsonObject)
        {
            return null;
        }

        ShortCutsData data = new ShortCutsData();

        // The opt getters turn missing keys into 0 or "", so a partial element still yields an
        // object.
        data.setType(jsonObject.optInt(KEY_TYPE));

        data.setValue(jsonObject.optInt(KEY_VALUE));

        data.setHash(jsonObject.optString(KEY_HASH));

        data.setDateline(jsonObject.optLong(KEY_DATELINE));

        return data;
    }

    public static ShortCutsData create(Bundle bundle)
    {
        JSONObject jsonObject = null;

        try
        {
            jsonObject = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e)
        {

        }

        if (null == jsonObject)
        {
            return null;
        }

        ShortCutsData data = new ShortCutsData();

        int code = bundle.getInt("code");

        data.setCode(code);

        if (code != 200)
        {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));

            return data;
        }

        // On success the fields come from the top level of the response object, not from a nested
        // one.
        data.setType(jsonObject.optInt(KEY_TYPE));

        data.setValue(jsonObject.optInt(KEY_VALUE));

        data.setHash(jsonObject.optString(KEY_HASH));

        data.setDateline(jsonObject.optLong(KEY_DATELINE));

        return data;
    }


    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public String getHash()
    {
        return hash;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    /**
     * The long field is boxed on return; setDateline unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Long getDateline()
    {
        return dateline;
    }

    public void setDateline(Long dateline)
    {
        this.dateline = dateline;
    }
}
