package com.sellelor.tasksdk.core.entity;

import java.util.Map;

/**
 * 授权登录信息
 */
public class AuthorizeInfo {
    public String token;                // 授权token
    public int consumerType;            // 消费者类型
    public int authType;                // 授权类型
    public String clientInfoJson;       // 客户端信息(JSON)
    public Map<String, String> params;  // 透传到后台的token参数
    public boolean isManualLogin;       // 是否为手动登录

    public AuthorizeInfo(String token, int consumerType, int authType, String clientInfoJson, Map<String, String> params) {
        this.token = token;
        this.consumerType = consumerType;
        this.authType = authType;
        this.clientInfoJson = clientInfoJson;
        this.params = params;
    }

    @Override
    public String toString() {
        return "AuthorizeInfo{" +
                "consumerType=" + consumerType +
                ", authType=" + authType +
                ", clientInfoJson='" + clientInfoJson + '\'' +
                ", params=" + params +
                ", isManualLogin=" + isManualLogin +
                '}';
    }
}
