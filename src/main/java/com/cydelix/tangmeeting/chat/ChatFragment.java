/*
 * Shows the meeting chat room: a message list, a bar with the date of the top visible message,
 * pull-to-refresh for older pages, a text input bar and an account registration tip. The presenter
 * supplies the data and calls back into initChatListView, loadMoreChat and appendChatListView,
 * while the fragment forwards sends, paging and read marking to it. EventBus events, delivered on
 * the main thread, can change whether chat is allowed or close the page. Chat permission always
 * goes through setAllowChatStatus, where a host is always allowed to chat. setPresenter must run
 * before onCreateView, because building the view calls the presenter.
 */
package com.cydelix.tangmeeting.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.TangSdkApp;
import com.cydelix.client.bean.CbTangUser;
import com.cydelix.client.tangsdkwapper.MainBusiness;
import com.cydelix.core.base.BaseFragment;
import com.cydelix.core.base.IPresenter;
import com.cydelix.db.bean.BeanChatMessage;
import com.cydelix.net.utils.LogUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.chat.widget.CommonDateLineText;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.rxbus.event.AccountApplyTipCloseEvent;
import com.cydelix.tangmeeting.rxbus.event.BigConfEvent;
import com.cydelix.tangmeeting.rxbus.event.UserRemovedEvent;
import com.cydelix.tangmeeting.rxbus.event.UserRoleEvent;
import com.cydelix.tangmeeting.survey.AccountApplyActivity;
import com.cydelix.tangmeeting.survey.SurveyService;
import com.cydelix.tangmeeting.util.CommonUtil;
import com.cydelix.tangmeeting.util.SharedUtils;

import java.util.List;

//nbs_instrument add
@NBSInstrumented
public class ChatFragment extends BaseFragment implements ChatContract.View ,OnMessageSendListener{
    /**
     * Page size, used both for the first page and for each older page loaded on pull-to-refresh.
     */
    public static final int LIMIT = 10;
    public NBSTraceUnit _nbs_trace;
    /**
     * The view hierarchy is cached so it is inflated and wired only once per fragment instance,
     * even if onCreateView runs again.
     */
    private View mView=null;
    private ChatContract.Presenter mPresenter;

    private AppBar mAppBar;
    private RecyclerView chat_room_list_view;
    private ChatActionBar chat_action_bar;

    private LinearLayoutManager mListViewLayoutManager;
    private ChatListAdapter mAdapter;

    private CommonDateLineText dateLineBar;
    /**
     * Date text currently shown in dateLineBar, kept so the bar's text is only reset when the top
     * item's date changes.
     */
    private String mTopDateString;
    private SwipeRefreshLayout swipeRefreshLayout;

    private EditText chatEt;
    private Button chatSmileyBtn, commonSendBtn;

    View chatBottomArea;
    FrameLayout bottomLayout;
    SmileyPanel smileyPanel;
    private View registeTipCloseBtn;
    /**
     * Read from the activity intent in initData and then possibly overridden by setAllowChatStatus
     * for hosts.
     */
    private boolean allowChat;
    private LinearLayout registTipView;
    /**
     * Set from the intent and also by the close button, so checkShowRegistTip stops managing the
     * tip once the user has closed it.
     */
    private boolean accountApplyTipClosed;


