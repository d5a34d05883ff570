/*
 * Pairs the search screen with its presenter: the presenter takes keywords and answers with result
 * items, and the view can show or cancel a wait dialog.
 */
package com.cydelix.tangmeeting.invitation.newsearch;

import com.cydelix.core.base.IPresenter;
import com.cydelix.tangmeeting.invitation.Search.BeanSearchItem;

import java.util.List;

public interface InvitationSearchContract {

    interface View {
        void setPresenter(Presenter presenter);

        void showDatas(List<BeanSearchItem> datas);

        void showQsDialog();

        void cancelQsDialog();
    }

    interface Presenter extends IPresenter {
        void searchKeyWord(String keyword);
    }
}
