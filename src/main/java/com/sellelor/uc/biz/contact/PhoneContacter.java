/*
 * Holds one phone-book contact for sorting, display and matching: ids, name, pinyin and index
 * label, photo, numbers, company and email. The index label comes from the pinyin, so setPinyin
 * must run before setPhonebook_label; compareTo then orders contacts by that label with "#" last.
 * The photo is stored as PNG bytes and decoded on each read. equals and hashCode both use display
 * name, first number and email.
 */
package com.sellelor.uc.biz.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机联系人
 */
@NBSInstrumented
public class PhoneContacter implements Serializable, Comparable<PhoneContacter> {
    /**
     * Fixed so that instances serialized with this class stay readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 8419423051905505410L;

    public String phone_contacterId;// 联系人id
    private String contactId;// ContactsContract.Contacts的_ID，删除记录按它匹配
    private String displayName;// 联系人显示名称
    private String pinyin;// 姓名拼音
    private String phonebook_label;// 标签
    private String photoId;// contactContract.Contact内部头像表的单条数据id

    /** 头像图片 */
    private byte[] photoBmp = null;

    /**
     * Shared by reference: setMobileList stores the caller's list and getMobileList hands back
     * that same list, so edits on either side change the contact.
     */
    private List<String> mobileList = new ArrayList<String>();// 联系人电话
    private int phoneNum = 0;// 被注册号码个数
    /**
     * Starts as an empty string, not null, until setCompany replaces it.
     */
    private String company = "";
    private String searchNumber;
    private String meetingPhoneNum;
    private String email;

    /**
     * 获取联系人rawId
     */
    public String getPhoneRawId() {
        return phone_contacterId;
    }

    public void setPhoneRawId(String id) {
        phone_contacterId = id;
    }

