/*
 * Hosts a pager of member and group pages for choosing who gets permissions on the file passed in
 * the "filedata" extra, with the tab strip hidden and swiping disabled. The pager's current index
 * drives the title, the search hint chosen in onCreateOptionsMenu and which fragment receives
 * search text. When the scroll state changes, the title is reset, the current TabFragment rebinds
 * its view and the options menu is rebuilt so the hint matches the page. Search text and loss of
 * search focus go to the current page when it implements SearchAble. The NBS calls bracket
 * lifecycle and input events for the monitoring agent.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.TabPagePermissionAdapter;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.fragmentitem.TabFragment;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.fragment.SearchAble;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.viewpagerindicator.TabPageTextIndicator;

@NBSInstrumented
public class PermissionSelectActivity extends BaseActionBarActivity implements ViewPager.OnPageChangeListener, SearchView.OnQueryTextListener {

	public NBSTraceUnit _nbs_trace;
	private CustomViewPager mTitlePager;

	@Override
	protected void onCreate(Bundle bundle) {
		NBSTraceEngine.startTracing(getClass().getName());
		enableProgress();
		// The theme is applied before super.onCreate and setContentView so the inflated views take
		// the StyledIndicators style.
		setTheme(R.style.StyledIndicators);
		super.onCreate(bundle);
		setContentView(R.layout.activity_permission_member_select);
		bindView();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void bindView() {
		// getParcelableExtra returns null when the extra is absent, and that value is passed to
		// the adapter as is.
		FileData fileData = getIntent().getParcelableExtra("filedata");

		String[] titleArray = getResources().getStringArray(R.array.member_page_tab_items);
		TabPagePermissionAdapter adapter = new TabPagePermissionAdapter(getSupportFragmentManager(), titleArray, fileData);
		mTitlePager = (CustomViewPager) this.findViewById(R.id.pager);
		mTitlePager.setAdapter(adapter);
		// Keeps up to two pages on each side of the current one in memory, so the member and group
		// pages are not destroyed when the other is shown.
		mTitlePager.setOffscreenPageLimit(2);
		TabPageTextIndicator indicator = (TabPageTextIndicator) this.findViewById(R.id.indicator_top_text);
		indicator.setViewPager(mTitlePager);
		// The indicator is wired to the pager and to this listener before it is hidden below.
		indicator.setOnPageChangeListener(this);
		restoreTitle();

		// With the tab strip hidden and horizontal scrolling off, the user can neither swipe
		// between pages nor tap a tab.
		this.findViewById(R.id.indicator_top_text).setVisibility(View.GONE);
		mTitlePager.setHorizontalScrollEnable(false);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		NBSActionInstrumentation.onPageSelectedEnter(position, this);
		NBSActionInstrumentation.onPageSelectedExit();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Runs on every scroll state change, not only when a page settles, so the current page may
		// rebind several times during one switch.
		restoreTitle();
		if (mTitlePager != null) {
			Fragment fragment = this.getCurrentFragment(mTitlePager.getCurrentItem());
			if (fragment != null) {
				((TabFragment) fragment).bindView();
				// Rebuilding the menu runs onCreateOptionsMenu again, which picks the search hint
				// for the new page index.
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.getMenuInflater().inflate(R.menu.menu_permission_member_select, menu);
		MenuItem searchItem = menu.findItem(R.id.btn_permission_member_select_search);
		// Page 0 gets the member search hint and any other index gets the group hint; this
		// activity is passed as the query listener.
		this.setUpSearchView(searchItem, menu, this.getString(getPageIndex() == 0 ? R.string.yk_library_search_members_hint
				: R.string.yk_library_search_groups_hint), PermissionSelectActivity.this, null);

		return super.onCreateOptionsMenu(menu);
	}


	private void bindTitle(int index) {
		// Indexes other than 0 and 1 leave the title unchanged.
		if (index == 0)
			this.setTitle(R.string.file_member_select_title);
		else if (index == 1) this.setTitle(R.string.file_group_select_title);
	}

	private void restoreTitle() {
		if (mTitlePager != null) {
			int index = mTitlePager.getCurrentItem();
			bindTitle(index);
		}
	}

	private int getPageIndex() {
		// Falls back to 0 before the pager exists, so an early menu build uses the member hint.
		return mTitlePager != null ? mTitlePager.getCurrentItem() : 0;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Submit is not handled because the search already runs on every text change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Each keystroke goes to the current page; pages that are not SearchAble ignore the
		// search.
		Fragment fragment = this.getCurrentFragment(mTitlePager.getCurrentItem());
		if (fragment != null && fragment instanceof SearchAble) {

			((SearchAble) fragment).onSearch(newText);
		}
		return false;
	}
	
	@Override
	protected void setSearchable(boolean haveFocus) {
		
		// Only losing focus is acted on, and it closes the current page's search.
		if (haveFocus == false) {
			Fragment fragment = this.getCurrentFragment(mTitlePager.getCurrentItem());
			if (fragment != null && fragment instanceof SearchAble) {
				((SearchAble) fragment).closeSearch();
			}
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
	
}
