/*
 * Represents one conference participant, which can be a registered user, an external email address
 * or a device phone contact; partType 1, 2 or 3 picks which identity field counts. The static
 * factories build a participant from each source and set partType. getKey, equals and hashCode all
 * read the identity field that partType selects, so set partType before a part goes into keyed
 * collections. getSortValue feeds compareTo, which orders lists with the logged-in user first,
 * then by role and then by join state.
 */
package com.sellelor.uc.biz.conf;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ConferencePart implements Serializable, Comparable<ConferencePart> {
    private static final long serialVersionUID = -396795572150438297L;
    public static final String TAG = ConferencePart.class.getSimpleName();
    public int userID;  // 端到端类型
    public String email; // 外部邮箱类型
    public PhoneContacter phoneContacter; // 外部手机类型
    public boolean joinState; // 与会方加入状态
    public int phoneId; // 0--user, 非零 ---外部手机联系人表数据ID
    public byte partType; // 端到端/外部邮箱/外部手机
    public byte role; // 0-创建者 1-参与者 2-主持人 3-与会人
    public int inviteState; // 0--未邀请过，1--邀请过 2-- 加过到contact中
    public String realName;
    public String phoneNumber;
    public String avatarUrl;
    public String workphone;
    public String position;
    public String deptName;

    @Override
    public String toString() {
        String description;
        // Picks the label by partType: the email for 2 and the user id for 1. For 3 it uses the
        // phone contact's display name, or the user id when no phone contact is attached. Any
        // unknown type also falls back to the user id.
        switch (this.partType) {
            case 2:
                description = String.valueOf(email);
                break;
            case 1:
                description = String.valueOf(userID);
                break;
            case 3:
                if (phoneContacter != null) {
                    description = String.valueOf(phoneContacter.getDisplayName());
                } else {
                    description = String.valueOf(userID);
                }
                break;
            default:
                description = String.valueOf(userID);
                break;
        }
        return description;
    }

    /**
     * 将一联系人转换为会议用的参与者类型
     * 
     * @param contacter
     */
    public static final ConferencePart fromContacter(Contacter contacter) {
        ConferencePart part = new ConferencePart();
        part.userID = contacter.userID;

        //取出详细信息，包含手机、email
        LogUtil.i(TAG, "fromContacter ===>" + contacter.userID + ":" + contacter.realName);
        // When the contact has no detail attached, the detail is loaded from the contacter DAO by
        // userID.
        if (contacter.detail == null) {
            ReturnMessage msg = AppFactory.getContacterDAO().queryContacterDetail(contacter.userID);
            // On success, only a non-empty mobile, work phone or email is copied, so a missing one
            // stays null; on failure all three become empty strings.
            if (msg.isSuccessFul()) {
                ContacterDetail detail = (ContacterDetail) msg.body;
                if (!TextUtils.isEmpty(detail.mobile)) {
                    part.phoneNumber = detail.mobile;
                }
                if (!TextUtils.isEmpty(detail.workPhone)) {
                    part.workphone = detail.workPhone;
                }
                if (!TextUtils.isEmpty(detail.email)) {
                    part.email = detail.email;
                }
                LogUtil.i(TAG, "fromContacter ==null " + " contacter.detail=>" + part.phoneNumber + ":" + part.workphone);

            }
            else {
                part.email = "";
                part.phoneNumber = "";
                part.workphone = "";
            }
        } else {
            // With a detail already attached, each null field is turned into an empty string
            // instead.
            part.email = contacter.detail.email == null ? "" : contacter.detail.email;
            part.phoneNumber = contacter.detail.mobile == null ? "" : contacter.detail.mobile;
            part.workphone = contacter.detail.workPhone == null ? "" : contacter.detail.workPhone;
            LogUtil.i(TAG, "fromContacter ===>" + part.phoneNumber + ":" + part.workphone);
        }
        part.avatarUrl = contacter.avatarUrl == null ? "" : contacter.avatarUrl;
        part.realName = contacter.realName == null ? "" : contacter.realName;
        // partType 1 marks a registered user, so getKey and equals identify this part by userID.
        part.partType = 1;
        return part;
    }

    /**
     * 将一外部邮箱联系人转换为会议用的参与者类型
     * 
     * @param contact
     */
    public static final ConferencePart fromEmail(ExternalContact contact) {
        ConferencePart part = new ConferencePart();
        // The type comes from the external contact and is not forced to 2, so the email-based
        // handling in getKey, equals and hashCode applies only when that type is 2.
        part.partType = contact.getType();
        part.email = contact.getContent();

        return part;
    }

    /**
     * 将一设备通讯录手机联系人转换为会议用的参与者类型
     * 
     * @param displayName
     * @param extraInfo
     */
    public static final ConferencePart fromTelephoneTag(String displayName, String extraInfo) {
        ConferencePart part = new ConferencePart();
        part.partType = 3;
        try {
            // optString returns an empty string for an absent key, so {"tel":"123"} gives meeting
            // phone 123 and an empty email. If parsing throws, phoneContacter is never created and
            // the part stays type 3 with a null phoneContacter. toString then falls back to
            // userID, and equals rejects the part against any other part.
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(extraInfo);
            part.phoneContacter = new PhoneContacter();
            part.phoneContacter.setDisplayName(displayName);
            part.phoneContacter.setMeetingPhoneNum(jsonObject.optString("tel"));
            part.phoneContacter.setEmail(jsonObject.optString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return part;
    }

    /**
     * 创建一个简单的会议参与者信息，只包含userID
     * 
     * @param userID
     */
    public static final ConferencePart fromSimpleInfo(int userID) {
        ConferencePart part = new ConferencePart();
        part.partType = 1;
        part.userID = userID;
        return part;
    }

    /**
     * 获取参与者排序索引值，通过排序该值对参与者列表进行排序
     */
    public long getSortValue() {
        long result;
        // Lower values sort first: 1 for the logged-in user, 2 for role 2, 3 for role 3, then 4 if
        // joined and 5 if not. For example, a joined role-1 part gets 4 and sorts after a
        // not-joined role-2 part, which gets 2.
        if (userID == MyApplication.getInstance().getAppUserId()) {
            result = 1;
        } else if (2 == role) {
            result = 2;
        } else if (3 == role) {
            result = 3;
        } else if (joinState) {
            result = 4;
        } else if (!joinState) {
            result = 5;
        } else {
            result = Long.MAX_VALUE;
        }

        return result;
    }

    /**
     * 获取participant的key
     * 
     * @return Mix type(int) and value(struct acording type)
     */
    public String getKey() {
        StringBuilder key = new StringBuilder();
        key.append(partType);
        key.append("_");

        if (1 == partType) {
            key.append(userID);
        } else if (2 == partType) {
            key.append(email);
        } else if (3 == partType) {
            // For a phone contact, a non-zero phoneId wins; otherwise the raw id of the attached
            // phone contact is used. With neither, the key is just 3_.
            if (phoneId == 0) {
                if(phoneContacter != null) {
                    key.append(phoneContacter.getPhoneRawId());
                }
            } else {
                key.append(phoneId);
            }
        }

        return key.toString();
    }

    @Override
    public int compareTo(ConferencePart another) {
        int result;

        // Ordering rests only on getSortValue, so two different participants with the same sort
        // value compare as 0.
        long left = this.getSortValue();
        long right = another.getSortValue();
        if (left < right) {
            result = -1;
        } else if (left == right) {
            result = 0;
        } else {
            result = 1;
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ConferencePart other = (ConferencePart) o;
        if (partType != other.partType)
            return false;

        // Only types 1, 2 and 3 compare an identity field; parts of any other type are equal
        // whenever their types match.
        switch (partType) {
            case 1:
                if (userID != other.userID)
                    return false;
                break;
            case 2:
                if (email == null) {
                    if (other.email != null)
                        return false;
                } else if (!email.equals(other.email))
                    return false;
                break;
            case 3:
                // Two type-3 parts are equal only if both carry a phone contact and those contacts
                // are equal. A missing contact on either side makes them unequal.
                if (phoneContacter != null && other.phoneContacter != null) {
                    if(!phoneContacter.equals(other.phoneContacter)) {
                        return false;
                    }
                } else {
                    return false ;
                }
                break;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Type-3 parts hash by type only, since their equality rests on the phone contact.
        int result = partType;
        switch (partType) {
            case 1:
                // Example: a type-1 part with userID 5 hashes to 31 * 1 + 5 = 36.
                result = 31 * result + userID;
                break;
            case 2:
                result = 31 * result + (email == null ? 0 : email.hashCode());
                break;
        }
        return result;
    }
}