    public static ChatFragment newInstance(){
        Bundle bundle=new Bundle();
        ChatFragment chatFragment=new ChatFragment();
        chatFragment.setArguments(bundle);
        return chatFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // initData runs here, before any view exists, so allowChat and accountApplyTipClosed are
        // already set when getViews and setViewsValue read them.
        initData();

        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.cydelix.tangmeeting.chat.ChatFragment");
        // Views, listeners and the EventBus registration are set up only on the first call;
        // registering the same subscriber twice would make EventBus throw.
        if (null == mView) {
            mView = mInflater.inflate(R.layout.gnet_fragment_chat, container, false);
            getViews();
            setListeners();
            setViewsValue();
            EventBus.getDefault().register(this);
        }
        // The first page is requested from offset 0 each time the view is created, including when
        // the cached view is reused.
        mPresenter.initPage(0,LIMIT);

        View view = mView;
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),container,"com.cydelix.tangmeeting.chat.ChatFragment");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initData() {
        mInflater = getActivity().getLayoutInflater();
        // If the extras are missing, chat defaults to allowed and the tip to not closed.
        allowChat = getActivity().getIntent().getBooleanExtra("allowChat", true);
        accountApplyTipClosed = getActivity().getIntent().getBooleanExtra("accountApplyTipClosed", false);
    }


    @Override
    protected void getViews() {
        mAppBar = (AppBar) mView.findViewById(R.id.id_chat_appbar);
        dateLineBar = (CommonDateLineText) mView.findViewById(R.id.common_time_line_view);

        chat_action_bar = (ChatActionBar) mView.findViewById(R.id.chat_action_bar);
        chat_action_bar.setActivity(getActivity());
        chat_room_list_view = (RecyclerView) mView.findViewById(R.id.chat_room_list_view);
        chatBottomArea = (View) mView.findViewById(R.id.gnet_common_bottom_bar);
        bottomLayout = (FrameLayout) mView.findViewById(R.id.chat_bottom_panel);
        smileyPanel = (SmileyPanel) mView.findViewById(R.id.chat_smiley_panel);

        // The bottom panel starts hidden, and the action bar gets the smiley panel and bottom
        // layout so it can toggle them itself.
        bottomLayout.setVisibility(View.GONE);
        chat_action_bar.setSmileyPanel(smileyPanel);
        chat_action_bar.setBottomLayout(bottomLayout);

        swipeRefreshLayout = (SwipeRefreshLayout)mView.findViewById(R.id.id_chat_srl);

        chatEt = (EditText) mView.findViewById(R.id.chat_text_tv);
        chatSmileyBtn = (Button) mView.findViewById(R.id.chat_smiley_btn);
        commonSendBtn = (Button) mView.findViewById(R.id.common_send_btn);
        registeTipCloseBtn = (View) mView.findViewById(R.id.gnet_chat_registe_tip_close);
        registTipView = (LinearLayout) mView.findViewById(R.id.gnet_chat_registe_tip);
        // Assumes the tip layout's first child is the TextView that carries the message.
        TextView textView = (TextView) registTipView.getChildAt(0);
        textView.setText(R.string.gnet_chat_regist_tip);
        // Uses accountApplyTipClosed, so it depends on initData having run first.
        checkShowRegistTip();

    }

    @Override
    protected void setViewsValue() {
        chat_room_list_view.setHasFixedSize(true);
        mListViewLayoutManager = new LinearLayoutManager(getActivity());
        mListViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chat_room_list_view.setLayoutManager(mListViewLayoutManager);
        mAdapter = new ChatListAdapter(getActivity());
        chat_room_list_view.setAdapter(mAdapter);

        // Registers this fragment as the action bar's send listener, so sent text reaches
        // onMessageSend and then the presenter.
        chat_action_bar.initListener(this);

        // This needs the buttons and input field found in getViews, so setViewsValue must run
        // after getViews.
        setAllowChatStatus(allowChat);
    }

    @Override
    protected void setListeners() {
        chat_room_list_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // On every scroll, the date bar is refreshed for whichever message is now at the
                // top.
                int position = mListViewLayoutManager.findFirstVisibleItemPosition();
                updateFirstItemTime(position);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The current item count is used as the offset for the older page; for example,
                // with 25 messages shown it asks for 10 rows starting at offset 25.
                mPresenter.loadMore(mAdapter.getItemCount(),LIMIT);
            }
        });

        registeTipCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Hides the tip, remembers that it was closed so onResume does not show it again,
                // and broadcasts the close to other subscribers.
                registTipView.setVisibility(View.GONE);
                accountApplyTipClosed = true;
                EventBus.getDefault().post( new AccountApplyTipCloseEvent());
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        registTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent intent = new Intent(getActivity(), AccountApplyActivity.class);
                startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

    }

    @Override
    public void setPresenter(@NonNull ChatContract.Presenter presenter) {
        mPresenter = CommonUtil.checkNotNull(presenter);
    }

    @Override
    protected int getMode() {
        return 3;
    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void setTitle(String title) {
        mAppBar.setTitle(title);
    }

    @Override
    public void clearSendEditBox() {
        // Clears the input field held by the action bar after a send.
        chat_action_bar.getChatMsgTV().setText("");
    }

    @Override
    public void initChatListView(List<BeanChatMessage> chatList) {
        // Replaces the whole list, updates the date bar, marks messages read and scrolls to the
        // newest message at the bottom.
        mAdapter.initData(chatList);

        int position = mListViewLayoutManager.findFirstVisibleItemPosition();
        updateFirstItemTime(position);
        mPresenter.setReadFlag();
        chat_room_list_view.scrollToPosition(chatList.size() - 1);
    }

    @Override
    public void loadMoreChat(List<BeanChatMessage> chatList) {
        // Stops the refresh spinner before the older page is prepended to the adapter.
        swipeRefreshLayout.setRefreshing(false);
        mAdapter.loadMore(chatList);

        int position = mListViewLayoutManager.findFirstVisibleItemPosition();
        updateFirstItemTime(position);
        mPresenter.setReadFlag();
        // After prepending, index chatList.size()-1 is the newest of the older messages; with 10
        // rows prepended it scrolls to position 9, just above the message that was on top before.
        chat_room_list_view.scrollToPosition(chatList.size()-1);
    }

    @Override
    public void appendChatListView(List<BeanChatMessage> chatList) {
        mAdapter.appendData(chatList);
        // The date bar is recomputed from position 0 rather than the first visible item, and this
        // path neither scrolls nor marks messages read.
        updateFirstItemTime(0);
    }

    @Override
    public void appendChatListView(BeanChatMessage bean) {
        mAdapter.appendData(bean);
        // Scrolls to the last item, where the appended message sits, and then marks it read.
        mListViewLayoutManager.scrollToPosition(mAdapter.getItemCount()-1);
        mPresenter.setReadFlag();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getActivity(), message,Toast.LENGTH_SHORT).show();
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
    public void closeChatPageByUserLeave() {
        getActivity().finish();
    }

    @Override
    public void onMessageSend(String msg) {
        mPresenter.sendChatMessage(msg);
    }

    /**
     * A negative position, such as the -1 RecyclerView reports for an empty list, hides the bar.
     * Otherwise the bar is shown, and its text changes only when the top message's date differs
     * from mTopDateString, for example when scrolling moves from one day's messages to the
     * previous day's.
     */
    private void updateFirstItemTime(final int firstVisiblePosition) {
        if(firstVisiblePosition < 0){
            dateLineBar.setVisibility(View.GONE);
            return;
        }
        if(dateLineBar.getVisibility() == View.GONE) {
            dateLineBar.setVisibility(View.VISIBLE);
        }
        BeanChatMessage item = (BeanChatMessage) mAdapter.getItemAtPosition(firstVisiblePosition);
        if(item != null){
            final String newDateStr = item.getMsgDate();
            if(mTopDateString == null || !mTopDateString.equals(newDateStr)){
                mTopDateString = newDateStr;
                dateLineBar.setText(mTopDateString);
            }
        }
    }

    /**
     * Delegates avatar loading for a sender to the presenter.
     */
    public void setAvatar(ImageView imageView, long senderId, String senderName) {
        mPresenter.setAvatar(imageView,senderId,senderName);
    }

    /**
     * Does nothing if the bottom area has not been found yet.
     */
    private void setChatAreaVisible(boolean visible){
        if(chatBottomArea != null){
            int visibility = visible ? View.VISIBLE:View.GONE;
            chatBottomArea.setVisibility(visibility);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void allowChat(UserRoleEvent event) {
        if (event != null) {
            setAllowChatStatus(event.isAllowChat());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void userRemove(UserRemovedEvent event) {
        // Closes the page only when the removed user is the current user, as reported by the
        // presenter.
        if (event != null && event.getUserId() == mPresenter.getUserId()) {
            closeChatPageByUserLeave();
        }
    }

    /**
     * Leaves the page for non-hosts when the big conference dialog is dismissed,
     * otherwise disables chat.
     *
     * @param eventBigConf
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bigConfChanged(BigConfEvent eventBigConf) {
        long currentUserId = mPresenter.getUserId();
        if (currentUserId != 0) {
            CbTangUser cbTangUser = MainBusiness.getInstance().getUserByID(currentUserId);
            // On dismissal non-hosts leave and hosts stay; an unknown user is not closed out.
            // Otherwise chat is disabled for non-hosts and unknown users; hosts keep it.
            if (eventBigConf.isDialogDismiss() ) {
                if (cbTangUser != null && !cbTangUser.isRoleMaster()) {
                    LogUtil.i("tangphone", "big conf changed, leave chat page, userId=" + currentUserId);
                    getActivity().finish();
                }
            } else {
                if (cbTangUser == null || !cbTangUser.isRoleMaster()) {
                    setAllowChatStatus(false);
                }
            }
        } else {
            // A user id of 0 is treated as no known current user, so chat is disabled without any
            // host check.
            setAllowChatStatus(false);
        }
    }

    private void setAllowChatStatus(boolean allowChat) {
        // The argument is only a request: for a host it is replaced by true, so a UserRoleEvent
        // that disallows chat leaves a host able to chat.
        long currentUserId = mPresenter.getUserId();
        if (currentUserId != 0) {
            CbTangUser cbTangUser = MainBusiness.getInstance().getUserByID(currentUserId);
            if (cbTangUser != null && cbTangUser.isRoleMaster()) {
                allowChat = true;// the host may always chat
            }
        }
        if (allowChat) {
            commonSendBtn.setEnabled(true);
            commonSendBtn.setTextColor(getResources().getColor(R.color.gnet_black));
            chatSmileyBtn.setEnabled(true);
            chatEt.setEnabled(true);
            chatEt.setHint("");
        } else {
            commonSendBtn.setEnabled(false);
            commonSendBtn.setTextColor(Color.parseColor("#ff888888"));
            chatSmileyBtn.setEnabled(false);
            // Disabling chat also discards any typed text and hides the bottom panel, so the
            // smiley panel cannot remain open.
            chatEt.setText("");
            bottomLayout.setVisibility(View.GONE);
            chatEt.setEnabled(false);
            // The hint explains why chat is disabled, choosing between the conference-limit text
            // and the host-forbidden text based on the command-line flag.
            if (TangSdkApp.getmCmdLine().isMax()) {
                chatEt.setHint(getString(R.string.gnet_chat_forbidden_conf_max));
            } else {
                chatEt.setHint(getString(R.string.gnet_chat_forbidden_by_host));
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the one-time registration in onCreateView, so the fragment keeps receiving
        // events for its whole lifetime, not just while its view is attached.
        EventBus.getDefault().unregister(this);
    }

    private void checkShowRegistTip(){
        // Once the tip has been closed, its visibility is left unchanged.
        if (!accountApplyTipClosed) {
            // The tip is hidden if the user is logged in or the stored "hasAppliedAccount" flag
            // (default false) is true, and shown otherwise.
            if(SurveyService.isLogin() || ((boolean)SharedUtils.get(getActivity(),"hasAppliedAccount",false))){
                registTipView.setVisibility(View.GONE);
            }else {
                registTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.cydelix.tangmeeting.chat.ChatFragment");
        super.onResume();
        // Checked again on resume so the tip can disappear after the user returns from logging in
        // or applying for an account.
        checkShowRegistTip();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.cydelix.tangmeeting.chat.ChatFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.cydelix.tangmeeting.chat.ChatFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.cydelix.tangmeeting.chat.ChatFragment");
    }
}
