/*
 * Wraps the server's reply to a share-link request, pairing the returned link with the requested
 * action and the file being shared. create parses the bundle's "response" JSON and its "code". On
 * 200 it stores the link, action and file; otherwise it stores only the error code and message,
 * leaving the action at 0 and the link and file null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class ShareLinkData extends BaseData
{
    /**
     * The three UC values reuse the numbers 1–3 of COPY, SMS and EMAIL, so an action type alone
     * does not show which group it came from.
     */
    public static final int SHARE_LINK_ACTION_UC_CONTACTS = 1;
    public static final int SHARE_LINK_ACTION_UC_ACTIVITIES = 2;
    public static final int SHARE_LINK_ACTION_UC_COPY_LINK = 3;
    public static final int SHARE_LINK_ACTION_COPY = 1;
    public static final int SHARE_LINK_ACTION_SMS = 2;
    public static final int SHARE_LINK_ACTION_EMAIL = 3;
    public static final int SHARE_LINK_ACTION_SHARE_TO_WX_SESSION = 4;
    public static final int SHARE_LINK_ACTION_SHARE_TO_WX_TIMELINE = 5;
    public static final int SHARE_LINK_ACTION_SHARE_TO_COLLEAGUES = 6;
    public static final int SHARE_LINK_ACTION_SHARE_TO_DISCUSS = 7;


    private int shareLinkActionType;
    private String link;
    private FileData fileData;

    public static ShareLinkData create(Bundle bundle, int shareLinkActionType, FileData fileData)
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

        ShareLinkData data = new ShareLinkData();

        int code = bundle.getInt("code");

        data.setCode(code);

        // The action and file arguments are kept only on success, so callers check the code before
        // reading them.
        if (code == 200)
        {
            data.shareLinkActionType = shareLinkActionType;
            // optString gives "" when "link" is absent.
            data.link = jsonObject.optString("link");
            data.fileData = fileData;
        }
        else
        {
            data.setErrorMsg(jsonObject.optString("error_msg"));
            data.setErrorCode(jsonObject.optInt("error_code"));
        }

        return data;
    }

    public int getShareLinkActionType()
    {
        return shareLinkActionType;
    }

    public String getLink()
    {
        return link;
    }

    public FileData getFileData()
    {
        return fileData;
    }
}
