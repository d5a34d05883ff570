/*
 * Pairs a view and a presenter for one node of the enterprise directory. The presenter loads a
 * node's departments and contacts and checks a department selection against a limit. It calls back
 * into the view to show data, wait dialogs, toasts and counts.
 */
package com.cydelix.tangmeeting.invitation.newnode;

import com.cydelix.core.base.IPresenter;
import com.cydelix.tangmeeting.bean.BeanInvitation;

import java.util.List;

public interface InvitationNodeContract {

    interface View {
        void setPresenter(Presenter presenter);

        void showQsDialog();

        void cancelQsDialog();

        void showToast(String message);

        void showDatas(List<BeanInvitation> datas);

        void renderCount();

        void renderDepartmentChoose(int position);
    }

    interface Presenter extends IPresenter {
        void getCollectionContactCount();

        void getEnterpriseContacts(int nodeId);

        /**
         * 选中或取消整个部门，超过limitCount时不选
         */
        void chooseDepartment(int position, int nodeId, int limitCount);
    }
}
