package com.sellelor.uc.base.channel;

/**
 * HTTP请求方法
 */
public enum HttpMethod {
    GET(0, "GET"),
    POST(1, "POST"),
    PUT(2, "PUT"),
    DELETE(3, "DELETE");

    private final int value;
    private final String method;

    HttpMethod(int value, String method) {
        this.value = value;
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public static HttpMethod valueOf(int value) {
        for (HttpMethod m : values()) {
            if (m.value == value) {
                return m;
            }
        }
        return POST;
    }
}
