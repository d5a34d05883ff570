/*
 * Settings host. Each of three items opens a new settings fragment, creates a
 * MeetingSettingPresenter for it, and replaces the content frame while pushing onto the back
 * stack. The activity registers with the default EventBus in setViewsValue and unregisters in
 * onDestroy. While registered, each CloseMenuEvent pops one settings page, or finishes the
 * activity when no page is open. While a page is stacked, the hardware back key goes to the top
 * fragment's own handler.
 */
package com.sellelor.sdk.control.meetingSetting;

import android.view.KeyEvent;
import android.view.View;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CBoxConfigInfo;
import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.ActionItem;
import com.sellelor.sdk.control.core.base.BaseActivity;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.BaseSettingFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.meetingSetting.box.MeetingBoxInfoSettingFragment;
import com.sellelor.sdk.control.meetingSetting.camera.MeetingCameraFragment;
import com.sellelor.sdk.control.meetingSetting.speaker.MeetingSpeakerFragment;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

/**
 * 会议设置:盒子信息(日志上传)、摄像头、扬声器
 */
public class MeetingSettingActivity extends BaseActivity {
    private ActionItem mBoxInfoItem;
    private ActionItem mCameraItem;
    private ActionItem mSpeakerItem;

    @Override
    protected void getViews() {
        setContentView(R.layout.gsdk_control_activity_meeting_setting);
        mBoxInfoItem = (ActionItem) findViewById(R.id.setting_box_info);
        mCameraItem = (ActionItem) findViewById(R.id.setting_camera);
        mSpeakerItem = (ActionItem) findViewById(R.id.setting_speaker);
    }

    @Override
    protected void setViewsValue() {
        // The check avoids registering the same subscriber twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void setListeners() {
        mBoxInfoItem.setActionItemClickListener(new ActionItem.OnActionItemClickListener() {
            @Override
            public void onItemClicked(View view) {
                openSetting(MeetingBoxInfoSettingFragment.newInstance());
            }
        });
        mCameraItem.setActionItemClickListener(new ActionItem.OnActionItemClickListener() {
            @Override
            public void onItemClicked(View view) {
                openSetting(MeetingCameraFragment.newInstance());
            }
        });
        mSpeakerItem.setActionItemClickListener(new ActionItem.OnActionItemClickListener() {
            @Override
            public void onItemClicked(View view) {
                openSetting(MeetingSpeakerFragment.newInstance());
            }
        });
    }

    @Override
    protected void initData() {
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void openSetting(BaseSettingFragment fragment) {
        // The new presenter is not kept in a field, so this activity never starts or stops it.
        new MeetingSettingPresenter(fragment);
        // Each page goes on the back stack, which is the count the event handler and onKeyDown
        // check.
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_frame, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public CBoxConfigInfo getBoxConfigInfo() {
        return CModelCreator.getRCModel() != null ? CModelCreator.getRCModel().getBoxConfigInfo() : null;
    }

    /**
     * 设置页关闭时回到设置列表
     */
    public void onEventMainThread(SDKCoreEvents.CloseMenuEvent event) {
        // With a page open, only that page closes; on the item list itself, the whole activity
        // ends.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only while a page is stacked; on the item list, back takes the default path,
        // which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() > 0) {
            // The cast expects the page in the frame to be a BaseFragment. Back is consumed
            // whenever one is found, so going back is left to that fragment's onBackKeyClick.
            BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.setting_content_frame);
            if (fragment != null) {
                fragment.backKeyClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
