package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.YKConfig;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.data.LetterDefaultLoadAble;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FileRemarkData extends BaseData implements Parcelable, LetterDefaultLoadAble {

    private int memberId;
    private String message;
    private long dateline;
    private String name;
    private String logUrl = "";
    private ArrayList<String> highlightArr = new ArrayList<>();

    public FileRemarkData() {

    }

    public FileRemarkData(Parcel source) {
        memberId = source.readInt();
        message = source.readString();
        dateline = source.readLong();
        name = source.readString();
        highlightArr = source.createStringArrayList();
    }

    public ArrayList<String> getHighlightArr() {
        return highlightArr;
    }

    public void setHighlightArr(ArrayList<String> highlightArr) {
        this.highlightArr = highlightArr;
    }

    public static FileRemarkData create(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        FileRemarkData remarkData = new FileRemarkData();
        remarkData.setMemberId(jsonObject.optInt("member_id"));
        remarkData.setMessage(jsonObject.optString("message"));
        remarkData.setDateline(jsonObject.optLong("datelinems"));
        remarkData.setName(jsonObject.optString("member_name"));
        return remarkData;
    }

    public String getMessage() {
        if (TextUtils.isEmpty(message)) return "";
        message = DialogMessageData.createReceiveMessageContent(message);
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        if (!TextUtils.isEmpty(message)) {
            ArrayList<String> list = new ArrayList<>();
            Pattern pattern = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]");
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                list.add(matcher.group(2));
            }
            if (list.size() == 0) {
                pattern = Pattern.compile("(@(\\w|\\s|[\\u4e00-\\u9fa5])+)\\u0008");
                matcher = pattern.matcher(message);
                while (matcher.find()) {
                    list.add(matcher.group(1));
                }
                pattern = Pattern.compile("(@(\\w|\\s|[\\u4e00-\\u9fa5])+):\\u0008");
                matcher = pattern.matcher(message);
                while (matcher.find()) {
                    list.add(matcher.group(1));
                }
            }
            highlightArr = list;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getMemberId() {
        return memberId;
    }

    @Override
    public String getOutId() {
        return null;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberId);
        dest.writeString(message);
        dest.writeLong(dateline);
        dest.writeString(name);
        dest.writeStringList(highlightArr);
    }

    public static final Parcelable.Creator<FileRemarkData> CREATOR = new Parcelable.Creator<FileRemarkData>() {
        @Override
        public FileRemarkData createFromParcel(Parcel source) {

            return new FileRemarkData(source);
        }

        @Override
        public FileRemarkData[] newArray(int size) {
            return new FileRemarkData[size];
        }
    };

    public String getLogUrl() {
        if (TextUtils.isEmpty(logUrl)) logUrl = String.format(YKConfig.URL_USER_AVATAR_FORMAT_BY_MEMBERID, memberId);

        return logUrl;
    }

    @Override
    public ImageLoadAble.ImageType getAvatarType() {
        return ImageLoadAble.ImageType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getLogUrl();
    }
}
