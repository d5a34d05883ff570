/*
 * Builds and shows a popup of phone numbers for one contact, read from the tags in the contact's
 * detail. Up to two mobile numbers, one work number and, in free PBX mode only, one extension each
 * fill a fixed slot of the popup. Each slot dismisses the popup, places the call and sends a
 * switch-to-phone broadcast. callTypeMenu picks both the popup title and the route. FREE_PBX_CALL
 * validates the number and calls through PBXCallUtil, and any other value hands the number to the
 * device dialer. showPhoneMenu must create the popup before filling it, and shows it only when at
 * least one entry was filled.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.call.PBXCallUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.CustomTag;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class SwitchPhoneCallMenu {
    private static String TAG = "SwitchPhoneCallMenu";
    /**
     * Cast to Activity when the popup is built, so it must be an Activity.
     */
    private Context mContext;
    /**
     * Read for its detail tags and handed to PBX calls; it must be set before showPhoneMenu runs.
     */
    private Contacter mContacter;
    private MsgPopupMenu levelOneMenu;
    private MsgPopupMenu levelTwoMenu;
    private boolean isCanPbx;
    /**
     * Raised by one for each popup entry filled, and it is never reset.
     */
    private int phoneNumCount = 0;
    private static final int FREE_PBX_CALL = 1;
    private static final int NORMAL_DIAL_CALL = 2;
    /**
     * The default 0 matches neither constant: no title is set, and calls go to the device dialer.
     */
    private int callTypeMenu = 0;
    private int userId;

    public SwitchPhoneCallMenu(Context context, int userId) {
        this.mContext = context;
        this.userId = userId;
    }

    /**
     * <p>Title: 初始化单聊用户电话信息列表</p>
     */
    private void initUserPhoneNumber() {
        // With no detail, no entry is added and showPhoneMenu reports an empty number list.
        if (mContacter.detail != null) {
            CustomTag customTag1 = mContacter.detail.getCustomTag("tag_u_mobile");
            if (customTag1 != null && !TextUtils.isEmpty(customTag1.tagValue)) {
                String phoneNum = customTag1.tagValue;
                initPhoneNumber(phoneNum);
            }

            CustomTag customTag = mContacter.detail.getCustomTag("tag_u_phone");
            if (customTag != null && !TextUtils.isEmpty(customTag.tagValue)) {
                initWorkPhone(customTag);
            }

            // The extension slot is filled only in free PBX mode.
            if (this.callTypeMenu == FREE_PBX_CALL) {
                CustomTag customTag2 = mContacter.detail.getCustomTag("tag_u_pbx_extension");
                if (customTag2 != null && !TextUtils.isEmpty(customTag2.tagValue)) {
                    initPBXExtNumber(customTag2.tagValue);
                }
            }
        }
    }

    private void initPhoneNumber(String phoneNum) {
        // Only the first two numbers are used, in slots 1 and 2; e.g. three numbers leave the
        // third out.
        String[] phoneNums = PBXCallUtil.getMultiNumber(phoneNum);

        if (phoneNums != null && phoneNums.length > 0) {
            // An empty first number is skipped, but the second is still checked on its own.
            if (!TextUtils.isEmpty(phoneNums[0])) {
                final String phoneNumvalue1 = phoneNums[0];
                levelTwoMenu.setMenu1(phoneNumvalue1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // The popup is dismissed before the call starts, and the broadcast follows
                        // the call.
                        levelTwoMenu.dismiss();
                        startPhoneCall(v, phoneNumvalue1);
                        BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.call.switch.tophone"));
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                phoneNumCount++;
            }
            if (phoneNums.length >= 2 && !TextUtils.isEmpty(phoneNums[1])) {
                final String phoneNumvalue2 = phoneNums[1];
                levelTwoMenu.setMenu2(phoneNumvalue2, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        levelTwoMenu.dismiss();
                        startPhoneCall(v, phoneNumvalue2);
                        BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.call.switch.tophone"));
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                phoneNumCount++;
            }
        }
    }

    /**
     * The caller has already checked that the tag value is non-empty.
     */
    private void initWorkPhone(CustomTag customTag) {
        final String customTagValue = customTag.tagValue;
        levelTwoMenu.setMenu3(customTagValue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                levelTwoMenu.dismiss();
                startPhoneCall(v,customTagValue);
                BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.call.switch.tophone"));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        phoneNumCount++;
    }

    private void initPBXExtNumber(String pbxExtNumber) {
        final String phoneNumvalue3 = pbxExtNumber;
        // The extension goes to slot 4 and is dialed through startPhoneCall like the other
        // numbers.
        levelTwoMenu.setMenu4(phoneNumvalue3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                levelTwoMenu.dismiss();
                startPhoneCall(v, phoneNumvalue3);
                BroadcastUtil.sendBroadcast(new Intent("com.sellelor.uc.action.call.switch.tophone"));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        phoneNumCount++;
    }

    private void showPhoneMenu() {
        // A new popup is built on every call and must exist before initUserPhoneNumber fills its
        // slots.
        levelTwoMenu = new MsgPopupMenu((Activity) mContext);
        levelTwoMenu.setCancelMenuVisibility(true);
        initUserPhoneNumber();
        if (callTypeMenu == FREE_PBX_CALL) {
            levelTwoMenu.setTitle(mContext.getString(R.string.call_pbx_free_call_label));
        } else if (callTypeMenu == NORMAL_DIAL_CALL) {
            levelTwoMenu.setTitle(mContext.getString(R.string.call_normal_call_label));
        }

        // No filled entry means a toast and a log instead of an empty popup.
        if (phoneNumCount <= 0) {
            PromptUtil.showToastMessage(mContext.getString(R.string.phone_call_number_empty), false);
            LogUtil.e(TAG, "Invalid contacter mobile, contacter: " + mContacter);
        } else {
            levelTwoMenu.show();
        }
    }

    /**
     * PBX calls use the clicked view's context; dialer calls use mContext.
     */
    private void startPhoneCall(View v, String phoneNum) {
        if (callTypeMenu == FREE_PBX_CALL) {
            callPhoneNumber(v.getContext(), phoneNum);
        } else {
            DeviceUtil.dialNumber(mContext, phoneNum);
        }
    }

    private void callPhoneNumber(Context context, String calledNumber) {
        // An invalid number only gives a toast, and no PBX call is made.
        if (!PBXCallUtil.isValidPhoneNumber(calledNumber)) {
            PromptUtil.showToastMessage(context.getString(R.string.uc_call_invalid_number_msg), false);
        } else {
            PBXCallUtil.makeCall(context, calledNumber, mContacter);
        }
    }
}
