/*
 * Maps numeric error codes returned to the host app to message strings. The lookup table is a
 * SparseArray filled once, when the class loads.
 */
package com.velvovik.yunku.embed.internal;

import android.util.SparseArray;

/**
 * 返回给宿主应用的错误码说明
 */
public class ErrorString {

    private static final SparseArray<String> ERROR_STRINGS = new SparseArray<String>();

    static {
        ERROR_STRINGS.put(40000, "网络请求失败");
        ERROR_STRINGS.put(40003, "参数错误");
        ERROR_STRINGS.put(401, "授权失败");
        ERROR_STRINGS.put(40101, "授权已过期");
        ERROR_STRINGS.put(40102, "授权无效");
        ERROR_STRINGS.put(403, "没有权限");
        ERROR_STRINGS.put(40310, "没有访问权限");
        ERROR_STRINGS.put(40311, "文件已被锁定");
        ERROR_STRINGS.put(40323, "资源已无法访问");
        ERROR_STRINGS.put(404, "资源不存在");
        ERROR_STRINGS.put(40402, "文件不存在");
        ERROR_STRINGS.put(500, "服务器错误");
    }

    public static String getErrorString(int code) {
        // A code with no entry yields a generic text with the code appended, so 12345 returns
        // 未知错误(12345); the result is never null.
        String message = ERROR_STRINGS.get(code);
        return message == null ? "未知错误(" + code + ")" : message;
    }
}
