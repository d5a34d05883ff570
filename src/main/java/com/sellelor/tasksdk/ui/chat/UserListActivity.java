package com.sellelor.tasksdk.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.contact.TaskMemListActivity;
import com.sellelor.tasksdk.ui.search.MemSearchAdapter;

import java.util.List;
import java.util.Map;

/**
 * 消息未读人员列表
 */
public class UserListActivity extends BaseActivity implements NotifyEvent.INotifyUnreadEvent {

    private Context context;
    private ListView listView;
    private MemSearchAdapter adapter;

    private long seq;
    private int queryCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_common_listview);
        context = this;

        initToolBar();
        initListView();
        registerEvent();
        initData();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        TextView tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
        tvTitle.setText(getIntent().getStringExtra("extra_ui_title"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.ts_common_list_view);
        adapter = new MemSearchAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Member member = adapter.getItem(position - listView.getHeaderViewsCount());
                if (member != null) {
                    Intent intent = new Intent(context, TaskMemListActivity.class);
                    intent.putExtra("extra_member", member);
                    startActivity(intent);
                }
            }
        });
    }

    private void initData() {
        String taskUid = getIntent().getStringExtra("extra_task_uid");
        seq = getIntent().getLongExtra("extra_internal_id", 0);
        queryCallId = ServiceFactory.instance().getNotifyService().queryUnreadUserList(taskUid, new long[]{seq});
    }

    private void registerEvent() {
        ServiceFactory.instance().getNotifyListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);
    }

    @Override
    public void onUnreadUserCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {

    }

    @Override
    public void onUnreadUserListQuery(int callId, ReturnData<Map<String, List<Member>>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (callId != queryCallId) {
            return;
        }
        if (!rs.isOK()) {
            ErrHandler.toastTimeout(context);
        } else if (rs.getData() != null) {
            adapter.clear();
            adapter.addDataSet(rs.getData().get(String.valueOf(seq)));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterEvent();
        context = null;
        super.onDestroy();
    }
}
