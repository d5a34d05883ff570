/*
 * Handles system messages, choosing a handler by protocoltype. Some handlers act on the device
 * directly and return null: they may wait, change the auto-login preference, show a quit dialog or
 * open the complete-info screen. The others hand the message back unchanged by returning it:
 * password-rule out-of-date, the Android client update, the PC client guide and system welcome. A
 * null message or an unknown type is logged or ignored, and null is returned.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.CompleteUserInfoActivity;
import com.sellelor.uc.activity.login.InitialPwdModifyActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.thrift.ClientGuideMessageId;
import com.sellelor.uc.thrift.ClientUpdateProtoMessageId;
import com.sellelor.uc.thrift.CompleteInfoContent;
import com.sellelor.uc.thrift.InfoCell;
import com.sellelor.uc.thrift.InputType;
import com.sellelor.uc.thrift.PasswordModifyContent;
import com.sellelor.uc.thrift.PwdComplexType;
import com.sellelor.uc.thrift.PwdComplexUpdateContent;
import com.sellelor.uc.thrift.PwdRuleUpdateMessageId;
import com.sellelor.uc.thrift.SystemProtoMessageType;

import java.util.ArrayList;
import java.util.List;

public class SystemMsgProcessor extends AbsMessageProcessor {

    private static final String TAG = SystemMsgProcessor.class.getSimpleName();

    /**
     * The holder class is initialized only on the first getInstance call. JVM class initialization
     * runs once, so exactly one processor is created without explicit locking.
     */
    private static class InstanceHolder {
        private static final SystemMsgProcessor instance = new SystemMsgProcessor();
    }

    private SystemMsgProcessor() {
    }

    public static SystemMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    protected Message processMsg(Message msg) {
        // m stays null for a null message and for any protocoltype not listed below. Otherwise it
        // is whatever the chosen handler returns: null or msg itself.
        Message m = null;
        if (msg == null) {
            LogUtil.e(TAG, "msg is null");
        } else if (msg.protocoltype == SystemProtoMessageType.CompleteInfoType.getValue()) {
            m = processCompleteInfoMsg(msg);
        } else if (msg.protocoltype == SystemProtoMessageType.PasswordModify.getValue()) {
            m = processPwdModifyMsg(msg);
        } else if (msg.protocoltype == SystemProtoMessageType.PwdRuleUpdate.getValue()) {
            m = processPwdRuleUpdatedMsg(msg);
        } else if (msg.protocoltype == SystemProtoMessageType.ClientUpdate.getValue()) {
            m = processClientUpdateMsg(msg);
        } else if (msg.protocoltype == SystemProtoMessageType.clientInstallGuide.getValue()) {
            m = processClientInstallGuideMsg(msg);
        } else if (msg.protocoltype == SystemProtoMessageType.SystemWelcome.getValue()) {
            m = processSystemWelcomeMsg(msg);
        }

        return m;
    }

    private Message processPwdModifyMsg(Message msg) {
        LogUtil.i(TAG, "processPwdModifyMsg->content = %s", msg.content);
        // sleep 2s
        try {
            // Blocks the calling thread for two seconds before checking. An interrupt ends the
            // wait early and processing continues.
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e) {
            // NOOP
        }

        PasswordModifyContent content = (PasswordModifyContent) msg.content;
        if (content == null) {
            LogUtil.w(TAG, "processPwdModifyMsg->invalid msg content null %s", msg.toString());
        } else {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // A message addressed to this user's own resource id needs no action, so the handler
            // stops here.
            if (user.resourceId == msg.to.resID) {
                LogUtil.i(TAG, "processPwdModifyMsg->current user has modified password, method return");
            } else {
                // The stored password is MD5-hashed and compared case-insensitively with the
                // password in the message. String.valueOf turns a null hash into the text "null"
                // rather than throwing. A match means this client already holds that password.
                String currentPwdMd5 = UniqueKeyUtil.generateMD5(user.password);
                if (String.valueOf(currentPwdMd5).equalsIgnoreCase(content.password)) {
                    LogUtil.i(TAG, "processPwdModifyMsg->pwd in msg same as current user pwd, content = %s", content);
                } else {
                    Context ctx = MyApplication.getInstance();
                    // Auto-login is turned off before the quit dialog is shown, so the preference
                    // has already changed whatever the user does with the dialog.
                    PreferenceMgr.getInstance().setBooleanConfigValue("auto_login_app", false);
                    String strMsg = ctx.getString(R.string.password_updated_afterlogin_msg);
                    PromptUtil.showQuitDialog(strMsg);
                }
            }
        }

        return null;
    }

    /**
     * Turns each InfoCell into a CustomTag and keeps only tags with a positive tagId. Those are
     * merged into the user's toCompleteTagList. If the user then needs to complete their info,
     * CompleteUserInfoActivity is opened. A null content or cell list is logged and ignored.
     */
    private Message processCompleteInfoMsg(Message msg) {
        CompleteInfoContent content = (CompleteInfoContent) msg.content;
        if (content == null || content.info_cell_list == null) {
            LogUtil.w(TAG, "processCompleteInfoMsg->completeInfo content is null", msg);
        } else {
            List<InfoCell> cellList = content.info_cell_list;
            List<CustomTag> tagList = new ArrayList<CustomTag>(cellList.size());
            CustomTag tag;
            for (InfoCell cell : cellList) {
                tag = new CustomTag();
                tag.tagId = cell.tagId;
                tag.tagName = cell.label;
                tag.inputType = InputType.findByValue(cell.inputType);
                tag.tagScope = cell.scope;
                tag.tagType = cell.type;
                tag.state = cell.state;

                // Example: cells with tagIds 5, 0 and 7 keep tags 5 and 7; the cell with tagId 0
                // is only logged.
                if (tag.tagId > 0) {
                    tagList.add(tag);
                } else {
                    LogUtil.w(TAG, "processCompleteInfoMsg->not invalid cell:%s", cell);
                }
            }

            if (tagList.size() > 0) {
                UserInfo user = MyApplication.getInstance().getUserInfo();
                if (user.toCompleteTagList != null) {
                    for (CustomTag aTag : tagList) {
                        // Duplicates are detected with contains, which relies on CustomTag.equals.
                        // Only tags not already in the list are appended.
                        if (!user.toCompleteTagList.contains(aTag)) {
                            user.toCompleteTagList.add(aTag);
                        }
                    }
                } else {
                    // When the user has no list yet, the freshly built list is used as is.
                    user.toCompleteTagList = tagList;
                }

                if (user.needCompleteInfo()) {
                    // The activity is started from the top activity's context, which is why no
                    // FLAG_ACTIVITY_NEW_TASK is added here.
                    Context context = MyApplication.getInstance().getTopActivity();
                    Intent intent = new Intent(context, CompleteUserInfoActivity.class);
                    context.startActivity(intent);
                }
            } else {
                LogUtil.w(TAG, "processCompleteInfoMsg->tagList is empty");
            }
        }

        return null;
    }

    private Message processPwdRuleUpdatedMsg(Message msg) {
        Message m = null;
        // Only the out-of-date id passes the message on; every other rule-update id gives null.
        if (msg.protocolid == PwdRuleUpdateMessageId.OutOfDateType.getValue()) {
            m = msg;
        }
        return m;
    }

    /**
     * Checks the current password against the complexity type in the content. If it fails the
     * check, a background dialog names the rule; type_1 to type_3 each map to their own string.
     * Clicking the dialog opens InitialPwdModifyActivity.
     */
    private Message processPwdComplexUpdateMsg(Message msg) {
        PwdComplexUpdateContent content = (PwdComplexUpdateContent) msg.content;
        String pwd = MyApplication.getInstance().getUserInfo().password;
        if (content == null) {
            LogUtil.w(TAG, "processPwdComplexMsg->content is null, msg = %s", msg);
        } else {
            if (VerifyUtil.isPasswordComplexValid(pwd, content.type)) {
                LogUtil.i(TAG, "processPwdComplexMsg->current pwd same as rule, content = %s", content);
            } else {
                Context ctx = MyApplication.getInstance();
                String typeStr = null;
                if (content.type == PwdComplexType.type_1) {
                    typeStr = ctx.getString(R.string.password_complex_type_1);
                } else if (content.type == PwdComplexType.type_2) {
                    typeStr = ctx.getString(R.string.password_complex_type_2);
                } else if (content.type == PwdComplexType.type_3) {
                    typeStr = ctx.getString(R.string.password_complex_type_3);
                }

                String strMsg = ctx.getString(R.string.password_complex_modify_msg, typeStr);
                PromptUtil.showBackgroundDialog(strMsg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil.d(TAG, "pwdComplexMsg->onDialogClick");
                        Intent intent = new Intent(MyApplication.getInstance(), InitialPwdModifyActivity.class);
                        // The activity is started from the application context rather than an
                        // Activity, and Android then requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getInstance().startActivity(intent);
                    }
                });
            }
        }

        return null;
    }

    private Message processClientUpdateMsg(Message msg) {
        Message m = null;
        // Only the Android client update id returns the message. The iPhone and PC ids, like
        // unknown ids, give null.
        if (msg.protocolid == ClientUpdateProtoMessageId.AndroidType.getValue()) {
            m = msg;
        } else if (msg.protocolid == ClientUpdateProtoMessageId.IphoneType.getValue()) {

        } else if (msg.protocolid == ClientUpdateProtoMessageId.PCType.getValue()) {

        }

        return m;
    }

    private Message processClientInstallGuideMsg(Message msg) {
        Message m = null;
        // Only the PC client guide id returns the message; the mobile guide and any other id give
        // null.
        if (msg.protocolid == ClientGuideMessageId.PCClientGuide.getValue()) {
            m = msg;
        } else if (msg.protocolid == ClientGuideMessageId.MobileClientGuide.getValue()) {

        }

        return m;
    }

    private Message processSystemWelcomeMsg(Message msg) {
        // Welcome messages are always handed back unchanged.
        return msg;
    }

}
