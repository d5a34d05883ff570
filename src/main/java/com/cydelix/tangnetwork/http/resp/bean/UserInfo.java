/*
 * Holds one user's account, site, customer and setting fields as read from a JSON document, and
 * exposes each field through a plain getter and setter. The static parseJsonString builds an
 * instance with a default Gson, which fills fields by matching JSON keys to the Java field names.
 * It then calls decodeUnicode on that instance before handing it back. Nothing here checks the
 * values, so integer flags arrive exactly as the JSON gives them.
 */
package com.cydelix.tangnetwork.http.resp.bean;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class UserInfo {
    /**
     * Gson fills these private fields directly by reflection, so each JSON key must equal the
     * field name exactly, including case. A key that is absent leaves a String field null and an
     * int field 0.
     */
    private String userId;
    private String email;
    private int userStatus;
    private String pcode1;
    private String pcode2;
    private String billingCode;
    /**
     * Because daysLeft is an int, it reads 0 both when the JSON sends 0 and when it omits the key,
     * so callers cannot tell the two cases apart.
     */
    private int daysLeft;

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public int getDaysLeft() {
        return daysLeft;
    }


    /**
     * Where a field is declared does not matter to Gson; these five ints are read the same way as
     * the fields at the top of the class.
     */
    private int showContacts;
    private int loginPass;
    private int updatePasswdTip;
    private int groupVersion;
    private int contactsVersion;

    public void setLoginPass(int loginPass) {
        this.loginPass = loginPass;
    }

    public int getLoginPass() {
        return loginPass;
    }

    public void setUpdatePasswdTip(int updatePasswdTip) {
        this.updatePasswdTip = updatePasswdTip;
    }

    public int getUpdatePasswdTip() {
        return updatePasswdTip;
    }

    public void setGroupVersion(int groupVersion) {
        this.groupVersion = groupVersion;
    }

    public int getGroupVersion() {
        return groupVersion;
    }

    public void setContactsVersion(int contactsVersion) {
        this.contactsVersion = contactsVersion;
    }

    public int getContactsVersion() {
        return contactsVersion;
    }

    public void setShowContacts(int showContacts) {
        this.showContacts = showContacts;
    }

    public int getShowContacts() {
        return showContacts;
    }

    private String siteId;
    public void setSiteId(String siteId) {
        this.siteId=siteId;
    }
    public String getSiteId() {
        return siteId;
    }

    private String customerCode;
    private String organizationId;
    private String customerName;
    private String conferencePass;
    public void setCustomerCode(String customerCode){
        this.customerCode=customerCode;
    }
    public String getCustomerCode(){
        return customerCode;
    }
    public void setOrganizationId(String organizationId){
        this.organizationId=organizationId;
    }
    public String getOrganizationId(){
        return organizationId;
    }
    public void setCustomerName(String customerName){
        this.customerName=customerName;
    }
    public String getCustomerName(){
        return customerName;
    }

    /**
     * The parameter name differs from the field, which has no effect on parsing: Gson writes
     * conferencePass directly and never calls this setter.
     */
    public void setConferencePass(String pass) {
        this.conferencePass = pass;
    }
    public String getConferencePass() {
        return conferencePass;
    }

    private int pwdType;
    public void setPwdType(int pwdType) {
        this.pwdType = pwdType;
    }
    public int getPwdType() {
        return pwdType;
    }

    private int confscalePC;
    public void setConfscalePC(int confscalePC) {
        this.confscalePC = confscalePC;
    }
    public int getConfscalePC() {
        return confscalePC;
    }

    private int allowHostCall;
    public void setAllowHostCall(int allowHostCall) {
        this.allowHostCall = allowHostCall;
    }
    public int getAllowHostCall() {
        return allowHostCall;
    }

    private int isSyncBook;
    public void setIsSyncBook(int isSyncBook) {
        this.isSyncBook = isSyncBook;
    }
    public int getIsSyncBook() {
        return isSyncBook;
    }

    private int deployment;
    public void setDeployment(int deployment) {
        this.deployment = deployment;
    }
    public int getDeployment() {
        return deployment;
    }

    private int bindMobile;
    public void setBindMobile(int bindMobile) {
        this.bindMobile = bindMobile;
    }
    public int getBindMobile() {
        return bindMobile;
    }

    private int bindMail;
    public void setBindMail(int bindMail) {
        this.bindMail = bindMail;
    }
    public int getBindMail() {
        return bindMail;
    }

    private String siteUrl;
    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }
    public String getSiteUrl() {
        return siteUrl;
    }


    private String userName;
    public void setUserName(String name) {
        this.userName = name;
    }
    public String getUserName() {
        return userName;
    }

    /**
     * The underscore is part of the JSON key Gson looks for, so the document must spell it
     * icon_url, not iconUrl.
     */
    private String icon_url;
    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }
    public String getIcon_url() {
        return icon_url;
    }

    private int productType;
    public void setProductType(int productType) {
        this.productType = productType;
    }
    public int getProductType() {
        return productType;
    }


    private int isApply;
    public void setIsApply(int isApply) {
        this.isApply = isApply;
    }
    public int getIsApply() {
        return isApply;
    }

    private int identity;
    public void setIdentity(int identity) {
        this.identity = identity;
    }
    public int getIdentity() {
        return identity;
    }

    private String mobile;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    private String selfName;

    public void setSelfName(String selfName) {
        this.selfName = selfName;
    }

    public String getSelfName() {
        return selfName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }


    public String getPcode2() {
        return pcode2;
    }

    /**
     * Here the codes are Strings, while UserStatusData holds them as long. A JSON number therefore
     * ends up as text in this class.
     */
    public void setPcode2(String code2) {
        this.pcode2 = code2;
    }

    public String getPcode1() {
        return pcode1;
    }

    public void setPcode1(String code1) {
        this.pcode1 = code1;
    }

    public String getBillingCode() {
        return billingCode;
    }

    public void setBillingCode(String billingCode) {
        this.billingCode = billingCode;
    }

    /**
     * Turns one JSON object into a UserInfo. A fresh Gson with default settings is created on each
     * call, the NBS wrapper performs the fromJson mapping into this class, and the result is cast
     * to UserInfo. For example, {"userId":"u1","daysLeft":5} yields userId "u1" and daysLeft 5,
     * with every other String null and every other int 0.
     */
    public static UserInfo parseJsonString(String jsonString) {
        Gson myGson = new Gson();
        // parsing goes through the NBS agent's Gson instrumentation
        UserInfo data = (UserInfo) NBSGsonInstrumentation.fromJson(myGson, jsonString, UserInfo.class);
        // decodeUnicode is invoked on the parsed object before it is returned, so the parse must
        // produce an instance. Whatever decodeUnicode does is applied to every result of this
        // factory.
        data.decodeUnicode();
        return data;
    }

    public void decodeUnicode() {
    }

}
