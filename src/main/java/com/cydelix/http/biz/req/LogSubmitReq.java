/*
 * Gathers what a log upload needs. User id, name, email and phone are fixed at construction, while
 * product version, zip file and meeting data are set later through setters. The string fields line
 * up with uploadlog's userId, name, email, phone and productVersion parts, and the zip with its
 * file part.
 */
package com.cydelix.http.biz.req;

import com.cydelix.sdk.MeetingData;

import java.io.File;

/**
 * 上传日志的请求，日志文件压缩为zip后随请求上传
 */
public class LogSubmitReq {
    private String userId;
    private String name;
    private String email;
    private String phone;
    private String productVersion;
    /**
     * Stays null until setZipFile is called.
     */
    private File zipFile;
    /**
     * Stays null until setData is called.
     */
    private MeetingData data;

    public LogSubmitReq(String userId, String name, String email, String phone) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public File getZipFile() {
        return zipFile;
    }

    public void setZipFile(File zipFile) {
        this.zipFile = zipFile;
    }

    public MeetingData getData() {
        return data;
    }

    public void setData(MeetingData data) {
        this.data = data;
    }
}
