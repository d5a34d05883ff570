/*
 * Process-wide state kept during login and conference entry; every field is static, so all callers
 * share one copy. The login user id and user name sit behind accessors, while the rest are public
 * and written directly.
 */
package com.cydelix.tangnetwork.http;

import com.cydelix.tangnetwork.callbackBean.CbGetConfCallstring;

/**
 * 登录和入会过程中缓存的数据
 */
public class CacheData {
    public static HttpBaseData confCallStringData;
    public static CbGetConfCallstring confCallStringDataEx;

    public static String m_clFrom = "";
    public static String m_clUCDomain = "";
    public static long m_lConferenceID = 0;
    public static long m_lAllowUserVideo = 0;
    public static String m_strPhone = "";
    public static String m_strCountryCode = "";

    private static int s_iLoginUserId = 0;
    private static String s_strMyUserName = "";

    /**
     * 未登录时为0
     */
    public static int getLoginUserId() {
        return s_iLoginUserId;
    }

    public static void setLoginUserId(int userId) {
        s_iLoginUserId = userId;
    }

    public static String getMyUserName() {
        return s_strMyUserName;
    }

    public static void setMyUserName(String userName) {
        // A null name is stored as an empty string, so getMyUserName never returns null.
        s_strMyUserName = userName != null ? userName : "";
    }
}
