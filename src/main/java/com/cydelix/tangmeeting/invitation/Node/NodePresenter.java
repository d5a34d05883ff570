/*
 * Presenter for NodeContract. It registers itself on the view in its constructor, then loads one
 * node of the enterprise directory through HttpMethods.getNodeInfoById. The result becomes a
 * single list with all sub-departments first, then all contacts, and that list is handed to the
 * view. Both success and failure close the loading dialog unless the presenter is already
 * destroyed.
 */
package com.cydelix.tangmeeting.invitation.Node;

import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BasePresenter;
import com.cydelix.http.subscriber.BaseSubscriber;
import com.cydelix.http.util.HttpMethods;
import com.cydelix.net.http.resp.bean.ContactData;
import com.cydelix.net.http.resp.bean.EnterpriseContactsData;
import com.cydelix.tangmeeting.bean.BeanInvitation;
import com.cydelix.tangmeeting.state.LoginContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取企业通讯录的一个节点：子部门在前，联系人在后
 */
public class NodePresenter extends BasePresenter implements NodeContract.Presenter {
    private final NodeContract.View mView;

    public NodePresenter(NodeContract.View view) {
        mView = view;
        // Registration happens in the constructor, so the view holds its presenter as soon as it
        // is created.
        mView.setPresenter(this);
    }

    @Override
    public void getEnterpriseContacts(int nodeId) {
        // The dialog is shown before the request and closed in both callbacks below.
        mView.showQsDialog();
        // The node id is sent as a decimal string together with the current meeting user id and
        // the command line's cid.
        HttpMethods.getInstance().getNodeInfoById(String.valueOf(nodeId), LoginContext.getInstance().getMeetingUserId(),
                TangSdkApp.getmCmdLine().getCid(), new BaseSubscriber<EnterpriseContactsData>() {
                    @Override
                    public void onSuccess(EnterpriseContactsData data) {
                        // Skips all view calls after destruction so a late response does not touch
                        // a dead view.
                        if (isDestroyed()) {
                            return;
                        }
                        mView.cancelQsDialog();
                        List<BeanInvitation> list = new ArrayList<>();
                        // Either part may be null; each is skipped independently. A node with 2
                        // departments and 3 contacts gives 5 rows, the departments at indices 0–1.
                        if (data != null && data.getNodes() != null) {
                            for (EnterpriseContactsData.NodeBean node : data.getNodes()) {
                                list.add(new BeanInvitation(node));
                            }
                        }
                        if (data != null && data.getContacts() != null) {
                            for (ContactData contact : data.getContacts()) {
                                list.add(new BeanInvitation(contact));
                            }
                        }
                        mView.showDatas(list);
                    }

                    @Override
                    public void onFailed(int code, String errorMsg, Object data) {
                        if (isDestroyed()) {
                            return;
                        }
                        mView.cancelQsDialog();
                        // Failure still calls showDatas with an empty list, so the view clears
                        // instead of keeping old rows.
                        mView.showDatas(new ArrayList<BeanInvitation>());
                    }
                });
    }
}
