/*
 * Carries appId and currentVersion, the same names as getUpdateVersionInfo's query parameters. No
 * setter or constructor here assigns them.
 */
package com.cydelix.http.biz.req;

public class GetUpdateVersionRequest {
    private String appId;
    private String currentVersion;

    public String getAppId() {
        return appId;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
}
