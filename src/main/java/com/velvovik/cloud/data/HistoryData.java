/*
 * Holds one entry of a file activity history, built from one JSON object: who acted, which action,
 * when, and on which path. It also serves as an image and letter-avatar source for the member who
 * acted. The interface methods supply that member's photo, id and name.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.cloud.YKConfig;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;
import com.velvovik.library.util.Util;

import org.json.JSONObject;

public class HistoryData implements ImageLoadAble, LetterDefaultLoadAble {

	private static final String KEY_DATELINE = "dateline";
	private static final String KEY_ACT_NAME = "act_name";
	private static final String KEY_MEMBER_PHOTO = "member_photo";
	private static final String KEY_MEMBER_NAME = "member_name";
	private static final String KEY_FULLPATH = "fullpath";
	private static final String KEY_FILEHASH = "filehash";
	private static final String KEY_MOUNT_ID = "mount_id";
	private static final String KEY_FILESIZE = "filesize";
	private static final String KEY_MEMBER_ID = "member_id";
	private static final String KEY_HID = "hid";
	private static final String KEY_VERSION = "version";
    public static final String KEY_HASH = "hash";

	private long dateline;
	private String act;
	private String avatar;
	private String memberName;
	private String filehash;
	private long fileSize;
	private int dir;
	private String filename;
	private String fullPath;
	private int mountId;
	private String hid;
	private int memberId;
	private int version;
    private String uuidHash;

	@Override
	public int getMemberId() {
		return memberId;
	}

	@Override
	public String getOutId() {
		return "";
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFilehash() {
		return filehash;
	}

	public void setFilehash(String filehash) {
		this.filehash = filehash;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	/**
	 * Returns null for a null object; missing keys give 0 or the empty string. Derived values must
	 * come after the values they read: filename needs fullPath, and dir needs filehash, already
	 * set.
	 */
	public static HistoryData create(JSONObject json) {
		HistoryData data = null;
		if (!(json == null)) {
			data = new HistoryData();
			data.setDateline(json.optLong(KEY_DATELINE));
			data.setAvatar(json.optString(KEY_MEMBER_PHOTO));
			data.setAct(json.optString(KEY_ACT_NAME));
			data.setMemberName(json.optString(KEY_MEMBER_NAME));
			data.setFullPath(json.optString(KEY_FULLPATH));
			// The file name is taken from the full path rather than from a separate key.
			data.setFilename(Util.getNameFromPath(data.fullPath));
			data.setFilehash(json.optString(KEY_FILEHASH));
			data.setFileSize(json.optLong(KEY_FILESIZE));

			// dir is 1 when filehash is missing or empty and 0 for any non-empty hash. No JSON key
			// feeds dir directly.
			data.setDir(TextUtils.isEmpty(data.filehash) ? 1 : 0);

			data.setMountId(json.optInt(KEY_MOUNT_ID));
			data.setHid(json.optString(KEY_HID));
			data.setMemberId(json.optInt(KEY_MEMBER_ID));
			data.setVersion(json.optInt(KEY_VERSION));
            // The "hash" key fills uuidHash, which is separate from the value read from
            // "filehash".
            data.setUuidHash(json.optString(KEY_HASH));
		}

		return data;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getDir() {
		return dir;
	}

	public void setDir(int dir) {
		this.dir = dir;
	}

	public int getMountId() {
		return mountId;
	}

	public void setMountId(int mountId) {
		this.mountId = mountId;
	}

	public String getHid() {
		return hid;
	}

	public void setHid(String hid) {
		this.hid = hid;
	}

	/**
	 * Empty means not yet built; getLogUrl fills it on demand.
	 */
	private String logUrl = "";

	/**
	 * Builds the avatar URL on the first call, passing memberId as the only format argument, and
	 * caches it. A later setMemberId therefore does not change it, while setting it back to empty
	 * or null makes the next call rebuild it.
	 */
	public String getLogUrl() {
		if (TextUtils.isEmpty(logUrl)) {
			logUrl = String.format(YKConfig.URL_USER_AVATAR_FORMAT_BY_MEMBERID
					, memberId);
		}
		return logUrl;
	}

	public void setLogUrl(String logUrl) {
		this.logUrl = logUrl;
	}

	@Override
	public ImageType getAvatarType() {
		return ImageType.MEMBER;
	}

	@Override
	public String getAvatarUrl() {
		return getAvatar();
	}

	@Override
	public String getName() {
		return getMemberName();
	}

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }
}
