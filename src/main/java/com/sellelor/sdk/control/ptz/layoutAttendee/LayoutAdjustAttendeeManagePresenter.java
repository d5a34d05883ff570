/*
 * Serves the layout-adjust drawer from the remote-controller model, falling back to an empty list,
 * layout 0 or false when there is no model. On user join or leave callbacks it re-reads the whole
 * attendee list and pushes it to the view rather than applying the single change.
 */
package com.sellelor.sdk.control.ptz.layoutAttendee;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.sellelor.sdk.control.core.base.BasePresenter;

import java.util.ArrayList;

public class LayoutAdjustAttendeeManagePresenter extends BasePresenter<LayoutAdjustAttendeeManageContract.View>
        implements LayoutAdjustAttendeeManageContract.Presenter {

    public LayoutAdjustAttendeeManagePresenter(LayoutAdjustAttendeeManageContract.View view) {
        super(view);
        view.setPresenter(this);
    }

    @Override
    public ArrayList<CConfUserInfo> getAttendees() {
        return getModel() != null ? getModel().getConfUserList() : new ArrayList<CConfUserInfo>();
    }

    @Override
    public int getLayout() {
        return getModel() != null ? getModel().getLayout() : 0;
    }

    @Override
    public boolean switchLayout(int layout, ArrayList<Long> userIds) {
        return getModel() != null && getModel().switchLayout(layout, userIds);
    }

    @Override
    public void onUserEnter(ArrayList<CConfUserInfo> users) {
        // The passed users are ignored; the full list is re-read so the view always matches the
        // model.
        mView.updateAttendees(getAttendees());
    }

    @Override
    public void onUserQuit(String userNickName, long userId, boolean isUserRoleCommon) {
        // Same as onUserEnter: the full list is re-read instead of removing the one user.
        mView.updateAttendees(getAttendees());
    }
}
