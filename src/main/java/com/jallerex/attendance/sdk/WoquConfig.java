package com.jallerex.attendance.sdk;

/**
 * 初始化设置参数配置类
 */
public class WoquConfig {
    /**
     * Key
     */
    private String key;
    /**
     * Host
     */
    private String host;
    /**
     * 获取地址
     */
    private String authUrl;

    /**
     * 参数配置
     *
     * @param key     String
     * @param host    String
     * @param authUrl String
     */
    public WoquConfig(String key, String host, String authUrl) {
        this.key = key;
        // Host is joined to authUrl and to relative redirect paths by plain concatenation, so the
        // separating slash must be part of one of the values.
        this.host = host;
        this.authUrl = authUrl;
    }

    /**
     * 返回 Key
     *
     * @return String
     */
    public String getKey() {
        return key;
    }

    /**
     * 返回 Host
     *
     * @return String
     */
    public String getHost() {
        return host;
    }

    /**
     * 返回 url
     *
     * @return String
     */
    public String getAuthUrl() {
        return authUrl;
    }
}
