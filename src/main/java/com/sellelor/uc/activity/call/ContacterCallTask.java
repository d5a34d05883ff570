/*
 * Looks up contacter data off the UI thread, then on the UI thread either shows a call menu or
 * places a call for a recent record. TASKTYPE_CALLMENU takes a user id as the first execute
 * parameter and keeps the first contacter found, while TASKTYPE_CALL_LASTNUMBER takes a CallRecord
 * as the first constructor extra argument and looks up a contact card or a phone-book entry. An
 * optional progress popup spans the work. recycle then drops the activity, arguments and popup, so
 * each instance serves a single run.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.PBXCallUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;

import java.util.List;

/**
 * call background task
 */
public class ContacterCallTask extends AsyncTask<Object, Integer, ReturnMessage> {
  private static final String TAG = "ContacterCallTask";

  public static final int TASKTYPE_CALLMENU = 1;
  public static final int TASKTYPE_CALL_LASTNUMBER = 2;

  private int taskType;
  private Activity context;
  private boolean showDialog;
  private PopupWindow dialog;
  /**
   * Index 0 holds the fallback Contacter for the menu type or the CallRecord for the last-number
   * type.
   */
  private Object[] extraArgs;

  public ContacterCallTask(int taskType, boolean showDialog, Activity context, Object... extraArgs) {
    this.taskType = taskType;
    this.showDialog = showDialog;
    this.context = context;
    this.extraArgs = extraArgs;
  }

  @Override
  protected void onPreExecute() {
    if (showDialog) {
      dialog = PromptUtil.showProgressMsg(context, context.getString(R.string.common_waiting_msg));
    }
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(ReturnMessage rm) {
    // The popup is dismissed before branching, so it closes on every result path.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    switch (taskType) {
      case TASKTYPE_CALLMENU:
        Contacter contacter = null;
        if (rm.isSuccessFul()) {
          contacter = (Contacter) rm.body;
        } else { // use default info
          // When the lookup failed, the Contacter passed to the constructor is used instead;
          // without one a toast is shown and no menu opens.
          if (extraArgs.length > 0 && extraArgs[0] instanceof Contacter) {
            contacter = (Contacter) extraArgs[0];
          } else {
            PromptUtil.showToastMessage(context.getString(R.string.phone_call_menu_user_null), true);
            break;
          }
        }
        try {
          UserCallMenu callMenu = new UserCallMenu(context, contacter);
          callMenu.show();
        } catch (NullPointerException e) {
          LogUtil.e(TAG, "onDialClick->exception %s", e.getMessage());
          PromptUtil.showToastMessage(context.getString(R.string.phone_call_number_empty), false);
        }
        break;
      case TASKTYPE_CALL_LASTNUMBER:
        CallRecord record = (CallRecord) extraArgs[0];
        if (rm.isSuccessFul()) {
          // When the call cannot be placed and the lookup returned a Contacter card, the user is
          // offered the call menu; a PhoneContacter body gets no menu.
          boolean isSuccess = PBXCallUtil.callUseLastRecord(context, record, rm.body);
          if (!isSuccess && rm.body instanceof Contacter) {
            try {
              UserCallMenu callMenu = new UserCallMenu(context, (Contacter) rm.body);
              callMenu.show();
            } catch (NullPointerException e) {
              LogUtil.e(TAG, "onDialClick->exception %s", e.getMessage());
              PromptUtil.showToastMessage(context.getString(R.string.phone_call_number_empty), false);
            }
          }
        } else {
          LogUtil.w(TAG, "onPostExecute->task execute failure, errorCode = %d, record = %s", rm.errorCode, record);
          // call with the record only, without contacter data
          PBXCallUtil.callUseLastRecord(context, record, null);
        }
        break;
      default:
        break;
    }
    // Runs after every branch, including the early break in the menu case.
    recycle();
    super.onPostExecute(rm);
  }

  @Override
  protected ReturnMessage doInBackground(Object... params) {
    ReturnMessage rm = null;
    switch (taskType) {
      case TASKTYPE_CALLMENU:
        // params[0] must be an Integer user id; it is wrapped in a one-element array for the list
        // lookup.
        rm = ContacterMgr.getInstance().getContacterList(new int[] {(Integer) params[0]}, 1);
        if (rm.isSuccessFul()) {
          List<Contacter> list = (List<Contacter>) rm.body;
          if (list != null && list.size() > 0) {
            rm.body = list.get(0);
          } else {
            // An empty or null list is turned into failure code -1, so onPostExecute takes the
            // fallback path.
            rm.errorCode = -1;
          }
        } else {
          LogUtil.w(TAG, "doInBackground-> err " + rm.toString());
        }

        break;
      case TASKTYPE_CALL_LASTNUMBER:
        // The record comes from the constructor extras, not from the execute parameters.
        CallRecord record = (CallRecord) extraArgs[0];
        // fetch a contacter card information
        if (record.isUCAddrRecord()) {
          rm = ContacterMgr.getInstance().getContacterCard(record.userId);
        }
        // fetch a phone contacter information
        else if (record.isLocalAddrRecord()) {
          PhoneContacter pcontacter = null;
          // A positive user id is treated as a phone-book raw id; otherwise the entry is matched
          // by phone number.
          if (record.userId > 0) {
            pcontacter =
                PhoneBookMgr.getInstance().getPhoneDataByRawId(context, String.valueOf(record.userId));
          }
          // no raw id, fetch contacter by phoneNumber
          else {
            pcontacter = PhoneBookMgr.getInstance().getDataByPhoneNum(record.phoneNumber);
          }
          if (pcontacter != null) {
            // Code 0 with the PhoneContacter as body is the success shape read by onPostExecute.
            rm = new ReturnMessage(0, null, pcontacter);
          } else {
            rm = new ReturnMessage(-1);
          }
        }
        // invalid address-type
        else {
          // Records that are neither contact-card nor local phone-book records yield failure code
          // -1.
          rm = new ReturnMessage(-1);
        }
        break;
      default:
        rm = new ReturnMessage(-1);
        break;
    }

    return rm;
  }

  private void recycle() {
    // Drops references to the activity, arguments and popup so the finished task holds none of
    // them.
    context = null;
    extraArgs = null;
    dialog = null;
  }

}
