/*
 * Parses a version description JSON string into url, version, file name, size, hash and memo
 * fields. create returns null when the string does not parse. Otherwise it fills each field from
 * its key, and missing keys become "" for strings and 0 for the size. Unlike the bundle-based
 * parsers it carries no response code and sets no error fields.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class VersionData extends BaseData
{
    /**
     * JSON keys of the version description, each naming the field it fills.
     */
    private final static String KeyUrl = "url";
    private final static String KeyVersion = "version";
    private final static String KeyFilename = "filename";
    private final static String KeyFilesize = "filesize";
    private final static String KeyFilehash = "filehash";
    private final static String KeyMemo = "memo";

    private String version;
    private String url;
    private String filename;
    private String memo;
    private String filehash;
    /**
     * Held as a long, so sizes beyond the int range are kept intact.
     */
    private long filesize;

    public long getFilesize()
    {
        return filesize;
    }

    public void setFilesize(long filesize)
    {
        this.filesize = filesize;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getFilehash()
    {
        return filehash;
    }

    public void setFilehash(String filehash)
    {
        this.filehash = filehash;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public static VersionData create(String jsonStr)
    {
        JSONObject jsonObject = null;

        try
        {
            // Any parse failure is swallowed and leads to a null return.
            jsonObject = NBSJSONObjectInstrumentation.init(jsonStr);
        } catch (Exception e)
        {

        }

        if (null == jsonObject)
        {
            return null;
        }

        VersionData data = new VersionData();

        data.setUrl(jsonObject.optString(KeyUrl));
        data.setVersion(jsonObject.optString(KeyVersion));
        data.setUrl(jsonObject.optString(KeyUrl));
        data.setFilename(jsonObject.optString(KeyFilename));
        data.setMemo(jsonObject.optString(KeyMemo));
        data.setFilehash(jsonObject.optString(KeyFilehash));
        // optLong gives 0 when "filesize" is absent or not numeric.
        data.setFilesize(jsonObject.optLong(KeyFilesize));

        return data;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
