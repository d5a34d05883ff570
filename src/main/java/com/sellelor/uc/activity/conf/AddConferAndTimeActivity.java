/*
 * Collects the participants for a scheduled meeting and shows their avatars in a list beside a
 * timeline whose starting date labels the screen. The option button opens the contact picker with
 * request code 32, passing the user and discussion IDs already chosen; onActivityResult feeds the
 * returned list into handleContacterList, which filters and adds each entry. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy removes entries deleted elsewhere. Chosen
 * items sit in three structures that must stay in step: mChoosedMap for users and discussions
 * keyed by ID, mEmailPhoneParts for external contacts, and contacters, the ordered list the
 * adapter displays.
 */
package com.sellelor.uc.activity.conf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromAddConfPart;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.view.TimeLineView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class AddConferAndTimeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AddConferAndTimeActivity";

    public NBSTraceUnit _nbs_trace;
    /**
     * External contacts picked so far; they have no entry in mChoosedMap, so they are not passed
     * back to the picker as preselected IDs.
     */
    private List<ExternalContact> mEmailPhoneParts = new ArrayList<>(0);
    private BroadcastReceiver receiver;
    /**
     * Compared against candidate IDs in allowsAdd, where 0 means the signed-in user's own ID is
     * excluded instead; also sent to the picker as "extra_share_id".
     */
    private int mShareUserId;
    /**
     * Holds Contacter values keyed by userID and Discussion values keyed by ID; a later put with
     * the same key replaces the earlier value.
     */
    private Map<Integer, Object> mChoosedMap = new HashMap<Integer, Object>();
    private ListView avatarListView;
    private AvatarAdapter avatarAdapter;

    private TimeLineView timeLineView;
    private TextView currentDate;
    /**
     * The adapter's data source, in the order items were added, mixing Contacter, Discussion and
     * ExternalContact objects.
     */
    private List<Object> contacters = new ArrayList<>();
    /**
     * Renders month and day only, for example March 5 as "03月05日", using the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_confer_time);
        findViews();
        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText("日程时间和与会者");

        View backBtn = findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        View addView = findViewById(R.id.common_option_btn);
        addView.setVisibility(View.VISIBLE);
        addView.setOnClickListener(this);

        avatarListView = (ListView) findViewById(R.id.add_confer_time_listview);
        avatarAdapter = new AvatarAdapter();
        avatarListView.setAdapter(avatarAdapter);

        currentDate = (TextView) findViewById(R.id.add_confer_time_scroll_date);

        timeLineView = (TimeLineView) findViewById(R.id.timeLineView);

        // Date reads getOriginalTime as milliseconds since the epoch, so the label shows the day
        // the timeline starts from.
        currentDate.setText(dateFormat.format(new Date(timeLineView.getOriginalTime())));
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        switch (id) {
            case R.id.common_back_btn:
                onBackPressed();
                break;
            case R.id.common_option_btn:
                startSelectContacter();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                String action = intent.getAction();
                // Only this action is registered below, but the check still keeps any other action
                // from touching the selection.
                if ("com.sellelor.uc.action.selectedItemDelete".equals(action)) {
                    Serializable o = intent.getSerializableExtra("extra_deleted_item");
                    if (o instanceof Contacter) {
                        Contacter party = (Contacter) o;
                        // Matches by userID rather than by object identity, so a deserialized copy
                        // carried by the broadcast still finds its entry; the loop stops after the
                        // first match.
                        Iterator<Map.Entry<Integer, Object>> iterator = mChoosedMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Object> entry = iterator.next();
                            // the map also holds discussions, only compare contacters
                            if (entry.getValue() instanceof Contacter
                                    && party.userID == ((Contacter) entry.getValue()).userID) {
                                iterator.remove();
                                // Also drops the item from the displayed list so its avatar
                                // disappears on the refresh below.
                                contacters.remove(party);
                                break;
                            }
                        }
                    } else if (o instanceof ExternalContact) {
                        ExternalContact emailAndPhone = (ExternalContact) o;
                        // External contacts live outside the map, so they are removed only from
                        // their own list and the displayed list.
                        mEmailPhoneParts.remove(emailAndPhone);
                        contacters.remove(emailAndPhone);
                    }
                    if (avatarAdapter != null)
                        avatarAdapter.notifyDataSetChanged();
                }
            }
        };
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.selectedItemDelete");
    }

    private void startSelectContacter() {
        Intent intent = new Intent();
        intent.setClass(this, SelectContacterActivity.class);
        intent.putExtra("extra_select_from", new SelectFromAddConfPart(getClass()));
        intent.putExtra("extra_judge_change_title", true);
        intent.putExtra("extra_share_id", mShareUserId);
        // The map's values are split by type into two ID lists; the initial capacities are only
        // sizing hints.
        List<Integer> userIdArrayList = new ArrayList<Integer>(10);
        List<Integer> discussIdArrayList = new ArrayList<Integer>(5);
        Iterator<Object> iterator = mChoosedMap.values().iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Contacter) {
                Contacter party = (Contacter) object;
                userIdArrayList.add(party.userID);
            } else if (object instanceof Discussion) {
                Discussion discuss = (Discussion) object;
                discussIdArrayList.add(discuss.ID);
            }
        }
        // Each list is attached only when non-empty, so the picker sees no extra at all rather
        // than an empty array.
        if (!VerifyUtil.isNullOrEmpty(userIdArrayList)) {
            intent.putExtra("extra_userid_list", listToArray(userIdArrayList));
        }
        if (!VerifyUtil.isNullOrEmpty(discussIdArrayList)) {
            intent.putExtra("extra_groupid_list", listToArray(discussIdArrayList));
        }
        // 32 must match the case in onActivityResult, the only request code handled there.
        startActivityForResult(intent, 32);
    }

    /**
     * Unboxes each Integer into the primitive array the Intent extra needs; an empty list yields a
     * zero-length array.
     */
    private int[] listToArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * The declared element type is erased at runtime, so each entry is checked with instanceof and
     * routed by its actual class, and entries of any other class are skipped. Null or empty input
     * only logs a warning and leaves the selection unchanged.
     */
    private void handleContacterList(List<Contacter> partyList) {
        if (partyList == null || partyList.size() == 0) {
            LogUtil.w(TAG, "contacters is null");
            return;
        }
        for (int i = 0; i < partyList.size(); i++) {
            Object object = partyList.get(i);
            if (object instanceof Contacter) {
                Contacter party = (Contacter) object;
                // Contacters refused by allowsAdd are neither mapped nor shown.
                if (party == null || !allowsAdd(party.userID)) {
                    continue;
                }
                mChoosedMap.put(party.userID, party);
                contacters.add(party);
            } else if (object instanceof Discussion) {
                Discussion discuss = (Discussion) object;
                // Discussions skip the allowsAdd check and are added as given.
                mChoosedMap.put(discuss.ID, discuss);
                contacters.add(discuss);
            } else if (object instanceof ExternalContact) {
                ExternalContact emailAndPhoneParty = (ExternalContact) object;
                if (emailAndPhoneParty != null) {
                    mEmailPhoneParts.add(emailAndPhoneParty);
                    contacters.add(emailAndPhoneParty);
                }
            }
        }
        // One refresh after the whole batch rather than one per item.
        avatarAdapter.notifyDataSetChanged();
    }

    /**
     * Refuses exactly one ID: with mShareUserId 0 and app user 1001, toId 1001 is refused and 1002
     * accepted; with mShareUserId 2002, only 2002 is refused, even if it differs from the app
     * user.
     */
    private boolean allowsAdd(int toId) {
        boolean flag = true;
        if (mShareUserId != 0) {
            if (mShareUserId == toId) {
                flag = false;
            }
        } else {
            if (toId == MyApplication.getInstance().getAppUserId()) {
                flag = false;
            }
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 32:
                // A picker closed without a result Intent leaves the selection as it was.
                if (data == null) {
                    break;
                }
                List<Contacter> partyList = data.getParcelableArrayListExtra("extra_contacter_list");
                handleContacterList(partyList);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean isEnableSildingFinishLayout() {
        // Answers false to BaseActivity's sliding-finish query, so this screen opts out of that
        // behaviour.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate so the receiver stops touching this
        // activity's lists once it is destroyed.
        if (receiver != null) {
            BroadcastUtil.unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to the agent, then defers to the default handling, so Back still
        // closes the screen.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    class ViewHolder {
        ImageView avatar;
        TextView name;
    }

    private class AvatarAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count reads contacters directly, so every change to that list must be followed
            // by notifyDataSetChanged.
            return contacters != null ? contacters.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Recycles rows: a new row is inflated and its child views cached in the tag once, and
            // reused rows read the holder back instead of searching again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.add_confer_avatar_item, parent, false);
                holder.avatar = (ImageView) convertView.findViewById(R.id.add_confer_avatar_portrait);
                holder.name = (TextView) convertView.findViewById(R.id.add_confer_avatar_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Picks the avatar source by the item's class: contacter and discussion avatars come
            // from their URLs, external contacts get a fixed drawable.
            Object object = contacters.get(position);
            if (object instanceof Contacter) {
                Contacter party = (Contacter) object;
                AvatarUtil.setContacterAvatar(holder.avatar, null, party.avatarUrl);
            } else if (object instanceof Discussion) {
                AvatarUtil.setGroupAvatar(holder.avatar, ((Discussion) object).avatarUrl);
            } else if (object instanceof ExternalContact) {
                AvatarUtil.setAvatar(holder.avatar, R.drawable.external_cont_icon);
            }
            return convertView;
        }
    }
}
