/*
 * Lets the user pick a single, dual or quad layout and tick attendees for the box to show. The
 * layout codes 0, 1 and 2 map to the three radio buttons and also index LAYOUT_CAPACITY. Ticks are
 * read back by list position against mAttendees, which updateAttendees replaces whenever the
 * presenter reports joins or leaves, the drawer is shown, or the connection returns. Closing
 * through back or the toolbar first checks that the ticked count fits the layout, then posts
 * CloseDrawer. A disconnect closes the drawer without that check.
 */
package com.sellelor.sdk.control.ptz.layoutAttendee;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.util.CommonUtil;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * 布局调整:选择单画面/双画面/四画面,并勾选要显示的参会人;关闭抽屉时应用到盒子
 */
public class LayoutAdjustAttendeeManageFragment extends BaseFragment implements LayoutAdjustAttendeeManageContract.View {
    /**
     * 各布局最多显示的人数
     */
    private static final int[] LAYOUT_CAPACITY = {1, 2, 4};

    private LayoutAdjustAttendeeManageContract.Presenter mPresenter;
    private RadioGroup mLayoutGroup;
    private ListView mAttendeeList;
    /**
     * Starts empty so getSelectedUserIds works before the first update; afterwards it holds the
     * list the adapter was built from.
     */
    private ArrayList<CConfUserInfo> mAttendees = new ArrayList<>();

    public static LayoutAdjustAttendeeManageFragment newInstance() {
        return new LayoutAdjustAttendeeManageFragment();
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.gsdk_control_fragment_layout_attendee, contentFrame, true);
    }

    @Override
    protected void getViews(View view) {
        mLayoutGroup = (RadioGroup) view.findViewById(R.id.layout_mode_group);
        mAttendeeList = (ListView) view.findViewById(R.id.layout_attendee_list);
        // Multiple choice lets several attendees be ticked, and getCheckedItemPositions in
        // getSelectedUserIds depends on it.
        mAttendeeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    protected void initData() {
        if (mPresenter != null) {
            mPresenter.start();
        }
    }

    @Override
    protected void setViewsValue() {
        int layout = mPresenter != null ? mPresenter.getLayout() : 0;
        // Code 2 selects quad, 1 selects dual, and any other value, including the 0 fallback,
        // selects single.
        mLayoutGroup.check(layout == 2 ? R.id.layout_mode_quad : layout == 1 ? R.id.layout_mode_dual : R.id.layout_mode_single);
        updateAttendees(mPresenter != null ? mPresenter.getAttendees() : new ArrayList<CConfUserInfo>());
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Refreshes the list each time the drawer becomes visible. The list check skips this
        // before the views exist.
        if (visible && mPresenter != null && mAttendeeList != null) {
            updateAttendees(mPresenter.getAttendees());
        }
    }

    @Override
    public void updateAttendees(ArrayList<CConfUserInfo> users) {
        // The names are added in the same order as users, so list position i matches mAttendees
        // index i, which getSelectedUserIds relies on.
        mAttendees = users;
        ArrayList<String> names = new ArrayList<>();
        for (CConfUserInfo user : users) {
            names.add(user.getUserName());
        }
        // A new adapter is built on every update rather than changing the old one.
        mAttendeeList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
    }

    private int getSelectedLayout() {
        int checked = mLayoutGroup.getCheckedRadioButtonId();
        // Any other id, including -1 when nothing is checked, maps to 0 (single). The result is
        // therefore always 0, 1 or 2, which are valid indexes into LAYOUT_CAPACITY.
        return checked == R.id.layout_mode_quad ? 2 : checked == R.id.layout_mode_dual ? 1 : 0;
    }

    private ArrayList<Long> getSelectedUserIds() {
        ArrayList<Long> ids = new ArrayList<>();
        SparseBooleanArray checked = mAttendeeList.getCheckedItemPositions();
        // Walks mAttendees rather than the checked array, so only positions that exist in the
        // current list are read. A null checked array yields an empty list.
        for (int i = 0; i < mAttendees.size(); i++) {
            if (checked != null && checked.get(i)) {
                ids.add(mAttendees.get(i).getUserID());
            }
        }
        return ids;
    }

    /**
     * 勾选人数不超过布局能显示的人数时才能关闭
     */
    public boolean isCanClose() {
        // Capacity comes from the selected layout: 0→1, 1→2, 2→4. For example, dual with three
        // ticks gives 3 > 2, so the message is shown with 2 and the drawer stays open.
        int capacity = LAYOUT_CAPACITY[getSelectedLayout()];
        if (getSelectedUserIds().size() > capacity) {
            prompt(MessageFormat.format(QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_layout_too_many), capacity));
            return false;
        }
        return true;
    }

    /**
     * 把选择的布局和参会人应用到盒子
     */
    public void switchLayout() {
        // Skipped when no presenter is set or the views have not been created yet.
        if (mPresenter != null && mLayoutGroup != null) {
            mPresenter.switchLayout(getSelectedLayout(), getSelectedUserIds());
        }
    }

    @Override
    public void setPresenter(LayoutAdjustAttendeeManageContract.Presenter presenter) {
        mPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_layout_adjust);
    }

    @Override
    protected void onLeftBackButtonClick() {
        // Closes only when the ticked count fits the layout; otherwise isCanClose has already
        // shown the message and the drawer stays open.
        if (isCanClose()) {
            EventBus.getDefault().post(new SDKCoreEvents.CloseDrawer());
        }
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onBackKeyClick() {
        // Back goes through the same capacity check as the toolbar button.
        onLeftBackButtonClick();
    }

    @Override
    protected TOOL_BAR_TYPE getToolBar() {
        return TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }

    @Override
    public void disconnected(long reasonCode) {
        // Closes the drawer on disconnect without the capacity check.
        EventBus.getDefault().post(new SDKCoreEvents.CloseDrawer());
    }

    @Override
    public void reConnected() {
        // Reloads the attendees after reconnection, if the list exists, since the people in the
        // conference may have changed.
        if (mPresenter != null && mAttendeeList != null) {
            updateAttendees(mPresenter.getAttendees());
        }
    }

    @Override
    public void cameraDeviceChange(boolean isPlugin) {
    }

    @Override
    public void audioDeviceChange(boolean isPlugin) {
    }

    @Override
    public void controlKickout() {
        super.controlKickOut();
    }
}
