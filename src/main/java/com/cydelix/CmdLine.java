/*
 * Holds one conference's join settings in plain fields. The request constructor copies three of
 * them; the others keep their defaults or are changed through setters. The string fields start
 * empty rather than null, so isMyConf gives a defined answer before anything is set.
 */
package com.cydelix;

import android.text.TextUtils;

import com.cydelix.sdk.ConferenceReq;

/**
 * 当前会议的入会参数，入会时由TangInterface记录
 */
public class CmdLine {
    private String cid = "";
    private String confId = "";
    private String huid = "";
    private String userId = "";
    private boolean hidePCode;
    private boolean max;
    /**
     * This is the only flag that starts true, and it has no setter, so it stays true.
     */
    private boolean avatarStyle = true;
    private boolean showTrailApply;
    private boolean showInvite;

    public CmdLine() {
    }

    public CmdLine(ConferenceReq req) {
        // Null IDs in the request become empty strings, so these fields stay non-null.
        cid = req.getConferenceId() != null ? req.getConferenceId() : "";
        userId = req.getUserId() != null ? req.getUserId() : "";
        showInvite = req.isShowInvite();
    }

    public String getCid() {
        return cid;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getHuid() {
        return huid;
    }

    public void setHuid(String huid) {
        this.huid = huid;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 主持人是自己时为自己的会议
     */
    public boolean isMyConf() {
        // This needs a non-empty host ID equal to the user ID, so a missing huid never counts as
        // the user's own conference, even when userId is also empty.
        return !TextUtils.isEmpty(huid) && huid.equals(userId);
    }

    public boolean isHidePCode() {
        return hidePCode;
    }

    public void setHidePCode(boolean hidePCode) {
        this.hidePCode = hidePCode;
    }

    public boolean isMax() {
        return max;
    }

    public void setMax(boolean max) {
        this.max = max;
    }

    public boolean isAvatarStyle() {
        return avatarStyle;
    }

    public boolean isShowTrailApply() {
        return showTrailApply;
    }

    public void setShowTrailApply(boolean showTrailApply) {
        this.showTrailApply = showTrailApply;
    }

    public boolean isShowInvite() {
        return showInvite;
    }
}
