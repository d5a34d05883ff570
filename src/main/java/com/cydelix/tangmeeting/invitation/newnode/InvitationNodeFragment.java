/*
 * Shows one level of a contact tree, with departments and people, so the user can pick meeting
 * invitees. Picks are kept in the shared ContactCollection singleton, so they carry across nested
 * screens. On creation the fragment reads a node id, a name and a checked flag from its arguments.
 * It builds its view once and asks the presenter for the pick count and for this node's entries,
 * which come back through the contract view methods showDatas, renderCount and
 * renderDepartmentChoose. EventBus events keep the count label and the department check marks in
 * step with other screens. Results that carry an action finish each nested screen in turn, and the
 * invite button acts through a swappable UserState.
 */
package com.cydelix.tangmeeting.invitation.newnode;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.bean.BeanInvitation;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.dialog.ApplyDialog;
import com.cydelix.tangmeeting.dialog.ApplyedDialog;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.InvitationAdapter;
import com.cydelix.tangmeeting.invitation.InvitationFragment;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.invitation.newsearch.InvitationSearchActivity;
import com.cydelix.tangmeeting.invitation.selected.AllSelectedContactsActivity;
import com.cydelix.tangmeeting.rxbus.event.DelInvitationEvent;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;
import com.cydelix.tangmeeting.rxbus.event.TrailUserStateEvent;
import com.cydelix.tangmeeting.state.LimitCountContext;
import com.cydelix.tangmeeting.state.LoginContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public class InvitationNodeFragment extends BaseFragment implements InvitationNodeContract.View {
    /**
     * Stays empty when the arguments carry no node name.
     */
    private String mNodeName = "";
    /**
     * Stays 0 when the arguments carry no node id.
     */
    private int mNodeId = 0;

    private View mView;
    private List<BeanInvitation> mDatas;
    private ListView list;
    private InvitationAdapter mAdapter;
    private AppBar mAppBar;
    private TextView btn_invitation;

    private InvitationNodeContract.Presenter mPresenter;
    /**
     * Set when the node that opened this screen was itself picked; showDatas then marks every
     * entry of this level as checked.
     */
    private boolean isChecked;
    /**
     * Seats left, recomputed by renderCount as the PSTN conference scale minus the shown count; a
     * negative value blocks doInvite, and it is also handed to the presenter when a department is
     * chosen.
     */
    private int limitCount;
    private TextView showCountTv;
    /**
     * Scratch buffer that getPosTan writes into on each animation frame; every frame writes it and
     * reads it at once on the main thread.
     */
    private float[] mCurrentPosition = new float[2];
    private RelativeLayout rootRl;
    /**
     * Regular users invite directly; onUserIsTrail may swap this for a trial state.
     */
    private UserState userState = new FormalUserState();

    public InvitationNodeFragment() {}

    /**
     * The bundle keys here must match the ones read back in onCreate.
     */
    public static InvitationNodeFragment newInstance(int nodeId, String nodeName, boolean isChecked) {
        Bundle args = new Bundle();
        args.putString("node_name", nodeName);
        args.putInt("node_id", nodeId);
        args.putBoolean("isChecked", isChecked);

        InvitationNodeFragment fragment = new InvitationNodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // With no arguments the node id, name and checked flag all keep their defaults.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("node_id")) {
                this.mNodeId = bundle.getInt("node_id");
            }

            if (bundle.containsKey("node_name")) {
                this.mNodeName = bundle.getString("node_name");
            }

            // getBoolean yields false when the key is absent.
            isChecked = bundle.getBoolean("isChecked");
        }

        // Must run before onCreateView, because the adapter is built over mDatas and the view is
        // inflated with mInflater.
        initData();
        // Registering here means any sticky TrailUserStateEvent already posted is delivered at
        // once; onDestroy undoes the registration.
        EventBus.getDefault().register(this);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
        // The inflated view is cached, so a later onCreateView call returns the same view without
        // reloading data or rebinding listeners.
        if (mView == null) {
            mView = mInflater.inflate(R.layout.gnet_fragment_node_invitation, container, false);
            getViews();
            setViewsValue();
            setListeners();
        }
        View view = this.mView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
        return view;
    }

    protected void initData() {
        mInflater = getActivity().getLayoutInflater();
        mDatas = new ArrayList<BeanInvitation>();
    }

    protected void getViews() {
        mAppBar = (AppBar) mView.findViewById(R.id.id_node_app_bar);
        list = (ListView) mView.findViewById(R.id.list);
        btn_invitation = (TextView) mView.findViewById(R.id.id_invitation_count_choose_tv);
        showCountTv = (TextView) mView.findViewById(R.id.id_invitation_count_show_tv);
        rootRl = (RelativeLayout) mView.findViewById(R.id.id_invitation_node_rl);
    }

    /**
     * mPresenter must already be set through setPresenter. The adapter starts on the empty mDatas
     * list and is filled when showDatas arrives.
     */
    protected void setViewsValue() {
        mAppBar.setTitle(mNodeName);
        mPresenter.getCollectionContactCount();
        mAdapter = new InvitationAdapter(getActivity(), mDatas, isChecked);
        list.setAdapter(mAdapter);

        mPresenter.getEnterpriseContacts(mNodeId);
    }

    protected void setListeners() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                BeanInvitation item = (BeanInvitation) parent.getItemAtPosition(position);
                // Only type 1 entries carry a node, and they open a nested screen for that node.
                // The item's own checked flag is passed along so a picked department shows its
                // children checked.
                if (item != null && item.getType() == 1) {
                    Intent intent = new Intent(InvitationNodeFragment.this.getActivity(), InvitationNodeActivity.class);
                    intent.putExtra("node_id", item.getmNode().getNode_id());
                    intent.putExtra("node_name", item.getmNode().getName());
                    intent.putExtra("isChecked", item.isChecked());
                    // All three launches use request code 1, which is the only code
                    // onActivityResult acts on.
                    InvitationNodeFragment.this.startActivityForResult(intent, 1);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        btn_invitation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Delegates to the current state, so a trial user gets an apply dialog instead of
                // finishing the screen.
                userState.invite();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        //搜索
        this.mView.findViewById(R.id.id_layout_search_rl).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                Intent intent = new Intent(InvitationNodeFragment.this.getActivity(), InvitationSearchActivity.class);
                InvitationNodeFragment.this.startActivityForResult(intent, 1);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        //    部门选择
        this.mAdapter.setChooseListener(new InvitationAdapter.IChooseAllDepartmentListener() {
            public void chooseDepart(int position, int nodeId) {
                // Passes the seat count from the most recent renderCount along with the row and
                // node.
                InvitationNodeFragment.this.mPresenter.chooseDepartment(position, nodeId, InvitationNodeFragment.this.limitCount);
            }
        });
        //查看人数
        this.showCountTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The list of all picks is opened only when at least one contact has been picked.
                int size = ContactCollection.getInstance().getContacts().size();
                if (size > 0) {
                    Intent intent = new Intent(InvitationNodeFragment.this.getActivity(), AllSelectedContactsActivity.class);
                    InvitationNodeFragment.this.startActivityForResult(intent, 1);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        //  人员选择
        this.mAdapter.setChoosePersonalListener(new InvitationAdapter.IChoosePersonalListener() {
            public void choosePersonal(TextView animTv, int position) {
                // animTv is the tapped row view, and the avatar flight starts from its centre.
                ContactData contact = ((BeanInvitation) InvitationNodeFragment.this.mAdapter.getItem(position)).getmContact();
                if (contact != null) {
                    InvitationNodeFragment.this.addCart(animTv, contact.getAvatar(), contact.getName());
                }
            }
        });
    }

    protected int getMode() {
        return 2;
    }

    protected IPresenter getPresenter() {
        return mPresenter;
    }

    public void showQsDialog() {
        showDialog();
    }

    public void cancelQsDialog() {
        cancelDialog();
    }

    public void showToast(String message) {
        super.showToast(message);
    }

    /**
     * A null list is ignored and the previous entries stay shown. Each entry first takes the
     * screen's checked flag. When that flag is false, departments are then checked by whether the
     * collection holds their node id as a string, and people stay unchecked.
     */
    public void showDatas(List<BeanInvitation> datas) {
        if (datas != null) {
            Iterator<BeanInvitation> iterator = datas.iterator();
            while (iterator.hasNext()) {
                BeanInvitation bean = iterator.next();
                bean.setChecked(isChecked);
                if (!isChecked && bean.getType() == 1) {
                    bean.setChecked(ContactCollection.getInstance().hasNode(bean.getmNode().getNode_id() + ""));
                }
            }

            mAdapter.updateListView(datas);
        }
    }

    public void renderCount() {
        // The button is enabled only by contacts picked here. The label also adds users already in
        // the meeting: for example 4 picked, 2 joined and a scale of 10 give "6/10" and limitCount
        // 4.
        int size = ContactCollection.getInstance().getInvitationContractSet().size();
        btn_invitation.setEnabled(size > 0);  //右边按钮点击完成状态
        size += InvitationFragment.joinUserCount;  //显示当前人数
        //上方显示人数
        showCountTv.setText(String.valueOf(size + "/" + LoginContext.getInstance().getConfscalePSTN()));
        limitCount = LoginContext.getInstance().getConfscalePSTN() - size;

    }

    /**
     * Reads the old state before toggling it. A previously unchecked department is added to the
     * collection under its node id as a string, matching how hasNode is queried, and a checked one
     * is removed. The event then makes every registered screen, including this one, redraw its
     * count.
     */
    public void renderDepartmentChoose(int position) {
        boolean isChecked = this.mAdapter.getItem(position).isChecked();
        this.mAdapter.getItem(position).setChecked(!isChecked);
        this.mAdapter.notifyDataSetChanged();
        BeanInvitation beanInvitation = this.mAdapter.getItem(position);
        int nodeId = beanInvitation.getmNode().getNode_id();
        BeanCollection beanCollection = new BeanCollection();
        beanCollection.setNode_id(nodeId + "");
        beanCollection.setName(beanInvitation.getmNode().getName());
        if (!isChecked) {
            ContactCollection.getInstance().addNode(beanCollection);
        } else {
            ContactCollection.getInstance().removeContact(beanCollection);
        }

        EventBus.getDefault().post(new InvitationCountEvent());
    }

    public void setPresenter(@NonNull InvitationNodeContract.Presenter presenter) {
        this.mPresenter = presenter;
    }

    /**
     * MAIN thread mode keeps the label and button updates on the UI thread whichever thread posted
     * the event.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public void updateInvitationCount(InvitationCountEvent event) {
        if (event != null) {
            this.renderCount();
        }
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public void departmentChange(DelInvitationEvent event) {
        // Events can arrive between onCreate registration and onCreateView, while mAdapter is
        // still null. Only department rows are synced from the collection, and person rows keep
        // their flags.
        if (event != null && this.mAdapter != null) {
            List<BeanInvitation> items = this.mAdapter.getList();
            Iterator<BeanInvitation> iterator = items.iterator();
            while (iterator.hasNext()) {
                BeanInvitation bean = iterator.next();
                if (bean.getType() == 1) {
                    bean.setChecked(ContactCollection.getInstance().hasNode(bean.getmNode().getNode_id() + ""));
                }
            }

            this.mAdapter.notifyDataSetChanged();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each known action closes this screen and passes the same
        // action up, so a chain of nested node screens unwinds to the top. Any other action is
        // ignored.
        if (Activity.RESULT_OK == resultCode && 1 == requestCode && data != null && data.hasExtra("action")) {
            String action = data.getStringExtra("action");
            if (StringUtils.equals(action, "node")) {
                Intent intent = new Intent();
                intent.putExtra("action", "node");
                this.getActivity().setResult(Activity.RESULT_OK, intent);
                this.getActivity().finish();
            } else if (StringUtils.equals(action, "search")) {
                Intent intent = new Intent();
                intent.putExtra("action", "search");
                this.getActivity().setResult(Activity.RESULT_OK, intent);
                this.getActivity().finish();
            } else if (TextUtils.equals(action, "all_selected_contacts")) {
                Intent intent = new Intent();
                intent.putExtra("action", "all_selected_contacts");
                this.getActivity().setResult(Activity.RESULT_OK, intent);
                this.getActivity().finish();
            }
        }
        // The base class sees every result, including the ones that finished the activity above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed fragment stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Strategy for the invite button, swapped at run time by setUserState.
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
     * A limitCount of exactly 0 still invites, and only a negative count shows the limit dialog
     * and keeps the screen open. Returning action "node" makes each parent node screen finish in
     * turn through onActivityResult.
     */
    private void doInvite() {
        if (limitCount < 0) {
            LimitCountContext.getInstance().showMaxInvitePSTNDialog(getActivity());
        } else {
            Intent intent = new Intent();
            intent.putExtra("action", "node");
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    /**
     * The applied flag is captured when the trial event arrives and is not refreshed afterwards.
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

    /**
     * Being sticky, this runs on registration with the last posted event, so the state is set even
     * if the event came before this screen opened. Without the command-line flag the formal state
     * stays in place.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserIsTrail(TrailUserStateEvent event) {
        if (TangSdkApp.getmCmdLine().isShowTrailApply()) {
            setUserState(new TrailUserState(event.isApplyed()));
        }
    }

    /**
     * Users who have already applied get ApplyedDialog; everyone else gets ApplyDialog.
     */
    private void showApplyDialog(boolean isApplyed) {
        if (isApplyed) {
            new ApplyedDialog(getActivity()).show();
        } else {
            new ApplyDialog(getActivity()).show();
        }
    }

    /**
     * Adds an 80 by 80 label with the first character of the name to the root layout. The label
     * flies on a quadratic curve from the tapped row to the count label and is removed when the
     * flight ends.
     */
    private void addCart(final TextView iv, String avatar, String name) {
        final TextView goods = new TextView(getActivity());
        goods.setGravity(Gravity.CENTER);
        goods.setTextColor(Color.WHITE);
        goods.setTextSize(16);
        // commons-lang substring gives null for a null name and an empty string for an empty one,
        // so it does not throw.
        goods.setText(StringUtils.substring(name, 0, 1));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(80, 80);
        ThemeUtil.setHeadImage(avatar, goods);
        rootRl.addView(goods, params);

        //计算动,启始、终点的坐标
        final int[] parentLocation = new int[2];
        // Window coordinates are made relative to rootRl, because the label is translated inside
        // that layout from its top-left corner.
        rootRl.getLocationInWindow(parentLocation);

        int startLoc[] = new int[2];
        iv.getLocationInWindow(startLoc);

        int endLoc[] = new int[2];
        showCountTv.getLocationInWindow(endLoc);

        // Width and height halves use integer division: a row at window x 300 with width 101 and
        // root at x 0 gives startX 350.
        float startX = startLoc[0] - parentLocation[0] + iv.getWidth() / 2;
        float startY = startLoc[1] - parentLocation[1] + iv.getHeight() / 2;

        // The flight ends one fifth of the way across the count label, at its top edge.
        float toX = endLoc[0] - parentLocation[0] + showCountTv.getWidth() / 5;
        float toY = endLoc[1] - parentLocation[1];

        //使用贝塞尔曲线
        Path path = new Path();
        path.moveTo(startX, startY);
        // 使用二阶贝塞尔曲线：注意第一个起始坐标越大，贝塞尔曲线的横向距离就会越大，一般按照下面的式子取即可
        path.quadTo((startX + toX) / 2, startY, toX, toY);
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        // The animated value is a distance along the path from 0 to its length, and getPosTan
        // turns it into a point. Because the label sits at the layout origin, that point can be
        // used as its translation directly.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, pathMeasure.getLength());
        valueAnimator.setDuration(500);
        // 匀速线性插值器
        valueAnimator.setInterpolator(new LinearInterpolator());
        //加速插值器
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                pathMeasure.getPosTan(value, mCurrentPosition, null);
                goods.setTranslationX(mCurrentPosition[0]);
                goods.setTranslationY(mCurrentPosition[1]);
            }
        });
        valueAnimator.start();

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the label at the end stops finished flights from piling up in the
                // layout.
                rootRl.removeView(goods);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment");
    }

    public NBSTraceUnit _nbs_trace;
}
