/*
 * Holds one conversation: its id, name, type, timestamps, creator, team id, avatar, unread and
 * new-message counts, parsed setting and member list. The static create overloads build instances
 * from a parsed JSON object, from a response Bundle carrying "code" and "response", or by copying
 * some fields of another instance. The Bundle overloads delegate to the JSON one. The object moves
 * between Android components as a Parcelable, writing and reading a set sequence of fields, and
 * supplies its avatar to image loading through ImageLoadAble.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.util.FirstLetterUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONObject;

@NBSInstrumented
public class DialogData extends BaseData implements Parcelable, ImageLoadAble {

    private static final String TAG = "DialogData";

    /**
     * Public id prefixes; no method in this class reads them.
     */
    public static final String ENT_DIALOG_ID_PREFIX = "ent:";
    public static final String REMIND_DIALOG_ID_PREFIX = "remind:";
    public static final String SYS_DIALOG_ID_PREFIX = "sys:";
    public static final String SEND_DIALOG_ID_PREFIX = "send:";
    public static final String LINK_DIALOG_ID_PREFIX = "link:";
    public static final String NOTICE_DIALOG_ID_PREFIX = "notice:";
    public static final String ORG_DIALOG_ID_PREFIX = "org:";

    /**
     * JSON field names; create(JSONObject) reads id, name, type, creator, unread_count, ent_id,
     * dateline and create_dateline.
     */
    public static final String KEY_ID = "id";
    private static final String KEY_MEMBER = "member";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CREATOR = "creator";
    private static final String KEY_UNREAD_COUNT = "unread_count";
    private static final String KEY_ENT_ID = "ent_id";
    private static final String KEY_FILE = "file";
    private static final String KEY_DATELINE = "dateline";
    private static final String KEY_CREATE_DATELINE = "create_dateline";

    /**
     * Conversation type strings, meant to be compared with getType, which never returns null.
     */
    public static final String DIALOG_TYPE_ENT = "ent";
    public static final String DIALOG_TYPE_GLOBAL = "global";
    public static final String DIALOG_TYPE_DISCUSS = "discuss";
    public static final String DIALOG_TYPE_NOTICE = "notice";
    public static final String DIALOG_TYPE_SEND = "send";
    public static final String DIALOG_TYPE_LINK = "link";
    public static final String DIALOG_TYPE_SYS = "sys";
    public static final String DIALOG_TYPE_REMIND = "remind";
    public static final String DIALOG_TYPE_OPEN = "open";

    public static final String DIALOG_TYPE_ENT_CONTACT = "ent_contact";
    public static final String DIALOG_TYPE_ORG_CONTACT = "org_contact";

    /**
     * Count taken from unread_count in create(JSONObject), separate from the locally kept
     * newMessageCount.
     */
    private int unreadCount;
    /**
     * Only assigned when read back from a Parcel, where it travels as one byte: 1 for true, 0 for
     * false.
     */
    private boolean isNoDisturb;

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    @Deprecated
    public static final String DIALOG_TYPE_MULTI = "multi";
    @Deprecated
    public static final String DIALOG_TYPE_ORG = "org";
    @Deprecated
    public static final String DIALOG_TYPE_PRIVATE = "private";

    /**
     * 会话id
     */
    private String id;
    /**
     * 最后聊天时间
     */
    private long dateline;
    /**
     * 最后聊天消息
     */
    private String lastMessage;
    /**
     * 会话状态信息
     */
    private String setting;
    /**
     * 会话名
     */
    private String name;
    /**
     * 会话创建时间
     */
    private long createDateline;
    /**
     * 会话类型
     */
    private String type;

    /**
     * Cached first letter of name, filled lazily by getNameLetter.
     */
    private String nameLetter;
    /**
     * 创建人
     */
    private String creator;
    /**
     * 新消息数量 本地使用
     */
    private int newMessageCount;
    /**
     * 头像
     */
    private String avatar;
    /**
     * 是否置顶
     */
    private int sticky;
    /**
     * 团队ID
     */
    private int entId;
    /**
     * 用于搜索文件
     */
    private DialogMessageFileData searchFileData;
    /**
     * 会话状态信息对象
     */
    private DialogSettingData settingData;
    /**
     * 会话成员
     */
    private ArrayList<DialogMemberData> memberList;

    /**
     * 是否需要创建
     */
    private boolean needCreate;

    /**
     * Only read from and written to the Parcel; there is no setter, so instances built by create
     * keep 0.
     */
    private int mountId;

    public int getSticky() {
        return sticky;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public long getCreateDateline() {
        return createDateline;
    }

    public void setCreateDateline(long createDateline) {
        this.createDateline = createDateline;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getMountId() {
        return mountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces a null type with "" and stores it, so callers can call equals on the result without
     * a null check.
     */
    public String getType() {
        if (type == null) {
            type = "";
        }

        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
    
    public String getSetting() {
        return setting;
    }

    /**
     * Also rebuilds settingData from the raw string; a null setting keeps whatever settingData
     * held before rather than clearing it.
     */
    public void setSetting(String setting) {
        this.setting = setting;

        if (setting != null) {
            DialogSettingData data = new DialogSettingData();
            data.setSetting(setting);
            settingData = data;
        }
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        // Stores at most the first 80 characters: a 100-character message keeps characters 0 to
        // 79, while null and shorter strings are stored as given.
        if (lastMessage != null && lastMessage.length() > 80) {
            this.lastMessage = lastMessage.substring(0, 80);
        } else {
            this.lastMessage = lastMessage;
        }
    }

    /**
     * 获取成员列表
     * 本地使用
     */
    public ArrayList<DialogMemberData> getMemberList() {
        return memberList;
    }

    /**
     * 设置成员列表
     * 本地使用
     */
    public void setMemberList(ArrayList<DialogMemberData> memberList) {
        this.memberList = memberList;
    }

    /**
     * 获取新消息数量
     * 本地使用
     */
    public int getNewMessageCount() {
        return newMessageCount;
    }

    /**
     * 设置新消息数量
     * 本地使用
     */
    public void setNewMessageCount(int newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    /**
     * Lazily replaces null with "" and stores it, so getAvatarUrl never hands null to image
     * loading.
     */
    public String getAvatar() {
        if (avatar == null) {
            avatar = "";
        }

        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Copies only id, name, type, avatar, creator, both timestamps and team id; counts, setting,
     * members and flags start at their defaults. Because it goes through the getters, a null type
     * or avatar in the source comes out as "" in both the copy and the source.
     */
    public static DialogData create(DialogData dialogData) {
        DialogData dialog = new DialogData();
        dialog.setId(dialogData.getId());
        dialog.setName(dialogData.getName());
        dialog.setType(dialogData.getType());
        dialog.setAvatar(dialogData.getAvatar());
        dialog.setCreator(dialogData.getCreator());
        dialog.setCreateDateline(dialogData.getCreateDateline());
        dialog.setDateline(dialogData.getDateline());
        dialog.setEntId(dialogData.getEntId());
        return dialog;
    }

    /**
     * Returns null when the response body cannot be parsed as JSON. On 200 the body is the
     * conversation itself. On any other code, an empty conversation carries the code plus
     * error_code and error_msg from the body.
     */
    public static DialogData create(Bundle b) {
        JSONObject json = null;
        DialogData dialogData = null;
        int code = b.getInt("code");
        String response = b.getString("response");
        try {
            // Parse failures are swallowed; json stays null and that decides the result below.
            json = NBSJSONObjectInstrumentation.init(response);
        } catch (Exception e) {
        }

        if (json == null) {
            dialogData = null;
        } else if (code == 200) {
            dialogData = create(json);
            dialogData.setCode(code);
        } else {
            dialogData = new DialogData();
            dialogData.setCode(code);
            dialogData.setErrorCode(json.optInt("error_code"));
            dialogData.setErrorMsg(json.optString("error_msg"));
        }
        return dialogData;
    }

    /**
     * A null json gives an empty instance rather than null, so this overload never returns null.
     * Missing keys fall back to optString's "" and to 0 from optLong and optInt.
     */
    public static DialogData create(JSONObject json) {
        DialogData data = new DialogData();
        if (json != null) {
            data.setId(json.optString(KEY_ID));
            data.setName(json.optString(KEY_NAME));
            data.setType(json.optString(KEY_TYPE));
            data.setCreator(json.optString(KEY_CREATOR));
            data.setDateline(json.optLong(KEY_DATELINE));
            data.setCreateDateline(json.optLong(KEY_CREATE_DATELINE));

            data.setEntId(json.optInt(KEY_ENT_ID));
            data.setUnreadCount(json.optInt(KEY_UNREAD_COUNT));
        }
        return data;
    }

    /**
     * Never returns null: with an unparseable body the result is an empty conversation. The given
     * dialogId always replaces any id parsed from the body, and the status code is recorded either
     * way, but no error fields are set.
     */
    public static DialogData create(Bundle b, String dialogId) {
        JSONObject jsonObject = null;
        DialogData dialogData;
        int code = b.getInt("code");
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(b.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject != null) {
            dialogData = DialogData.create(jsonObject);
        } else {
            dialogData = new DialogData();
        }
        dialogData.setId(dialogId);
        dialogData.setCode(code);
        return dialogData;
    }

    /**
     * Works like the dialogId overload, except the caller's entId overrides the parsed ent_id
     * instead of the id.
     */
    public static DialogData create(Bundle b, int entId) {
        JSONObject jsonObject = null;
        DialogData dialogData;
        int code = b.getInt("code");
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(b.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject != null) {
            dialogData = DialogData.create(jsonObject);
        } else {
            dialogData = new DialogData();
        }
        dialogData.setEntId(entId);
        dialogData.setCode(code);
        return dialogData;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Creator<DialogData> CREATOR = new Creator<DialogData>() {
        @Override
        public DialogData createFromParcel(Parcel in) {
            return new DialogData(in);
        }

        @Override
        public DialogData[] newArray(int size) {
            return new DialogData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in DialogData(Parcel) exactly; a new
        // field has to go at the same position in both or every later field is read wrongly.
        dest.writeString(this.id);
        dest.writeLong(this.dateline);
        dest.writeString(this.lastMessage);
        dest.writeString(this.setting);
        dest.writeString(this.name);
        dest.writeLong(this.createDateline);
        dest.writeString(this.type);
        dest.writeString(this.creator);
        dest.writeInt(this.newMessageCount);
        // Writes the raw field, which can still be null if getAvatar has not been called yet.
        dest.writeString(this.avatar);
        dest.writeInt(this.sticky);
        dest.writeInt(this.entId);
        // writeList writes each member together with its class name, which is why the reader
        // passes DialogMemberData's class loader to rebuild them.
        dest.writeList(this.memberList);
        dest.writeInt(this.mountId);
        dest.writeByte(this.isNoDisturb ? (byte) 1 : (byte) 0);
    }

    /**
     * Used by the create factories; every field starts at its Java default.
     */
    public DialogData() {
    }

    protected DialogData(Parcel in) {
        this.id = in.readString();
        this.dateline = in.readLong();
        this.lastMessage = in.readString();
        this.setting = in.readString();
        this.name = in.readString();
        this.createDateline = in.readLong();
        this.type = in.readString();
        this.creator = in.readString();
        this.newMessageCount = in.readInt();
        this.avatar = in.readString();
        this.sticky = in.readInt();
        this.entId = in.readInt();
        this.memberList = in.readArrayList(DialogMemberData.class.getClassLoader());
        this.mountId = in.readInt();
        // Any non-zero byte reads back as true.
        this.isNoDisturb = in.readByte() != 0;
    }

    @Override
    public ImageType getAvatarType() {
        return ImageType.DIALOG;
    }

    @Override
    public String getAvatarUrl() {
        return getAvatar();
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public boolean isNeedCreate() {
        return needCreate;
    }

    public void setNeedCreate(boolean needCreate) {
        this.needCreate = needCreate;
    }

    /**
     * Computes the first letter once via FirstLetterUtil and caches it. While name is null or
     * empty, it returns the cached value, which may be null. A later setName does not refresh a
     * letter already cached.
     */
    public String getNameLetter() {
        //英文首字母
        if (TextUtils.isEmpty(nameLetter) && !TextUtils.isEmpty(name)) {
            nameLetter = FirstLetterUtil.getFirstLetter(name);
        }

        return nameLetter;
    }

    public DialogMessageFileData getSearchFileData() {
        return searchFileData;
    }

    public void setSearchFileData(DialogMessageFileData searchFileData) {
        this.searchFileData = searchFileData;
    }

    public DialogSettingData getSettingData() {
        return settingData;
    }

    public void setSettingData(DialogSettingData settingData) {
        this.settingData = settingData;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
