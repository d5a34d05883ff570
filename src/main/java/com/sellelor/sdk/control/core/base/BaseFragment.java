/*
 * Base for control fragments. onCreateView inflates a shared frame with an optional title bar and
 * lets the subclass inflate its content into the content area. It then runs getViews, initData,
 * setViewsValue and setListeners in that order. setVisible starts and stops the presenter,
 * onDestroy stops it again, and onDestroyView dismisses the loading dialog. Helpers turn box
 * events into prompts built from string resources. The leave path clears the connected box, leaves
 * the SDK with a reason code and finishes the host activity.
 */
package com.sellelor.sdk.control.core.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.util.PromptUtil;
import com.sellelor.sdk.control.view.LoadingDialog;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 会控Fragment的基类:标题栏 + 内容区,依次调用initView、getViews、initData、setViewsValue、setListeners
 */
public abstract class BaseFragment extends Fragment {

    public enum TOOL_BAR_TYPE {
        NO_TOOL_BAR,
        COMMON_TOOL_BAR
    }

    /**
     * Filled from getMode in onCreate only while it is still 0, so a value set earlier is kept.
     */
    protected int mode;
    protected LayoutInflater mInflater;
    protected ViewGroup contentFrame;
    protected TextView topTitle;
    protected TextView leftButton;
    protected TextView rightButton;
    /**
     * Created lazily by showDialog and cleared by cancelDialog; it is private, so subclasses must
     * go through those two methods.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A nonzero mode wins over getMode. For example, a mode preset to 1 stays 1 even if
        // getMode returns 2.
        if (mode == 0) {
            mode = getMode();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.gsdk_control_fragment_base, container, false);
        contentFrame = (ViewGroup) rootView.findViewById(R.id.base_content_frame);
        View toolBar = rootView.findViewById(R.id.base_tool_bar);
        topTitle = (TextView) rootView.findViewById(R.id.title_tv);
        leftButton = (TextView) rootView.findViewById(R.id.back);
        rightButton = (TextView) rootView.findViewById(R.id.right_btn);
        // With NO_TOOL_BAR the bar is hidden and its title and button listeners are never set, so
        // the bar never reaches the two click hooks.
        if (getToolBar() == TOOL_BAR_TYPE.NO_TOOL_BAR) {
            toolBar.setVisibility(View.GONE);
        } else {
            toolBar.setVisibility(View.VISIBLE);
            topTitle.setText(getTitle());
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftBackButtonClick();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRightButtonClick();
                }
            });
        }
        // initView may add content to contentFrame and return its root. If it returns null, views
        // are looked up in the whole frame instead.
        View view = initView(inflater, contentFrame);
        getViews(view != null ? view : rootView);
        // Unlike BaseActivity, data loads before values are set, so setViewsValue can use what
        // initData prepared.
        initData();
        setViewsValue();
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Dismissed together with the view, so the dialog does not outlive the fragment's views.
        cancelDialog();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stopped here as well, covering the case where setVisible(false) was never called.
        if (getPresenter() != null) {
            getPresenter().stop();
        }
        super.onDestroy();
    }

    protected abstract View initView(LayoutInflater inflater, ViewGroup container);

    protected abstract void getViews(View rootView);

    protected abstract void setViewsValue();

    protected abstract void setListeners();

    protected abstract IPresenter getPresenter();

    protected abstract void initData();

    protected abstract int getMode();

    protected abstract String getTitle();

    protected abstract void onLeftBackButtonClick();

    protected abstract void onRightButtonClick();

    protected abstract void onBackKeyClick();

    protected abstract TOOL_BAR_TYPE getToolBar();

    /**
     * 返回键由宿主Activity转交
     */
    public void backKeyClick() {
        onBackKeyClick();
    }

