package com.sellelor.tasksdk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.GlobalSearchBar;

/**
 * 全局搜索：按关键字或标签（“#标签 ”）搜索未完成任务与全部任务，并可转到成员搜索
 */
public class GlobalSearchActivity extends BaseActivity {

    private Context context;
    private GlobalSearchBar searchBar;
    private TextView memberEntryTV;
    private ViewPager viewPager;
    private BaseTaskListFragment[] fragments = new BaseTaskListFragment[2];

    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_global_search);
        LogUtil.i(TAG, "onCreate");
        context = this;

        initViewPager();
        initSearchBar();
        initMemberEntry();
        handleTagIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTagIntent(intent);
    }

    private void initSearchBar() {
        searchBar = (GlobalSearchBar) findViewById(R.id.search_bar);
        searchBar.setSearchTip(getString(R.string.ts_search_task_hint));
        searchBar.setBackIconVisible(true);
        searchBar.setOnDismissListener(new GlobalSearchBar.onDismissListener() {
            @Override
            public void onDismissListener() {
                GlobalSearchActivity.this.onBackPressed();
            }
        });
        searchBar.setOnTextChangedListener(new GlobalSearchBar.onTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                doSearch(s.toString());
            }
        });
        ViewUtil.showSoftInputPanel(context, searchBar.getEditText());
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.ts_common_container);
        viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.ts_common_tab_bar);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initMemberEntry() {
        memberEntryTV = (TextView) findViewById(R.id.ts_search_member_entry);
        memberEntryTV.setVisibility(View.GONE);
        memberEntryTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MemSearchActivity.class);
                intent.putExtra("extra_keyword", keyword);
                startActivity(intent);
            }
        });
    }

    /**
     * 从标签长按进入时，以“#标签 ”的形式进行标签搜索
     */
    private void handleTagIntent(Intent intent) {
        String tag = intent.getStringExtra("tag");
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        String text = tag.trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        searchBar.setSearchText(text + " ");
        searchBar.getEditText().setSelection(searchBar.getEditText().length());
        doSearch(text + " ");
    }

    private void doSearch(String input) {
        keyword = input;
        // 标签搜索不转到成员搜索
        boolean canSearchMember = !TextUtils.isEmpty(input.trim()) && !input.startsWith("#");
        memberEntryTV.setVisibility(canSearchMember ? View.VISIBLE : View.GONE);
        if (canSearchMember) {
            memberEntryTV.setText(getString(R.string.ts_search_member_entry, input.trim()));
        }
        for (BaseTaskListFragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                fragment.doSearch(input);
            }
        }
    }

    /**
     * 当前搜索关键字
     */
    public String getSearchKeyword() {
        return keyword;
    }

    /**
     * 多选编辑时禁用搜索框
     */
    public void setSearchEnable(boolean isEditMode) {
        searchBar.setEditEnable(isEditMode);
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // 第一页搜索未完成任务，第二页搜索全部任务
            BaseTaskListFragment fragment = BaseTaskListFragment.getInstance(position != 0);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            fragments[position] = (BaseTaskListFragment) object;
            return object;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.ts_search_tab_undone : R.string.ts_search_tab_all);
        }
    }

    @Override
    protected void onDestroy() {
        context = null;
        super.onDestroy();
    }
}
