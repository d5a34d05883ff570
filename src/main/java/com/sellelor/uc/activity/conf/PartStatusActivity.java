/*
 * Shows the participants of one conference, grouped by their response, and refreshes them when
 * conference change broadcasts arrive. onCreate reads the Conference and a host flag from the
 * intent, builds the list with configureMemberslist, and registers a receiver keyed by the event
 * id. Each matching broadcast runs EventTask, which reloads the conference in the background, then
 * replaces mConference and calls configureMemberslist again on the UI thread. configureMemberslist
 * sorts members into accepted, unanswered and rejected groups and fills in missing names from
 * memory or the database. Ids still unknown go to queryContacters, which loads them in batches of
 * 100 and then refreshes the adapter. Tapping a row opens that person's contact card.
 */
package com.sellelor.uc.activity.conf;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.adapter.ConferencePartAdapter;
import com.sellelor.uc.adapter.OnMemberDeleteListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <br>Class name: PartStatusActivity
 * <br>Description: 会议参与人酬状态列表
 */
@NBSInstrumented
public class PartStatusActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener
{
    public final static String TAG = PartStatusActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    ImageView backButton;
    TextView tipsTextView;
    SwipeMenuListView mMemberListView;
    ConferencePartAdapter mConferencePartAdapter;

