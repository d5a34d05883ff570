/*
 * Turns a conversation event into the localized sentence shown for it, by picking a string
 * resource and formatting it with Context.getString. The events are a member added, quitting or
 * kicked, a rename, an avatar change, creation, ending, a role change or a cloud file operation.
 * Most methods branch first on the conversation type (group, multi-person chat, cloud chat) and
 * then on whether the current user performed the action. An unknown type is logged and falls back
 * to the group strings. The caller's params go straight through as format arguments, so their
 * count and order must match the placeholders of whichever resource is chosen. Every method is
 * static and keeps no state.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.MemberRoleType;

/**
 * 文件名: MessageStringUtil.java<br>
 * 功能描述: 用于根据某类消息的会话类型、操作人等信息获取该消息对应的文字描述<br>
 */
public class MessageStringUtil {
    /**
     * Log tag used by the unknown-conversation-type fallbacks and the unknown-type warnings.
     */
    private static final String TAG = "MessageStringUtil";

    /**
     * 获取群成员添加动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param role     被添加成员的角色，云库会话中为管理员时追加管理员提示
     * @param params   描述所需要的参数
     * @return 群成员添加动作的描述字符串
     */
    public static String getGroupMemberAddDesc(Context context, int convType, boolean operator, byte role, Object... params) {
        // Stays null except in cloud chat when the added member's role equals
        // MemberRoleType.Admin, and only then is the admin note appended.
        String adminAddInfo = null;
        int resId;
        // Each conversation type has a by-me and a by-other invite string, and operator selects
        // between them.
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            if (operator) {
                resId = R.string.chat_group_invitebyme_notice;
            } else {
                resId = R.string.chat_group_invitebyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            if (operator) {
                resId = R.string.chat_multi_invitebyme_notice;
            } else {
                resId = R.string.chat_multi_invitebyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (operator) {
                resId = R.string.chat_cloud_invitebyme_notice;
            } else {
                resId = R.string.chat_cloud_invitebyother_notice;
            }
            // Role is checked only in the cloud chat branch, so an admin added to a group or
            // multi-person chat gets no admin note.
            if (role == MemberRoleType.Admin.getValue()) {
                adminAddInfo = context.getString(R.string.chat_cloud_memberadd_admin_msg);
            }
        } else {
            // An unknown type is logged at info level and described with the group strings instead
            // of failing.
            LogUtil.i(TAG, "getGroupMemberAddResId->unknown convType = %d, use default group res id", convType);
            if (operator) {
                resId = R.string.chat_group_invitebyme_notice;
            } else {
                resId = R.string.chat_group_invitebyother_notice;
            }
        }
        // params become the format arguments of the chosen template; if that template has two
        // placeholders, params must hold two values in placeholder order.
        String inviteDesc = context.getString(resId, params);
        if (adminAddInfo != null) {
            // The admin note is concatenated with no separator, so any spacing or punctuation must
            // come from the resources themselves.
            inviteDesc = inviteDesc + adminAddInfo;
        }
        return inviteDesc;
    }

    /**
     * 获取群成员退出动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param params   描述所需要的参数
     * @return 群成员退出动作的描述字符串
     */
    public static String getGroupMemberQuitDesc(Context context, int convType, boolean operator, Object... params) {
        // Unlike the other event methods, operator is not consulted here: one quit string per
        // conversation type serves both the current user and others.
        int resId;
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            resId = R.string.chat_group_quit_notice;
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            resId = R.string.chat_multi_quit_notice;
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            resId = R.string.chat_cloud_quit_notice;
        } else {
            // An unexpected type still yields a group-style quit sentence, so callers never get a
            // missing resource here.
            LogUtil.i(TAG, "getGroupMemberQuitResId->unknown convType = %d, use default group res id", convType);
            resId = R.string.chat_group_quit_notice;
        }
        // params fill the chosen quit template in placeholder order.
        return context.getString(resId, params);
    }

