/*
 * Holds client settings, including log path, phone number, debug mode, server domain, the BJCG
 * switch and notification choices. The four notification options default to true until changed. It
 * is Serializable, so a configured instance can be passed or stored as a whole. initAfterLogin
 * reads isBJCG and getServerDomain to decide whether to rewrite server addresses.
 */
package com.sellelor.uc.sdk;

import java.io.Serializable;

/**
 * <strong>Functions：</strong> UC客户端配置类
 */
public class UCConfig implements Serializable {
    private String logPath;
    private String phoneNumber;
    private boolean isDebug;
    private String scheme; // url的schema
    /**
     * A non-empty value is used only when isBJCG is true, and then it replaces cluster_url after
     * login.
     */
    private String serverDomain; // 服务器地址，需要用域名访问服务器时可设置此参数
    /**
     * This is a public field, not a getter and setter pair, and it defaults to false.
     */
    public boolean isBJCG;// 是否为BJCG环境
    private boolean appMsgNotify = true; // 外域消息是否需要做消息通知
    private boolean commonMsgNotify = true; // 常规消息是否需要做消息通知
    private boolean needSound = true; // 通知时是否需要伴随响铃
    private boolean needVibrator = true; // 通知时是否需要伴随震动

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isDebugMode() {
        return isDebug;
    }

    public String getScheme() {
        return scheme;
    }

    private void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public boolean isAppMsgNotify() {
        return appMsgNotify;
    }

    public void setAppMsgNotify(boolean appMsgNotify) {
        this.appMsgNotify = appMsgNotify;
    }

    public boolean isCommonMsgNotify() {
        return commonMsgNotify;
    }

    public void setCommonMsgNotify(boolean commonMsgNotify) {
        this.commonMsgNotify = commonMsgNotify;
    }

    public boolean isNeedSound() {
        return needSound;
    }

    public void setNeedSound(boolean needSound) {
        this.needSound = needSound;
    }

    public boolean isNeedVibrator() {
        return needVibrator;
    }

    public void setNeedVibrator(boolean needVibrator) {
        this.needVibrator = needVibrator;
    }
}
