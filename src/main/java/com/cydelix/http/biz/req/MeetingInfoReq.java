/*
 * Body for getMeetingInfo. The conference and user ids come from the constructor, and language
 * stays null until setLanguage is called.
 */
package com.cydelix.http.biz.req;

public class MeetingInfoReq {
    private String conferenceId;
    private String userId;
    private String language;

    public MeetingInfoReq(String conferenceId, String userId) {
        this.conferenceId = conferenceId;
        this.userId = userId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
