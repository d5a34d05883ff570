/*
 * Turns numeric result codes into merged codes or user prompts. mergeDBError folds several
 * database codes into one and passes the rest through. mergeNetError keeps three network codes and
 * turns every other code into 173. handleDBErrorCode and handleErrorCode show a toast or dialog
 * chosen from string resources. The two BBS handlers check their own 7103xx codes first and pass
 * everything else to handleErrorCode, so their callers get the generic messages for free.
 */
package com.sellelor.uc.base.common;

import android.content.Context;
import android.content.DialogInterface;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.settings.UserMgr;

public class ErrorHandler
{
    private static final String TAG = ErrorHandler.class.getSimpleName();

    public static int mergeDBError(int dbError)
    {
        // Starts as the input, so any code not listed comes back unchanged, e.g. 151 returns 151.
        int error = dbError;
        switch (dbError)
        {
            case 150:
            case 152:
            case 154:
            case 155:
            case 156:
            case 157:
                // Every listed code collapses to 156, e.g. mergeDBError(152) returns 156, so
                // callers compare against a single value.
                error = 156;
                break;
            default:
                break;
        }
        return error;
    }

    public static int mergeNetError(int netError)
    {
        int error;
        switch (netError)
        {
            case 1010:
            case 10362:
            case 10387:
                error = netError;
                break;
            default:
                // Any code outside the three kept ones becomes 173, e.g. mergeNetError(500)
                // returns 173, which handleErrorCode shows as the server error message.
                error = 173;
                break;
        }
        return error;
    }

