/*
 * Bottom popup that lets the user share a conference through WeChat, QQ or the in-app contact
 * picker. The constructor inflates the layout, builds the invite texts from the Conference and
 * creates the WeChat and QQ SDK handles. showPopWindow then shows the popup over a dimmed
 * background view. A WeChat or QQ tap builds a share URL from the user's meetingBootUrl. For a
 * recurring conference, ForwardConfTask first splits this occurrence off, mConference is replaced
 * with the returned single conference, and the UIFreshListener is told before sharing. The contact
 * path instead opens SelectContacterActivity with the current attendees preselected.
 */
package com.sellelor.uc.base.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.conf.ForwardConfTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromConfForward;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第三方分享PopWindow
 */
@NBSInstrumented
public class ThirdPartySharePopWindow implements View.OnClickListener {
    private static final String TAG = "ThirdPartySharePopWindow";

    /**
     * Share-type codes that onClick passes through forwardToThirdParty to startToShare; any other
     * value makes startToShare do nothing.
     */
    private static final int SHARE_QQ_TYPE = 0;
    private static final int SHARE_WECHAT_TYPE = 1;

    private Context mContext;
    /**
     * Anchor view passed to showAtLocation; the popup attaches to this view's window at the
     * bottom.
     */
    private View anthorView;
    /**
     * Overlay made visible and faded to 0.3 alpha while the popup is open, and hidden again by the
     * dismiss listener.
     */
    private View bgView;
    private PopupWindow bottomPopWindow;
    /**
     * Layout inflated by init; it must contain all four ids looked up there, because each view
     * found gets a click listener.
     */
    private int resId;
    private LinearLayout weChatShareLy;
    private LinearLayout qqShareLy;
    private LinearLayout beeShareLy;
    private Button cancelBtn;
    /**
     * Replaced by the server's single conference after a recurring conference is split in
     * forwardToThirdParty, so later shares use the new eventID.
     */
    private Conference mConference;
    /**
     * Passed to ForwardConfTask and SelectFromConfForward, and sent as the extra_share_id extra.
     */
    private int mShareId;
    /**
     * Attendees keyed by userID and rebuilt on each sendForward call; keying by ID collapses
     * repeated entries for the same user.
     */
    private Map<Integer, Contacter> mChoosedList = new HashMap<>();

    private IWXAPI wxApi;
    private Tencent mTencent;