    /**
     * Single list instance given to the adapter, then cleared and refilled in place on each
     * configureMemberslist run.
     */
    List<ConferencePart> memberList = new ArrayList<ConferencePart>();
    Conference mConference;
    /**
     * Passed to the adapter, which receives it together with the host id when it is first built.
     */
    boolean userclickIsHost = false;
    /**
     * Stays null when no conference came in the intent, because registerPartStateReceiver then
     * creates nothing.
     */
    BroadcastReceiver mReceivers;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.part_conf_status);

        // The conference has to be read before initView, because initView builds the member list
        // from it.
        processExtraData();
        initView();
        initListener();

        registerPartStateReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void processExtraData()
    {
        Intent intent = getIntent();
        // Sender supplies the conference as a Serializable extra; when it is absent, the list and
        // title are left unfilled.
        mConference = (Conference)intent.getSerializableExtra("extra_conference");
        userclickIsHost = intent.getBooleanExtra("extra_is_host_in_conference", false);
    }

    private void registerPartStateReceiver()
    {
        if (mConference != null)
        {
            mReceivers = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    // Rejects, accepts, updates and forwards all trigger the same full reload of
                    // the conference.
                    if ("com.sellelor.uc.action.confReject".equals(action)
                            || "com.sellelor.uc.action.confAccept".equals(action)
                            || "com.sellelor.uc.action.confUpdate".equals(action)
                            || "com.sellelor.uc.action.confForward".equals(action))
                    {
                        new EventTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        LogUtil.i(TAG, "Broadcast notify: " + action);
                    }
                }
            };

            // Registration is scoped to this conference by passing its event id as a string.
            String subConfUri = String.valueOf(mConference.eventID);
            BroadcastUtil.registerConfChangedReceiver(mReceivers, subConfUri);
        }
    }

    private long getChatSessionID(long eventId)
    {
        // Session id for this conference's chat, built from the conference session type and the
        // event id narrowed to int.
        return Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int)eventId);
    }

    /**
     * Keeps the adapter reference, members and conference while the screen is hidden, so the list
     * is still shown and refreshed when the user returns.
     */
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    /**
     * 初始化监听器
     */
    private void initListener()
    {
        //init listener
        backButton.setOnClickListener(this);
        mMemberListView.setOnItemClickListener(this);
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        //init title
        backButton = (ImageView)findViewById(R.id.common_back_btn);
        backButton.setVisibility(View.VISIBLE);
        tipsTextView = (TextView)findViewById(R.id.common_title_tv);

        //member listview
        mMemberListView = (SwipeMenuListView)findViewById(R.id.conf_party_list_lv);
        configureMemberslist();
    }

    /**
     * Called once from initView and again after each successful EventTask. On later calls it
     * reuses the adapter and the memberList instance.
     */
    private void configureMemberslist()
    {
        // Without a participant list the method returns early, and the title and list stay as they
        // were.
        if (mConference == null || mConference.partList == null)
        {
            return;
        }

        tipsTextView.setText(getString(R.string.conf_part_detail, mConference.partList.size()));

        List<ConferencePart> members = mConference.partList;

        List<ConferencePart> noDoMembers = new ArrayList<ConferencePart>();
        List<ConferencePart> acceptMembers = new ArrayList<ConferencePart>();
        List<ConferencePart> rejectMembers = new ArrayList<ConferencePart>();
        List<ConferencePart> outEmailMembers = new ArrayList<ConferencePart>();
        // Sized for the case where every member lacks info; index counts the used slots, and
        // Arrays.copyOf later trims the array to that count.
        int[] no_info_part = new int[members.size()];
        int index = 0;

        //do categorize
        for (ConferencePart part : members)
        {
            // The conference owner is always counted as accepted and inserted at index 0, so the
            // owner heads the accepted group regardless of their stored state.
            if (mConference.isOwenConf(part.userID))
            {
                part.inviteState = 1;
                acceptMembers.add(0, part); //item for host always be placed in front of list
                continue;
            }

            //邮件邀请的不取状态（显示在未答复列表里）
            if (part.partType == 2)
            {
                outEmailMembers.add(part);
                continue;
            }

            //part的基本信息缺失，先从内存取，查不到从DB取
            if (part.userID != 0 && (part.realName == null || part.avatarUrl == null))
            {
                Contacter c = ContacterMgr.getInstance().getContacter(part.userID);

                if (c != null)
                {
                    part.realName = c.realName;
                    part.deptName = c.deptName;
                    part.avatarUrl = c.avatarUrl;
                }
                else
                {
                    ReturnMessage rm = AppFactory.getContacterDAO().queryContacter(part.userID);

                    if (rm.isSuccessFul())
                    {
                        Contacter contacter = (Contacter)rm.body;
                        part.realName = contacter.realName;
                        part.deptName = contacter.deptName;
                        part.avatarUrl = contacter.avatarUrl;
                    }
                    else
                    {
                        // Ids found in neither place are queued for the batched server fetch in
                        // queryContacters.
                        no_info_part[index++] = part.userID;
                    }
                }
            }

            // States 0, 1 and 2 go to unanswered, accepted and rejected; a member with any other
            // state value is left out of the displayed list.
            if (part.inviteState == 0)
            {
                if (part.partType != 2)
                {
                    noDoMembers.add(part);
                }
                else
                {
                    outEmailMembers.add(part);
                }
            }
            else if (part.inviteState == 1)
            {
                acceptMembers.add(part);
            }
            else if (part.inviteState == 2)
            {
                rejectMembers.add(part);
            }
        }
        noDoMembers.addAll(outEmailMembers);

        // Final order is accepted, then unanswered (including partType 2), then rejected. For
        // example, owner plus accepted A, unanswered B, email E and rejected R gives [owner, A, B,
        // E, R].
        memberList.clear();
        memberList.addAll(acceptMembers);
        memberList.addAll(noDoMembers);
        memberList.addAll(rejectMembers);

        // Group sizes keyed by invite state; key 0 counts partType 2 members too, matching their
        // place in that group.
        Map<Integer, Integer> inviteStateMap = new HashMap<Integer, Integer>();
        inviteStateMap.put(1, acceptMembers.size());
        inviteStateMap.put(0, noDoMembers.size());
        inviteStateMap.put(2, rejectMembers.size());

        //update member adapters
        if (mConferencePartAdapter == null)
        {
            mConferencePartAdapter = new ConferencePartAdapter(this, mConference.hosterID,
                    userclickIsHost, memberList, R.layout.chat_member_item);
            mConferencePartAdapter.setOnMemberItemClickListener(new OnMemberDeleteListener()
            {
                @Override
                public void deleteMember(int position)
                {
                    // The adapter's delete callback opens the swipe menu on that row instead of
                    // removing it directly.
                    mMemberListView.smoothOpenMenu(position);
                }
            });
            mConferencePartAdapter.setInviteStateMap(inviteStateMap);
            mMemberListView.setAdapter(mConferencePartAdapter);
        }
        else
        {
            mConferencePartAdapter.setInviteStateMap(inviteStateMap);
            mConferencePartAdapter.update(memberList);
        }

        //查询用户头像
        queryContacters(Arrays.copyOf(no_info_part, index));
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();

        if (id == R.id.common_back_btn)
        {
            // Goes straight to the base back handling.
            super.onBackPressed();
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        ConferencePart item = (ConferencePart)mConferencePartAdapter.getItem(position);
        viewContacterCard(item);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * <br>功能简述:查看联系人信息
     * @param conferencePart
     */
    private void viewContacterCard(ConferencePart conferencePart)
    {
        // Rows without a positive userID open nothing.
        if (conferencePart != null && conferencePart.userID > 0)
        {
            Intent contacterIntent = new Intent(this, ContacterCardActivity.class);
            // SINGLE_TOP reuses a card screen already at the top of the stack instead of stacking
            // a duplicate.
            contacterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contacterIntent.putExtra("extra_contacter_id", conferencePart.userID);
            try
            {
                startActivity(contacterIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // A missing card activity is logged and the tap is otherwise ignored.
                LogUtil.e(TAG, "viewContacterCard->contacter activity not found, exception: %s", e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sellelor.uc.activity.BaseActivity#isLeftOnlySildingFinishLayout()
     */
    @Override
    public boolean isLeftOnlySildingFinishLayout()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.sellelor.uc.activity.BaseActivity#isEnableSildingFinishLayout()
     */
    @Override
    public boolean isEnableSildingFinishLayout()
    {
        return true;
    }

    /**
     * Loads contact data for the given ids on the avatar thread pool, then redraws the list so
     * newly cached names and avatars appear.
     */
    private void queryContacters(int[] ids)
    {
        new AsyncTask<int[], Void, Void>()
        {
            @Override
            protected Void doInBackground(int[]... params)
            {
                int[] temp = params[0];

                //AVATAR每批处理100个
                if (temp.length > 100)
                {
                    int count = temp.length / 100;

                    for (int i = 0; i < count; i++)
                    {
                        int[] t = new int[100];
                        System.arraycopy(temp, i * 100, t, 0, t.length);

                        ContacterMgr.getInstance().getContacterList(t);
                    }

                    if (temp.length % 100 != 0)
                    {
                        int[] t = new int[temp.length - count * 100];
                        System.arraycopy(temp, count * 100, t, 0, t.length);

                        ContacterMgr.getInstance().getContacterList(t);
                    }
                }
                else
                {
                    ContacterMgr.getInstance().getContacterList(temp);
                }
                return null;
            }

            protected void onPostExecute(Void result)
            {
                // The adapter can be null after onDestroy; the refresh is then skipped.
                if (mConferencePartAdapter != null)
                {
                    mConferencePartAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL, ids);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistered first so no new EventTask starts while state is being cleared.
        BroadcastUtil.unregisterReceiver(mReceivers);

        // Drops the adapter reference, members and conference. An EventTask run after this finds
        // no conference and returns without fetching.
        if (mConferencePartAdapter != null)
        {
            mConferencePartAdapter = null;
        }
        memberList.clear();
        mConference = null;
    }

    /**
     * Reloads the conference after a change broadcast. It retries the fetch once, records the
     * reply in the message store, and rebuilds the list on the UI thread.
     */
    class EventTask extends AsyncTask<Void, Void, ReturnMessage>
    {
        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            ReturnMessage rm = new ReturnMessage();
            // A local copy keeps the null check and the later eventID reads on the same object,
            // even if onDestroy clears the field meanwhile.
            Conference conf = mConference;
            if (conf == null)
            {
                return rm;
            }

            LogUtil.d(TAG, "EVENTTASK getConf");
            //更新eventmsg消息和Conference
            rm = ConferenceMgrImpl.getInstance().getConf(conf.eventID, 0L, null);
            // One immediate retry; if the second attempt also fails, the failed message is
            // returned and nothing changes on screen.
            if (!rm.isSuccessFul())
            {
                LogUtil.d(TAG, "EventTask->getConf failed, will try again");
                rm = ConferenceMgrImpl.getInstance().getConf(conf.eventID, 0L, null);
            }

            if (rm.isSuccessFul())
            {
                // 收到被拒绝后，更新消息状态
                AppFactory.getMessageDAO().updateState(getChatSessionID((int)conf.eventID),
                        Constants.CONFMSG_TYPE_RECEIVE_REJECT, 4);
            }

            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            super.onPostExecute(result);
            // Only a successful reload replaces mConference; failures leave the current list
            // untouched.
            if (result.isSuccessFul())
            {
                mConference = (Conference)result.body;
                configureMemberslist();
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reports the key press to instrumentation, then defers to the base handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        // Base restart is wrapped by the begin and end instrumentation hooks.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        // Base resume is wrapped by the begin and end instrumentation hooks.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        // Instrumentation is told the activity started before the base onStart runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
}
