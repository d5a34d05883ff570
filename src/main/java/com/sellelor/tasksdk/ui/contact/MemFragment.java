/*
 * Shows a contact tab's members in first-letter sections with a letter slide bar, and opens a
 * member's task list on tap. On attach it registers with five service listeners, and on detach it
 * unregisters them. onCreateView builds the list and starts two asynchronous requests, one for
 * members and one for per-contact task counts, keeping each returned call id. Results arrive
 * through the event callbacks, which drop any reply whose call id differs from the latest one
 * stored. Member, pin, manifest-member and sync events reload both members and counts, while task
 * events only re-query the counts.
 */
package com.sellelor.tasksdk.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.view.SlideBar;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 描述：联系人tab下的成员fragment
 * 
 */
@NBSInstrumented
public class MemFragment extends Fragment implements MemberEvent.IContacterListLoadEvent, MemberEvent.IMemTopEvent,
        MemberEvent.ISyncMemberEvent, TaskListEvent.IContactNumStatEvent, TaskEvent.ITaskArchiveEvent,
        TaskEvent.ITaskUpdateEvent, TaskEvent.ITaskCreateEvent, TaskEvent.ITaskBatchOperateEvent, SyncEvent.ISyncDownEvent, ManifestEvent.IManifestMemEvent, AdapterView.OnItemClickListener {

    private static final String TAG = MemFragment.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    /**
     * Set in onAttach and cleared in onDetach; used for the adapter, error toasts and the intent.
     */
    private Context context;

    /**
     * Id of the latest member load; onContacterListLoad ignores replies carrying any other id,
     * including replies to earlier loads.
     */
    private int loadMemCallId;
    /**
     * Id of the latest count request, checked the same way by onContactNumStatLoad.
     */
    private int loadTaskNumCallId;
    private ListView listView;
    private SlideBar slideBar;
    private TextView tvLetter;
    private LetterComparator letterComparator;
    private PinyinComparator pinyinComparator;
    private MemAdapter adapter;

    public MemFragment() {
    }

    public static MemFragment newInstance() {
        return new MemFragment();
    }

    /**
     * Registration happens here, ahead of the requests issued in onCreateView, so their result
     * callbacks have a listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.i(TAG, "onAttach");
        this.context = activity;
        registerEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.tasksdk.ui.contact.MemFragment");
        View view = inflater.inflate(R.layout.ts_fragment_mem, container, false);

        // initView must run first, because initData's results are applied to the adapter and slide
        // bar it creates.
        initView(view);
        initData();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.sellelor.tasksdk.ui.contact.MemFragment");
        return view;
    }

    private void initView(View view) {
        listView = (ListView) view.findViewById(R.id.ts_common_list_view);
        slideBar = (SlideBar) view.findViewById(R.id.slideBar);
        tvLetter = (TextView) view.findViewById(R.id.tv_letter);

        pinyinComparator = new PinyinComparator();
        letterComparator = new LetterComparator();
        adapter = new MemAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The slide bar shows the letter being touched in tvLetter.
        slideBar.setTextView(tvLetter);
        slideBar.setOnTouchingLetterChangedListener(new SlideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // An empty letter scrolls to the top. Otherwise the first character is looked up
                // as a section, and -1 means no member has that letter, so the list stays put.
                // Header views are added because adapter positions start after them: with one
                // header and section position 4, row 5 is selected.
                if (s.length() > 0) {
                    int position = adapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        listView.setSelection(listView.getHeaderViewsCount() + position);
                    }
                } else {
                    listView.setSelection(0);
                }
            }
        });
    }

    /**
     * Calling this again replaces both stored ids, so replies to older requests are then dropped.
     */
    private void initData() {
        loadMemCallId = ServiceFactory.instance().getMemberService().loadContacters();
        queryContactNum();
    }

    /**
     * unregisterEvent must remove this exact set of five listeners, or one would keep a reference
     * to the detached fragment.
     */
    private void registerEvent() {
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getMemberListener().registerEvent(this);
        ServiceFactory.instance().getTaskListListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
        ServiceFactory.instance().getMfListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
    }

    private void queryContactNum() {
        loadTaskNumCallId = ServiceFactory.instance().getTaskListService().queryContactNumStat();
    }

    /**
     * Builds the displayed list. Pinned members are pulled out and marked. The rest get an
     * uppercase A-Z letter from their pinyin, or "#", and are sorted with "#" last. The pinned
     * ones go in front, and the distinct letters become the slide bar's index.
     */
    @Override
    public void onContacterListLoad(int callId, ReturnData<List<Member>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (loadMemCallId != callId) {
            return;
        }

        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            // On failure the current list is left as it was, and a timeout toast is shown.
            ErrHandler.toastTimeout(context);
        } else {
            // The result's list is changed in place: pinned members are removed from it and later
            // reinserted at its head.
            List<Member> dataList = rs.getData();
            List<Member> topList = new ArrayList<Member>(0); // 置顶
            // 使用自定义的比较器来对字符的首字母按英文的a-z排序
            SortedSet<String> treeSet = new TreeSet<String>(letterComparator);

            // 根据拼音首字母确定排序字母
            for (Iterator<Member> it = dataList.iterator(); it.hasNext(); ) {
                Member member = it.next();
                // 如果是置顶成员的话，那么只考虑排序
                if (member.isTop) {
                    // All pinned members share one fixed marker letter, which is also added to the
                    // slide bar set. iterator.remove is used because removing from dataList
                    // directly during the loop would throw ConcurrentModificationException.
                    member.sortLetter = "\u2191";
                    topList.add(member);
                    it.remove();
                    treeSet.add(member.sortLetter);
                    continue;
                }

                // A null or empty pinyin puts the member in the "#" group.
                if (TextUtils.isEmpty(member.namePinyin)) {
                    member.sortLetter = "#";
                    treeSet.add("#");
                    continue;
                }

                // Only the first pinyin character counts, uppercased with the English locale so
                // the result does not depend on the device locale. For example, "zhang" gives "Z",
                // while "1abc" fails the [A-Z] test and gives "#".
                String sortString = member.namePinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
                if (sortString.matches("[A-Z]")) {
                    member.sortLetter = sortString.toUpperCase();
                    treeSet.add(member.sortLetter);
                } else {
                    member.sortLetter = "#";
                    treeSet.add("#");
                }
            }

            // Sorting runs after the loop, once every member has a letter. Collections.sort is
            // stable and the comparator ties on equal letters, so members within one letter keep
            // their incoming order.
            Collections.sort(dataList, pinyinComparator);
            // Pinned members use Member's natural ordering, since they all share one marker
            // letter.
            Collections.sort(topList);
            // 将置顶成员放于列表的头部
            dataList.addAll(0, topList);
            adapter.setDataSet(dataList);
            // The set holds each letter once, in letterComparator's order, so the slide bar gets
            // one entry per group.
            String[] letterArr = treeSet.toArray(new String[treeSet.size()]);
            slideBar.setLetter(letterArr);
            // The bar is hidden when no members were loaded.
            ViewUtil.setVisible(slideBar, dataList.size() > 0);
        }
    }

    @Override
    public void onContactNumStatLoad(int callId, ReturnData<Map<Long, Integer>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (loadTaskNumCallId != callId) {
            return;
        }

        // A failed count load is only logged, and the adapter keeps its previous counts.
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            // The first two payloads of the result go to the adapter; the member list is not
            // reloaded.
            adapter.setNum(rs.getData(0), rs.getData(1));
        }
    }

    /**
     * A successful pin change reloads members and counts, because the pinned group at the head
     * must be rebuilt; onMemTopDel does the same.
     */
    @Override
    public void onMemTopAdd(int callId, ReturnData<Long> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    @Override
    public void onMemTopDel(int callId, ReturnData<Long> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    @Override
    public void onMemTopLoad(int callId, ReturnData<Map<Long, Boolean>> rs) {
    }

    /**
     * After a member sync, manifest member add, delete or quit, or a sync down, a successful
     * result triggers the same full reload.
     */
    @Override
    public void onMembersSync(int callId, ReturnData<Integer> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    /**
     * List positions include header views, so they are shifted back to adapter positions. If the
     * adapter returns null, the click only logs.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        int realPosition = position - listView.getHeaderViewsCount();
        Member member = (Member) adapter.getItem(realPosition);
        if (member == null) {
            LogUtil.w(TAG, "not found member at realPosition: %d", realPosition);
            // The tracing enter call must be matched by an exit call on both return paths.
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        Intent intent = new Intent(context, TaskMemListActivity.class);
        // putExtra compiles here only because Member is a Serializable or Parcelable type.
        intent.putExtra("extra_member", member);
        startActivity(intent);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Task events change only per-contact counts, so they re-query the counts and leave the member
     * list alone.
     */
    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            queryContactNum();
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            queryContactNum();
        }
    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            queryContactNum();
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            queryContactNum();
        }
    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            UpdateReturnValue value = rs.getData();
            // Only update actions with these four codes re-query the counts; every other action
            // leaves them unchanged.
            switch (value.action) {
                case 5:
                case 9:
                case 11:
                case 18:
                    queryContactNum();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        LogUtil.d(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            queryContactNum();
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
        } else {
            initData();
        }
    }

    /**
     * Context is cleared along with unregistering, so results that complete later are no longer
     * delivered to this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.i(TAG, "onDetach");
        this.context = null;
        unregisterEvent();
    }

    /**
     * In this and the following lifecycle methods, tracing calls surround the super call; the
     * fragment's own logic does not depend on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.tasksdk.ui.contact.MemFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.contact.MemFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.contact.MemFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.contact.MemFragment");
    }
}