    /**
     * 界面可见时Presenter接收盒子消息,不可见时停止
     */
    public void setVisible(boolean visible) {
        // Fragments without a presenter ignore visibility. Otherwise the presenter receives box
        // callbacks only while the fragment is visible.
        if (getPresenter() != null) {
            if (visible) {
                getPresenter().start();
            } else {
                getPresenter().stop();
            }
        }
    }

    public void showDialog() {
        // No activity means the fragment is detached and has no window to show the dialog on.
        if (getActivity() == null) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        // The message is always the find-box prompt from resources; callers cannot change it.
        mLoadingDialog.setMessage(getString(R.string.gsdk_control_progress_prompt_findbox));
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void cancelDialog() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }

    protected void prompt(String message) {
        PromptUtil.prompt(getActivity(), message, Integer.MAX_VALUE, null);
    }

    protected void enterConferenceMessage(ArrayList<CConfUserInfo> clConfUsersList) {
        if (clConfUsersList == null) {
            return;
        }
        // Shows one prompt per entering user; an empty list shows nothing.
        for (CConfUserInfo userInfo : clConfUsersList) {
            // The resource string is a MessageFormat pattern with the user name as argument 0, so
            // quotes in it follow MessageFormat rules.
            prompt(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_enter_conference), userInfo.getUserName()));
        }
    }

    protected void quitConferenceMessage(String userNickName, boolean isUserRoleCommon) {
        // Same MessageFormat pattern rule as for entering users, with the nickname as argument 0.
        prompt(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_quit_conference), userNickName));
    }

    protected void showCameraDeviceChangeTips(boolean isPlugin) {
        prompt(QSRemoteControllerSDK.getContext().getString(isPlugin ? R.string.gsdk_control_camera_plug_in : R.string.gsdk_control_camera_plug_out));
    }

    protected void showAudioDeviceChangeTips(boolean isPlugin) {
        prompt(QSRemoteControllerSDK.getContext().getString(isPlugin ? R.string.gsdk_control_audio_plug_in : R.string.gsdk_control_audio_plug_out));
    }

    /**
     * 盒子已离开会议,退出会控
     */
    protected void forceQuitConference() {
        prompt(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_box_quit_conference));
        // Passes reason 0 when the box left on its own, whereas a kick-out passes its reason code
        // on.
        leave(0L);
    }

    /**
     * 盒子被踢出会议(4000-4003)
     */
    protected void conferenceKickOutConf(long reason) {
        prompt(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_box_kicked_out));
        leave(reason);
    }

    /**
     * 被其他会控抢走控制权
     */
    protected void controlKickOut() {
        prompt(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_control_kicked_out));
        leave(0L);
    }

    /**
     * Shared exit path. The connected box ID is cleared before leaving the SDK, then the host
     * activity closes if the fragment is still attached.
     */
    private void leave(long reason) {
        LoginInfoData.getInstance().setConnectedBoxID(null);
        LoginInfoData.getInstance().leaveSDK(reason);
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 与盒子断开,回到会控主界面处理重连
     */
    protected void disConnectedBox(long reasonCode) {
        // Returns silently if detached; otherwise the reason code goes to the PTZ screen under the
        // ERROR_CODE extra.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("ERROR_CODE", reasonCode);
        intent.setClass(getActivity(), com.sellelor.sdk.control.ptz.PTZActivity.class);
        startActivity(intent);
    }

    /**
     * This and the other empty hooks below do nothing in the base class; subclasses that handle
     * these conference events override them.
     */
    public void shareTips(long shareType) {
    }

    public void entryBigConfMode(boolean isEntry, boolean isOperated) {
    }

    public void switchBigConfMode(int operatorRole) {
    }

    public void tipsSelfMute() {
        prompt(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_tips_self_mute));
    }

    public void tipsAllMute() {
        prompt(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_tips_all_mute));
    }

    public void audioOverrunSixteenMix() {
    }

    public void monitorByMaster() {
    }

    public void confMonitorTips(CConfRoomInfo clConfRoomInfo) {
    }

    public void confSyncTips(CConfRoomInfo clConfRoomInfo) {
    }
}
