/*
 * Parses one server entry from JSON into a host name, a port and an https port; create returns
 * null for a null object.
 */
package com.velvovik.cloud.data;

import org.json.JSONObject;

/**
 * 服务器站点：host、端口及 https 端口
 */
public class ServerData {

    private String host;
    private int port;
    private int https;

    public static ServerData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        ServerData data = new ServerData();
        data.host = json.optString("hostname");
        // A missing "port" falls back to 80. A missing "https" reads as 0, which isHttpSupport
        // treats as no https.
        data.port = json.optInt("port", 80);
        data.https = json.optInt("https");
        return data;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getHttps() {
        return https;
    }

    /**
     * 服务器提供 https 端口
     */
    public boolean isHttpSupport() {
        return https > 0;
    }
}
