/*
 * Describes the logged-in user: the Contacter profile plus session, password, server addresses,
 * feature config and tokens. Contact fields are copied in from a Contacter only when the user IDs
 * match or this object has none yet. Per-user database and preference file names come from an MD5
 * key of the account plus the cluster host. getConfig creates config lazily, and getJID refreshes
 * one shared JID. toString masks the password, session ID and tokens.
 */
package com.sellelor.uc.biz.settings;

import android.text.TextUtils;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PresenceType;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class UserInfo extends Contacter implements Serializable
{
    private static final long serialVersionUID = -3495784754310536221L;
    
    private static final String TAG = UserInfo.class.getSimpleName();
    
    /**
     * Reused by getJID, so every caller gets the same object, refreshed on each call.
     */
    private JID curJID = new JID();
    
    public String password;
    
    public String loginSessionID;
    
    public int accountStatus;

    public String customCode;

	public String userKey;
    
    public int resourceId;
    
    /**
     * Starts at 99; a value of 0 or less makes needModifyInitialPwd return true when changes are
     * allowed.
     */
    public int pwdExpiredDays = 99;
    
    public boolean firstLoginApp = false;
    
    public boolean needInitialPwdModify = false;  //是否需要修改密码
    
    public boolean needConfirmPhoneNumber;
    
    public String countryCode;
    
    public int confIdInMeeting;
    
    public int statusBeforeMeeting;
    
    public long lastLogoutTime;
    
    public String accessNumber;
    
    public boolean isInRoom;
    
    public boolean isLdap; // 是否是LDAP用户
    
    public boolean isAllowChangePwd; // 是否允许修改密码
    
    public String ucasAddress;
    
    public String ucasAddressIP;
    
    public String ucasHttpsAddress;
    
    public String token;
    
    public String channelName;
    
    public String fsAddress; // 文件服务器地址
    
    public String relayAddress;
    
    public String cluster_url;
    
    public String emojiAddress;
    
    public boolean isPublicFs = false;
    
    public String tudouServerUrl;
    
    public CustomURLInfo urlInfo;
    
    public UserConfig config;
    
    public AuthTokenInfo authToken;
    
    public BBSConfig bbsConfig;
    
    public List<MsgAppInfo> msgAppList;
    
    /**
     * Transient, so after deserialization it is null and needCompleteInfo returns false; volatile
     * so updates from another thread become visible.
     */
    public transient volatile List<CustomTag> toCompleteTagList;
    
    public MeetingManager manager;
    
    public String meetingBootUrl;
    
    public String sdkToken;

    
    /**
     * Starts with an empty detail, a default config and the Online presence value as the status
     * before meeting.
     */
    public UserInfo()
    {
        this.detail = new ContacterDetail();
        this.config = new UserConfig();
        this.statusBeforeMeeting = PresenceType.Online.getValue();
    }
    
    /**
     * Copies the contact through updateInfoFromContacter, under the same ID guard.
     */
    public UserInfo(Contacter user)
    {
        this();
        updateInfoFromContacter(user);
    }

    public void updateInfoFromContacter(Contacter user)
    {
        // A null contact is ignored, and fields are copied only when this object has no ID yet
        // (userID <= 0) or the IDs match. With userID 0 any contact is accepted; with userID 42
        // only contact 42 is. detail is assigned by reference, so both objects share one
        // ContacterDetail.
        if (user != null && (userID <= 0 || (userID == user.userID)))
        {
            this.userID = user.userID;
            this.userAccount = user.userAccount;
            this.realName = user.realName;
            this.realNameEn = user.realNameEn;
            this.deptName = user.deptName;
            this.cardVersion = user.cardVersion;
            this.avatarLocalPath = user.avatarLocalPath;
            this.avatarUrl = user.avatarUrl;
            this.isMyContacter = user.isMyContacter;
            this.position = user.position;
            this.addTime = user.addTime;
            this.deptID = user.deptID;
            this.contacterStatus = user.contacterStatus;
            this.personal_sign = user.personal_sign;  //个性签名
            this.description = user.description;
            this.isAdmin = user.isAdmin;
            this.siteID = user.siteID;
            this.detail = user.detail;
        }
    }
    
    public boolean needModifyInitialPwd()
    {
        LogUtil.i(TAG, "needModifyInitialPwd->isAllowChangePwd = %b, firstLoginApp = %b, forceModify = %b, expiredDays = %d", isAllowChangePwd, firstLoginApp, needInitialPwdModify, pwdExpiredDays);
        // For example, with changes allowed and pwdExpiredDays 0 this returns true; with changes
        // disallowed it returns false whatever the other flags say.
        return isAllowChangePwd && (firstLoginApp || needInitialPwdModify || pwdExpiredDays <= 0);
    }

    public boolean needCompleteInfo()
    {
        boolean needComplete = false;
        // A null or empty list both mean nothing to complete.
        if (toCompleteTagList != null && toCompleteTagList.size() > 0)
        {
            needComplete = true;
            LogUtil.i(TAG, "needCompleteInfo->value = true");
        }
        else
        {
            LogUtil.i(TAG, "needCompleteInfo->value = false");
        }
        return needComplete;
    }

    public JID getJID()
    {
        // Writes the current userID, siteID and resourceId into the shared JID each time, so a JID
        // returned earlier changes too.
        this.curJID.userID = this.userID;
        this.curJID.siteID = this.siteID;
        this.curJID.resID = this.resourceId;
        return this.curJID;
    }
    
    public String generateUserKey()
    {
        return generateUserKey(userAccount);
    }
    
    /**
     * Database name is the user key plus "_uc.db"; getUserPrefName adds ".xml" instead.
     */
    public String getUserDBName()
    {
        return getUserDBName(generateUserKey());
    }
    
    public String getUserPrefName()
    {
        return getUserPrefName(generateUserKey());
    }

    
    // 生成用户唯一标识：
    // 1. 拼接 userAccount + nginx 集群域名
    // 2. 对上述字符串取 md5，作为唯一标识
    public static String generateUserKey(String userAccount)
    {
        // Because the cluster host is part of the key, the same account on a different cluster
        // gets a different key and separate files; a null account is concatenated as "null".
        String key = userAccount + Constants.getNginxClusterHost();
        key = UniqueKeyUtil.generateMD5(key);
        return key;
    }
    
    public static String getUserDBName(String userKey)
    {
        return userKey + "_uc.db";
    }
    
    public static String getUserPrefName(String userKey)
    {
        return userKey + ".xml";
    }
    
    @Override
    public boolean isOffline()
    {
        LogUtil.i(TAG, "isAlreadyLogin -> loginSessionID: " + loginSessionID + " status:" + contacterStatus.status);
        // Counts as offline if the parent says so or if there is no login session ID.
        return super.isOffline() || TextUtils.isEmpty(loginSessionID);
    }
    
    /**
     * 云会议帐号（站点开通了云会议）需要使用集成的会议客户端
     */
    public boolean isGNetAccount()
    {
        // Only the value 2 counts here, unlike the nonzero tests in UserConfig; a freshly created
        // UserConfig has 2, so a new UserInfo reports true.
        return config != null && config.cloud_meeting == 2;
    }
    
    public boolean isLogined()
    {
        // Logged in means a non-empty session ID, regardless of presence status.
        return !TextUtils.isEmpty(loginSessionID);
    }
    
    public UserConfig getConfig()
    {
        // Creates config on first use so this getter never returns null; the public field itself
        // can still be null.
        if (config == null)
        {
            config = new UserConfig();
        }
        return config;
    }
    
    public long getMsgAppId(String msgAppName)
    {
        // Returns the first case-insensitive name match, and 0 when the list is null, the name is
        // empty or nothing matches.
        long msgAppId = 0;
        if (msgAppList != null && !StringUtil.isEmpty(msgAppName))
        {
            for (MsgAppInfo app : msgAppList)
            {
                if (msgAppName.equalsIgnoreCase(app.appName))
                {
                    msgAppId = app.appId;
                    break;
                }
            }
        }
        return msgAppId;
    }
    
    public boolean isAuthTokenAvailable()
    {
        // A null or expired token is unavailable.
        return this.authToken != null && !this.authToken.isTokenExpired();
    }

    public String getAuthToken()
    {
        // Returns the access token even when it has expired; isAuthTokenAvailable checks expiry.
        return this.authToken != null ? this.authToken.accessToken : null;
    }
    
    /**
     * A non-static inner class, so each instance holds a reference to its enclosing UserInfo.
     */
    public class MeetingManager implements Serializable
    {
        public String url;
        
        public int role;
    }

    @Override
    public String toString()
    {
        // The password, session ID and token show as "***" when set and as empty when not;
        // authToken shows as "***" or null.
        return "UserInfo{" +
                "curJID=" + curJID +
                ", password='" + (TextUtils.isEmpty(password) ? "" : "***") + '\'' +
                ", loginSessionID='" + (TextUtils.isEmpty(loginSessionID) ? "" : "***") + '\'' +
                ", accountStatus=" + accountStatus +
                ", customCode='" + customCode + '\'' +
                ", userKey='" + userKey + '\'' +
                ", resourceId=" + resourceId +
                ", pwdExpiredDays=" + pwdExpiredDays +
                ", firstLoginApp=" + firstLoginApp +
                ", needInitialPwdModify=" + needInitialPwdModify +
                ", needConfirmPhoneNumber=" + needConfirmPhoneNumber +
                ", countryCode='" + countryCode + '\'' +
                ", confIdInMeeting=" + confIdInMeeting +
                ", statusBeforeMeeting=" + statusBeforeMeeting +
                ", lastLogoutTime=" + lastLogoutTime +
                ", accessNumber='" + accessNumber + '\'' +
                ", isInRoom=" + isInRoom +
                ", isLdap=" + isLdap +
                ", isAllowChangePwd=" + isAllowChangePwd +
                ", ucasAddress='" + ucasAddress + '\'' +
                ", ucasAddressIP='" + ucasAddressIP + '\'' +
                ", ucasHttpsAddress='" + ucasHttpsAddress + '\'' +
                ", token='" + (TextUtils.isEmpty(token) ? "" : "***") + '\'' +
                ", channelName='" + channelName + '\'' +
                ", fsAddress='" + fsAddress + '\'' +
                ", relayAddress='" + relayAddress + '\'' +
                ", urlInfo=" + urlInfo +
                ", authToken=" + (authToken == null ? null : "***") +
                ", config=" + config +
                ", toCompleteTagList=" + toCompleteTagList + 
                ", emojiAddress=" + emojiAddress +
                '}';
    }
    
}