    public static void handleDBErrorCode(Context context, int errorCode)
    {
        switch (errorCode)
        {
            case 151:
                // Code 151 gets a toast only; no state is changed.
                PromptUtil.showToastMessage(context.getString(R.string.common_disk_full_msg), context, true);
                break;
            case 153:
                LogUtil.w(TAG, "database need check!!!");
                // The flag is written to the common preferences before the dialog appears, so it
                // is saved even if the user then exits through the dialog.
                PreferenceMgr.getInstance().setBooleanConfigValue("check_user_database", true);
                PromptUtil.showAlertMessage(context.getString(R.string.common_prompt_dialog_title),
                        context.getString(R.string.common_db_access_error),
                        context,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // The first listener exits the whole application through
                                // MyApplication; the second does nothing, so the dialog is just
                                // dismissed.
                                MyApplication.getInstance().exit();
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {

                            }
                        }, false);
                break;
            case 158:
                // Code 158 is ignored here and shows nothing, unlike in handleErrorCode, where it
                // shows the load-empty message.
                break;
            default:
                // Every unlisted database code, including 156 from mergeDBError, gets the generic
                // database-operation toast.
                LogUtil.w(TAG, "db operate error, errorCode = %d", errorCode);
                PromptUtil.showToastMessage(context.getString(R.string.common_db_operate_error), context, true);
        }
    }

    public static void handleErrorCode(Context context, int errorCode, final DialogInterface.OnDismissListener listener)
    {
        String errorMsg = null;
        switch (errorCode)
        {
            case 170:
                errorMsg = context.getString(R.string.common_nonetwork_msg);
                break;
            case 171:
            case 178:
                errorMsg = context.getString(R.string.common_network_error_msg);
                break;
            // This case leaves errorMsg null, so no toast appears; the only visible effect is the
            // login task started on UserMgr.
            case 10101:
                LogUtil.i(TAG, "mergeNetError->errorCode = %d, will logout", errorCode);
                UserMgr.getInstance().executeLoginTask();
                break;
            case 173:
            // -1 shares the server error message with 173.
            case -1:
                errorMsg = context.getString(R.string.common_server_errorresponse_msg);
                break;
            case 158:
                errorMsg = context.getString(R.string.common_load_empty_msg);
                break;
            default:
                LogUtil.w(TAG, "unknown resultCode = %d", errorCode);
                // The default uses the same text as 173, so unknown codes look like server errors
                // to the user but are logged as a warning first.
                errorMsg = context.getString(R.string.common_server_errorresponse_msg);
                break;
        }

        // Guards the 10101 case, where no message was chosen.
        if (errorMsg != null)
        {
            PromptUtil.showToastMessage(errorMsg, context, true);
        }
    }

    public static void handleBBSMsgErrorCode(Context context, int errorCode, final DialogInterface.OnDismissListener listener)
    {
        String errorMsg = null;
        switch (errorCode)
        {
            case 710304:
                errorMsg = context.getString(R.string.uc_bbs_msg_not_exist_or_deleted_alert);
                break;
            case 710307:
                errorMsg = context.getString(R.string.uc_bbs_msg_deleted_failed_alert);
                break;
            default:
                // The fallback shows its own toast, and errorMsg stays null here, so the user sees
                // one message, not two.
                handleErrorCode(context, errorCode, listener);
                break;
        }

        if (errorMsg != null)
        {
            PromptUtil.showToastMessage(errorMsg, context, true);
        }
    }

    public static void handleBBSTaskErrorCode(Context context, int errorCode, final DialogInterface.OnDismissListener listener)
    {
        String errorMsg = null;
        switch (errorCode)
        {
            // 710304 has a different message here than in handleBBSMsgErrorCode, so the same code
            // reads differently for tasks and messages.
            case 710304:
                errorMsg = context.getString(R.string.uc_bbs_task_deleted_alert);
                break;
            case 710311:
                errorMsg = context.getString(R.string.uc_bbs_task_expired);
                break;
            case 710335:
                errorMsg = context.getString(R.string.bbs_task_loc_err);
                break;
            case 710312:
                errorMsg = context.getString(R.string.uc_bbs_task_cancelled_alert);
                break;
            case 710313:
                errorMsg = context.getString(R.string.uc_bbs_task_not_exist);
                break;
            case 710314:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_failed);
                break;
            case 710315:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_repeat);
                break;
            case 710316:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_not_exist);
                break;
            case 710317:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_handled);
                break;
            case 710318:
                errorMsg = context.getString(R.string.uc_bbs_task_audit_status);
                break;
            case 710319:
                errorMsg = context.getString(R.string.uc_bbs_task_close_failed);
                break;
            case 710320:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_not_exist_cannot_edit);
                break;
            case 710321:
                errorMsg = context.getString(R.string.uc_bbs_task_feed_cannot_edit);
                break;
            case 710322:
                errorMsg = context.getString(R.string.uc_bbs_task_subtask_not_exist);
                break;
            case 710323:
                errorMsg = context.getString(R.string.uc_bbs_task_submmit_failed);
                break;
            case 710324:
                errorMsg = context.getString(R.string.uc_bbs_task_num_incorrect);
                break;
            case 710325:
                errorMsg = context.getString(R.string.uc_bbs_task_txt_num);
                break;
            case 710326:
                errorMsg = context.getString(R.string.uc_bbs_task_subtask_save_failed);
                break;
            case 710327:
                errorMsg = context.getString(R.string.uc_bbs_task_is_sbummited);
                break;
            case 710328:
                errorMsg = context.getString(R.string.uc_bbs_task_is_audited);
                break;
            case 710329:
                errorMsg = context.getString(R.string.uc_bbs_task_no_data);
                break;
            case 710330:
                errorMsg = context.getString(R.string.uc_bbs_task_incorrect_data);
                break;
            case 710331:
                errorMsg = context.getString(R.string.uc_bbs_task_no_img_desc);
                break;
            case 710353:
                errorMsg = context.getString(R.string.uc_bbs_task_forbid_feedback);
                break;
            default:
                // Codes outside 7103xx, and any 7103xx code not listed, get the generic handling,
                // including the 10101 login task.
                handleErrorCode(context, errorCode, listener);
                break;
        }

        if (errorMsg != null)
        {
            PromptUtil.showToastMessage(errorMsg, context, true);
        }
    }
}
