/*
 * Shows the country code list with a search header and returns the chosen CountryCode to the
 * caller. initData loads the list from the settings manager and preselects the code passed in
 * extra_country_code, falling back to +86; tapping a row only moves the adapter's selection. The
 * complete button, or a result from the search screen, stores the code under last_country_code and
 * sets RESULT_OK with the CountryCode before closing. The search header is removed while the
 * search screen is open and added back in onResume.
 */
package com.sellelor.uc.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.search.SearchFromCountryCode;
import com.sellelor.uc.adapter.CountryCodeAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.List;

@NBSInstrumented
public class CountryCodeSelectActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
    private static final String TAG = CountryCodeSelectActivity.class.getSimpleName();

	/**
	 * Request code for the search screen, matched in onActivityResult.
	 */
	private static final int REQUESTCODE_SELECT_COUNTRYCODE = 1;

	public NBSTraceUnit _nbs_trace;

	private ImageView backBtn;

	private TextView titleTV;

	private Button completeButton;

	private ListView listView;

	private View searchBar;

	private CountryCodeAdapter adapter;
	
    /**
     * True between onPause and onResume, so item clicks that arrive while the screen is paused are
     * ignored.
     */
    private boolean isPaused;
    
    private Context instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "onCreate");
		setContentView(R.layout.init_country_code);
        instance = this; 
		// initView must run first, because initListener and initData both use the list view it
		// looks up.
		initView();
		initListener();
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
    /**
     * <p>Title: initView</p>
     * <p>Description:获取view对象</p>
     */
	private void initView()
	{
		backBtn = (ImageView)findViewById(R.id.common_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		titleTV = (TextView)findViewById(R.id.common_title_tv);
		titleTV.setVisibility(View.VISIBLE);
		titleTV.setText(getResources().getString(R.string.setting_confirmphone_gb));
		listView = (ListView)findViewById(R.id.init_country_code_list_view);
		completeButton = (Button)findViewById(R.id.common_complete_btn);
		completeButton.setText(getResources().getString(R.string.chatoption_group_save_title));
		completeButton.setVisibility(View.VISIBLE);
		// The search bar is inflated without a parent and then added as the list header.
		searchBar = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.common_search_bar, null);
		EditText searchTV = (EditText)searchBar.findViewById(R.id.common_search_btn);
		// TYPE_NULL keeps the keyboard from opening; a tap on the field goes to onClick, which
		// opens the search screen instead.
		searchTV.setInputType(InputType.TYPE_NULL);
		searchTV.setHint(getString(R.string.setting_countrycode_search_hint));
		searchTV.setOnClickListener(this);
		listView.addHeaderView(searchBar);
	}

	private void initListener()
	{
		listView.setOnItemClickListener(this);
		backBtn.setOnClickListener(this);
		completeButton.setOnClickListener(this);

		searchBar.setOnClickListener(this);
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

	@Override
	protected void onResume() 
	{
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		// Adds back the header that was removed when search was opened; the count check keeps it
		// from being added twice.
		if (listView.getHeaderViewsCount() < 1) 
		{
			listView.addHeaderView(searchBar);
		}
		isPaused = false;
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onPause() 
	{
		isPaused = true;
		super.onPause();
	}

	@Override
	public void onBackPressed() 
	{
		LogUtil.d(TAG, "onBackPressed");
		super.onBackPressed();
	}

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        if(adapter != null)
        {
        	adapter.clear();
        	adapter = null;
        }
        
        listView = null;
        backBtn = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.common_complete_btn)
        {
			// The result is set before onBackPressed closes the screen, so the caller receives it.
			setActivityResult();
			onBackPressed();
        }
        else if (id == R.id.common_search_bar || id == R.id.common_search_btn)
        {
			// The header is removed before the search screen opens, and the current selection is
			// passed to it; onResume adds the header back.
			listView.removeHeaderView(searchBar);
			IntentUtil.showSearchUIForResult(this, new SearchFromCountryCode(
					adapter.getSelectedCountryCode()), REQUESTCODE_SELECT_COUNTRYCODE);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		LogUtil.d(TAG, "onItemClick->position = %d, id = %d",
				position, id);
		if (isPaused) {
			NBSActionInstrumentation.onItemClickExit();
			return;
		}
		// position counts the search header row, so the row id is cast to int and used as the
		// index into the adapter instead.
		CountryCode cCode = (CountryCode) adapter.getItem((int) id);
		adapter.setSelectedCountryCode(cCode);
		adapter.notifyDataSetChanged();
		NBSActionInstrumentation.onItemClickExit();
	}

	private void setActivityResult() {
		// Stores the chosen code string under last_country_code and returns the whole CountryCode
		// as a Serializable extra, which ConfirmPhoneNumberActivity reads before any string.
		CountryCode countryCode = adapter.getSelectedCountryCode();
		// save to local setting
		AppFactory.getSettingDAO().setValue(
				"last_country_code", countryCode.countryCode);
		setResult(Activity.RESULT_OK,
				new Intent().putExtra(
						"extra_country_code",
						countryCode));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A result from the search screen replaces the selection, and this screen finishes at once
		// with that code, without waiting for the complete button.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_SELECT_COUNTRYCODE:
				CountryCode selectCountryCode = (CountryCode) data
						.getSerializableExtra("extra_country_code");
				adapter.setSelectedCountryCode(selectCountryCode);
				adapter.notifyDataSetChanged();
				setActivityResult();
				finish();
				break;

			default:
				LogUtil.i(TAG, "onActivityResult->unknown requestCode for select countryCode: %d",
						requestCode);
				break;
			}
		} else {
			LogUtil.i(TAG, "onActivityResult->invalid resultCode for select countryCode: %d",
					resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initData() 
	{
		List<CountryCode> codeList = AppFactory.getSettingsMgr().getCountryCodeList();
		// When the list is null, no adapter is created and the list stays empty.
		if(codeList != null)
		{
			adapter = new CountryCodeAdapter(this, codeList);
			// getSelectCountryCode looks codes up through the adapter, so it may only run after
			// the adapter is created.
			adapter.setSelectedCountryCode(getSelectCountryCode());
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * 从extra里面获取已选中的CountryCode，如果为null，返回+86
	 */
	private CountryCode getSelectCountryCode()
	{
		// Accepts either a CountryCode or a String extra; a String such as "+86" is resolved
		// through adapter.getCountryCode. Any other extra, or a lookup that returns null, falls
		// back to the adapter's +86 entry.
		Serializable extraCountryCode = getIntent().getSerializableExtra("extra_country_code");
    	LogUtil.d(TAG, "onCreate->defaultSelectCode = %s", extraCountryCode);
		CountryCode selectCountryCode = null;
		if(extraCountryCode instanceof CountryCode)
		{
			selectCountryCode = (CountryCode)extraCountryCode;
		}
		else if(extraCountryCode instanceof String)
		{
			String selectCodeString = getIntent().getStringExtra("extra_country_code");
			selectCountryCode = adapter.getCountryCode(selectCodeString);
		}
		
		if(selectCountryCode == null)
		{
			LogUtil.i(TAG, "countrycode from extra is null, check default countrycode ");
			selectCountryCode = adapter.getCountryCode("+86");
		}
		
		return selectCountryCode;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the key code to the tracing instrumentation before normal key handling.
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}
}
