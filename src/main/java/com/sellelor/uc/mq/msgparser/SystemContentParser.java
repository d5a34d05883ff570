/*
 * Maps system notices between Message and UcMessageBody. parseContent dispatches on protocoltype,
 * and for several types also on protocolid. It copies the matching body field into msg.content,
 * puts its Thrift id in msg.contentFieldId, and decides per case whether the notice may be stored.
 * packContent rebuilds a body from msg.content for the same type and id pairs and returns null
 * only for an unknown protocoltype. The parser holds no state.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ClientGuideMessageId;
import com.sellelor.uc.thrift.ClientUpdateContent;
import com.sellelor.uc.thrift.ClientUpdateProtoMessageId;
import com.sellelor.uc.thrift.CompleteInfoContent;
import com.sellelor.uc.thrift.CompleteInfoMessageId;
import com.sellelor.uc.thrift.GroupRemindContent;
import com.sellelor.uc.thrift.MobileClientGuide;
import com.sellelor.uc.thrift.PasswordModifyContent;
import com.sellelor.uc.thrift.PwdComplexUpdateContent;
import com.sellelor.uc.thrift.PwdExpireContent;
import com.sellelor.uc.thrift.PwdRuleUpdateMessageId;
import com.sellelor.uc.thrift.SystemMessageId;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.sellelor.uc.thrift.SystemWelcomeContent;
import com.sellelor.uc.thrift.TagDelContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class SystemContentParser implements IContentParser {
    private static final String TAG = SystemContentParser.class.getSimpleName();

    /**
     * Holder idiom: the instance is built once, on the first getInstance call.
     */
    private static class InstanceHolder {
        public static final SystemContentParser instance = new SystemContentParser();
    }

    private SystemContentParser() {
    }

    public static SystemContentParser getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
        // Welcome notices set content but leave canSave as the caller set it.
        if (msg.protocoltype == SystemProtoMessageType.SystemWelcome.getValue()) {
            msg.content = body.welcome;
            msg.contentFieldId = UcMessageBody._Fields.WELCOME.getThriftFieldId();
        } else if (msg.protocoltype == SystemProtoMessageType.ClientUpdate.getValue()) {
            msg.content = body.clientUpdate;
            msg.contentFieldId = UcMessageBody._Fields.CLIENT_UPDATE.getThriftFieldId();

            // only Android client update notices are stored
            if (msg.protocolid == ClientUpdateProtoMessageId.AndroidType.getValue()) {
                msg.canSave = true;
            } else {
                msg.canSave = false;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.CompleteInfoType.getValue()) {
            // Tag add and tag update share the completeInfo field, while tag delete uses its own
            // tagDel struct; an unlisted id here changes nothing on msg.
            if (msg.protocolid == CompleteInfoMessageId.tagAdd.getValue()
                    || msg.protocolid == CompleteInfoMessageId.tagUpdate.getValue()) {
                msg.content = body.completeInfo;
                msg.contentFieldId = UcMessageBody._Fields.COMPLETE_INFO.getThriftFieldId();
                msg.canSave = false;
            } else if (msg.protocolid == CompleteInfoMessageId.tagDel.getValue()) {
                msg.content = body.tagDel;
                msg.contentFieldId = UcMessageBody._Fields.TAG_DEL.getThriftFieldId();
                msg.canSave = false;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.clientInstallGuide.getValue()) {
            // Only the PC guide is stored; the mobile guide and any unknown guide id are marked
            // not saveable, and the unknown id also keeps its previous content.
            if (msg.protocolid == ClientGuideMessageId.MobileClientGuide.getValue()) {
                msg.content = body.mobileGuide;
                msg.contentFieldId = UcMessageBody._Fields.MOBILE_GUIDE.getThriftFieldId();
                msg.canSave = false;
            } else if (msg.protocolid == ClientGuideMessageId.PCClientGuide.getValue()) {
                msg.content = body.pcGuide;
                msg.contentFieldId = UcMessageBody._Fields.PC_GUIDE.getThriftFieldId();
                msg.canSave = true;
            } else {
                msg.canSave = false;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.PasswordModify.getValue()) {
            msg.content = body.pwdModify;
            msg.contentFieldId = UcMessageBody._Fields.PWD_MODIFY.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocoltype == SystemProtoMessageType.PwdRuleUpdate.getValue()) {
            // Password expiry notices are stored and complexity changes are not; an unlisted id
            // leaves the message, including canSave, unchanged.
            if (msg.protocolid == PwdRuleUpdateMessageId.ComplexType.getValue()) {
                msg.content = body.pwdComplexUpdate;
                msg.contentFieldId = UcMessageBody._Fields.PWD_COMPLEX_UPDATE.getThriftFieldId();
                msg.canSave = false;
            } else if (msg.protocolid == PwdRuleUpdateMessageId.OutOfDateType.getValue()) {
                msg.content = body.pwdExpire;
                msg.contentFieldId = UcMessageBody._Fields.PWD_EXPIRE.getThriftFieldId();
                msg.canSave = true;
            }
        } else if (msg.protocoltype == SystemProtoMessageType.SensitiveWordDelete.getValue()) {
            // No payload is kept for a sensitive-word delete, and contentFieldId is not reset, so
            // it holds whatever value msg had before.
            msg.content = null;
            msg.canSave = false;
        } else if (msg.protocoltype == SystemProtoMessageType.GroupRemind.getValue()) {
            msg.content = body.remind;
            msg.contentFieldId = UcMessageBody._Fields.REMIND.getThriftFieldId();
            msg.canSave = true;
        } else {
            // Unknown system types are marked not saveable without a log entry, whereas
            // packContent logs them.
            msg.canSave = false;
        }
    }

    /**
     * Each setter casts msg.content, so content of the wrong class throws ClassCastException. A
     * branch that matches a type but not an id leaves the new body empty rather than null; for
     * example, a welcome message with any id other than DefaultId comes back as a body with no
     * field set.
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        UcMessageBody body = new UcMessageBody();
        if (msg.protocoltype == SystemProtoMessageType.SystemWelcome.getValue()) {
            if (msg.protocolid == SystemMessageId.DefaultId.getValue()) {
                body.setWelcome((SystemWelcomeContent) msg.content);
            }
        } else if (msg.protocoltype == SystemProtoMessageType.ClientUpdate.getValue()) {
            // Client updates are packed for every protocolid, though parseContent marks only the
            // Android one saveable.
            body.setClientUpdate((ClientUpdateContent) msg.content);
        } else if (msg.protocoltype == SystemProtoMessageType.CompleteInfoType.getValue()) {
            // Tag add and tag update both pack into completeInfo, mirroring how parseContent reads
            // them.
            if (msg.protocolid == CompleteInfoMessageId.tagAdd.getValue()) {
                body.setCompleteInfo((CompleteInfoContent) msg.content);
            } else if (msg.protocolid == CompleteInfoMessageId.tagUpdate.getValue()) {
                body.setCompleteInfo((CompleteInfoContent) msg.content);
            } else if (msg.protocolid == CompleteInfoMessageId.tagDel.getValue()) {
                body.setTagDel((TagDelContent) msg.content);
            }
        } else if (msg.protocoltype == SystemProtoMessageType.clientInstallGuide.getValue()) {
            // The PC guide id is packed as pcGuide; every other clientInstallGuide id is packed as
            // mobileGuide, so content must be a MobileClientGuide or the cast throws.
            if (msg.protocolid == ClientGuideMessageId.PCClientGuide.getValue()) {
                body.setFieldValue(UcMessageBody._Fields.PC_GUIDE, msg.content);
            } else {
                body.mobileGuide = (MobileClientGuide) msg.content;
                body.setMobileGuideIsSet(true);
            }
        } else if (msg.protocoltype == SystemProtoMessageType.PwdRuleUpdate.getValue()) {
            // An unlisted password-rule id falls through and returns the empty body.
            if (msg.protocolid == PwdRuleUpdateMessageId.ComplexType.getValue()) {
                body.pwdComplexUpdate = (PwdComplexUpdateContent) msg.content;
                body.setPwdComplexUpdateIsSet(true);
            } else if (msg.protocolid == PwdRuleUpdateMessageId.OutOfDateType.getValue()) {
                body.pwdExpire = (PwdExpireContent) msg.content;
                body.setPwdExpireIsSet(true);
            }
        } else if (msg.protocoltype == SystemProtoMessageType.PasswordModify.getValue()) {
            body.pwdModify = (PasswordModifyContent) msg.content;
            body.setPwdModifyIsSet(true);
        } else if (msg.protocoltype == SystemProtoMessageType.SensitiveWordDelete.getValue()) {
            //do nothing
        } else if (msg.protocoltype == SystemProtoMessageType.GroupRemind.getValue()) {
            body.remind = (GroupRemindContent) msg.content;
            body.setRemindIsSet(true);
        } else {
            // Only an unknown protocoltype yields null; a sensitive-word delete, which has no
            // payload, returns the empty body.
            LogUtil.w(TAG, "packContent->Unknown msg type %s", msg);
            body = null;
        }
        return body;
    }

}
