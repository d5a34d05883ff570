/*
 * Loads one enterprise directory node over HTTP and flattens it into a list for the view, with
 * departments first and contacts after. The constructor hands itself to the view, so the view
 * holds its presenter as soon as this object exists. The list last delivered by
 * getEnterpriseContacts is kept in mDatas. chooseDepartment reads that list by position, so
 * positions must come from the same list.
 */
package com.cydelix.tangmeeting.invitation.newnode;

import android.content.Context;

import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BasePresenter;
import com.cydelix.http.subscriber.BaseSubscriber;
import com.cydelix.http.util.HttpMethods;
import com.cydelix.net.http.resp.bean.ContactData;
import com.cydelix.net.http.resp.bean.EnterpriseContactsData;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.bean.BeanInvitation;
import com.cydelix.tangmeeting.state.LoginContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取企业通讯录的一个节点：子部门在前，联系人在后
 */
public class InvitationNodePresenter extends BasePresenter implements InvitationNodeContract.Presenter {
    private final Context mContext;
    private final InvitationNodeContract.View mView;
    private final int mNodeId;
    /**
     * Replaced, not appended, on each successful load; empty until the first load returns.
     */
    private List<BeanInvitation> mDatas = new ArrayList<>();

    public InvitationNodePresenter(Context context, InvitationNodeContract.View view, int nodeId) {
        mContext = context;
        mView = view;
        mNodeId = nodeId;
        mView.setPresenter(this);
    }

    @Override
    public void getCollectionContactCount() {
        mView.renderCount();
    }

    @Override
    public void getEnterpriseContacts(int nodeId) {
        mView.showQsDialog();
        HttpMethods.getInstance().getNodeInfoById(String.valueOf(nodeId), LoginContext.getInstance().getMeetingUserId(),
                TangSdkApp.getmCmdLine().getCid(), new BaseSubscriber<EnterpriseContactsData>() {
                    @Override
                    public void onSuccess(EnterpriseContactsData data) {
                        // A response that arrives after the presenter is destroyed is dropped, so
                        // the view is not touched.
                        if (isDestroyed()) {
                            return;
                        }
                        mView.cancelQsDialog();
                        mDatas = toInvitations(data);
                        mView.showDatas(mDatas);
                    }

                    @Override
                    public void onFailed(int code, String errorMsg, Object data) {
                        if (isDestroyed()) {
                            return;
                        }
                        mView.cancelQsDialog();
                        mView.showToast(errorMsg);
                    }
                });
    }

    /**
     * A null response or a null section adds no items. For example, 2 nodes and 3 contacts give 5
     * items, with departments at positions 0 and 1.
     */
    static List<BeanInvitation> toInvitations(EnterpriseContactsData data) {
        List<BeanInvitation> list = new ArrayList<>();
        if (data != null) {
            if (data.getNodes() != null) {
                for (EnterpriseContactsData.NodeBean node : data.getNodes()) {
                    list.add(new BeanInvitation(node));
                }
            }
            if (data.getContacts() != null) {
                for (ContactData contact : data.getContacts()) {
                    list.add(new BeanInvitation(contact));
                }
            }
        }
        return list;
    }

    /**
     * 选中部门时部门人数不能超过剩余可邀请人数
     */
    @Override
    public void chooseDepartment(int position, int nodeId, int limitCount) {
        // Positions outside the loaded list are ignored, including any click before the first load
        // returns.
        if (position < 0 || position >= mDatas.size()) {
            return;
        }
        BeanInvitation bean = mDatas.get(position);
        // Only selecting a department is checked; unchecking, or any contact row, passes through.
        // With a limit of 10, a department of 12 is refused and a department of 10 is allowed,
        // since the test is strictly greater.
        if (!bean.isChecked() && bean.getmNode() != null && bean.getmNode().getCount() > limitCount) {
            mView.showToast(mContext.getString(R.string.gnet_invite_max_pstn, LoginContext.getInstance().getConfscalePSTN()));
            return;
        }
        mView.renderDepartmentChoose(position);
    }
}
