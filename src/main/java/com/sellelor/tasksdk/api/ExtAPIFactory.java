/*
 * Returns the one shared UCExtAPI instance on every call, as the extension API entry point.
 */
package com.sellelor.tasksdk.api;

/**
 * 拓展SDK的API出口工厂
 */
public class ExtAPIFactory {
    private static final String TAG = ExtAPIFactory.class.getSimpleName();

    /**
     * 获取ExtAPI的实例
     *
     * @return API对象
     */
    public static IExtAPI getExtAPIInstance() {
        return UCExtAPI.instance();
    }
}
