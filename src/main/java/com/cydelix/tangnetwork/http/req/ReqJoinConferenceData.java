/*
 * Carries the fields of a join-conference request that ReqBase.toJsonString turns into JSON with
 * Gson, so each field name becomes a JSON key. Each constructor fills a different subset of
 * fields. All of them copy the source, UC domain and conference ID from CacheData's static fields
 * at the moment of construction, so those must be set beforehand. Fields a constructor leaves
 * unset keep their defaults: empty strings are sent as "", the ints as 0, and null strings are
 * left out, since Gson omits nulls by default.
 */
package com.cydelix.tangnetwork.http.req;

import com.cydelix.tangnetwork.http.CacheData;

public class ReqJoinConferenceData extends ReqBase {
    /**
     * These fields start as "" so they appear in the JSON even when a constructor leaves them
     * alone. Renaming any field changes its JSON key.
     */
    private String name = "";
    private String countryCode = "";
    private String tempUserId = "";

    private String from = "";//用户来源
    private String ucDomain = "";//uc域
    private String conferenceId = "";

    private String boxId = "";
    /**
     * 应用ID
     */
    private int appId;
    private int clientType;

    /**
     * Unlike the string fields above, userId, language and pcode start as null. Only the first
     * constructor sets language, so the other constructors produce JSON without it.
     */
    private String userId;
    /**
     * 语言
     */
    private String language;
    /**
     * 产品线ID
     */
    private int productId;

    private String nickName = "";
    private String pcode;

    /**
     * Fills fixed values for appId, productId, clientType, name, userId and language; only the
     * nickname, pcode and box id come from the caller. This is the only constructor that sets
     * productId, so the others send 0.
     */
    public ReqJoinConferenceData(String nickName, String pcode, String boxId) {
        setAppId(0);
        setProductId(60001);
        setClientType(14);
        setName("#");
        setNickName(nickName);
        setPcode(pcode);
        setUserId("0");
        setLanguage("zh-cn");
        setTempUserId("");
        setBoxId(boxId);
        // These values are copied now, so later changes to CacheData do not reach an already built
        // request.
        setFrom(CacheData.m_clFrom);
        setUcDomain(CacheData.m_clUCDomain);
        setConferenceId(String.valueOf(CacheData.m_lConferenceID));
    }


    /**
     * userId is written as its decimal string, e.g. 42 becomes "42". countryCode is not set here
     * and stays "".
     */
    public ReqJoinConferenceData(int clientType, String pCode, String telNumber, int userId, String tempUserId, String boxId, String nickName) {
        setAppId(0);
        setClientType(clientType);
        setPcode(pCode);
        setName(telNumber);
        setUserId(Integer.toString(userId));
        setTempUserId(tempUserId);
        setBoxId(boxId);
        setNickName(nickName);
        setFrom(CacheData.m_clFrom);
        setUcDomain(CacheData.m_clUCDomain);
        setConferenceId(String.valueOf(CacheData.m_lConferenceID));
    }


    /**
     * Same as the constructor above, except that countryCode is also set.
     */
    public ReqJoinConferenceData(int clientType, String pCode, String telNumber, String countryCode, int userId, String tempUserId, String boxId, String nickName) {
        setAppId(0);
        setClientType(clientType);
        setPcode(pCode);
        setName(telNumber);
        setCountryCode(countryCode);
        setUserId(Integer.toString(userId));
        setTempUserId(tempUserId);
        setBoxId(boxId);
        setNickName(nickName);
        setFrom(CacheData.m_clFrom);
        setUcDomain(CacheData.m_clUCDomain);
        setConferenceId(String.valueOf(CacheData.m_lConferenceID));
    }


    /**
     * Leaves nickName and countryCode at "".
     */
    public ReqJoinConferenceData(int clientType, String pCode, String telNumber, int userId, String tempUserId, String boxId) {
        setAppId(0);
        setClientType(clientType);
        setPcode(pCode);
        setName(telNumber);
        setUserId(Integer.toString(userId));
        setTempUserId(tempUserId);
        setBoxId(boxId);
        setFrom(CacheData.m_clFrom);
        setUcDomain(CacheData.m_clUCDomain);
        setConferenceId(String.valueOf(CacheData.m_lConferenceID));
    }

    /**
     * Sets no tempUserId, countryCode or nickName, so all three go out as "".
     */
    public ReqJoinConferenceData(int clientType, String pCode, String userName, int userId, String boxId) {
        setAppId(0);
        setClientType(clientType);
        setPcode(pCode);
        setName(userName);
        setUserId(Integer.toString(userId));
        setBoxId(boxId);
        setFrom(CacheData.m_clFrom);
        setUcDomain(CacheData.m_clUCDomain);
        setConferenceId(String.valueOf(CacheData.m_lConferenceID));
    }


    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return this.language;
    }


    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductId() {
        return this.productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getTempUserId() {
        return tempUserId;
    }

    public void setTempUserId(String tempUserId) {
        this.tempUserId = tempUserId;
    }

    public String getPcode() {
        return pcode;
    }

    public void setPcode(String pcode) {
        this.pcode = pcode;
    }


    /**
     * 应用ID
     */
    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }


    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUcDomain() {
        return ucDomain;
    }

    public void setUcDomain(String ucDomain) {
        this.ucDomain = ucDomain;
    }


    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }


    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }


    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        // A null nickname is ignored, so the field keeps its previous value, starting from "", and
        // never becomes null.
        if (nickName != null) {
            this.nickName = nickName;
        }
    }

}
