/*
 * Parses a server response bundle into a list of SettingData entries and lazily derives a
 * preview-format map from one of them. create reads the JSON string under "response" and the int
 * under "code". A non-200 code keeps only the error fields; otherwise each element of "list"
 * becomes a SettingData. getPreviewArrayMap later scans that list for the first entry whose
 * setting equals "preview_format", reads its property as a JSON object of string arrays, and
 * caches the result.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class SettingListData extends BaseData
{
    public static final String KEY_LIST = "list";
    public static final String KEY_PREVIEW_FORMAT = "preview_format";

    /**
     * Left null when create sees a non-200 code; on success it holds the parsed entries or an
     * empty list.
     */
    private ArrayList<SettingData> list;

    /**
     * Built on the first successful call to getPreviewArrayMap and never rebuilt, so a later
     * setList does not refresh it.
     */
    private HashMap<String, String[]> previewArrayMap;

    public static SettingListData create(Bundle bundle)
    {
        JSONObject jsonObject = null;

        try
        {
            // A parse failure is swallowed and leaves jsonObject null, so create returns null
            // instead of a data object.
            jsonObject = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
        } catch (Exception e)
        {

        }

        if (null == jsonObject)
        {
            return null;
        }

        SettingListData data = new SettingListData();

        // Bundle.getInt returns 0 when the key is absent, so a missing code takes the error
        // branch.
        int code = bundle.getInt("code");

        data.setCode(code);

        if (code != 200)
        {
            data.setErrorCode(jsonObject.optInt("error_code"));
            data.setErrorMsg(jsonObject.optString("error_msg"));

            return data;
        }

        // A missing or non-array "list" gives an empty list rather than null.
        JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);

        if (null != jsonArray)
        {
            ArrayList<SettingData> list = new ArrayList<SettingData>();

            SettingData item;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                item = SettingData.create(jsonArray.optJSONObject(i));

                // Elements for which SettingData.create returns null are dropped.
                if (null != item)
                {
                    list.add(item);
                }
            }

            data.setList(list);
        }
        else
        {
            data.setList(new ArrayList<SettingData>());
        }

        return data;
    }

    public void setList(ArrayList<SettingData> list)
    {
        this.list = list;
    }

    public ArrayList<SettingData> getList()
    {
        return list;
    }

    public HashMap<String, String[]> getPreviewArrayMap()
    {
        // With no matching entry the map stays null, and the next call scans the list again.
        if (null == previewArrayMap && null != list)
        {
            JSONObject jsonObject = null;
            JSONArray jsonArray;
            String key;
            String[] array;

            for (SettingData item : list)
            {
                if (!item.getSetting().equals(KEY_PREVIEW_FORMAT))
                {
                    continue;
                }

                try
                {
                    jsonObject = NBSJSONObjectInstrumentation.init(item.getProperty());

                    Iterator<?> keys = jsonObject.keys();

                    // Created only after the property parses, so a property that fails to parse
                    // leaves the map null and a later call tries again.
                    this.previewArrayMap = new HashMap<String, String[]>();

                    while (keys.hasNext())
                    {
                        key = (String) keys.next();

                        jsonArray = jsonObject.optJSONArray(key);

                        array = new String[jsonArray.length()];

                        // Example: a property of {"doc":["pdf","txt"]} yields the map entry "doc"
                        // -> ["pdf","txt"].
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            array[i] = jsonArray.optString(i);
                        }

                        this.previewArrayMap.put(key, array);
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // only the first preview format entry is used
                break;
            }
        }

        return previewArrayMap;
    }
}