    /**
     * 获取群名称修改动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param params   描述所需要的参数
     * @return 群名称修改动作的描述字符串
     */
    public static String getGroupNameUpdateDesc(Context context, int convType, boolean operator, Object... params) {
        int resId;
        // Same type-then-operator selection as the add method, but without any role handling.
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            if (operator) {
                resId = R.string.chat_group_updatebyme_notice;
            } else {
                resId = R.string.chat_group_updatebyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            if (operator) {
                resId = R.string.chat_multi_updatebyme_notice;
            } else {
                resId = R.string.chat_multi_updatebyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (operator) {
                resId = R.string.chat_cloud_updatebyme_notice;
            } else {
                resId = R.string.chat_cloud_updatebyother_notice;
            }
        } else {
            // An unknown type falls back to the group rename strings after logging.
            LogUtil.i(TAG, "getGroupNameUpdateDesc->unknown convType = %d, use default group res id", convType);
            if (operator) {
                resId = R.string.chat_group_updatebyme_notice;
            } else {
                resId = R.string.chat_group_updatebyother_notice;
            }
        }
        return context.getString(resId, params);
    }

    /**
     * 获取会话创建动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param role     成员角色
     * @param params   描述所需要的参数
     * @return 会话创建动作的描述字符串
     */
    public static String getGroupCreateDesc(Context context, int convType, boolean operator, byte role, Object... params) {
        // Creation reuses the member-add strings, role note included, so changing the add strings
        // or their placeholders also changes the creation text.
        return getGroupMemberAddDesc(context, convType, operator, role, params);
    }

    /**
     * 获取群结束动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param params   描述所需要的参数
     * @return 群结束动作的描述字符串
     */
    public static String getGroupEndDesc(Context context, int convType, boolean operator, Object... params) {
        int resId;
        // Cloud chat is tested before multi-person chat here, but each type still maps to its own
        // by-me or by-other end string.
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            if (operator) {
                resId = R.string.chat_group_endbyme_notice;
            } else {
                resId = R.string.chat_group_endbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (operator) {
                resId = R.string.chat_cloud_endbyme_notice;
            } else {
                resId = R.string.chat_cloud_endbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            if (operator) {
                resId = R.string.chat_multi_endbyme_notice;
            } else {
                resId = R.string.chat_multi_endbyother_notice;
            }
        } else {
            // An unknown type is described with the group end strings.
            LogUtil.i(TAG, "getGroupEndDesc->unknown convType = %d, use default group res id", convType);
            if (operator) {
                resId = R.string.chat_group_endbyme_notice;
            } else {
                resId = R.string.chat_group_endbyother_notice;
            }
        }
        return context.getString(resId, params);
    }

    /**
     * 获取群成员被踢动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param params   描述所需要的参数
     * @return 群成员被踢动作的描述字符串
     */
    public static String getGroupMemberKickDesc(Context context, int convType, boolean operator, Object... params) {
        int resId;
        // Kick notices follow the same type-then-operator selection, with six distinct resources
        // plus the group fallback.
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            if (operator) {
                resId = R.string.chat_group_kickbyme_notice;
            } else {
                resId = R.string.chat_group_kickbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            if (operator) {
                resId = R.string.chat_multi_kickbyme_notice;
            } else {
                resId = R.string.chat_multi_kickbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (operator) {
                resId = R.string.chat_cloud_kickbyme_notice;
            } else {
                resId = R.string.chat_cloud_kickbyother_notice;
            }
        } else {
            // An unknown type falls back to the group kick strings after logging.
            LogUtil.i(TAG, "getGroupMemberKickDesc->unknown convType = %d, use default group res id", convType);
            if (operator) {
                resId = R.string.chat_group_kickbyme_notice;
            } else {
                resId = R.string.chat_group_kickbyother_notice;
            }
        }
        return context.getString(resId, params);
    }

    /**
     * 获取群头像更改动作的描述
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @param operator 操作人是否为当前登录者
     * @param params   描述所需要的参数
     * @return 群头像更改动作的描述字符串
     */
    public static String getGroupAvatarUpdateDesc(Context context, int convType, boolean operator, Object... params) {
        int resId;
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            if (operator) {
                resId = R.string.chat_group_avatar_setbyme_notice;
            } else {
                resId = R.string.chat_group_avatar_setbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (operator) {
                resId = R.string.chat_cloud_avatar_setbyme_notice;
            } else {
                resId = R.string.chat_cloud_avatar_setbyother_notice;
            }
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            // Multi-person chat uses the chat_multichat_ avatar strings rather than the
            // chat_multi_ prefix used by the other notices, which matters when adding or renaming
            // resources.
            if (operator) {
                resId = R.string.chat_multichat_avatar_setbyme_notice;
            } else {
                resId = R.string.chat_multichat_avatar_setbyother_notice;
            }
        } else {
            // An unknown type falls back to the group avatar strings.
            LogUtil.i(TAG, "getGroupAvatarUpdateDesc->unknown convType = %d, use default group res id", convType);
            if (operator) {
                resId = R.string.chat_group_avatar_setbyme_notice;
            } else {
                resId = R.string.chat_group_avatar_setbyother_notice;
            }
        }
        return context.getString(resId, params);
    }

    /**
     * 获取从会话内部退出时，Toast提示消息
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT
     * @return 退出会话的Toast提示消息，未知会话类型时为null
     */
    public static String getChatQuitToastMsg(Context context, int convType) {
        // Null is returned for any type other than the three handled, so callers must check before
        // showing a toast.
        String quitToastTxt = null;
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            quitToastTxt = context.getString(R.string.chat_group_me_quit_notice);
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            quitToastTxt = context.getString(R.string.chat_multi_me_quit_notice);
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            quitToastTxt = context.getString(R.string.chat_yunku_quit_msg);
        } else {
            // Logged at warning level, unlike the info-level fallbacks above, because no text is
            // produced.
            LogUtil.w(TAG, "getChatQuitToastMsg->unknown conversationType: %d", convType);
        }
        return quitToastTxt;
    }

    /**
     * 获取群,讨论组已经结束Toast提示消息
     *
     * @param context  全局上下文对象
     * @param convType 会话类型，Constants.SESSION_TYPE_GRPCHAT/Constants.SESSION_TYPE_CLUCHAT/Constants.SESSION_TYPE_CLOUDCHAT/Constants.SESSION_TYPE_CONFERENCE
     * @return 群,讨论组已经结束Toast提示消息，未知会话类型时为null
     */
    public static String getChatEndToastMsg(Context context, int convType) {
        // Null is returned for any type other than the four handled, so callers must check the
        // result.
        String endToastTxt = null;
        if (convType == Constants.SESSION_TYPE_GRPCHAT) {
            endToastTxt = context.getString(R.string.chatoption_group_already_end);
        } else if (convType == Constants.SESSION_TYPE_CLUCHAT) {
            endToastTxt = context.getString(R.string.chat_multichat_already_end);
        } else if (convType == Constants.SESSION_TYPE_CLOUDCHAT) {
            endToastTxt = context.getString(R.string.chat_yunku_already_end);
        } else if (convType == Constants.SESSION_TYPE_CONFERENCE) {
            // Conference is the one extra type accepted here, and its ended text comes from the
            // conference cancel string.
            endToastTxt = context.getString(R.string.conf_chat_cancel_msg);
        } else {
            LogUtil.w(TAG, "getChatEndToastMsg->unknown conversationType: %d", convType);
        }
        return endToastTxt;
    }

    /**
     * 获取云库操作的描述
     *
     * @param context  全局上下文对象
     * @param cloudMsg 云库操作消息
     * @param params   第一个参数为Boolean时表示是否在会话列表显示
     * @return 云库操作的描述字符串
     */
    public static String getCloudFileDesc(Context context, Message cloudMsg, Object... params) {
        // The flag defaults to false, and only a Boolean in params[0] can set it: {Boolean.TRUE}
        // selects the list wording, while {} or {"x"} keeps the chat wording.
        boolean isFromList = false;
        if (params != null && params.length > 0 && params[0] instanceof Boolean) {
            isFromList = (boolean) params[0];
        }

        String desc = null;
        // The content is cast to CloudFileContent before the cloud-chat check below, so every
        // message passed here must carry content of that type.
        CloudFileContent content = (CloudFileContent) cloudMsg.getChatContent();
        boolean isDir = CloudFileUtil.isDirMsg(content);
        String operatorName;
        // Own actions use the localized "you" string, and others are resolved from the content's
        // operatorId through MessageHelper.
        if (cloudMsg.isFromMe()) {
            operatorName = context.getString(R.string.you);
        } else {
            operatorName = MessageHelper.getContacterNameById(content.operatorId);
        }

        // Messages that are not cloud chat messages skip all protocol handling and get the generic
        // file hint.
        if (cloudMsg.isCloudChatMsg()) {
            // List wording is a short summary that only names the operator and leaves the file
            // name out.
            if (isFromList) {
                // protocolid is matched against the CloudFileMessageId values; an id matching none
                // of them leaves desc null, which is what the method then returns.
                if (cloudMsg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.session_cloud_create_dir_msg, operatorName);
                    } else {
                        desc = context.getString(R.string.session_cloud_create_file_msg, operatorName);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileDel.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.session_cloud_delete_dir_msg, operatorName);
                    } else {
                        desc = context.getString(R.string.session_cloud_delete_file_msg, operatorName);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.session_cloud_move_dir_msg, operatorName);
                    } else {
                        desc = context.getString(R.string.session_cloud_move_file_msg, operatorName);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileRename.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.session_cloud_rename_dir_msg, operatorName);
                    } else {
                        desc = context.getString(R.string.session_cloud_rename_file_msg, operatorName);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.session_cloud_update_dir_msg, operatorName);
                    } else {
                        desc = context.getString(R.string.session_cloud_update_file_msg, operatorName);
                    }
                }
            } else {
                // In chat wording the arguments differ per operation: create and update take none,
                // delete takes the operator and fileName, and move and rename also take fileNameTo
                // as a third argument.
                if (cloudMsg.protocolid == CloudFileMessageId.CloudFileCreate.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.chat_cloud_create_dir_msg);
                    } else {
                        desc = context.getString(R.string.chat_cloud_create_file_msg);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileDel.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.chat_cloud_delete_dir_msg, operatorName, content.fileName);
                    } else {
                        desc = context.getString(R.string.chat_cloud_delete_file_msg, operatorName, content.fileName);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileMove.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.chat_cloud_move_dir_msg, operatorName, content.fileName, content.fileNameTo);
                    } else {
                        desc = context.getString(R.string.chat_cloud_move_file_msg, operatorName, content.fileName, content.fileNameTo);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileRename.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.chat_cloud_rename_dir_msg, operatorName, content.fileName, content.fileNameTo);
                    } else {
                        desc = context.getString(R.string.chat_cloud_rename_file_msg, operatorName, content.fileName, content.fileNameTo);
                    }
                } else if (cloudMsg.protocolid == CloudFileMessageId.CloudFileUpdate.getValue()) {
                    if (isDir) {
                        desc = context.getString(R.string.chat_cloud_update_dir_msg);
                    } else {
                        desc = context.getString(R.string.chat_cloud_update_file_msg);
                    }
                }
            }
        } else {
            // Any non-cloud message gets this generic file hint regardless of isFromList and
            // protocolid.
            desc = context.getString(R.string.common_file_iv_hint);
        }
        return desc;
    }

    /**
     * Any role value other than MemberRoleType.Admin, including unknown ones, yields the
     * cancel-admin text, with params filling the chosen template.
     */
    public static String getGroupMemberRoleUpdateDesc(Context context, int role, Object... params) {
        String roleMsg;
        if (role == MemberRoleType.Admin.getValue()) {
            roleMsg = context.getString(R.string.chat_cloud_set_admin_msg, params);
        } else {
            roleMsg = context.getString(R.string.chat_cloud_cancel_admin_msg, params);
        }
        return roleMsg;
    }
}
