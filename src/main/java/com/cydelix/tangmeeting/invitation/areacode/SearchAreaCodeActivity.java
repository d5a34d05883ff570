/*
 * Filters an area-code list received from the previous screen as the user types and returns the
 * tapped entry. The list arrives as the Serializable extra SourceDateList; each text change runs
 * filterData, which builds a new result list and a new SortAdapter and sets it on the ListView, so
 * adapter always matches what is shown. Tapping a row hides the input panel and finishes with
 * RESULT_OK and the model under AREA_CODE_SORT_MODEL, which AreaCodeActivity passes on to its own
 * caller. The view id_address_search_tv only finishes the screen and sets no result, so the caller
 * receives RESULT_CANCELED.
 */
package com.cydelix.tangmeeting.invitation.areacode;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.ClearEditText;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class SearchAreaCodeActivity extends BaseToolbarActivity {
    public NBSTraceUnit _nbs_trace;
    private ListView resultLv;
    private ClearEditText searchCet;
    /**
     * Null until the first text change; the item-click listener checks for that.
     */
    private SortAdapter adapter;
    /**
     * Read once from the intent; filterData walks it on every non-empty query, so the extra must
     * be present or filtering throws a NullPointerException.
     */
    private List<SortModel> mSourceDateList;

    @Override
    protected int getContentLayoutID() {
        return R.layout.activity_search_area_code;
    }

    @Override
    protected void initViewsAndEvents() {
        searchCet = (ClearEditText) findViewById(R.id.et_search);
        resultLv = (ListView) findViewById(R.id.id_search_area_code_lv);
        // Unchecked cast: the extra must hold SortModel objects, as AreaCodeActivity sends.
        mSourceDateList = (List<SortModel>) getIntent().getSerializableExtra("SourceDateList");

        searchCet.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Receives the whole current text, not only the change, so every call filters from
                // scratch.
                filterData(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        findViewById(R.id.id_address_search_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        resultLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Before any typing no adapter has been set and the list has no rows, so this only
                // guards against a click with nothing behind it.
                if (adapter == null) {
                    NBSActionInstrumentation.onItemClickExit();
                    return;
                }
                SortModel sortModel = (SortModel) adapter.getItem(position);
                if (sortModel == null) {
                    NBSActionInstrumentation.onItemClickExit();
                    return;
                }
                // hideInputMethodPanel comes from the base class and runs before finish.
                hideInputMethodPanel();
                Intent intent = new Intent();
                intent.putExtra("AREA_CODE_SORT_MODEL", sortModel);
                setResult(RESULT_OK, intent);
                finish();
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    /**
     * 根据输入信息，查找list
     */
    private void filterData(CharSequence charStr) {
        // A fresh list on every call. Empty text shows an empty list, not the full source.
        List<SortModel> mSearchResultList = new ArrayList<>();
        if (TextUtils.isEmpty(charStr)) {
            adapter = new SortAdapter(this, mSearchResultList);
            resultLv.setAdapter(adapter);
        } else {
            // Only the query is lower-cased; the name is lower-cased for its check, while the
            // pinyin is compared as stored.
            String charString = charStr.toString().toLowerCase();
            // The checks run in order name, pinyin, code and stop at the first match, so each
            // entry is added at most once. Example: query 86 adds an entry whose code contains 86
            // when neither its name nor its pinyin does.
            for (SortModel mSrc : mSourceDateList) {
                String name = mSrc.getName();
                if (name.toLowerCase().contains(charString)) {
                    mSearchResultList.add(mSrc);
                } else {
                    String pinyin = mSrc.getPinyin();
                    if (pinyin.contains(charString)) {
                        mSearchResultList.add(mSrc);
                    } else {
                        String code = mSrc.getCode();
                        // The code check uses the original query text, not the lower-cased copy.
                        if (code.contains(charStr)) {
                            mSearchResultList.add(mSrc);
                        }
                    }
                }
            }
            // The new adapter replaces the previous one, and the click listener reads whichever is
            // current.
            adapter = new SortAdapter(this, mSearchResultList);
            resultLv.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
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
