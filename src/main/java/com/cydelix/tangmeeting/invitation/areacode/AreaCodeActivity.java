/*
 * Shows a list of area codes built from a string-array resource and returns the one the user picks
 * to the caller as a SortModel under the extra AREA_CODE_SORT_MODEL. initViewsAndEvents parses the
 * array through filledData, gives the list to a SortAdapter, and wires three inputs: side-bar
 * letters scroll the list, a tapped row finishes with RESULT_OK, and the search row starts
 * SearchAreaCodeActivity with the whole list. When the search returns RESULT_OK, onActivityResult
 * passes its pick on under the same key, so the caller gets the same kind of result from either
 * screen. The lifecycle overrides only wrap the base calls with NBS instrumentation hooks.
 */
package com.cydelix.tangmeeting.invitation.areacode;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import com.cydelix.core.base.IPresenter;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.SideBar;

import java.util.ArrayList;

@NBSInstrumented
public class AreaCodeActivity extends BaseToolbarActivity {
    public NBSTraceUnit _nbs_trace;

    protected LayoutInflater mInflater;
    //地区码source data
    private ArrayList<SortModel> mSourceDateList;
    private ListView list;
    private SortAdapter adapter;
    //请求码
    private final int REQUEST_CODE_SEARCH = 2;

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_area_code;
    }

    @Override
    protected void initViewsAndEvents() {
        list = (ListView) findViewById(R.id.id_area_code_lv);
        SideBar sideBar = (SideBar) findViewById(R.id.id_area_code_sb);
        mInflater = getLayoutInflater();
        // The listener reads adapter, which is assigned later in this method, before any touch can
        // reach the listener.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // A position of -1 means no row was found for the letter, so the list is left
                // where it is.
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // A null item leaves the screen open and sets no result.
                SortModel sortModel = (SortModel) adapter.getItem(position);
                if (sortModel != null) {
                    Intent intent = new Intent();
                    intent.putExtra("AREA_CODE_SORT_MODEL", sortModel);
                    // The search path below returns the model under this same key, so the caller
                    // reads one extra whichever screen made the choice.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        // 填充数据
        mSourceDateList = filledData(getResources().getStringArray(R.array.gnet_global_code));

        adapter = new SortAdapter(this, mSourceDateList);
        list.setAdapter(adapter);
        // 搜索栏
        findViewById(R.id.id_layout_search_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent i = new Intent(AreaCodeActivity.this, SearchAreaCodeActivity.class);
                // The whole unfiltered list is sent; the search screen does its own filtering and
                // returns one entry from it.
                i.putExtra("SourceDateList", mSourceDateList);
                startActivityForResult(i, REQUEST_CODE_SEARCH);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected IPresenter getPresenter() {
        // Returns the inherited mPresenter; this class never assigns one itself.
        return mPresenter;
    }

    /**
     * 为ListView填充数据
     *
     * @param date 国家代码数据
     */
    private ArrayList<SortModel> filledData(String[] date) {
        // Each entry must split on commas into at least three fields: name, code and pinyin. Fewer
        // fields, including a trailing empty one since split drops trailing empties, throw
        // ArrayIndexOutOfBoundsException. Example: "X,+1,abc" gives name X, code +1, pinyin abc.
        ArrayList<SortModel> mSortList = new ArrayList<SortModel>();
        for (int i = 0; i < date.length; i++) {
            String[] contents = date[i].split(",");
            SortModel sortModel = new SortModel();
            sortModel.setName(contents[0]);
            sortModel.setCode(contents[1]);
            sortModel.setPinyin(contents[2]);
            // Only the first character of the pinyin is kept, upper-cased; pinyin abc gives sort
            // letter A. An empty pinyin field makes substring throw.
            sortModel.setSortLetters(contents[2].substring(0, 1).toUpperCase());
            mSortList.add(sortModel);
        }
        return mSortList;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A search that ends without RESULT_OK returns here and leaves this list open.
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            // The model is moved into a fresh Intent under the same key rather than returning the
            // search screen's Intent.
            intent.putExtra("AREA_CODE_SORT_MODEL", data.getSerializableExtra("AREA_CODE_SORT_MODEL"));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Tracing starts before super.onCreate and the end mark follows it, so the measured span
        // covers the base class's creation work.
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
