/*
 * Carries an OAuth-style token set (access and refresh tokens, type, expiry and scope) together
 * with client-side bookkeeping. That bookkeeping is an expired flag, the time of the last refresh,
 * and a counter that limits how often the token is reused within two minutes. canReuse reads and
 * resets the counter and window start that increaseReuseCount advances.
 */
package com.sellelor.uc.biz.settings;

/**
 * <ul>
 * <strong>Description</strong>
 * <li>认证令牌信息</li>
 * </ul>
 */
public class AuthTokenInfo
{
    private static final String TAG = "AuthTokenInfo";

    public static final String TOKEN_ACCESS_GRANT_TYPE = "password";

    public static final String TOKEN_REFRESH_GRANT_TYPE = "refresh_token";

    public static final String TOKEN_ACCESS_GRANT_TOKEN_TYPE = "token";

    public String accessToken;

    public String tokenType;

    public String refreshToken;

    public int expires;

    public String scope;

    /**
     * 是否过期
     */
    private boolean alreadyExpired = false;

    private long firstReuseTime;

    private int reuseCount;

    private long refreshTime;

    public boolean isTokenExpired()
    {
        return alreadyExpired;
    }

    public void setAlreadyExpired(boolean alreadyExpired)
    {
        this.alreadyExpired = alreadyExpired;
    }

    public AuthTokenInfo()
    {
        alreadyExpired = false;
        // Construction counts as a refresh, so isJustRefreshed is true for the first 20 seconds of
        // a new object.
        refreshTime = System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        return "AuthTokenInfo{" + "accessToken='" + accessToken + '\'' + ", tokenType='" + tokenType + '\''
                + ", refreshToken='" + refreshToken + '\'' + ", expires=" + expires + ", scope='" + scope + '\'' + '}';
    }

    public void refreshTimestamp()
    {
        refreshTime = System.currentTimeMillis();
    }

    /**
     * True within 20 seconds either side of the last refresh stamp; Math.abs also accepts a clock
     * that has moved backwards.
     */
    public boolean isJustRefreshed()
    {
        return Math.abs(System.currentTimeMillis() - refreshTime) <= 20 * 1000;
    }

    /**
     * Below three counted uses it always allows reuse. At three or more, it refuses until two
     * minutes have passed since the first counted use, then resets the count and window start and
     * allows again. Example: three uses starting at t=0 are refused at t=90 s and allowed at t=130
     * s.
     */
    public boolean canReuse()
    {
        if (reuseCount >= 3)
        {// 达到3次后，首次使用超过2分钟才重置使用次数
            if (Math.abs(System.currentTimeMillis() - firstReuseTime) < 2 * 60 * 1000)
            {
                return false;
            }
            else
            {
                firstReuseTime = 0l;
                reuseCount = 0;
            }
        }

        return true;
    }

    /**
     * The window start is stamped only when it is unset (0, its value after a reset), so the two
     * minutes run from the first use of each window.
     */
    public void increaseReuseCount()
    {
        reuseCount++;
        if (firstReuseTime <= 0)
        {
            firstReuseTime = System.currentTimeMillis();
        }
    }

}
