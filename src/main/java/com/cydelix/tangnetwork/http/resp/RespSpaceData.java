/*
 * Describes one conference entry as delivered in a JSON reply. parseJsonString maps the text onto
 * the fields with Gson and trims the title before returning; the rest of the class is plain
 * getters and setters. Field names equal the JSON keys, so they must not be renamed.
 */
package com.cydelix.tangnetwork.http.resp;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class RespSpaceData {

    /**
     * String fields stay null when their key is missing from the JSON. Times, length and the
     * several URLs are held as raw text and are not parsed or checked here.
     */
    private String billingCode;
    private String conferenceId;
    private String conferenceTitle;
    private String downloadUrl;
    private String endTime;
    /**
     * hasRecord is an int flag while hasReport below is a String, so callers must test the two
     * differently. Absent int keys read as 0.
     */
    private int hasRecord;
    private String hasReport;
    private String id;
    private String instantConf;
    /**
     * These readiness and summary values are ints, and read as 0 when the reply leaves them out.
     */
    private int isMP4Ready;
    private int isRecordConvertReady;
    private int isSummary;
    private String length;
    /**
     * Like the other int fields, noticeCount, playTimestamp and showDot read as 0 when absent,
     * which cannot be told apart from an explicit 0.
     */
    private int noticeCount;
    private String parUrl;
    private int playTimestamp;
    private String realEndTime;
    private String realStartTime;
    private String replayUrl;
    private String reportUrl;
    private int showDot;
    private String startTime;
    private String status;
    private String tempConferenceId;
    private String timeLeftWatch;
    private String userId;

    /**
     * Declares a bare Exception because the trim step can throw at runtime on top of any parse
     * failure. Callers get either a filled object with a trimmed title or an exception, never null
     * from this method.
     */
    public static RespSpaceData parseJsonString(String jsonString) throws Exception {
        RespSpaceData data = null;
        Gson gson = new Gson();
        data = !(gson instanceof Gson) ? gson.fromJson(jsonString, RespSpaceData.class) : NBSGsonInstrumentation.fromJson((Gson) gson, jsonString, RespSpaceData.class);
        // Removes leading and trailing whitespace from the title, so "  Weekly sync " becomes
        // "Weekly sync". If the reply has no conferenceTitle, or the parse yields no object, this
        // line throws NullPointerException.
        data.setConferenceTitle(data.conferenceTitle.trim());
        return data;
    }

    public String getBillingCode() {
        return billingCode;
    }

    public void setBillingCode(String billingCode) {
        this.billingCode = billingCode;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceTitle() {
        return conferenceTitle;
    }

    /**
     * Stores the title as given; only parseJsonString trims, so titles set here keep any
     * surrounding spaces.
     */
    public void setConferenceTitle(String conferenceTitle) {
        this.conferenceTitle = conferenceTitle;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getHasRecord() {
        return hasRecord;
    }

    public void setHasRecord(int hasRecord) {
        this.hasRecord = hasRecord;
    }

    public String getHasReport() {
        return hasReport;
    }

    public void setHasReport(String hasReport) {
        this.hasReport = hasReport;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInstantConf() {
        return instantConf;
    }

    public void setInstantConf(String instantConf) {
        this.instantConf = instantConf;
    }

    public int getIsMP4Ready() {
        return isMP4Ready;
    }

    public void setIsMP4Ready(int isMP4Ready) {
        this.isMP4Ready = isMP4Ready;
    }

    public int getIsRecordConvertReady() {
        return isRecordConvertReady;
    }

    public void setIsRecordConvertReady(int isRecordConvertReady) {
        this.isRecordConvertReady = isRecordConvertReady;
    }

    public int getIsSummary() {
        return isSummary;
    }

    public void setIsSummary(int isSummary) {
        this.isSummary = isSummary;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public String getParUrl() {
        return parUrl;
    }

    public void setParUrl(String parUrl) {
        this.parUrl = parUrl;
    }

    public int getPlayTimestamp() {
        return playTimestamp;
    }

    public void setPlayTimestamp(int playTimestamp) {
        this.playTimestamp = playTimestamp;
    }

    public String getRealEndTime() {
        return realEndTime;
    }

    public void setRealEndTime(String realEndTime) {
        this.realEndTime = realEndTime;
    }

    public String getRealStartTime() {
        return realStartTime;
    }

    public void setRealStartTime(String realStartTime) {
        this.realStartTime = realStartTime;
    }

    public String getReplayUrl() {
        return replayUrl;
    }

    public void setReplayUrl(String replayUrl) {
        this.replayUrl = replayUrl;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public int getShowDot() {
        return showDot;
    }

    public void setShowDot(int showDot) {
        this.showDot = showDot;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStatus() {
        return status;
    }

    /**
     * status is a String in this class, unlike the int status codes of the other reply types, so
     * compare it as text.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getTempConferenceId() {
        return tempConferenceId;
    }

    public void setTempConferenceId(String tempConferenceId) {
        this.tempConferenceId = tempConferenceId;
    }

    public String getTimeLeftWatch() {
        return timeLeftWatch;
    }

    public void setTimeLeftWatch(String timeLeftWatch) {
        this.timeLeftWatch = timeLeftWatch;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
