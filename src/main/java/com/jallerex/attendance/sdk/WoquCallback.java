package com.jallerex.attendance.sdk;

import java.util.Map;

/**
 * 自定义回调接口
 */
public interface WoquCallback {
    /**
     * 返回公司 id
     *
     * @return String id
     */
    String companyId();

    /**
     * 返回员工 id
     */
    String employeeId();

    /**
     * 返回Token
     *
     * @return String token
     */
    String token();

    /**
     * 返回 Headers
     *
     * @return Map<String, String>
     */
    Map<String, String> headers();

    /**
     * 返回 Parameters
     *
     * @return Map<String, String>
     */
    Map<String, String> parameters();

    /**
     * 错误回调
     */
    void errorCallback();

}
