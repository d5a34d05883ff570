/*
 * Shows the names of the conference attendees in the drawer, taken directly from the model that
 * CModelCreator returns. It has no presenter, so the list is a snapshot built once in initData and
 * does not change as people join or leave. Both the toolbar back button and the back key post
 * CloseDrawer on the EventBus for the host to close the drawer.
 */
package com.sellelor.sdk.control.ptz.mettingmanage;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.RemoteControllerModel.CModelCreator;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 会议管理:盒子所在会议的参会人列表,返回时关闭抽屉
 */
public class MeetingManageFragment extends BaseFragment {
    private ListView mAttendeeList;

    public static MeetingManageFragment newInstance() {
        return new MeetingManageFragment();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.gsdk_control_fragment_meeting_manage, contentFrame, true);
    }

    @Override
    protected void getViews(View view) {
        mAttendeeList = (ListView) view.findViewById(R.id.meeting_manage_attendee_list);
    }

    @Override
    protected void initData() {
        // Without a model the adapter gets an empty list, so the view shows no rows instead of
        // failing.
        ArrayList<String> names = new ArrayList<>();
        if (CModelCreator.getRCModel() != null) {
            for (CConfUserInfo user : CModelCreator.getRCModel().getConfUserList()) {
                names.add(user.getUserName());
            }
        }
        // Uses the single-line item layout because this list only shows names and has nothing to
        // tick.
        mAttendeeList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void setViewsValue() {
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected IPresenter getPresenter() {
        // Returning null means the base class has no presenter to drive for this screen.
        return null;
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_meeting_manage);
    }

    @Override
    protected void onLeftBackButtonClick() {
        // Closes the drawer through the host instead of finishing anything here.
        EventBus.getDefault().post(new SDKCoreEvents.CloseDrawer());
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onBackKeyClick() {
        // The back key does the same as the toolbar back button.
        EventBus.getDefault().post(new SDKCoreEvents.CloseDrawer());
    }

    @Override
    protected TOOL_BAR_TYPE getToolBar() {
        return TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }
}
