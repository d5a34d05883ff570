/*
 * Describes one calendar binding: the owning user, the device it was made on, and an
 * accountIdentify JSON string. Whether the binding is local is decided by comparing deviceId with
 * this device's client id, which also selects the description string resource. Each getBind*
 * method parses accountIdentify again to pull out a single field.
 */
package com.sellelor.uc.biz.settings;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;

@NBSInstrumented
public class CalendarBindInfo
{
    public long uid;
    public String deviceId;
    public String type;
    public long calId = -1l; // 日程提醒id
    /**
     * Set only through the constructor; isLocalBind needs it true in addition to a device match.
     */
    private boolean isBind = false; // 标识绑定有效状态

    public String accountIdentify;

    public CalendarBindInfo(boolean isBind)
    {
        this.isBind = isBind;
    }

    /**
     * A null deviceId counts as not local.
     */
    public boolean isLocal()
    {
        return deviceId != null && deviceId.equals(DeviceUtil.getClientID());
    }

    public int getDescResId()
    {
        // 描述信息
        return isLocal() ? R.string.setting_base_calendar_setting_local_bind
                : R.string.setting_base_calendar_setting_remote_bind;
    }

    /**
     * Parses accountIdentify on every call and reads its "title" field; a JSONException is printed
     * and the method returns null.
     */
    public String getBindTitle()
    {
        String title = null;
        try
        {
            title = NBSJSONObjectInstrumentation.init(accountIdentify).optString("title");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * Same parsing as getBindTitle, reading the "sourceId" field.
     */
    public String getBindSrcId()
    {
        String srcId = null;
        try
        {
            srcId = NBSJSONObjectInstrumentation.init(accountIdentify).optString("sourceId");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return srcId;
    }

    /**
     * Same parsing, reading the "calendarId" field as text; this is separate from the numeric
     * calId field.
     */
    public String getBindCalId()
    {
        String calId = null;
        try
        {
            calId = NBSJSONObjectInstrumentation.init(accountIdentify).optString("calendarId");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return calId;
    }

    public boolean isLocalBind()
    {
        return isBind && isLocal();
    }
}
