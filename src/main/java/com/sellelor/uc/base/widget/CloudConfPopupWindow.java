/*
 * Shows a bottom-anchored popup with up to three ways to join a conference: a dial path, a network
 * path and a hardware-box path through the remote-control SDK. For a video-room conference, the
 * dial and network taps first check the room on a background thread. If the server reports a
 * password and password checking is enabled, the user is prompted and the password is verified
 * before the chosen path resumes. The dial path asks LoadAccessTypeTask for the access type and
 * either opens ConfCalloutJoinActivity or animates into an automatic join task. The network path
 * animates the buttons away, shows a spinner and hands off to IntentUtil.joinConference; the popup
 * closes when either task reports back. Callers construct the window, optionally call setRoomInfo
 * and setNeedCheckPassword, then call showPopupWindow; the popup field, the box listener and those
 * two settings are shared by the callbacks.
 */
package com.sellelor.uc.base.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.sdk.control.sdk.JoinConferenceInfo;
import com.sellelor.sdk.control.sdk.QSRemoteControlCreator;
import com.sellelor.sdk.control.sdk.QSRemoteControlListener;
import com.sellelor.sdk.control.sdk.QSRemoteControlSDKConstants;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.OnPopWindowClickListener;
import com.sellelor.uc.activity.conf.ConfCalloutJoinActivity;
import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.activity.conf.JoinMeetingConfTask;
import com.sellelor.uc.activity.conf.LoadAccessTypeTask;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.CrashHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfCallOutPart;
import com.sellelor.uc.biz.conf.ConfCallOutResultInfo;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is its own click listener, so a single onClick tells the four panel controls apart by
 * view id.
 */
@NBSInstrumented public class CloudConfPopupWindow implements View.OnClickListener {

    private static String TAG = "CloudConfPopupWindow";

    /**
     * Created in initView and cleared only by dismiss(); that is why the async callbacks below
     * check it for null before dismissing.
     */
    private PopupWindow bottomPopWindow;

    private Context mContext;

    /**
     * Backdrop view that fades in behind the popup when it is shown and is hidden again by the
     * dismiss listener, whichever path closes the popup.
     */
    private View bgView;

    private LayoutInflater inflater;

    /**
     * Anchor view: the popup, the progress popups and the password dialog are all shown relative
     * to the window that holds this view.
     */
    private View startImg;

    /**
     * Layout inflated as the popup content; it must contain every id looked up in initView,
     * because initListener calls methods on those views without a null check.
     */
    private int resourceID = 0;

    private ImageView waitImg;

    private Button dialImg;

    private Button networkImg;

    private Button boxBtn;

    private TextView waitText1;

    private TextView waitText2;

    private TextView selectText;

    private TextView cancelText;

    /**
     * Event codes that ConfCalloutTask switches on, in both doInBackground and onPostExecute.
     */
    private static final int JOIN_CONF_CALL_OUT = 2001;

    private static final int JOIN_CONF_HANG_UP = 2002;

    /**
     * Set by a successful call-out in ConfCalloutTask and read by the hang-up event to get the
     * party id; with no value, hang-up ends with error code -1.
     */
    private ConfCallOutResultInfo mCallOutResultInfo;

    /**
     * False until setNeedCheckPassword is called, so by default a room that reports a password is
     * joined without a prompt.
     */
    private boolean needCheckPassword;

    private Conference mConference;

    /**
     * Role strings given to the single call-out participant: host when the current user owns the
     * conference, otherwise participant.
     */
    private static final String CPART_HOST_ROLE = "1";

    private static final String CPART_PART_ROLE = "0";

    /**
     * When true, the box button is hidden whatever the user's configuration allows.
     */
    private boolean bHideBoxMenu = false;
    private boolean bCheckedBox = false;

    /**
     * Listener registered with the remote-control SDK by the box tap; keeping it in a field lets
     * the dismiss listener remove exactly the instance that was added.
     */
    private QSRemoteControlListener mBoxListener;

