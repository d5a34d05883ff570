package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DepartmentSelectAdapter;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.library.activitys.BaseActionBarActivity;

import java.util.ArrayList;

/**
 * 为成员选择所在部门（ent_id；group_datas 为已选部门）。确定后把 groupids 与 group_datas 交回 MemberDetailModifyActivity
 */
public class DepartmentSelectActivity extends BaseActionBarActivity implements
        DepartmentSelectAdapter.DepartmentSelectListener {

    private final ArrayList<GroupData> mAllGroups = new ArrayList<GroupData>();
    private final ArrayList<Integer> mParentStack = new ArrayList<Integer>();
    private ArrayList<GroupData> mShowGroups = new ArrayList<GroupData>();
    private DepartmentSelectAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.file_group_select_title);
        int entId = getIntent().getIntExtra("ent_id", 0);
        ArrayList<GroupData> selected = getIntent().getParcelableArrayListExtra("group_datas");
        mAllGroups.addAll(MemberDataManager.getInstance().getGroupsByEntId(entId));
        for (GroupData group : mAllGroups) {
            boolean hasChild = false;
            for (GroupData other : mAllGroups) {
                if (other.getParentId() == group.getId()) {
                    hasChild = true;
                    break;
                }
            }
            group.setHasChild(hasChild);
            if (selected != null) {
                for (GroupData data : selected) {
                    if (data.getId() == group.getId()) {
                        group.setSelected(true);
                    }
                }
            }
        }
        mListView = new ListView(this);
        setContentView(mListView);
        showChildren(0);
    }

    private void showChildren(int parentId) {
        mShowGroups = new ArrayList<GroupData>();
        for (GroupData group : mAllGroups) {
            if (group.getParentId() == parentId) {
                mShowGroups.add(group);
            }
        }
        mAdapter = new DepartmentSelectAdapter(this, mShowGroups, this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int position) {
        GroupData group = mShowGroups.get(position);
        mParentStack.add(group.getParentId());
        showChildren(group.getId());
    }

    @Override
    public void onCheckOnSelected(boolean check, int position) {
        mShowGroups.get(position).setSelected(check);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (mParentStack.isEmpty()) {
            super.onBackPressed();
        } else {
            showChildren(mParentStack.remove(mParentStack.size() - 1));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.btn_menu_ok, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_ok) {
            ArrayList<GroupData> selected = new ArrayList<GroupData>();
            for (GroupData group : mAllGroups) {
                if (group.isSelected()) {
                    selected.add(group);
                }
            }
            int[] groupIds = new int[selected.size()];
            for (int i = 0; i < groupIds.length; i++) {
                groupIds[i] = selected.get(i).getId();
            }
            Intent intent = new Intent(this, MemberDetailModifyActivity.class);
            intent.putExtra("groupids", groupIds);
            intent.putExtra("group_datas", selected);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
