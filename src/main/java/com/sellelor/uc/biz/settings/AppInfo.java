/*
 * Holds one application entry as a serializable value object: public fields for its name, links,
 * request status, access level and message-count display, plus resource ids for local entries.
 * getPermission folds status and access into a three-level PermissionType. valueEqual compares the
 * same field set that copyFromOther copies, so the two stay in step. The no-argument constructor
 * gives a blank entry, while the two-int constructor builds a local one from resource ids.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * <ul>
 * <strong>Description</strong>
 * <li>表示一个应用信息</li>
 * </ul>
 */
public class AppInfo implements Serializable
{
    private static final long serialVersionUID = 8124064277491370382L;

    /**
     * Three permission levels, each carrying the int that build maps back to it.
     */
    public enum PermissionType
    {
        NONE(0),
        RESTRICT(1),
        ALL(2);

        int value;

        PermissionType(int value)
        {
            this.value = value;
        }

        /**
         * Maps 0, 1 and 2 to NONE, RESTRICT and ALL; any other value matches no case and returns
         * null, so callers must handle null.
         */
        public static PermissionType build(int value)
        {
            PermissionType type = null;
            switch (value)
            {
                case 0:
                    type = NONE;
                    break;
                case 1:
                    type = RESTRICT;
                    break;
                case 2:
                    type = ALL;
                    break;
            }
            return type;
        }

        public int intVal()
        {
            return value;
        }
    }

    public int appId;
    public String name; // 应用名称
    public String desc; // 应用描述
    public String logoUrl; // 应用logo地址
    public String androidUrl; // 应用android应用地址
    public String status; // 应用申请状态，"0"表示无权限
    public boolean enableSendMessage = false; // 是否允许对方发起聊天
    /**
     * -1 is the default when no count is set; AppInfoMgr.putAppInfo treats -1 on incoming data as
     * a missing count and keeps the cached one.
     */
    public int eventCount = -1; // 应用消息数量
    public boolean displayCount; // 是否显示应用消息数量
    public String checkEventURL; // H5检测应用最新消息数的url
    public int access; // 0表示受限权限
    public boolean isLocal; // 标记是否 本地应用
    public int imgId; // 本地应用icon资源ID
    public int txtId; // 本地应用name资源ID

    public AppInfo()
    {

    }

    /**
     * Builds a local entry with eventCount 0 rather than -1 and status "-1"; since access stays 0,
     * getPermission reports RESTRICT for it, not NONE.
     */
    public AppInfo(int imgId, int txtId)
    {
        this.txtId = txtId;
        this.imgId = imgId;
        eventCount = 0;
        status = "-1";
        isLocal = true;
    }

    @Override
    public String toString()
    {
        return "AppInfo{" + "appId=" + appId + ", name='" + name + '\'' + ", desc='" + desc + '\'' + ", logoUrl='"
                + logoUrl + '\'' + ", androidUrl='" + androidUrl + '\'' + ", status='" + status + '\''
                + ", enableSendMessage=" + enableSendMessage + ", eventCount=" + eventCount + ", displayCount="
                + displayCount + ", checkEventURL='" + checkEventURL + '\'' + ", access=" + access + ", isLocal="
                + isLocal + ", imgId=" + imgId + ", txtId=" + txtId + '}';
    }

    /**
     * Status is checked first: status "0" gives NONE whatever access is. Otherwise access 0 gives
     * RESTRICT, and any other access, e.g. 1 or 2, gives ALL. A null status is not "0", so it
     * falls through to the access test.
     */
    public PermissionType getPermission()
    {
        if ("0".equals(status))
        {
            return PermissionType.NONE;
        }
        else if (0 == access)
        {
            return PermissionType.RESTRICT;
        }
        else
        {
            return PermissionType.ALL;
        }
    }

    /**
     * Compares the eleven fields that copyFromOther copies; isLocal, imgId and txtId are ignored,
     * so entries differing only there compare equal. The argument must not be null.
     */
    public boolean valueEqual(AppInfo appInfo)
    {
        return appId == appInfo.appId && stringEuqal(name, appInfo.name) && stringEuqal(desc, appInfo.desc)
                && stringEuqal(logoUrl, appInfo.logoUrl) && stringEuqal(androidUrl, appInfo.androidUrl)
                && stringEuqal(status, appInfo.status) && enableSendMessage == appInfo.enableSendMessage
                && eventCount == appInfo.eventCount && displayCount == appInfo.displayCount
                && stringEuqal(checkEventURL, appInfo.checkEventURL) && access == appInfo.access;
    }

    /**
     * Null-tolerant equality: two nulls are equal, while null against non-null is not.
     */
    private boolean stringEuqal(String str1, String str2)
    {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Overwrites the eleven fields that valueEqual compares; isLocal, imgId and txtId keep their
     * current values. The string fields end up sharing the other entry's String objects.
     */
    public void copyFromOther(AppInfo appInfo)
    {
        appId = appInfo.appId;
        name = appInfo.name;
        desc = appInfo.desc;
        logoUrl = appInfo.logoUrl;
        androidUrl = appInfo.androidUrl;
        status = appInfo.status;
        enableSendMessage = appInfo.enableSendMessage;
        eventCount = appInfo.eventCount;
        displayCount = appInfo.displayCount;
        checkEventURL = appInfo.checkEventURL;
        access = appInfo.access;
    }
}
