/*
 * Defines the layout-adjust drawer. The presenter supplies the attendee list and current layout
 * and applies a layout with selected user IDs. The view receives refreshed attendee lists.
 */
package com.sellelor.sdk.control.ptz.layoutAttendee;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.sellelor.sdk.control.core.base.IBaseView;
import com.sellelor.sdk.control.core.base.IPresenter;

import java.util.ArrayList;

/**
 * 调整盒子画面布局和显示的参会人
 */
public interface LayoutAdjustAttendeeManageContract {

    interface View extends IBaseView {
        void setPresenter(Presenter presenter);

        void updateAttendees(ArrayList<CConfUserInfo> users);
    }

    interface Presenter extends IPresenter {
        ArrayList<CConfUserInfo> getAttendees();

        int getLayout();

        /**
         * The result reports whether the model accepted the switch; it is false when there is no
         * model.
         */
        boolean switchLayout(int layout, ArrayList<Long> userIds);
    }
}