    /**
     * Stores the arguments, then inflates the views, then wires the clicks; initListener depends
     * on the buttons found by initView, so the two calls cannot swap.
     */
    public CloudConfPopupWindow(Context context, View v, View bgView, int resourceId,
                                Conference conference, boolean bHideBox) {
        mContext = context;
        resourceID = resourceId;
        this.bgView = bgView;
        startImg = v;
        mConference = conference;
        bHideBoxMenu = bHideBox;

        initView();

        initListener();
    }

    /**
     * Inflates the layout into a full-width popup and caches its views; nothing is shown until
     * showPopupWindow.
     */
    private void initView() {
        inflater = LayoutInflater.from(mContext);
        View panelView = inflater.inflate(resourceID, null);

        bottomPopWindow = new PopupWindow(panelView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        waitImg = (ImageView) panelView.findViewById(R.id.join_conf_waiting_img);
        dialImg = (Button) panelView.findViewById(R.id.join_conference_dial_btn);
        networkImg = (Button) panelView.findViewById(R.id.join_conference_network_btn);
        boxBtn = (Button) panelView.findViewById(R.id.join_conference_box_btn);
        selectText = (TextView) panelView.findViewById(R.id.choose_join_text);
        waitText1 = (TextView) panelView.findViewById(R.id.conf_tip_1);
        waitText2 = (TextView) panelView.findViewById(R.id.conf_tip_2);
        cancelText = (TextView) panelView.findViewById(R.id.cancel_text);

        // The box button is hidden when a logged-in user's configuration disallows the hardware
        // box, or when the caller asked to hide it. With no user info it stays visible unless
        // bHideBox is set.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if ((user != null && !user.config.canHardwareBox()) || bHideBoxMenu) {
            boxBtn.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        dialImg.setOnClickListener(this);
        networkImg.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        boxBtn.setOnClickListener(this);
    }

    /**
     * Configures and shows the popup at the bottom of the anchor's window, then fades in the
     * backdrop.
     */
    public void showPopupWindow() {
        // Focusable and outside-touchable with a non-null background drawable lets a tap outside
        // the popup or the back key dismiss it, which in turn runs the dismiss listener.
        bottomPopWindow.setFocusable(true);
        bottomPopWindow.setOutsideTouchable(true);
        bottomPopWindow.setAnimationStyle(R.style.popupwindow_from_bottom_style);
        bottomPopWindow.setBackgroundDrawable(new BitmapDrawable());

        bottomPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                bgView.setVisibility(View.GONE);
                // The box listener leaves the SDK with the popup; a later box tap adds it again.
                if (mBoxListener != null) {
                    QSRemoteControlCreator.getRemoteControlSDK().removeListener(mBoxListener);
                    mBoxListener = null;
                }
            }
        });

        bottomPopWindow.showAtLocation(startImg, Gravity.BOTTOM, 0, 0);
        bgView.setVisibility(View.VISIBLE);
        // Fades the backdrop from fully transparent to 0.3 alpha over 2000 ms, so the content
        // behind is dimmed rather than hidden.
        ObjectAnimator.ofFloat(bgView, "alpha", 0.0f, 0.3f).setDuration(2000).start();
    }

    /**
     * Does nothing when the popup is already gone or hidden. Otherwise it closes the popup, which
     * runs the dismiss listener, and clears the field so later null checks in the callbacks skip
     * it.
     */
    public void dismiss() {
        if (bottomPopWindow != null && bottomPopWindow.isShowing()) {
            bottomPopWindow.dismiss();
            bottomPopWindow = null;
        }
    }

    /**
     * Supplies the device list searched by the box tap; while it is null, the box tap always uses
     * plain joinConference with no box id.
     */
    private ConferenceRoomInfo mConferenceRoomInfo;

    public void setRoomInfo(ConferenceRoomInfo info) {
        mConferenceRoomInfo = info;
    }

    /**
     * Routes a tap by view id. For a video-room conference, dial and network pass their own id to
     * the room check so that the same path can resume once the check succeeds.
     */
    @Override
    public void onClick(View v) {
        // Every return from this method must reach onClickEventExit to pair with this enter call;
        // the box branch's early return calls it itself for that reason.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();

        if (id == R.id.join_conference_dial_btn) {
            if (mConference.isVideoRoomConf()) {
                checkVideoRoomIsAvaiable(R.id.join_conference_dial_btn);
            } else {
                startConferenceDial();
            }
        } else if (id == R.id.join_conference_network_btn) {
            if (mConference.isVideoRoomConf()) {
                checkVideoRoomIsAvaiable(R.id.join_conference_network_btn);
            } else {
                startConferenceInAnimation();
            }
        } else if (R.id.cancel_text == id) {
            // Cancel only closes the popup; the backdrop and the box listener are cleaned up by
            // the dismiss listener.
            if (bottomPopWindow.isShowing()) {
                bottomPopWindow.dismiss();
            }
        } else if (R.id.join_conference_box_btn == id) {
            // The box branch initialises the SDK, the crash handler and the SDK language on every
            // tap before building the join request.
            QSRemoteControlCreator
                    .getRemoteControlSDK()
                    .initSdkEx(MyApplication.getInstance(), Configuration.getLogDirectoryPath(),
                            QSRemoteControlSDKConstants.Environment.ENV_ONLINE);
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(mContext.getApplicationContext());
            // The SDK language is English when the device reports English and Chinese in every
            // other case.
            QSRemoteControlCreator.getRemoteControlSDK().setLanguage(mContext, DeviceUtil.isEn(mContext) ?
                    QSRemoteControlSDKConstants.Language.ENGLISH :
                    QSRemoteControlSDKConstants.Language.CHINESE);

            UserInfo my = MyApplication.getInstance().getUserInfo();
            // The request starts with all three values null and is filled in field by field below;
            // any field whose source is missing stays null.
            JoinConferenceInfo info = new JoinConferenceInfo(null, null, null);

            if (my != null) {
                info.setName(my.realName);
            }

            if (mConference != null) {
                // The host password is sent only when the conference's host id equals the current
                // app user id. For example, with host id 42 and user 42 the host password is used,
                // while user 7 gets the conference password.
                info.setPcode(
                        mConference.hosterID == MyApplication.getInstance().getAppUserId() ? mConference.hosterPwd :
                                mConference.confPwd);
            }

            QSRemoteControlCreator.getRemoteControlSDK()
                    .setUserId(MyApplication.getInstance().getAppUserId());

            // Only recurrent and video-room conferences pass an explicit conference id and the
            // cluster host; other conferences join with just the name and password.
            if (mConference.isRecurrent || mConference.isVideoRoomConf()) {
                info.setConferenceId(mConference.confID);
                QSRemoteControlCreator.getRemoteControlSDK().setJoinConferenceParam("uc", Constants.getClusterHost());
            }

            // The listener is added once, on the first box tap, and removed when the popup closes.
            // A failure reason is shown as a toast only when it is non-empty.
            if (mBoxListener == null) {
                mBoxListener = new QSRemoteControlListener() {
                    @Override
                    public void onLeave(long leaveReason) {
                        LogUtil.i(TAG, "QSRemoteControlListener leaveReason: " + leaveReason);
                    }

                    @Override public void onUploadLocalLog(long state) {
                        LogUtil.i(TAG, "QSRemoteControlListener uploadLocalLog state: " + state);
                    }

                    @Override public void onJoinConferenceWithBoxIdFailed(String failedReason) {
                        LogUtil.i(TAG, "QSRemoteControlListener failReason: " + failedReason);
                        if (!StringUtil.isEmpty(failedReason)) {
                            PromptUtil.showToastMessage(failedReason, false);
                        }
                    }
                };

                QSRemoteControlCreator.getRemoteControlSDK().addListener(mBoxListener);
            }

            // Picks the label of the first non-null device whose type id is 1. If no such device
            // exists, or its label is empty, the code falls through to joinConference without a
            // box id.
            String boxLabel = "";

            if (mConferenceRoomInfo != null && mConferenceRoomInfo.mDeviceInfoList != null) {
                for (int i = 0; i < mConferenceRoomInfo.mDeviceInfoList.size(); i++) {
                    ConferenceRoomInfo.DeviceInfoBean device = mConferenceRoomInfo.mDeviceInfoList.get(i);
                    if (device != null && device.equipTypeId == 1) {
                        boxLabel = device.equipLabel;
                        break;
                    }
                }


                if (!StringUtil.isEmpty(boxLabel)) {
                    info.setBoxId(boxLabel);

                    // Joins through the found box and returns at once, so the plain joinConference
                    // below does not also run for the same tap.
                    QSRemoteControlCreator.getRemoteControlSDK().joinConferenceWithBoxId(mContext, info);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
            }

            QSRemoteControlCreator.getRemoteControlSDK().joinConference(mContext, info);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Expects at least three flags, each compared with 1. For example, {1,1,1} with password
     * checking on opens the prompt, {0,1,1} continues straight to the tapped path, {1,1,0} shows
     * the cannot-join dialog, and any array whose second flag is not 1 shows the invalid-room
     * dialog.
     */
    private void handleCheckResponse(int[] re, final int resId) {
        int hasPwd = re[0];//是否需要密码 1 需要
        int isValid = re[1];//房间是否有效 1 有效
        int mayJoin = re[2];//其他参会人是否可入会 1 可入会

        if (isValid == 1) {
            if (mayJoin == 1) {
                // Both conditions are needed: the server must report a password and the caller
                // must have turned checking on; otherwise the tap continues as if no password
                // existed.
                if (hasPwd == 1 && needCheckPassword()) {
                    PromptUtil.showPassWordDialog(mContext, startImg, null, new OnPopWindowClickListener<String>() {
                        @Override
                        public void onCancle(PopupWindow pop) {
                            hideSoftInputPanel(pop.getContentView());
                            pop.dismiss();
                        }

                        @Override
                        public void onConfirm(PopupWindow pop, String re) {
                            // An empty entry only shows a hint toast and leaves the prompt open
                            // for another try.
                            if (TextUtils.isEmpty(re)) {
                                PromptUtil.showToastMessage(mContext.getString(R.string.login_password_iv_hint1), false);
                            } else {
                                hideSoftInputPanel(pop.getContentView());
                                pop.dismiss();
                                // The prompt is closed and the keyboard hidden before the server
                                // check, so a wrong password means tapping the button again.
                                checkVideoRoomPwd(re, resId);
                            }
                        }
                    });
                } else {
                    // Any resId other than the dial or network button id ends here with no action.
                    if (resId == R.id.join_conference_dial_btn) {
                        startConferenceDial();
                    } else if (resId == R.id.join_conference_network_btn) {
                        startConferenceInAnimation();
                    }
                }
            } else {
                // The room is valid but others may not join yet; a dismiss-only alert ends the
                // flow.
                PromptUtil.showCustomAlertMessage(null,
                        mContext.getString(R.string.conf_video_room_check_unpossible), mContext.getString(R.string.setting_base_status_confirm),
                        null, mContext, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, false);
            }
        } else {
            PromptUtil.showCustomAlertMessage(null,
                    mContext.getString(R.string.conf_video_room_check_un_valid), mContext.getString(R.string.setting_base_status_confirm), null,
                    mContext, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);
        }
    }

    /**
     * Moves the view to an absolute vertical offset of move dp (positive is down, negative is up)
     * while fading it from 1 to 0, both over 1000 ms with a linear interpolator. The optional
     * listener is attached to the same set, so its end callback fires once both animations have
     * finished.
     */
    private void animationAction(View owner, int move, AnimatorListenerAdapter animatorListenerAdapter) {
        ObjectAnimator animDirection = ObjectAnimator.ofFloat(owner,
                "TranslationY", DimenUtil.dp2px(move));

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(owner, "alpha", 1.0F, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.setInterpolator(new LinearInterpolator());
        set.play(animDirection).with(alphaAnim);
        set.start();
        if (animatorListenerAdapter != null) {
            set.addListener(animatorListenerAdapter);
        }
    }

    /**
     * Animates the choice buttons away before the network join. Dial slides down 50 dp and fades
     * out. When the box button is shown, network fades in place while box slides up 50 dp and
     * fades out; otherwise network slides up 50 dp itself. Only the set carrying alap then
     * switches to the loading state.
     */
    private void startConferenceInAnimation() {
        animationAction(dialImg, 50, null);//自动入会view向下50dp并消失

        AnimatorSet setUp = new AnimatorSet();
        AnimatorListenerAdapter alap = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // INVISIBLE rather than GONE keeps the buttons' space in the layout, so the popup
                // keeps its height while the spinner shows.
                networkImg.setVisibility(View.INVISIBLE);
                dialImg.setVisibility(View.INVISIBLE);
                boxBtn.setVisibility(View.INVISIBLE);
                selectText.setVisibility(View.INVISIBLE);

                Animation loadAnim = AnimationUtil.loadAnimation(mContext,
                        R.anim.rotate_loading);
                waitImg.setVisibility(View.VISIBLE);
                waitImg.startAnimation(loadAnim);

                // Cancel is removed during the join, so from here the popup closes only through
                // the join task's callback or a tap outside it.
                cancelText.setVisibility(View.GONE);

                waitText1.setText(R.string.cloud_enter_cloudconf_loading_tip);
                waitText1.setVisibility(View.VISIBLE);
                // The join starts only after the exit animation ends, so the spinner and tip are
                // already on screen when the request goes out.
                startConferenceNetwork();
            }
        };
        if (boxBtn.getVisibility() == View.VISIBLE) {
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(networkImg, "alpha", 1.0F, 0);
            ObjectAnimator animUp = ObjectAnimator.ofFloat(boxBtn,
                    "TranslationY", DimenUtil.dp2px(-50));

            ObjectAnimator alphaAnim2 = ObjectAnimator.ofFloat(boxBtn, "alpha", 1.0F, 0);

            setUp.setDuration(1000);
            setUp.setInterpolator(new LinearInterpolator());
            setUp.playTogether(alphaAnim, animUp, alphaAnim2);
            setUp.start();
            setUp.addListener(alap);
        } else {
            animationAction(networkImg, -50, alap);
        }
    }

    /**
     * Hands the conference to IntentUtil.joinConference. When it finishes, the popup closes
     * whatever the result, and only success is logged; a failed or null result adds nothing here.
     */
    private void startConferenceNetwork() {
        LogUtil.i(TAG, "start join the Cloud Conference.");
        IntentUtil.joinConference(mContext, mConference, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (bottomPopWindow != null && bottomPopWindow.isShowing()) {
                    bottomPopWindow.dismiss();
                }
                if (result != null && result.isSuccessFul()) {
                    LogUtil.i(TAG, "network join conference succ");
                }
            }
        });
    }

    /**
     * <p/>
     *
     * @param resId 执行操作类型
     */

    private void checkVideoRoomIsAvaiable(final int resId) {
        // Shows a progress popup on the UI thread, calls checkRoom with the conference's room id
        // on the common thread pool, and returns to the UI thread to close the progress popup and
        // act on the result. A successful result's body is cast to int[] and passed with resId to
        // handleCheckResponse; any failure shows a single check-failed toast.
        new AsyncTask<Void, Void, ReturnMessage>() {
            PopupWindow pop;

            @Override protected void onPreExecute() {
                pop = PromptUtil.showProgressMsg(mContext, startImg,
                        mContext.getString(R.string.conf_video_room_checking));
            }

            @Override protected ReturnMessage doInBackground(Void... params) {
                return UCConfClient.getInstance().checkRoom(mConference.roomId);
            }

            @Override protected void onPostExecute(ReturnMessage returnMessage) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }

                if (returnMessage.isSuccessFul()) {
                    int[] t = (int[]) returnMessage.body;
                    handleCheckResponse(t, resId);
                } else {
                    PromptUtil.showToastMessage(mContext.getString(R.string.conf_video_room_check_fail), false);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * <p/>
     *
     * @param pwd   会议密码
     * @param resId 执行操作类型
     */

    private void checkVideoRoomPwd(final String pwd, final int resId) {
        // Runs like the room check but verifies the entered password; a successful result's body
        // is unboxed as an Integer. On a match the network path calls startConferenceNetwork
        // directly, skipping the exit animation and spinner. A mismatch and a request failure each
        // show their own toast.
        new AsyncTask<Void, Void, ReturnMessage>() {
            PopupWindow pop;

            @Override protected void onPreExecute() {
                pop = PromptUtil.showProgressMsg(mContext, startImg,
                        mContext.getString(R.string.conf_video_room_checking));
            }

            @Override protected ReturnMessage doInBackground(Void... params) {
                return UCConfClient.getInstance().checkRoomPwd(mConference.roomId, pwd);
            }

            @Override protected void onPostExecute(ReturnMessage returnMessage) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }

                if (returnMessage.isSuccessFul()) {
                    int re = (Integer) returnMessage.body;
                    if (re == 1)//密码校验成功,继续入会
                    {
                        if (resId == R.id.join_conference_dial_btn) {
                            startConferenceDial();
                        } else if (resId == R.id.join_conference_network_btn) {
                            startConferenceNetwork();
                        }
                    } else {
                        PromptUtil.showToastMessage(
                                mContext.getString(R.string.conf_video_room_check_pwd_err), false);
                    }
                } else {
                    PromptUtil
                            .showToastMessage(mContext.getString(R.string.conf_video_room_check_pwd_fail), false);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void startConferenceDial() {
        // Loads the access type in the background and casts the result body to Boolean. True
        // closes the popup and opens ConfCalloutJoinActivity with the conference under the extra
        // "extra_conference"; false keeps the popup open and runs the automatic call-out
        // animation.
        new LoadAccessTypeTask(new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                boolean callType = (Boolean) result.body;
                if (callType) {
                    if (bottomPopWindow != null) {
                        bottomPopWindow.dismiss();
                    }
                    Intent intent = new Intent();

                    intent.putExtra("extra_conference", mConference);
                    intent.setClass(mContext, ConfCalloutJoinActivity.class);
                    mContext.startActivity(intent);
                } else {
                    autoCalloutInAnimation();
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Dial slides down 40 dp and network slides up 40 dp, both fading out. When the network
     * animation ends, the choice views are set to GONE, the spinner and both tips are shown, and
     * JoinMeetingConfTask starts with its flag set to false.
     */
    private void autoCalloutInAnimation() {
        animationAction(dialImg, 40, null);
        animationAction(networkImg, -40, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                networkImg.setVisibility(View.GONE);
                dialImg.setVisibility(View.GONE);
                boxBtn.setVisibility(View.GONE);
                selectText.setVisibility(View.GONE);

                Animation loadAnim = AnimationUtil.loadAnimation(mContext,
                        R.anim.rotate_loading);
                waitImg.setVisibility(View.VISIBLE);
                waitImg.startAnimation(loadAnim);
                waitText1.setVisibility(View.VISIBLE);
                waitText2.setVisibility(View.VISIBLE);
                waitText2.setText(mContext.getString(R.string.cloud_join_conference_method2));

                // The task's callback closes the popup first, then logs success. Of the failures,
                // only error code 6056 shows a toast, the call-out-not-allowed message; any other
                // failure closes the popup silently.
                new JoinMeetingConfTask(mContext, mConference, false, new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage result) {
                        if (bottomPopWindow != null) {
                            bottomPopWindow.dismiss();
                        }
                        if (result.isSuccessFul()) {
                            LogUtil.i(TAG, "call in conference succ");
                        } else {
                            if (result != null) {
                                if (result.errorCode == 6056) {
                                    PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_not_allowed),
                                            mContext, true);
                                }
                            }
                        }
                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        });
    }

    /**
     * Builds the call-out list for the current user from the locally stored country code and
     * number. It returns null when either value is empty, and an empty list when the conference is
     * null. For example, "+44" and "0123" give "(44)123", while "44" without a plus is left
     * unwrapped and gives "44123"; only one leading zero is removed.
     */
    private List<ConfCallOutPart> getPartyList(Conference mConference) {
        List<ConfCallOutPart> partyList = null;

        if (mConference == null) {
            LogUtil.i(TAG, "mConference is null");
            partyList = new ArrayList<ConfCallOutPart>();
        } else {
            partyList = new ArrayList<ConfCallOutPart>();

            ConfCallOutPart cPart = new ConfCallOutPart();
            int userID = MyApplication.getInstance().getAppUserId();

            String countryCode = AppFactory.getSettingDAO().getNumValue("local_countrycode");
            String phoneNumber = AppFactory.getSettingDAO().getNumValue("local_number");

            if (!TextUtils.isEmpty(countryCode)) {
                if (countryCode.contains("+")) {
                    countryCode = countryCode.replace("+", "");
                    countryCode = "(" + countryCode + ")";
                }

                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (phoneNumber.startsWith("0")) {
                        phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                    }

                    cPart.phonenum = countryCode + phoneNumber;
                } else {
                    return null;
                }
            } else {
                return null;
            }
            // The single participant is marked host when the conference belongs to the current
            // user id and participant otherwise.
            if (mConference.isOwenConf(userID)) {
                cPart.role = CPART_HOST_ROLE;
            } else {
                cPart.role = CPART_PART_ROLE;
            }

            cPart.userId = userID;
            partyList.add(cPart);
        }
        return partyList;
    }

    /**
     * Runs one call-out or hang-up request chosen by event. It returns a message with error code
     * -1 for a null conference or missing call-out info, and -100 when getPartyList gives null;
     * onPostExecute turns -100 into the phone-empty toast.
     */
    class ConfCalloutTask extends AsyncTask<Void, Void, ReturnMessage> {
        int event;

        public ConfCalloutTask(int event) {
            this.event = event;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rm = new ReturnMessage();

            if (mConference == null) {
                rm.errorCode = -1;
                return rm;
            }

            MyApplication.getInstance().getLoginSessionID();
            MyApplication.getInstance().getAppUserId();
            // The billing code is sent as its string form to both the call-out and the hang-up
            // request.
            String billingCode = String.valueOf(mConference.billingCode);

            switch (event) {
                case JOIN_CONF_CALL_OUT:
                    List<ConfCallOutPart> partyList = getPartyList(mConference);

                    if (partyList == null) {
                        rm.errorCode = -100;

                        return rm;
                    }

                    // Sends the party list with an empty string as the third argument; the
                    // returned message replaces the local one, so its code and body drive
                    // onPostExecute.
                    rm = ConferenceMgrImpl.getInstance().requstCallOut(billingCode, partyList, "");
                    break;
                case JOIN_CONF_HANG_UP:
                    if (mCallOutResultInfo != null) {
                        // Hang-up targets only the single party id saved from the last successful
                        // call-out.
                        String[] partyIds = {mCallOutResultInfo.partyId};

                        rm = ConferenceMgrImpl.getInstance().requstHangUp(billingCode, partyIds);
                    } else {
                        rm.errorCode = -1;
                    }
                    break;
                default:
                    break;
            }

            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Runs on the UI thread and switches on the same event that chose the request.
            switch (event) {
                case JOIN_CONF_CALL_OUT:
                    if (result.isSuccessFul()) {
                        // Saved so that a later hang-up event can name this party.
                        mCallOutResultInfo = (ConfCallOutResultInfo) result.body;

                        // On success the popup stays open for 8000 ms, then closes and the
                        // join-success toast is shown; the Handler is created here on the UI
                        // thread, so the delayed code also runs on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bottomPopWindow != null) {
                                    bottomPopWindow.dismiss();
                                }

                            PromptUtil.showToastMessage(mContext.getString(R.string.cloud_join_success_tip), mContext, true);

                            }
                        }, 8000);
                    } else {
                        // Each listed error code maps to its own message resource, and any other
                        // code, including -1, gets the generic call-out failure toast; after any
                        // failure the popup is closed at once.
                        switch (result.errorCode) {
                            case 50726: {
                                PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_not_exist),
                                        mContext, true);
                            }
                            break;
                            case 50710: {
                                PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_endedconf_msg), mContext,
                                        true);
                            }
                            break;
                            case 50714: {
                                PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_already_locked_msg),
                                        mContext, true);
                            }
                            break;
                            case 50802: {
                                PromptUtil
                                        .showToastMessage(mContext.getString(R.string.conf_join_conf_out_of_date),
                                                mContext, true);
                            }
                            break;
                            case 50707: {
                                PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_failure_msg), mContext,
                                        true);
                            }
                            break;
                             // Like the other cases, this one ends with break and does not fall
                             // into the next case.
                             case 1201:
                                PromptUtil
                                    .showToastMessage(mContext.getString(R.string.conference_product_no_support),
                                        mContext, true);
                            break;
                            case 50711: {
                                PromptUtil
                                        .showToastMessage(mContext.getString(R.string.conf_join_before_45_fail),
                                                mContext, true);
                            }
                            break;
                            // Produced locally by doInBackground when no phone number could be
                            // built, not by the server.
                            case -100: {
                                PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_phone_empty),
                                        mContext, true);
                            }
                            break;
                            default: {
                                PromptUtil
                                        .showToastMessage(mContext.getString(R.string.conf_call_out_fail), mContext, true);
                            }
                            break;

                        }

                        if (bottomPopWindow != null) {
                            bottomPopWindow.dismiss();
                        }
                    }
                    break;
                case JOIN_CONF_HANG_UP:
                    // Only a failure other than -1 shows the toast. The popup is closed either way.
                    if (!result.isSuccessFul() && result.errorCode != -1) {
                        PromptUtil.showToastMessage(mContext.getString(R.string.conf_call_out_fail), mContext, true);
                    }

                    LogUtil.i(TAG, "hangup conversation");
                    if (bottomPopWindow != null) {
                        bottomPopWindow.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <p/>隐藏软件盘
     * @param view 提供窗口token的view
     */
    protected void hideSoftInputPanel(View view) {
        // The view supplies the window token of the window whose keyboard is hidden; both prompt
        // callbacks pass the password popup's content view.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * <p/>获取是否需要校验密码
     */
    public boolean needCheckPassword() {
        // Read by handleCheckResponse each time a room check succeeds, so a change takes effect on
        // the next dial or network tap.
        return needCheckPassword;
    }

    /**
     * <p/>设置是否需要校验密码
     */
    public void setNeedCheckPassword(boolean needCheckPassword) {
        // Must be set before a video-room tap to change whether a password-protected room prompts
        // the user.
        this.needCheckPassword = needCheckPassword;
    }
}
