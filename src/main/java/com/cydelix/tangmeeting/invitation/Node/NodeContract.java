/*
 * Pairs a view that shows a loading dialog and a list of BeanInvitation rows with a presenter that
 * loads one enterprise node by id.
 */
package com.cydelix.tangmeeting.invitation.Node;

import com.cydelix.core.base.IPresenter;
import com.cydelix.tangmeeting.bean.BeanInvitation;

import java.util.List;

public interface NodeContract {

    interface View {
        void setPresenter(Presenter presenter);

        void showQsDialog();

        void cancelQsDialog();

        void showDatas(List<BeanInvitation> datas);
    }

    interface Presenter extends IPresenter {
        void getEnterpriseContacts(int nodeId);
    }
}