    public int getPhoneRawIdInt() {
        // Parsing is done by StringUtil.parseStringToInt, so what a null or non-numeric id yields
        // is up to that helper.
        return StringUtil.parseStringToInt(phone_contacterId);
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * 获取联系人名称
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhonebook_label() {
        return phonebook_label;
    }

    public void setPhonebook_label(String phonebook_label) {
        // The label is built from the pinyin, not from the argument. Pinyin "zhangsan" gives "Z",
        // while "3abc", an empty pinyin or a null pinyin gives "#".
        if (!TextUtils.isEmpty(pinyin)) {
            char labelChar = (pinyin.substring(0, 1)).charAt(0);
            if (Character.isLetter(labelChar)) {
                this.phonebook_label = pinyin.substring(0, 1).toUpperCase();
            } else {
                this.phonebook_label = "#";
            }
        } else {
            this.phonebook_label = "#";
        }
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    /**
     * 头像图片
     */
    public Bitmap getPhotoBmp() {
        // Null or empty bytes give null with no decoding. Otherwise each call decodes a new
        // Bitmap, so callers that use the photo often should keep the result.
        if (photoBmp == null || photoBmp.length <= 0) {
            return null;
        }
        return NBSBitmapFactoryInstrumentation.decodeByteArray(photoBmp, 0, photoBmp.length);
    }

    /**
     * 设置 头像图片
     */
    public void setPhotoBmp(Bitmap photoBmp) {
        // A null bitmap leaves any earlier photo bytes in place; it does not clear them.
        if (photoBmp != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 0 has no effect. Bytes serialize with the
            // class, which a Bitmap would not.
            photoBmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
            this.photoBmp = baos.toByteArray();
        }
    }

    /**
     * 获取联系人号码
     */
    public List<String> getMobileList() {
        return mobileList;
    }

    public void setMobileList(List<String> phoneNum) {
        this.mobileList = phoneNum;
    }

    public int getHasPhoneNum() {
        return phoneNum;
    }

    public void setHasPhoneNum(int phoneNum) {
        this.phoneNum = phoneNum;
    }

    /**
     * 公司名称
     */
    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * 姓名拼音
     */
    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSearchNumber() {
        return searchNumber;
    }

    public void setSearchNumber(String searchNumber) {
        this.searchNumber = searchNumber;
    }

    public String getMeetingPhoneNum() {
        return meetingPhoneNum;
    }

    public void setMeetingPhoneNum(String meetingPhoneNum) {
        this.meetingPhoneNum = meetingPhoneNum;
    }

    /**
     * 邮箱
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * 获取第一个条号码
     *
     */
    public String getFirstNumber() {
        String firstNumber = null;
        // Uses the first mobile number, and the meeting number only when the list is null or
        // empty. Returns null when both are missing.
        if (!VerifyUtil.isNullOrEmpty(mobileList)) {
            firstNumber = mobileList.get(0);
        } else if (!TextUtils.isEmpty(meetingPhoneNum)) {
            firstNumber = meetingPhoneNum;
        }
        return firstNumber;
    }

    /**
     * 获取所有号码以逗号为分割的字符串
     *
     */
    public String getAllMobileNumberStr() {
        String phoneStr = "";
        // A null or empty list yields an empty string, never null.
        if (!VerifyUtil.isNullOrEmpty(mobileList)) {
            phoneStr = StringUtil.parseListToStr(mobileList, ",");
        }
        return phoneStr;
    }

    /**
     * 重写compareTo
     */
    @Override
    public int compareTo(PhoneContacter another) {
        // An empty label on this side sorts after everything, and an empty label on the other side
        // puts this one first. "#" sorts after any letter, and letters compare ignoring case. "A"
        // vs "#" gives -1, "#" vs "B" gives 1, "c" vs "A" is positive, and a null argument gives
        // -1.
        if (another != null) {
            if (TextUtils.isEmpty(phonebook_label)) {
                return 1;
            }
            if (!TextUtils.isEmpty(another.phonebook_label)) {
                if (phonebook_label.equals(another.phonebook_label)) {
                    return 0;
                } else {
                    if (phonebook_label.equals("#")) {
                        return 1;
                    }
                    if (another.phonebook_label.equals("#")) {
                        return -1;
                    }
                    return (phonebook_label.compareToIgnoreCase(another.phonebook_label));
                }
            } else {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PhoneContacter) {
            PhoneContacter pb = (PhoneContacter) obj;
            // Names must match, with both null counting as a match. First numbers and emails must
            // also match, with both empty counting as a match. Ids, pinyin and company are not
            // compared.
            String meet = this.getFirstNumber();
            return (((this.displayName != null && this.displayName.equals(pb.displayName)) || (this.displayName == null && pb.displayName == null)) && ((meet != null && meet.equals(pb.getFirstNumber())) || (TextUtils.isEmpty(meet) && TextUtils.isEmpty(pb.getFirstNumber())))
                    && ((this.email != null && this.email.equals(pb.email)) || (TextUtils.isEmpty(this.email) && TextUtils.isEmpty(pb.email))));

        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // When a name exists it replaces the start value instead of mixing with it: name "a" (hash
        // 97) gives 128, and then the hashes of the first number and the email are added. Without
        // a name the value stays at 31.
        int result = 1;
        result = 31 * result;
        if (this.displayName != null) {
            result = (displayName.hashCode() + 31);
        }
        String mobile = this.getFirstNumber();
        if (mobile != null) {
            result += mobile.hashCode();
        }
        if (this.email != null) {
            result += email.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        // Leaves out contactId, photoId, the photo, the mobile list, the meeting number and the
        // email.
        return "PhoneContacter{" + "phone_contacterId='" + phone_contacterId + '\'' + ", displayName='" + displayName + '\'' + ", pinyin='" + pinyin + '\'' + ", phonebook_label='" + phonebook_label + '\'' + ", phoneNum=" + phoneNum + ", company='" + company + '\''
                + ", searchNumber='" + searchNumber + '\'' + '}';
    }
}
