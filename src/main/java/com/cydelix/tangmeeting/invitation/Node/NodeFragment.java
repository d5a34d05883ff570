/*
 * Shows one node of an enterprise contact tree: its child nodes and its contacts, loaded by the
 * presenter for mNodeId and handed back through showDatas. Tapping a child node opens another
 * NodeActivity for it. Tapping a contact toggles it in the shared ContactCollection singleton, and
 * a horizontal strip of initials is rebuilt from that singleton to mirror the selection. The
 * invite button defers to a UserState: the formal state finishes the host activity with action
 * "node", and the trial state, chosen from a sticky EventBus event, shows an apply dialog. Results
 * with action "node" or "search" from child screens are passed upward the same way, so nested node
 * screens close one after another.
 */
package com.cydelix.tangmeeting.invitation.Node;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BaseFragment;
import com.cydelix.core.base.IPresenter;
import com.cydelix.net.http.resp.bean.ContactData;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.apache.commons.lang3.StringUtils;
import com.cydelix.reference.skin.manager.utils.SkinResourcesUtils;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.bean.BeanInvitation;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.dialog.ApplyDialog;
import com.cydelix.tangmeeting.dialog.ApplyedDialog;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.MulitInvitationAdapter;
import com.cydelix.tangmeeting.invitation.Search.SearchActivity;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.rxbus.event.TrailUserStateEvent;
import com.cydelix.tangmeeting.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class NodeFragment extends BaseFragment implements NodeContract.View {

    /**
     * Public trace field for the NBSInstrumented tooling; nothing in this class reads or writes
     * it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Stays null until setPresenter is called, which must happen before onActivityCreated because
     * that method calls the presenter.
     */
    private NodeContract.Presenter mPresenter = null;
    /**
     * Cached root view: onCreateView inflates and wires it only when this is null, so later calls
     * return the same view without adding listeners twice.
     */
    private View mView = null;
    private ListView list = null;
    private HorizontalScrollView scroll = null;
    private LinearLayout ll_selected = null;

    /**
     * Empty list created in initData and given to the adapter; later loads go through showDatas
     * and never touch this field.
     */
    private List<BeanInvitation> mDatas = null;
    private MulitInvitationAdapter mAdapter = null;

    /**
     * Defaults used when the arguments lack a key: an empty title and a request for node id 0.
     */
    private String mNodeName = "";
    private int mNodeId = 0;

    AppBar mAppBar;
    TextView btn_invitation;

    /**
     * The argument keys must match those read in onCreate; the item click puts the same keys on
     * the NodeActivity intent.
     */
    public static NodeFragment newInstance(int nodeId, String node_name) {
        Bundle args = new Bundle();
        args.putString("node_name", node_name);
        args.putInt("node_id", nodeId);
        NodeFragment fragment = new NodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args) {
            if (args.containsKey("node_id")) {
                mNodeId = args.getInt("node_id");
            }
            if (args.containsKey("node_name")) {
                mNodeName = args.getString("node_name");
            }
        }
        // Sets mInflater and the empty list, which onCreateView and onActivityCreated rely on
        // later, so it has to run here.
        initData();
        // Because the subscriber is sticky, an earlier TrailUserStateEvent is delivered during
        // registration and can switch userState at once; onDestroy unregisters.
        EventBus.getDefault().register(this);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
        super.onResume();
        // Rebuilds the strip on every resume so that selections changed in child screens, which
        // share the singleton, show up here.
        reDrawSelected(true);
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
        if (null == mView) {
            mView = mInflater.inflate(R.layout.gnet_fragment_invitation_node, container, false);
            getViews();
            setListeners();
            setViewsValue();
        }
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is set before the request just below so that showDatas has an adapter to
        // update when the presenter answers.
        mAdapter = new MulitInvitationAdapter(getActivity(), mDatas);
        list.setAdapter(mAdapter);
        mPresenter.getEnterpriseContacts(mNodeId);
    }

    @Override
    protected void initData() {
        mInflater = getActivity().getLayoutInflater();
        mDatas = new ArrayList<>();
    }

    @Override
    protected void getViews() {
        mAppBar = (AppBar) mView.findViewById(R.id.id_node_app_bar);
        btn_invitation = (TextView) mView.findViewById(R.id.btn_invitation);
        list = (ListView) mView.findViewById(R.id.list);
        scroll = (HorizontalScrollView) mView.findViewById(R.id.scroll);
        ll_selected = (LinearLayout) mView.findViewById(R.id.ll_selected);
    }

    @Override
    protected void setViewsValue() {
        mAppBar.setTitle(mNodeName);
    }

    @Override
    protected void setListeners() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                BeanInvitation tempItem = (BeanInvitation) parent.getItemAtPosition(position);
                // Type 1 rows are child nodes and type 2 rows are contacts; other types and null
                // items are ignored. Request code 1 is the one onActivityResult checks.
                if (null != tempItem && tempItem.getType() == 1) {
                    Intent tempIntent = new Intent(getActivity(), NodeActivity.class);
                    tempIntent.putExtra("node_id", tempItem.getmNode().getNode_id());
                    tempIntent.putExtra("node_name", tempItem.getmNode().getName());
                    startActivityForResult(tempIntent, 1);
                } else if (null != tempItem && tempItem.getType() == 2) {
                    ImageView image_select = (ImageView) view.findViewById(R.id.image_select);
                    ContactData tempContact = tempItem.getmContact();
                    BeanCollection collection = new BeanCollection(tempContact);
                    // A contact without a phone number cannot be selected: the row is disabled and
                    // shows the greyed check instead of being toggled.
                    if (TextUtils.isEmpty(tempContact.getPhone())) {
                        view.setEnabled(false);
                        image_select.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.gnet_check_bg_disable));
                    } else {
                        view.setEnabled(true);
                        // The tap toggles the contact: one already in the collection is unchecked
                        // and removed, and any other is checked and added.
                        if (ContactCollection.getInstance().haveContact(collection)) {
                            image_select.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.gnet_check_bg_uncheck));
                            ContactCollection.getInstance().removeContact(collection);
                        } else {
                            image_select.setImageDrawable(SkinResourcesUtils.getDrawable(R.drawable.gnet_check_bg_checked));
                            ContactCollection.getInstance().addContact(collection);
                        }
                    }
                    // Runs for every contact tap, including disabled ones, and scrolls so a newly
                    // added initial at the end of the strip is visible.
                    reDrawSelected(true);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        btn_invitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // What happens depends on the current state: the formal state invites and the
                // trial state shows an apply dialog.
                userState.invite();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mView.findViewById(R.id.id_layout_search_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent tempIntent = new Intent(getActivity(), SearchActivity.class);
                // Search uses the same request code 1, so its results go through the same
                // forwarding in onActivityResult.
                tempIntent.putExtra("isInvite", true);
                startActivityForResult(tempIntent, 1);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void showQsDialog() {
        showDialog();
    }

    @Override
    public void cancelQsDialog() {
        cancelDialog();
    }

    @Override
    public void showDatas(List<BeanInvitation> mDatas) {
        // The parameter hides the field of the same name; only the adapter gets the new list.
        mAdapter.updateListView(mDatas);
    }

    @Override
    public void setPresenter(@NonNull NodeContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Rebuilds the whole strip from the singleton on each call: one 35dp white-text chip per
     * selected contact, with an 8dp left margin. The invite button is then updated through
     * ThemeUtil, and the strip scrolls to its end only when asked.
     */
    public void reDrawSelected(boolean isNeedScrollToLast) {
        ll_selected.removeAllViews();
        List<BeanCollection> selectData = ContactCollection.getInstance().getContacts();
        for (BeanCollection tempData : selectData) {
            TextView tx = new TextView(getActivity());
            tx.setGravity(Gravity.CENTER);
            tx.setTag(tempData);
            tx.setTextColor(Color.WHITE);
            tx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
            String name = tempData.getName();
            // A contact with a blank name gets a chip with no text and no avatar, but it is still
            // clickable for removal.
            if (StringUtils.isNotBlank(name)) {
                // Shows only the first character of the name, so "Alice" becomes "A".
                String alais = StringUtils.substring(name, 0, 1);
                tx.setText(alais);

                ThemeUtil.setHeadImage(tempData.getAvatar(), tx);
            }
            tx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    Object tag = v.getTag();
                    if (tag instanceof BeanCollection) {
                        ContactCollection.getInstance().removeContact((BeanCollection) tag);
                        // Passes false so the strip does not jump to its end after a chip in the
                        // middle is removed. The adapter is then told to redraw its rows.
                        reDrawSelected(false);
                        mAdapter.notifyDataSetChanged();
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtil.dip2px(getActivity(),
                    35.0F), DisplayUtil.dip2px(getActivity(), 35.0F));
            params.setMargins(DisplayUtil.dip2px(getActivity(), 8.0F), 0, 0, 0);
            ll_selected.addView(tx, params);
        }
        ThemeUtil.controlInvitation(btn_invitation);
        if (isNeedScrollToLast) {
            ThemeUtil.scrollToBottom(scroll, ll_selected);
        }
    }

    /**
     * Posting to a Handler defers the work to a later turn of the current thread's looper, after
     * layout, when the measured width can be read. Example: an inner width of 500 and a scroll
     * width of 320 give offset 180; an inner width of 200 gives -120, which is clamped to 0.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(offset, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1 with an "action" extra. "node" and "search" are re-sent
        // unchanged while this activity finishes, so a chain of node screens unwinds to the screen
        // that started it; other actions are ignored.
        if (Activity.RESULT_OK == resultCode && 1 == requestCode && null != data && data.hasExtra("action")) {
            String action = data.getStringExtra("action");
            if (StringUtils.equals(action, "node")) {
                Intent tempIntent = new Intent();
                tempIntent.putExtra("action", "node");
                getActivity().setResult(Activity.RESULT_OK, tempIntent);
                getActivity().finish();
            } else if (StringUtils.equals(action, "search")) {
                Intent tempIntent = new Intent();
                tempIntent.putExtra("action", "search");
                getActivity().setResult(Activity.RESULT_OK, tempIntent);
                getActivity().finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void doInvite() {
        // More than 30 selected contacts brings up an alert instead; exactly 30 is still allowed.
        if (ContactCollection.getInstance().getContacts().size() > 30) {
            ThemeUtil.showAlertDialog(getActivity());
        } else {
            Intent tempIntent = new Intent();
            tempIntent.putExtra("action", "node");
            getActivity().setResult(Activity.RESULT_OK, tempIntent);
            getActivity().finish();
        }
    }

    /**
     * Starts in the formal state; only onUserIsTrail replaces it.
     */
    private UserState userState = new FormalUserState();

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    /**
     * Delivered on the main thread. The state switches to trial only when the command line enables
     * the trial apply, and nothing here switches it back to formal.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserIsTrail(TrailUserStateEvent event) {
        if (TangSdkApp.getmCmdLine().isShowTrailApply()) {
            setUserState(new TrailUserState(event.isApplyed()));
        }
    }

    /**
     * An applicant who has already applied gets ApplyedDialog; everyone else gets ApplyDialog.
     */
    private void showApplyDialog(boolean applyed) {
        if (applyed) {
            new ApplyedDialog(getActivity()).show();
        } else {
            new ApplyDialog(getActivity()).show();
        }
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
                "com.cydelix.tangmeeting.invitation.Node.NodeFragment");
    }

    /**
     * Strategy for the invite button, chosen according to the user's account type.
     */
    private interface UserState {
        void invite();
    }

    private class FormalUserState implements UserState {

        @Override
        public void invite() {
            doInvite();
        }
    }

    /**
     * Holds the applied flag from the event that created it; a later event creates a new state
     * instead of changing this one.
     */
    private class TrailUserState implements UserState {

        private boolean applyed;

        public TrailUserState(boolean applyed) {
            this.applyed = applyed;
        }

        @Override
        public void invite() {
            showApplyDialog(applyed);
        }
    }
}
