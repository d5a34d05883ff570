/*
 * Four server environments with fixed int codes. valueOf(int) maps a code back to its constant,
 * e.g. 2 to ENV_BETA, and returns null for any other code, such as 5.
 */
package com.sellelor.tasksdk.common.config;

/**
 * Title: 服务器环境
 * <p>
 */
public enum ServerEnv {
    ENV_ONLINE(0),
    ENV_TEST(1),
    ENV_BETA(2),
    ENV_DEV(3);

    private int value;

    ServerEnv(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ServerEnv valueOf(int env) {
        return env == ENV_ONLINE.getValue() ? ENV_ONLINE
                : env == ENV_DEV.getValue() ? ENV_DEV
                : env == ENV_TEST.getValue() ? ENV_TEST
                : env == ENV_BETA.getValue() ? ENV_BETA
                : null;
    }
}
