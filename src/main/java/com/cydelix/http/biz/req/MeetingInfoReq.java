package com.cydelix.http.biz.req;

public class MeetingInfoReq {
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
