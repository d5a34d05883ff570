/*
 * Shows one enterprise directory node in a single NodeFragment. The node id (default 0) and name
 * come from the intent, and a null name becomes an empty string. Each run attaches a new
 * NodePresenter to the fragment.
 */
package com.cydelix.tangmeeting.invitation.Node;

import android.app.Fragment;

import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.util.ActivityUtils;

/**
 * 企业通讯录的一个节点（多选邀请），node_id、node_name由调用方传入
 */
public class NodeActivity extends BaseToolbarActivity {

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_invitation;
    }

    @Override
    protected void initViewsAndEvents() {
        int nodeId = getIntent().getIntExtra("node_id", 0);
        String nodeName = getIntent().getStringExtra("node_name");
        // Reuses a fragment already in the container, for example after recreation, instead of
        // adding a second one.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
        if (!(fragment instanceof NodeFragment)) {
            fragment = NodeFragment.newInstance(nodeId, nodeName != null ? nodeName : "");
            ActivityUtils.addFragmentToActivity(getFragmentManager(), fragment, R.id.content_frame);
        }
        // A presenter is created even when the fragment was reused, because presenters are not
        // kept across recreation here.
        new NodePresenter((NodeFragment) fragment);
    }
}
