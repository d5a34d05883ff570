/*
 * Builds lists of ShortCutsData in three ways, each returning null when its input does not parse.
 * create parses a bundle response's "list" array into the flat list. createJsonString keeps that
 * array only as serialized text. createShortCutsList parses such text back and splits the entries
 * into favorites (type 1) and mounts resolved through MountDataBaseManager. It also builds a mixed
 * array of favorite values and mount objects in their JSON order.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class ShortCutsList extends BaseData
{
    public static final String KEY_LIST = "list";

    /**
     * Only createShortCutsList fills mountList and favoriteList; the other factories leave them
     * null.
     */
    private ArrayList<ShortCutsData> mountList;
    private ArrayList<ShortCutsData> favoriteList;
    private String jsonStr;

    /**
     * Holds Integer favorite values and CompareMount objects side by side, so readers must check
     * each element's type.
     */
    private ArrayList<Object> shortCutsArray;

    public ArrayList<Object> getShortCutsArray()
    {
        return shortCutsArray;
    }

    public void setShortCutsArray(ArrayList<Object> shortCutsArray)
    {
        this.shortCutsArray = shortCutsArray;
    }

    private ArrayList<ShortCutsData> list;

    public ArrayList<ShortCutsData> getList()
    {
        return list;
    }

    public void setList(ArrayList<ShortCutsData> list)
    {
        this.list = list;
    }

    public static ShortCutsList create(Bundle bundle)
    {
        ShortCutsList data = new ShortCutsList();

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

        int code = bundle.getInt("code");

        data.setCode(code);

        // No error code or message is recorded here, but the list is set to an empty one so
        // callers can iterate without a null check.
        if (code != 200)
        {
            data.setList(new ArrayList<ShortCutsData>());

            return data;
        }

        JSONArray jsonArray = jsonObject.optJSONArray(KEY_LIST);

        ShortCutsData item;

        ArrayList<ShortCutsData> list = new ArrayList<ShortCutsData>();

        if (null != jsonArray)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                item = ShortCutsData.create(jsonArray.optJSONObject(i));

                if (null != item)
                {
                    list.add(item);
                }
            }
        }

        data.setList(list);

        return data;
    }

    /**
     * Expects a bare JSON array, such as the text that createJsonString stores.
     */
    public static ShortCutsList createShortCutsList(String listData)
    {
        ShortCutsList data = new ShortCutsList();

        JSONArray jsonArray = null;

        try
        {
            jsonArray = NBSJSONArrayInstrumentation.init(listData);
        } catch (Exception e)
        {

        }

        if (null == jsonArray)
        {
            return null;
        }

        ArrayList<Object> shortCutsArray = new ArrayList<Object>();

        ArrayList<ShortCutsData> list = new ArrayList<ShortCutsData>();
        ArrayList<ShortCutsData> mountList = new ArrayList<ShortCutsData>();
        ArrayList<ShortCutsData> favoriteList = new ArrayList<ShortCutsData>();

        ShortCutsData item;

        for (int i = 0; i < jsonArray.length(); i++)
        {
            item = ShortCutsData.create(jsonArray.optJSONObject(i));

            if(null != item)
            {
                list.add(item);

                // Example: [{"type":1,"value":7},{"type":2,"value":3}] gives shortCutsArray [7,
                // mount 3] when mount 3 is found, with the first entry in favoriteList and the
                // second in mountList; list holds both either way.
                if(item.getType() == 1)
                {
                    shortCutsArray.add(item.getValue());

                    favoriteList.add(item);

                }
                else
                {
                    int mountId = item.getValue();
                    CompareMount mount = new CompareMount();

                    // When getMount returns false, the entry stays in list but is left out of
                    // shortCutsArray and mountList.
                    if(MountDataBaseManager.getInstance().getMount(mountId, mount))
                    {
                        shortCutsArray.add(mount);

                        mountList.add(item);
                    }
                }
            }
        }

        data.setList(list);
        data.setFavoriteList(favoriteList);
        data.setMountList(mountList);
        data.setShortCutsArray(shortCutsArray);

        return data;
    }

    public static ShortCutsList createJsonString(Bundle bundle)
    {
        ShortCutsList data = new ShortCutsList();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;

        try
        {
            jsonObject = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
            // If parsing throws, both jsonObject and jsonArray stay null and the method returns
            // null.
            jsonArray = jsonObject.optJSONArray(KEY_LIST);

        } catch (Exception e)
        {

        }

        if (null == jsonObject)
        {
            return null;
        }

        int code = bundle.getInt("code");

        data.setCode(code);

        // On a non-200 code jsonStr stays null.
        if (code != 200)
        {
            return data;
        }

        // A missing "list" leaves jsonStr null even on success.
        if(null != jsonArray)
        {
            data.setJsonStr(jsonArray instanceof JSONArray ? NBSJSONArrayInstrumentation.toString(jsonArray) : jsonArray.toString());
        }

        return data;
    }

    public ArrayList<ShortCutsData> getMountList()
    {
        return mountList;
    }

    public void setMountList(ArrayList<ShortCutsData> mountList)
    {
        this.mountList = mountList;
    }

    public ArrayList<ShortCutsData> getFavoriteList()
    {
        return favoriteList;
    }

    public void setFavoriteList(ArrayList<ShortCutsData> favoriteList)
    {
        this.favoriteList = favoriteList;
    }

    public String getJsonStr()
    {
        return jsonStr;
    }

    public void setJsonStr(String jsonStr)
    {
        this.jsonStr = jsonStr;
    }
}
