/*
 * Builds and shows a popup menu of ways to call one contact, titled with the contact's real name.
 * The first constructor reads the call permission from the signed-in user's config, allowing calls
 * when no config is loaded, and then runs init. Init adds a Tang call item when calling is
 * allowed. When canUsePBX is set, it also adds number items taken from the contact's mobile,
 * work-phone and PBX extension tags. Each item added raises menuCount, and show() uses that count
 * to choose between displaying the menu and a toast saying there is no number.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * 用户通话菜单
 */
public class UserCallMenu {
    private static final String TAG = "UserCallMenu";

    private Contacter user;
    private MsgPopupMenu dialog;
    /**
     * Whether the Tang call item is offered; it comes from the user's config, or is true when the
     * user info or its config is missing.
     */
    private boolean canUseCall;
    private boolean canUsePBX;    // 是否支持It电话通话
    /**
     * Number of menu items added so far; show() treats zero or less as nothing to offer.
     */
    private int menuCount;

    /**
     * A null context, contact or contact detail is rejected here because init reads user.realName
     * and user.detail tags without further null checks.
     */
    public UserCallMenu(Activity context, Contacter contacter) {
        if (contacter == null || contacter.detail == null || context == null) {
            throw new NullPointerException("Constructor->Invalid param null, contacter: " + contacter + ", context: " + context);
        }
        this.user = contacter;
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        if (userInfo != null && userInfo.config != null) {
            canUseCall = userInfo.config.canUseCall();
        } else {
            canUseCall = true;
        }
        canUsePBX = false;
        init(context);
    }

    /**
     * Variant built around one given number. Only the context and number are checked, yet the
     * title is read from contacter.realName. The number item depends on canUsePBX, and no Tang
     * call item or init call happens here.
     */
    public UserCallMenu(Activity context, Contacter contacter, String phoneNumber) {
        if (context == null || phoneNumber == null) {
            throw new NullPointerException("Invalid param null, phoneNumber: " + phoneNumber + ", context: " + context);
        }
        this.user = contacter;
        this.canUsePBX = false; // 默认不能使用PBX通话
        dialog = new MsgPopupMenu(context);
        dialog.setTitle(user.realName);
        if (canUsePBX) {
            initPhoneNumber(context, phoneNumber);
        }
        dialog.setCancelMenuVisibility(true);
    }

    /**
     * 初始化通话菜单项
     */
    private void init(final Activity context) {
        dialog = new MsgPopupMenu(context);
        dialog.setTitle(user.realName);

        LogUtil.i(TAG, "init callMenu item");
        if (canUseCall) {
            // The click closes the menu, then starts the call with v.getContext() cast to
            // Activity, not with the captured context.
            dialog.setMenu1(context.getString(R.string.phone_call_menu_default), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    dialog.dismiss();
                    TangCallUtil.startTangSingleCall((Activity) v.getContext(), user);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            menuCount++;
        }

        if (canUsePBX) {
            LogUtil.i(TAG, "canUsePbx: ");
        }
        // Each tag item needs PBX calling allowed and a non-empty tag value. Mobile, work phone
        // and PBX extension are checked in that order, filling menu slots 2–3, 4 and 5.
        CustomTag mobileTag = user.detail.getCustomTag("tag_u_mobile");
        if (canUsePBX && mobileTag != null && !TextUtils.isEmpty(mobileTag.tagValue)) {
            LogUtil.i(TAG, "1. initPhoneNumber, mobileTag: " + mobileTag.tagValue);
            initPhoneNumber(context, mobileTag.tagValue);
        }

        CustomTag phoneTag = user.detail.getCustomTag("tag_u_phone");
        if (canUsePBX && phoneTag != null && !TextUtils.isEmpty(phoneTag.tagValue)) {
            LogUtil.i(TAG, "2. initWorkPhone, phoneTag: " + phoneTag.tagValue);
            initWorkPhone(context, phoneTag);
        }

        CustomTag pbxExtTag = user.detail.getCustomTag("tag_u_pbx_extension");
        if (canUsePBX && pbxExtTag != null && !TextUtils.isEmpty(pbxExtTag.tagValue)) {
            LogUtil.i(TAG, "3. initPBXExtNumber, pbxExtTag: " + pbxExtTag.tagValue);
            initPBXExtNumber(context, pbxExtTag.tagValue);
        }

        dialog.setCancelMenuVisibility(true);
    }

    /**
     * Fills the fifth menu slot with the extension number; tapping it closes the menu and passes
     * the number to callPhoneNumber.
     */
    private void initPBXExtNumber(Context context, final String pbxExtNumber) {
        dialog.setMenu5(pbxExtNumber, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                callPhoneNumber(v.getContext(), pbxExtNumber);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        menuCount++;
    }

    /**
     * Fills the fourth menu slot with the work-phone value, which is read again from phoneTag at
     * click time.
     */
    private void initWorkPhone(Context context, CustomTag phoneTag) {
        dialog.setMenu4(phoneTag.tagValue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dialog.dismiss();
                callPhoneNumber(v.getContext(), phoneTag.tagValue);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        menuCount++;
    }

    /**
     * 手机号码一：如果有值则直接显示该值，点击该菜单即可拨打该手机
     */
    private void initPhoneNumber(Context context, String telephone) {
        final String[] numberArray = null;
        if (numberArray != null && numberArray.length > 0) {
            if (!TextUtils.isEmpty(numberArray[0])) {
                dialog.setMenu2(numberArray[0], new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        dialog.dismiss();
                        callPhoneNumber(v.getContext(), numberArray[0]);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                menuCount++;
            }

            // 手机号码二
            if (numberArray.length >= 2) {
                if (!TextUtils.isEmpty(numberArray[1])) {
                    dialog.setMenu3(numberArray[1], new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            callPhoneNumber(v.getContext(), numberArray[1]);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    menuCount++;
                }
            }
        }
    }

    /**
     * The menu appears only when at least one item was added; otherwise a toast is shown through
     * the application context and the contact is logged as an error.
     */
    public void show() {
        // 没有可显示的菜单项!
        if (menuCount <= 0) {
            PromptUtil.showToastMessage(MyApplication.getInstance().getString(R.string.phone_call_number_empty), false);
            LogUtil.e(TAG, "show->Invalid contacter mobile null, contacter: " + user);
        } else {
            dialog.show();
        }
    }

    private void callPhoneNumber(Context context, final String phoneNumber) {
    }
}
