/*
 * Holds one message entry, built from a JSON object by create and read through getters. It also
 * acts as a letter-avatar source: getAvatarUrl, getName and getMemberId answer from the member
 * fields. create copies only the keys it knows, so stat, filesize, isView and selected keep their
 * defaults until a caller sets them. As a result, stat stays STAT_INVALID after parsing.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;

import org.json.JSONObject;

public class MessageData extends BaseData implements LetterDefaultLoadAble {
    private static final String KEY_RENDER_CONTENT = "render_content";
    private static final String KEY_METADATA = "metadata";
    private static final String KEY_DATELINE = "dateline";
    private static final String KEY_ORG_LOGO = "org_logo";
    private static final String KEY_UNREAD = "unread";
    private static final String KEY_ACT = "act";
    private static final String KEY_OPT = "opts";
    private static final String KEY_FULLPATH = "fullpath";
    private static final String KEY_MOUNT_ID = "mount_id";
    private static final String KEY_FILEHASH = "filehash";
    private static final String KEY_DIR = "dir";
    private static final String KEY_SORT = "sort";
    private static final String KEY_ORGNAME = "org_name";
    private static final String KEY_ID = "id";
    private static final String KEY_STAT = "state";
    private static final String KEY_MEMBER_NAME = "member_name";
    private static final String KEY_MEMBER_PHOTO = "member_photo";
    private static final String KEY_MEMBER_ID = "member_id";
    private static final String KEY_PROPERTY = "property";
    /**
     * These are the values for stat. The field starts at STAT_INVALID (-2) rather than 0, so a
     * message whose state was never assigned does not read as STAT_UNHANDLE.
     */
    public static final int STAT_ACCEPTED = 1;
    public static final int STAT_REJECT = -1;
    public static final int STAT_UNHANDLE = 0;
    public static final int STAT_INVALID = -2;

    private boolean unread;
    private String id;
    private int dir;
    private int mountId;
    private String fullPath;
    private String fileHash;
    private int sort;
    private int stat = STAT_INVALID;
    private String renderContent;
    private String memberName;
    private String memberPhoto;
    private long dateline;
    private String orgUrl;
    private long filesize;
    private String orgName;
    private int memberId;
    private int act;
    private boolean isView;

    private boolean selected;

    @Deprecated
    public DialogMessageMetaData getMetaData() {
        return null;
    }

    public String getFullPath() {
        // For a directory (dir == 1) the path gets one trailing slash when it lacks one: "docs"
        // becomes "docs/", while "docs/" stays as it is. Any other dir value returns the stored
        // path unchanged. fullPath must be non-null when dir is 1, because endsWith is called on
        // it.
        return dir == 1 ? (fullPath + (fullPath.endsWith("/") ? "" : "/")) : fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public String getMemberPhoto() {
        return memberPhoto;
    }

    public void setMemberPhoto(String memberPhoto) {
        this.memberPhoto = memberPhoto;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public void setOrgUrl(String orgUrl) {
        this.orgUrl = orgUrl;
    }

    /**
     * Returns null for a null object. Otherwise each missing key falls back to the org.json opt
     * defaults, which are 0 for numbers and an empty string for text. dateline is the one
     * exception.
     */
    public static MessageData create(JSONObject jsonObject) {
        MessageData data = null;
        if (jsonObject != null) {
            data = new MessageData();
            // A missing or non-numeric dateline becomes -1 rather than 0. optInt reads an int, so
            // the value is limited to the int range before it is widened to long.
            data.setDateline(jsonObject.optInt(KEY_DATELINE, -1));
            data.setRenderContent(jsonObject.optString(KEY_RENDER_CONTENT));
            data.setOrgUrl(jsonObject.optString(KEY_ORG_LOGO));
            data.setMemberPhoto(jsonObject.optString(KEY_MEMBER_PHOTO));
            data.setId(jsonObject.optString(KEY_ID));
            data.setMountId(jsonObject.optInt(KEY_MOUNT_ID));
            data.setFullPath(jsonObject.optString(KEY_FULLPATH));
            data.setFileHash(jsonObject.optString(KEY_FILEHASH));
            data.setDir(jsonObject.optInt(KEY_DIR));
            data.setSort(jsonObject.optInt(KEY_SORT));
            data.setMemberName(jsonObject.optString(KEY_MEMBER_NAME));
            // unread is true only when the value is exactly 1; 0, 2 or a missing key all give
            // false.
            data.setUnread(jsonObject.optInt(KEY_UNREAD) == 1);
            data.setOrgName(jsonObject.optString(KEY_ORGNAME));
            data.setAct(jsonObject.optInt(KEY_ACT));
            data.setMemberId(jsonObject.optInt(KEY_MEMBER_ID));
        }

        return data;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public String getRenderContent() {
        return renderContent;
    }

    public void setRenderContent(String renderContent) {
        this.renderContent = renderContent;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDir() {
        return dir;
    }

    public void setDir(int dir) {
        this.dir = dir;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getStat() {
        return stat;
    }

    public void setStat(int stat) {
        this.stat = stat;
    }

    public boolean isView() {
        return isView;
    }

    public void setView(boolean isView) {
        this.isView = isView;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    @Override
    public int getMemberId() {
        return memberId;
    }

    @Override
    public String getOutId() {
        // No out id is stored for a message, so the letter-avatar contract always receives an
        // empty string here.
        return "";
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    @Override
    public ImageLoadAble.ImageType getAvatarType() {
        // Avatar data comes from the message's member fields and is always typed as a member
        // image.
        return ImageLoadAble.ImageType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getMemberPhoto();
    }

    @Override
    public String getName() {
        return getMemberName();
    }
}
