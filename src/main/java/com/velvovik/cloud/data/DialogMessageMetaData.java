/*
 * Holds the metadata attached to a dialog message. It is filled from one flat JSON object by
 * create and partly carried between Android components as a Parcelable. create parses the text
 * once and copies each key into a field through its setter, so setScope and setUrlTitle also build
 * their parsed lists, and setBbsUrl adds the host prefix, at that point. Missing keys leave empty
 * strings, zeros and false, while absent arrays leave their fields null. Only title, time, scope,
 * state and the two parsed lists go into a Parcel, in one fixed order.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.cloud.YKConfig;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class DialogMessageMetaData implements Parcelable {

    /**
     * Key of an optional array of strings copied into updateFields; it is the only key constant
     * that is private.
     */
    private static final String KEY_UPDATE_FIELDS = "update_fields";
    /**
     * create reads this key twice: as text into state and as an integer into entMemberState, so
     * both fields come from the same JSON value.
     */
    public static final String KEY_STATE = "state";
    public static final String KEY_TITLE = "title";
    public static final String KEY_TIME = "time";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_URLTITLE = "urltitle";
    public static final String KEY_BBS_COVER = "cover";
    public static final String KEY_BBS_MEMO = "memo";
    public static final String KEY_IMG_WIDTH = "img_width";
    public static final String KEY_IMG_HEIGHT = "img_height";
    public static final String KEY_FILE_HASH = "filehash";

    /**
     * KEY_LINK_URL, KEY_BBS_URL and KEY_PAY_URL all name the same url key, so create fills
     * linkUrl, bbsUrl and payUrl from one value, and bbsUrl also gets the host prefix.
     */
    public static final String KEY_LINK_URL = "url";
    public static final String KEY_LINK_TITLE = "fullpath";
    public static final String KEY_BBSTITLE = "bbstitle";
    public static final String KEY_BBS_URL = "url";
    public static final String KEY_PAY_URL = "url";
    public static final String KEY_PRODUCT_NAME = "product_name";
    public static final String KEY_DIALOG_NAME = "dialog_name";
    public static final String KEY_ENABLE_MANAGE_MEMBER = "enable_manage_member";
    public static final String KEY_ENABLE_CREATE_ORG = "enable_create_org";
    public static final String KEY_SENDER_NAME = "sender_name";
    public static final String KEY_PLACE = "place";
    public static final String KEY_CLIENT_IP = "ip";
    public static final String KEY_ENABLE_PUBLISH_NOTICE = "enable_publish_notice";
    public static final String KEY_MEMBER_IDS = "member_ids";
    public static final String KEY_MEMBER_NAMES = "member_names";
    public static final String KEY_ENT_ID = "ent_id";
    public static final String KEY_ENT_NAME = "ent_name";
    public static final String KEY_OPEN_NAME = "op_name";
    public static final String KEY_ORG_NAME = "org_name";
    public static final String KEY_REMAIN_DAYS = "remain_days";
    public static final String KEY_DEVICE = "device";

    /**
     * String forms of the two notice states; they match the text kept in state, not the integer in
     * entMemberState.
     */
    public static final String STATE_NOTICE_WAITING = "1";
    public static final String STATE_NOTICE_SENT = "0";

    private String title;
    private String time;
    /**
     * Raw JSON text of the scope array; scopeArray holds the same ids parsed, and setScope sets
     * both.
     */
    private String scope;
    private String state;
    /**
     * Parsed form of scope; it stays null until a scope parses, and a later scope that fails to
     * parse leaves it as it was.
     */
    private ArrayList<Integer> scopeArray;
    /**
     * Parsed form of urlTitle, which setUrlTitle keeps in step in the same way.
     */
    private ArrayList<String> urlTitleArray;
    private String urlTitle;
    private String dialogName;
    private String orgName;
    private String entName;
    /**
     * Raw text from the device key; deviceName is a separate field that create never fills.
     */
    private String deviceString;

    /**
     * Zero when remain_days is absent, since optInt falls back to 0.
     */
    private int remainDays;
    private String payUrl;
    private String productName;
    private String deviceName;
    private String senderName;
    private String place;
    private String ip;

    private String bbsTitle;
    private String bbsUrl;
    private String bbsCover;
    private String bbsMemo;

    private String linkUrl;
    private String linkTitle;

    /**
     * Width and height come from img_width and img_height, and are 0 when those keys are absent.
     */
    private int imageWith;
    private int imageHeight;

    private String fileHash;

    /**
     * Each flag is true only when its key holds exactly 1; an absent key or any other number gives
     * false.
     */
    private boolean enableManageMember;
    private boolean enableCreateOrg;
    private boolean enablePublishNotice;

    /**
     * Integer reading of the state key; it is 0 when the value is missing or not numeric.
     */
    private int entMemberState;
    private String openName;
    private int entId;
    /**
     * Both arrays stay null unless the JSON has the matching array, and are filled element by
     * element in array order.
     */
    private int[] memberIds;
    private String[] memberNames;

    private ArrayList<String> updateFields;

    public ArrayList<Integer> getScopeArray() {
        return scopeArray;
    }

    public void setScopeArray(ArrayList<Integer> scopeArray) {
        this.scopeArray = scopeArray;
    }


    /**
     * Builds an instance from JSON text. Parse errors are swallowed, not thrown. Each scalar key
     * goes through its setter, so nested arrays in scope and urltitle are parsed as a side effect.
     * Example: an object holding only title a and enable_create_org 1 yields title a and
     * enableCreateOrg true. The other text fields are empty strings, except bbsUrl, which holds
     * just the host prefix.
     */
    public static DialogMessageMetaData create(String jsonString) {
        DialogMessageMetaData data = new DialogMessageMetaData();

        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception ignored) {
        }

        // The empty instance is dropped here, so callers must handle a null result for input that
        // does not parse as an object.
        if (jsonObject == null) {
            data = null;
        } else {
            data.setState(jsonObject.optString(KEY_STATE));
            data.setTitle(jsonObject.optString(KEY_TITLE));
            data.setTime(jsonObject.optString(KEY_TIME));
            data.setScope(jsonObject.optString(KEY_SCOPE));
            data.setUrlTitle(jsonObject.optString(KEY_URLTITLE));
            data.setDialogName(jsonObject.optString(KEY_DIALOG_NAME));
            data.setOrgName(jsonObject.optString(KEY_ORG_NAME));
            data.setEntName(jsonObject.optString(KEY_ENT_NAME));
            data.setDeviceString(jsonObject.optString(KEY_DEVICE));
            data.setSenderName(jsonObject.optString(KEY_SENDER_NAME));
            data.setIp(jsonObject.optString(KEY_CLIENT_IP));
            data.setPlace(jsonObject.optString(KEY_PLACE));
            data.setRemainDays(jsonObject.optInt(KEY_REMAIN_DAYS));
            data.setPayUrl(jsonObject.optString(KEY_PAY_URL));
            data.setProductName(jsonObject.optString(KEY_PRODUCT_NAME));

            // Non-numeric elements become 0 through optInt, so the id array keeps the JSON array's
            // length and order.
            if(jsonObject.optJSONArray(KEY_MEMBER_IDS) != null){
                JSONArray jsonArray = jsonObject.optJSONArray(KEY_MEMBER_IDS);
                int[] ids = new int[jsonArray.length()];
                for(int i = 0 ; i < jsonArray.length() ; i++){
                    ids[i] = jsonArray.optInt(i);
                }
                data.setMemberIds(ids);
            }
            // Names are read with optString into an array of the same length and order as the JSON
            // array, so index i here lines up with index i of memberIds when both arrays are sent
            // in step.
            if(jsonObject.optJSONArray(KEY_MEMBER_NAMES) != null){
                JSONArray jsonArray = jsonObject.optJSONArray(KEY_MEMBER_NAMES);
                String[] names = new String[jsonArray.length()];
                for(int i = 0 ; i < jsonArray.length() ; i++){
                    names[i] = jsonArray.optString(i);
                }
                data.setMemberNames(names);
            }

            data.setEnableManageMember(jsonObject.optInt(KEY_ENABLE_MANAGE_MEMBER) == 1);
            data.setEnableCreateOrg(jsonObject.optInt(KEY_ENABLE_CREATE_ORG) == 1);
            data.setEnablePublishNotice(jsonObject.optInt(KEY_ENABLE_PUBLISH_NOTICE) == 1);

            data.setBbsTitle(jsonObject.optString(KEY_BBSTITLE));
            // This goes through setBbsUrl, so the stored value gains the configured scheme and
            // host in front of the shared url value.
            data.setBbsUrl(jsonObject.optString(KEY_BBS_URL));
            data.setBbsCover(jsonObject.optString(KEY_BBS_COVER));
            data.setBbsMemo(jsonObject.optString(KEY_BBS_MEMO));

            data.setEntMemberState(jsonObject.optInt(KEY_STATE));
            data.setEntId(jsonObject.optInt(KEY_ENT_ID));
            data.setOpenName(jsonObject.optString(KEY_OPEN_NAME));

            data.setLinkUrl(jsonObject.optString(KEY_LINK_URL));
            data.setLinkTitle(jsonObject.optString(KEY_LINK_TITLE));

            data.setImageHeight(jsonObject.optInt(KEY_IMG_HEIGHT));
            data.setImageWith(jsonObject.optInt(KEY_IMG_WIDTH));
            data.setFileHash(jsonObject.optString(KEY_FILE_HASH));

            // Only a real array sets updateFields; a missing key leaves the field null rather than
            // an empty list.
            JSONArray updataFields = jsonObject.optJSONArray(KEY_UPDATE_FIELDS);
            if (updataFields != null) {
                ArrayList<String> fields = new ArrayList<>();
                for (int i = 0; i < updataFields.length(); i++) {
                    fields.add(updataFields.optString(i));
                }
                data.setUpdateFields(fields);
            }
        }

        return data;
    }

    /**
     * Rebuilds an instance from a Parcel, reading in exactly the order writeToParcel writes: four
     * strings, then the two lists. Fields are assigned directly, so the setters' parsing is
     * skipped and scopeArray comes from the parcel rather than from scope. Every field that is not
     * written stays at its default.
     */
    public DialogMessageMetaData(Parcel in) {
        title = in.readString();
        time = in.readString();
        scope = in.readString();
        state = in.readString();

        // readArrayList needs a class loader to rebuild list elements; the lists written here hold
        // Integer and String values.
        scopeArray = in.readArrayList(DialogMessageMetaData.class.getClassLoader());
        urlTitleArray = in.readArrayList(DialogMessageMetaData.class.getClassLoader());
    }

    /**
     * Empty instance used by create; all fields start null, 0 or false.
     */
    public DialogMessageMetaData() {
    }


    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor; changing one without the other shifts
     * every later field. The flag argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(title);
        dest.writeString(time);
        dest.writeString(scope);
        dest.writeString(state);

        dest.writeList(scopeArray);
        dest.writeList(urlTitleArray);
    }

    /**
     * Parcelable requires this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<DialogMessageMetaData> CREATOR = new Creator<DialogMessageMetaData>() {
        @Override
        public DialogMessageMetaData createFromParcel(Parcel source) {
            return new DialogMessageMetaData(source);
        }

        @Override
        public DialogMessageMetaData[] newArray(int size) {
            return new DialogMessageMetaData[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getScope() {
        return scope;
    }

    // The scope is a JSON array of ids; it is also kept parsed in scopeArray
    public void setScope(String scope) {
        // The text is stored before parsing. Example: [3,7] gives scopeArray [3, 7]. A null scope
        // leaves the old scopeArray. Text that is not an array of integers throws JSONException,
        // which is swallowed, so the old list also stays while scope already holds the new text.
        this.scope = scope;

        try {
            ArrayList<Integer> array = new ArrayList<>();

            if (scope != null) {
                JSONArray json = NBSJSONArrayInstrumentation.init(scope);
                for (int i = 0; i < json.length(); i++) {
                    // An element that getInt cannot read as an int throws, so one bad element
                    // discards the whole parsed list.
                    array.add(json.getInt(i));
                }

                setScopeArray(array);
            }

        } catch (JSONException e) {
        }
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }


    public ArrayList<String> getUrlTitleArray() {
        return urlTitleArray;
    }

    public void setUrlTitleArray(ArrayList<String> urlTitleArray) {
        this.urlTitleArray = urlTitleArray;
    }

    public String getUrlTitle() {
        return urlTitle;
    }

    // The url titles are a JSON array of strings; they are also kept parsed in urlTitleArray
    public void setUrlTitle(String urlTitle) {
        // Stored first, then parsed. A null value, or text that is not a JSON array, leaves
        // urlTitleArray unchanged. Example: an array of the strings a and b gives the list a, b.
        this.urlTitle = urlTitle;

        try {
            ArrayList<String> array = new ArrayList<>();

            if (urlTitle != null) {
                JSONArray json = NBSJSONArrayInstrumentation.init(urlTitle);
                for (int i = 0; i < json.length(); i++) {
                    String title = json.getString(i);
                    array.add(title);
                }

                setUrlTitleArray(array);
            }

        } catch (JSONException e) {
        }
    }

    public String getDialogName() {
        return dialogName;
    }

    public void setDialogName(String dialogName) {
        this.dialogName = dialogName;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getEntName() {
        return entName;
    }

    public void setEntName(String entName) {
        this.entName = entName;
    }

    public String getDeviceString() {
        return deviceString;
    }

    public void setDeviceString(String deviceString) {
        this.deviceString = deviceString;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getRemainDays() {
        return remainDays;
    }

    public void setRemainDays(int remainDays) {
        this.remainDays = remainDays;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public boolean isEnableManageMember() {
        return enableManageMember;
    }

    public void setEnableManageMember(boolean enableManageMember) {
        this.enableManageMember = enableManageMember;
    }

    public boolean isEnableCreateOrg() {
        return enableCreateOrg;
    }

    public void setEnableCreateOrg(boolean enableCreateOrg) {
        this.enableCreateOrg = enableCreateOrg;
    }

    public boolean isEnablePublishNotice() {
        return enablePublishNotice;
    }

    public void setEnablePublishNotice(boolean enablePublishNotice) {
        this.enablePublishNotice = enablePublishNotice;
    }

    public String getBbsTitle() {
        return bbsTitle;
    }

    public void setBbsTitle(String bbsTitle) {
        this.bbsTitle = bbsTitle;
    }

    public String getBbsUrl() {
        return bbsUrl;
    }

    // Prefixes the given path with the configured scheme and host
    public void setBbsUrl(String bbsUrl) {
        // Example: a path p becomes SCHEME_PROTOCOL + URL_HOST + p with no separator added, so any
        // leading slash has to come with the path.
        this.bbsUrl = YKConfig.SCHEME_PROTOCOL + YKConfig.URL_HOST + bbsUrl;
    }

    public int getEntMemberState() {
        return entMemberState;
    }

    public void setEntMemberState(int entMemberState) {
        this.entMemberState = entMemberState;
    }

    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public String getOpenName() {
        return openName;
    }

    public void setOpenName(String openName) {
        this.openName = openName;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getBbsMemo() {
        return bbsMemo;
    }

    public void setBbsMemo(String bbsMemo) {
        this.bbsMemo = bbsMemo;
    }

    public String getBbsCover() {
        return bbsCover;
    }

    public void setBbsCover(String bbsCover) {
        this.bbsCover = bbsCover;
    }

    public int[] getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(int[] memberIds) {
        this.memberIds = memberIds;
    }

    public void setMemberNames(String[] memberNames) {
        this.memberNames = memberNames;
    }

    public String[] getMemberNames(){
        return memberNames;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getImageWith() {
        return imageWith;
    }

    public void setImageWith(int imageWith) {
        this.imageWith = imageWith;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    /**
     * Returns the list itself, not a copy, so changes by the caller are seen by this object.
     */
    public ArrayList<String> getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(ArrayList<String> updateFields) {
        this.updateFields = updateFields;
    }
}