    /**
     * Built once in initData and left null when the conference is null. confInviteStr is the share
     * title, and confTitle plus confScheduleTime form the two-line description used by both SDKs.
     */
    private String confInviteStr;
    private String confTitle;
    private String confScheduleTime;
    /**
     * Last URL built by forwardToThirdParty; it is null when getMeetingBootUrl has nothing to
     * build from.
     */
    private String shareUrl;
    /**
     * Set through setFreshListener and called after a recurring conference is split, so it must be
     * set before a WeChat or QQ share of a recurring conference.
     */
    private UIFreshListener uiRefreshListener;
    /**
     * Completion, error and cancel all send the same shareRecConfExclude broadcast, so receivers
     * hear of the QQ share attempt whatever its outcome.
     */
    private IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            BroadcastUtil.sendShareRecConfBroadcast("com.sellelor.uc.action.shareRecConfExclude");
            LogUtil.i(TAG, "qq share onComplete: " + o.toString());
        }

        @Override
        public void onError(UiError uiError) {
            BroadcastUtil.sendShareRecConfBroadcast("com.sellelor.uc.action.shareRecConfExclude");
            LogUtil.i(TAG, "qq share onError: " + uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            BroadcastUtil.sendShareRecConfBroadcast("com.sellelor.uc.action.shareRecConfExclude");
            LogUtil.i(TAG, "qq share onCancel.");
        }
    };

    /*周期会议转为单次会议后回调*/
    public interface UIFreshListener {
        /**
         * Receives the single conference returned once this occurrence has been excluded from its
         * series.
         */
        void RecurrentToSingleListener(Conference conf);
    }

    /**
     * Builds everything eagerly in this order: popup view, share texts, SDK handles. Nothing is
     * shown until showPopWindow is called.
     */
    public ThirdPartySharePopWindow(Context context, View anthorView, View bgView, int resId, Conference conf, int shareId) {
        this.mContext = context;
        this.anthorView = anthorView;
        this.bgView = bgView;
        this.resId = resId;
        this.mConference = conf;
        this.mShareId = shareId;
        init();
        initData();
        initSDK();
    }

    /**
     * Inflates resId into a full-width popup 183 dp high and routes every entry to onClick. WeChat
     * and QQ are hidden unless the signed-in user's config allows inviting email participants; a
     * missing user or config counts as not allowed.
     */
    private void init() {
        View rootView = LayoutInflater.from(mContext).inflate(resId, null);
        bottomPopWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, DimenUtil.dp2px(183));

        weChatShareLy = (LinearLayout) rootView.findViewById(R.id.we_chat_share_layout);
        qqShareLy = (LinearLayout) rootView.findViewById(R.id.qq_share_layout);
        beeShareLy = (LinearLayout) rootView.findViewById(R.id.bee_contacter_share_layout);
        cancelBtn = (Button) rootView.findViewById(R.id.share_cancel);

        weChatShareLy.setOnClickListener(this);
        qqShareLy.setOnClickListener(this);
        beeShareLy.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        boolean allowExtAttend = false;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null) {
            allowExtAttend = user.config.canInivitEmailParticipant();
        }

        if (!allowExtAttend) {
            weChatShareLy.setVisibility(View.GONE);
            qqShareLy.setVisibility(View.GONE);
        }
    }

    /**
     * The icon copy is what makes the imageUrl in startQQShare point at a real file. For the
     * schedule line, if getTimeString yields 09:00 and 10:00, the line ends with "(09:00-10:00)"
     * after the formatted date.
     */
    private void initData() {
        //需要拷贝一个bee_icon.png的图片到sdcard,使用该图片作为qq分享的图标
        FileUtil.copyDrawableToSDCard(R.drawable.uc_share_icon, Configuration.getPortraitDirectoryPath(),"bee_icon.png");
        // A null conference only logs, so the three share texts stay null.
        if (mConference == null) {
            LogUtil.e(TAG, "conference is null");
        } else {
            confInviteStr = String.format(mContext.getString(R.string.uc_share_conf_title), mConference.hosterName);
            confTitle = String.format(mContext.getString(R.string.uc_share_start_invite_title), mConference.confName);
            String startTime = DateUtil.getTimeString(mConference.startTime, false, mContext);
            String endTime = DateUtil.getTimeString(mConference.endTime, false, mContext);
            confScheduleTime = String.format(mContext.getString(R.string.uc_share_start_time), DateUtil.getDateString(mContext, mConference.startTime)) + "(" + startTime + "-" + endTime + ")";
        }
    }

    /**
     * WeChat registration happens here, before any sendReq in startWechatShare; the WeChat handle
     * uses the application context while the QQ instance uses mContext.
     */
    private void initSDK() {
        wxApi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
    }

    /**
     * Focusable and outside-touchable together with a background drawable let an outside tap or
     * Back close the popup; older PopupWindow versions only handle outside touches when a
     * background is set.
     */
    public void showPopWindow() {
        bottomPopWindow.setFocusable(true);
        bottomPopWindow.setOutsideTouchable(true);
        bottomPopWindow.setAnimationStyle(R.style.popupwindow_from_bottom_style);
        bottomPopWindow.setBackgroundDrawable(new BitmapDrawable());

        // Registered on every show; it hides the overlay however the popup closes, including the
        // dismiss() calls in the share paths.
        bottomPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bgView.setVisibility(View.GONE);
            }
        });

        bottomPopWindow.showAtLocation(anthorView, Gravity.BOTTOM, 0, 0);
        bgView.setVisibility(View.VISIBLE);
        // Fades the overlay from fully transparent to 0.3 alpha over 2000 ms.
        ObjectAnimator.ofFloat(bgView, "alpha", 0f, 0.3f).setDuration(2000L).start();
    }

    /**
     * Closing the popup also fires the overlay-hiding listener set in showPopWindow.
     */
    public void dismiss() {
        if (bottomPopWindow != null) {
            bottomPopWindow.dismiss();
        }
    }

    /**
     * WeChat and QQ leave the popup open, and their share paths dismiss it once the share is
     * launched or has failed. The contact path and Cancel close it at once. The Enter and Exit
     * calls bracket the handler for the click instrumentation.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.we_chat_share_layout) {
            forwardToThirdParty(SHARE_WECHAT_TYPE);
        } else if (id == R.id.qq_share_layout) {
            forwardToThirdParty(SHARE_QQ_TYPE);
        } else if (id == R.id.bee_contacter_share_layout) {
            shareToBeeContacter();
            dismiss();
        } else if (id == R.id.share_cancel) {
            dismiss();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 转发到蜜蜂联系人
     */
    private void shareToBeeContacter() {
        // A recurring conference asks whether to forward this occurrence (forwardType 1) or the
        // whole series (0); "this" is offered only when the conference is not virtual. A
        // non-recurring conference forwards with type 0 straight away.
        if (mConference.isRecurrent) {
            List<Integer> menuIdList = new ArrayList<>();
            if (!mConference.isVirtual) {
                menuIdList.add(Integer.valueOf(R.string.conf_period_forword_this));
            }
            menuIdList.add(Integer.valueOf(R.string.conf_period_forword_all));
            menuIdList.add(Integer.valueOf(R.string.msg_cancel_menu_title));
            PromptUtil.showMsgMenu(mContext.getString(R.string.conf_period_edit_title),
                    menuIdList, mContext, new OnMenuClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int menuId) {
                            if (menuId == R.string.conf_period_forword_this) {
                                sendForward(mConference, mShareId, 1);
                            } else if (menuId == R.string.conf_period_forword_all) {
                                sendForward(mConference, mShareId, 0);
                            } else if (menuId == R.string.msg_cancel_menu_title) {
                                //ignore
                            }
                            // The menu dialog is closed for every choice, including cancel.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }, true);
        } else {
            sendForward(mConference, mShareId, 0);
        }
    }

    /**
     * Opens the contact picker, passing forwardType and the conference's allow_ext_attend flag
     * inside SelectFromConfForward. Current attendees, external contacts and phone-book contacts
     * go along as preselection extras.
     */
    private void sendForward(Conference conference, int shareId, final int forwardType) {
        Intent intent = new Intent(mContext, SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromConfForward(shareId, conference, forwardType, conference.allow_ext_attend));
        intent.putExtra("extra_judge_show_group", true);
        intent.putExtra("extra_share_id", shareId);

        List<Contacter> members = conference.getConventionerList();
        // Cleared first so picks from an earlier call do not carry over; null members are skipped.
        mChoosedList.clear();
        for (Contacter member : members) {
            if (member != null) {
                mChoosedList.put(member.userID, member);
            }
        }

        // One slot per distinct userID. For example, members with IDs 5, 7, 5 give a two-element
        // array whose order follows HashMap iteration, not the attendee list.
        int[] ids = new int[mChoosedList.size()];
        int i = 0;
        for (Contacter c : mChoosedList.values()) {
            ids[i++] = c.userID;
        }

        // With no attendees the extra is left out entirely, rather than sent as an empty array.
        if (ids.length > 0) {
            intent.putExtra("extra_userid_list", ids);
        }

        // External and phone-book contacts are attached only when their lists are non-empty.
        List<ExternalContact> outList = conference.getExternalContactList();
        if (outList != null && !outList.isEmpty()) {
            intent.putExtra("extra_email_phone_list", (Serializable) outList);
        }

        List<PhoneContacter> phoneContacterList = conference.getPhoneBookList();
        if (!VerifyUtil.isNullOrEmpty(phoneContacterList)) {
            intent.putExtra("extra_phone_contacter_list", (Serializable) phoneContacterList);
        }

        mContext.startActivity(intent);
    }

    /**
     * Shares a web page to a WeChat chat session (WXSceneSession), with the icon scaled to a
     * 150x150 thumbnail. The full-size bitmap is recycled once the scaled copy exists.
     */
    private void startWechatShare(String shareUrl) {
        LogUtil.i(TAG, "start to weChat share: " + shareUrl);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = confInviteStr;
        msg.description = confTitle + "\n" + confScheduleTime;
        Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.uc_share_icon);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        bmp.recycle();
        msg.thumbData = ImageUtil.convertBmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request "webpage" followed by the current millis, so WeChat can match responses
        // to this request.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        wxApi.sendReq(req);
        dismiss();
    }

    /**
     * The bundle uses the keys the QQ share API reads. imageUrl points at the bee_icon.png that
     * initData copied into the portrait directory.
     */
    private void startQQShare(String shareUrl) {
        LogUtil.i(TAG, "start to qq share: " + shareUrl);
        final Bundle params = new Bundle();
        params.putString("title", confInviteStr);
        params.putString("targetUrl", shareUrl);
        params.putString("summary", confTitle + "\n" + confScheduleTime);
        params.putString("imageUrl", Configuration.getPortraitDirectoryPath() + "bee_icon.png");
        params.putString("appName", mContext.getString(R.string.app_name));
        params.putInt("req_type", 1);

        // Posted to the main handler so shareToQQ runs on the UI thread, whichever thread reaches
        // here. mContext must be an Activity for the cast to work.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mTencent != null) {
                    mTencent.shareToQQ((Activity) mContext, params, qqShareListener);
                    dismiss();
                }
            }
        });
    }

    /**
     * Returns null unless a user, a conference and a non-empty meetingBootUrl all exist. For
     * example, base "B", eventID 42 and site id 3 give "B/share?eid=42&sid=3".
     */
    private String getMeetingBootUrl(long eventID) {
        String shareUrl = null;
        UserInfo my = MyApplication.getInstance().getUserInfo();
        if (my != null && mConference != null && !TextUtils.isEmpty(my.meetingBootUrl)) {
            shareUrl = my.meetingBootUrl + "/share?eid=" + eventID + "&sid=" + MyApplication.getInstance().getCurSiteId();
        }
        return shareUrl;
    }

    /**
     * The first URL only checks that sharing is possible at all. For a recurring conference the
     * URL is rebuilt after the split, because the excluded occurrence comes back with its own
     * eventID.
     */
    private void forwardToThirdParty(final int shareType) {
        //根据meetingBootUrl拼接分享的URL
        shareUrl = getMeetingBootUrl(mConference.eventID);

        // With no URL the user gets a toast, and the popup closes without sharing.
        if (TextUtils.isEmpty(shareUrl)) {
            LogUtil.e(TAG, "shareUrl is null");
            PromptUtil.showToastMessage(mContext.getString(R.string.conf_invalid_share_url), true);
            dismiss();
        } else if (mConference.isRecurrent) {
            // 周期会议分享前，先将本次会议从周期会议中排除
            new ForwardConfTask(mContext, 1, mConference, mShareId,
                    new ArrayList<Object>(), true, new OnTaskFinishListener() {
                @Override
                public void onFinish(Object result) {
                    // A null or failed result closes the popup without sharing. On success, the
                    // returned Conference replaces mConference, the listener is notified, and the
                    // share proceeds with a URL built from the new eventID.
                    ReturnMessage rm = (ReturnMessage) result;
                    if (rm != null && rm.isSuccessFul()) {
                        //更新eventID
                        mConference = (Conference) rm.body;
                        uiRefreshListener.RecurrentToSingleListener(mConference);
                        shareUrl = getMeetingBootUrl(mConference.eventID);
                        startToShare(shareType, shareUrl);
                    } else {
                        LogUtil.e(TAG, "ForwardConf to exclude this failed");
                        dismiss();
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            // A non-recurring conference shares at once with the URL already built.
            startToShare(shareType, shareUrl);
        }
    }

    private void startToShare(int shareType, String shareUrl) {
        if (shareType == SHARE_WECHAT_TYPE) {
            startWechatShare(shareUrl);
        } else if (shareType == SHARE_QQ_TYPE) {
            startQQShare(shareUrl);
        }
    }

    /**
     * Prefixes the type to System.currentTimeMillis(), for example "webpage" followed by the
     * millis; a null type yields the millis alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Must be called before a recurring conference is shared to WeChat or QQ, since the split path
     * calls this listener.
     */
    public void setFreshListener(UIFreshListener uiRefreshListener) {
        this.uiRefreshListener = uiRefreshListener;
    }
}
