/*
 * Links an external calendar event, identified by externalId, to a server event id and a local
 * event id, with a source type and sync time. Instances round-trip through JSON: toJson writes the
 * numbers as strings, and the JSON constructor reads them back with optInt and optLong.
 */
package com.sellelor.uc.biz.settings;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventSyncInfo
{
    public int sourceType = 0;
    public long syncTime;
    public String externalId = null;
    public long eventId = -1l;
    public long localEventId = -1l;

    /**
     * localEventId defaults to eventId when no separate local id is given.
     */
    public CalendarEventSyncInfo(int sourceType, long syncTime, String externalId, long eventId)
    {
        this.sourceType = sourceType;
        this.syncTime = syncTime;
        this.externalId = externalId;
        this.eventId = eventId;
        this.localEventId = eventId;
    }

    public CalendarEventSyncInfo(int sourceType, long syncTime, String externalId, long eventId, long localEventId)
    {
        this.sourceType = sourceType;
        this.syncTime = syncTime;
        this.externalId = externalId;
        this.eventId = eventId;
        this.localEventId = localEventId;
    }

    /**
     * sourceType keeps its default of 0.
     */
    public CalendarEventSyncInfo(long syncTime, String externalId, long eventId)
    {
        this.syncTime = syncTime;
        this.externalId = externalId;
        this.eventId = eventId;
        this.localEventId = eventId;
    }

    /**
     * A null json leaves the field defaults (sourceType 0, externalId null, ids -1). For a
     * non-null json, missing numeric keys give 0 rather than -1.
     */
    public CalendarEventSyncInfo(JSONObject json)
    {
        if (json != null)
        {
            sourceType = json.optInt("sourceType");
            syncTime = json.optLong("syncTime");
            externalId = json.optString("externalId");
            eventId = json.optLong("eventId");
            localEventId = json.optLong("localEventId");
        }
    }

    /**
     * Numbers are stored as strings, e.g. eventId 42 becomes "42"; a JSONException is printed and
     * the partly filled object is returned.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("sourceType", "" + sourceType);
            json.put("syncTime", "" + syncTime);
            json.put("externalId", externalId);
            json.put("eventId", "" + eventId);
            json.put("localEventId", "" + localEventId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * True when externalId is null or the text "null" in any letter case; an empty string counts
     * as not empty.
     */
    public boolean isEmptyExternal()
    {
        return !(externalId != null && !"null".equalsIgnoreCase(externalId));
    }
}
