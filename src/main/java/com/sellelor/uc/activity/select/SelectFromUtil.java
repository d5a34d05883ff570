/*
 * Turns an integer select type into a new SelectFromWhere subclass instance, one fresh object per
 * call. Types 2, 5 and 8 are known but only log a warning. Any unlisted value, such as 11 or 13,
 * logs an error. In all those cases null is returned, so callers must check the result.
 */
package com.sellelor.uc.activity.select;

import com.sellelor.uc.base.log.LogUtil;

/**
 * 选择项目与处理类的关联工具类
 */
public class SelectFromUtil {

    private static final String TAG = "SelectFromUtil";

    /**
     * For example, type 16 yields a SelectFromTaskManager, while type 8 logs a warning and yields
     * null.
     */
    public static SelectFromWhere createSelectFromByType(int type) {
        SelectFromWhere selectFrom = null;
        switch (type) {
            case 1: // 发起聊天
            	selectFrom = new SelectFromStartChat();
                break;
            case 2: // 群聊创建
                // Only warns; selectFrom stays null and is returned just like in the default case.
                LogUtil.w(TAG, "createSelectFromByType->can't generate groupchat selectfrom");
                break;
            case 3: // 单聊添加人聊天
                selectFrom = new SelectFromSingleChatAdd();
                break;
            case 4: // 群聊添加成员
                selectFrom = new SelectFromGrpAddMember();
                break;
            case 5: // 消息转发
                LogUtil.w(TAG, "createSelectFromByType->can't generate msgforward selectfrom");
                break;
            case 6: // 系统分享
                selectFrom = new SelectFromSystemShare();
                break;
            case 7:
                selectFrom = new SelectFromConfForward();
                break;
            case 8:
                LogUtil.w(TAG, "createSelectFromByType->can't generate confpartAdd selectfrom");
                break;
            case 9:
            	selectFrom = new SelectFromCloudAddMember();
            	break;
            case 10: //云图分享
                selectFrom = new SelectFromCloudShare();
                break;
            case 12:
                selectFrom = new SelectFromMFAddMember();
                break;
            case 14:
                selectFrom = new SelectFromTaskExecutor();
                break;
            case 15:
                selectFrom = new SelectFromTaskAttentions();
                break;
            case 16:
                selectFrom = new SelectFromTaskManager();
                break;
            case 17:
                selectFrom = new SelectFromTaskInboxRuleManager();
                break;
            default:
                // The %d placeholder gets the raw type, so the log shows which value had no
                // mapping.
                LogUtil.e(TAG, "createSelectFromByType->unknown select type: %d", type);
                break;
        }
        return selectFrom;
    }
}
