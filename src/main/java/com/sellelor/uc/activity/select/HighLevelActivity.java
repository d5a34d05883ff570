/*
 * Lets the user narrow a contact selection by tags. On create it reads a filter type, a member
 * limit and a SelectFromWhere from the intent, then loads all tags in a background task and lists
 * them, showing one lazily built fragment per tag in a shared container. Tag fragments change the
 * selections held by the SelectedDataStore singleton and call back through QueryMemberWithTag.
 * That callback turns the chosen tag values into JSON and starts a member query. The query's
 * result is stored back in the store and the selected count and button states are refreshed.
 * Confirm passes the checked data to SelectFromWhere.doneSelect, asking first when more than 30
 * members would be added.
 */
package com.sellelor.uc.activity.select;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.search.SearchFromOrgInTag;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class HighLevelActivity extends BaseActivity implements View.OnClickListener, OnTaskFinishListener<ReturnMessage> {

    public NBSTraceUnit _nbs_trace;

    private ListView listView;

    private TagAdapter adapter;

    /**
     * Index into both tags and menu of the tag whose fragment is shown; it starts at 0, so the
     * first tag is shown once tags load.
     */
    private int selectedPosition;

    /**
     * Tag list from the server, null until TagTask succeeds; onNewIntent and the adapter check for
     * that.
     */
    private List<HighLevelTag> tags;

    /**
     * Member query started last; it is cancelled before a new one starts, so a query runs only for
     * the current selection.
     */
    private QueryTagMemberTask queryMemberTask;

    private Dialog dialog;

    private TextView selectedCountTV;

    private TextView confirmTV;

    private View searchBar;

    private LinearLayout hiddenBar;

    /**
     * One fragment slot per tag, at the same index as in tags; a slot stays null until that tag is
     * first chosen and is then reused.
     */
    private BaseTagFragment[] menu;

    /**
     * Callback given to every tag fragment; each call rebuilds the tag JSON from the store and
     * queries members again.
     */
    private QueryMemberWithTag queryMemberWithTag;

    /**
     * Passed only to the department fragment.
     */
    private int filter_type;
    /**
     * Read with default 0; shown after the count unless it equals Integer.MAX_VALUE.
     */
    private int memberLimitCount;
    /**
     * Source of the selection; it supplies the default user IDs and finishes the selection on
     * confirm.
     */
    private SelectFromWhere paramFrom;
    /**
     * User IDs chosen before this screen opened; they count toward the selection but not toward
     * the added count.
     */
    private int[] selDefaultContactIDs;

    //选中视图
    private View selected_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.high_level);
        // findViews must run before initData, because the tag task's result and
        // refreshSelectedCount use the views it binds.
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Binds the title bar, search field, tag list, selected-count bar and confirm button, routes
     * their clicks to onClick, and builds the member-query callback.
     */
    private void findViews() {
        ImageView backIV = (ImageView) findViewById(R.id.common_back_btn);
        backIV.setOnClickListener(this);
        backIV.setVisibility(View.VISIBLE);

        ImageView helpIV = (ImageView) findViewById(R.id.common_more_btn);
        helpIV.setImageResource(R.drawable.uc_high_level_help_icon);
        helpIV.setVisibility(View.VISIBLE);
        helpIV.setOnClickListener(this);

        TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.uc_high_level));
        EditText etSearch = (EditText) findViewById(R.id.common_search_btn);
        etSearch.setHint(R.string.uc_high_level_search_hint);
        etSearch.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview);

        selected_rl = findViewById(R.id.selected_rl);
        selected_rl.setOnClickListener(this);
        selectedCountTV = (TextView) findViewById(R.id.selected_contact_btn);
        selectedCountTV.setOnClickListener(this);

        confirmTV = (TextView) findViewById(R.id.confirm_btn);
        confirmTV.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Tapping the tag already shown does nothing; otherwise the adapter redraws the
                // highlight and the matching fragment is shown.
                if (position != selectedPosition) {
                    selectedPosition = position;
                    adapter.notifyDataSetChanged();
                    setSelectedMenu();
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        searchBar = findViewById(R.id.search_bar);
        searchBar.setOnClickListener(this);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);

        queryMemberWithTag = new HighLevelActivity.QueryMemberWithTag() {
            @Override
            public List<Contacter> queryMember() {
                // Null here means no tag has any value chosen.
                String params = getTagParams();
                if (queryMemberTask != null) {
                    queryMemberTask.cancel(true);
                }
                if (params != null) {
                    queryMemberTask = new QueryTagMemberTask(HighLevelActivity.this, HighLevelActivity.this, paramFrom);
                    queryMemberTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
                } else {
                    // With nothing chosen, the stored tag filter and its members are cleared and
                    // the count refreshed at once, with no network call.
                    SelectedDataStore.getIntance().setTagJsonParam(null);
                    SelectedDataStore.getIntance().setTagMembers(null);
                    refreshSelectedCount();
                }
                // Members arrive later through onFinish, so nothing is returned here.
                return null;
            }
        };
    }

    private void initData() {
        filter_type = getIntent().getIntExtra("extra_filter_type", 0);
        memberLimitCount = getIntent().getIntExtra("extra_member_count_limit", 0);
        paramFrom = (SelectFromWhere) getIntent().getSerializableExtra("extra_select_from");
        // The selection source loads its own extras from the same intent before its default user
        // IDs are read.
        paramFrom.loadExtraData(getIntent());

        selDefaultContactIDs = paramFrom.getDefaultSelectUserIds();
        // Tags load in the background; the list and the first fragment appear in
        // TagTask.onPostExecute.
        new TagTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * A Department or tag value delivered in extra_data is added to its tag's selection. A
     * Department goes under the tag whose code_name is tag_u_g_department, a tag value under its
     * own parent. Nothing happens before tags are loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && tags != null) {
            Serializable serializable = intent.getSerializableExtra("extra_data");
            if (serializable instanceof Department) {
                for (HighLevelTag temp : tags) {
                    if ("tag_u_g_department".equals(temp.code_name)) {
                        refresh(temp, serializable);
                        break;
                    }
                }
            } else if (serializable instanceof HighLevelTag.Value) {
                HighLevelTag parent = ((HighLevelTag.Value) serializable).parent;
                refresh(parent, serializable);
            }
        }
    }

    /**
     * Adds obj to the store's list for parent unless it is already there, so a repeated delivery
     * is ignored. The list is changed in place and nothing is written back to the store. The shown
     * fragment is redrawn only when it belongs to parent, and no member query is started here.
     */
    private void refresh(HighLevelTag parent, Object obj) {
        List<Object> list = SelectedDataStore.getIntance().getHighLevelTag(parent);
        if (!list.contains(obj)) {
            list.add(obj);
            if (parent.equals(tags.get(selectedPosition)) && menu[selectedPosition] != null) {
                menu[selectedPosition].refreshUI();
            }
        }
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // The count is refreshed on each return, since the store may have changed while another
        // screen was in front.
        refreshSelectedCount();
        // Undoes the hiding done when the search screen was opened.
        hiddenBar.setVisibility(View.VISIBLE);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Builds the JSON filter from every tag in the store that has at least one chosen item: one
     * object per tag with tag_id and a tag_value array of department IDs or value IDs. Example:
     * tag 5 with values 7 and 9 gives [{"tag_id":5,"tag_value":[7,9]}]. Returns null when no tag
     * has a choice, and callers treat null as no filter.
     */
    public static String getTagParams() {
        JSONArray jsonArray = new JSONArray();
        Map<HighLevelTag, List<Object>> map = SelectedDataStore.getIntance().getSelectedTagValue();
        Set<Map.Entry<HighLevelTag, List<Object>>> entry = map.entrySet();
        for (Map.Entry<HighLevelTag, List<Object>> temp : entry) {
            List<Object> tags = temp.getValue();
            if (tags == null || tags.isEmpty()) {
                continue;
            }
            JSONObject jsonObj = new JSONObject();
            try {
                HighLevelTag key = temp.getKey();
                jsonObj.put("tag_id", key.id);
                JSONArray v = new JSONArray();
                for (Object obj : tags) {
                    if (obj instanceof Department) {
                        v.put(((Department) obj).deptID);
                    } else {
                        // Anything that is not a Department is cast to a tag value; any other type
                        // throws ClassCastException.
                        HighLevelTag.Value value = (HighLevelTag.Value) obj;
                        v.put(value.id);
                    }
                }
                jsonObj.put("tag_value", v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object is appended even if a put failed, holding whatever was set before the
            // failure.
            jsonArray.put(jsonObj);
        }
        return jsonArray.length() > 0 ? NBSJSONArrayInstrumentation.toString(jsonArray) : null;
    }


    /**
     * Builds the same JSON shape from each tag's own valueList instead of from the store; a null
     * list, or no tag with values, gives null.
     */
    public static String getTagParams(List<HighLevelTag> list) {
        String result = null;
        if (list != null) {
            JSONArray jsonArray = new JSONArray();
            for (HighLevelTag tag : list) {
                List<HighLevelTag.Value> tags = tag.valueList;
                if (tags == null || tags.isEmpty()) {
                    continue;
                }
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("tag_id", tag.id);
                    JSONArray v = new JSONArray();
                    for (Object obj : tags) {
                        if (obj instanceof Department) {
                            v.put(((Department) obj).deptID);
                        } else {
                            HighLevelTag.Value value = (HighLevelTag.Value) obj;
                            v.put(value.id);
                        }
                    }
                    jsonObj.put("tag_value", v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObj);
            }
            result = jsonArray.length() > 0 ? NBSJSONArrayInstrumentation.toString(jsonArray) : null;
        }
        return result;
    }

    @Override
    public void onFinish(ReturnMessage result) {
        if (result.isSuccessFul()) {
            SelectedDataStore.getIntance().setTagMembers((List) result.body);
            refreshSelectedCount();
        } else {
            PromptUtil.showToastMessage(getString(R.string.common_query_fail), false);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.selected_contact_btn || id == R.id.selected_rl) {
            // The selected-list screen gets the same source, limit and default IDs, so it can
            // count the selection the same way.
            Intent intent = new Intent(this, SelectedListActivity.class);
            intent.putExtra("extra_select_from", paramFrom);
            intent.putExtra("extra_member_count_limit", memberLimitCount);
            intent.putExtra("extra_userid_list", selDefaultContactIDs);
            startActivity(intent);
            overridePendingTransition(R.anim.push_bottom_in, 0);
        } else if (id == R.id.confirm_btn) {
            // addCount leaves out members chosen before this screen opened: the default user IDs
            // and the default tag members. Example: 3 default IDs, 2 default tag members and 40
            // selected give 35, which is over 30, so the dialog asks first.
            int oldSelectCount = (selDefaultContactIDs == null) ? 0 : selDefaultContactIDs.length;
            int addCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs) - oldSelectCount;
            if (SelectedDataStore.getIntance().getDefaultTagMembers() != null) {
                addCount -= SelectedDataStore.getIntance().getDefaultTagMembers().size();
            }

            if (addCount > 30) {
                PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title),
                        String.format(getString(R.string.uc_contact_confirm_member_count_msg), addCount),
                        getString(R.string.common_confirm_btn_title), getString(R.string.common_cancel_btn_title),
                        this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<Object> list = SelectedDataStore.getIntance().getCheckedRealData();
                                // Even after confirming, nothing happens when no contacts, no tag
                                // filter and no phone contacts are chosen.
                                if (VerifyUtil.isNullOrEmpty(list) && TextUtils
                                        .isEmpty(SelectedDataStore.getIntance().getTagJsonParam()) && SelectedDataStore
                                        .getIntance().getPhoneContacters().isEmpty()) {
                                    return;
                                }

                                paramFrom.doneSelect(HighLevelActivity.this, list);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true);
            } else {
                ArrayList<Object> list = SelectedDataStore.getIntance().getCheckedRealData();
                // Same emptiness check as in the dialog, without asking.
                if (!VerifyUtil.isNullOrEmpty(list) || !TextUtils
                        .isEmpty(SelectedDataStore.getIntance().getTagJsonParam()) || !SelectedDataStore.getIntance()
                        .getPhoneContacters().isEmpty()) {
                    paramFrom.doneSelect(this, list);
                }
            }
        } else if (id == R.id.search_bar || id == R.id.common_search_btn) {
            // Part of the search bar is hidden while the search screen is open; onResume shows it
            // again.
            hiddenBar.setVisibility(View.GONE);
            IntentUtil.showSearchUI(this, new SearchFromOrgInTag(tags).setParamFrom(paramFrom));
        } else if (id == R.id.common_more_btn) {

            PromptUtil.showHighLevelHint(this);

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * On first use, creates the fragment for selectedPosition. The department tag gets a
     * DepartmentTagFragment with the filter type; any other tag gets a HighLevelTagFragment with
     * its value list. Each one gets the query callback, the tag ID and the store's selection list
     * for that tag.
     */
    private void setSelectedMenu() {
        if (menu[selectedPosition] == null) {
            Bundle bundle = new Bundle();
            if ("tag_u_g_department".equals(tags.get(selectedPosition).code_name)) {
                menu[selectedPosition] = new DepartmentTagFragment();
                bundle.putInt("extra_filter_type", filter_type);
            } else {
                menu[selectedPosition] = new HighLevelTagFragment();
                bundle.putSerializable("extra_data", (Serializable) tags.get(selectedPosition).valueList);
            }
            menu[selectedPosition].setArguments(bundle);
            HighLevelTag t = tags.get(selectedPosition);
            menu[selectedPosition].setQueryMemberWithTag(queryMemberWithTag).setTagId(t.id);
            menu[selectedPosition].setSelected(SelectedDataStore.getIntance().getHighLevelTag(t));
        }
        // A fragment not yet added is added into the container. An added one is shown. In both
        // cases every other created fragment is hidden.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        for (int i = 0; i < menu.length; i++) {
            if (i != selectedPosition && menu[i] != null) {
                ft.hide(menu[i]);
            }
        }
        if (!menu[selectedPosition].isAdded()) {
            ft.add(R.id.container, menu[selectedPosition], "");
        } else {
            ft.show(menu[selectedPosition]);
        }
        ft.commit();
    }

    private String getMemberLimitCountDesc() {
        // Example: a limit of 50 gives "/50", so 3 selected shows "3/50"; Integer.MAX_VALUE gives
        // no suffix.
        return memberLimitCount < Integer.MAX_VALUE ? "/" + memberLimitCount : "";
    }

    /**
     * Shows the count and enables the count bar and confirm button only when more than the
     * preselected number is chosen or a tag filter is set. With no default IDs, the preselected
     * number is 1 when the store includes the current user by default, else 0. Example: no default
     * IDs, current user included and 1 selected keeps the buttons off.
     */
    private void refreshSelectedCount() {
        int selectedCount = SelectedDataStore.getSelectedContacterCount(selDefaultContactIDs);
        selectedCountTV.setText(selectedCount + getMemberLimitCountDesc());

        //默认选择数量
        int defaultSelectCount = (selDefaultContactIDs == null) ? 0 : selDefaultContactIDs.length;
        defaultSelectCount = defaultSelectCount == 0 ? (SelectedDataStore.getIntance().isDefaultIncludeMe() ? 1 : 0) : defaultSelectCount;

        if (selectedCount <= defaultSelectCount && TextUtils
                .isEmpty(SelectedDataStore.getIntance().getTagJsonParam())) {
            selectedCountTV.setEnabled(false);
            confirmTV.setEnabled(false);
            selected_rl.setEnabled(false);
        } else {
            selectedCountTV.setEnabled(true);
            confirmTV.setEnabled(true);
            selected_rl.setEnabled(true);
        }
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    /**
     * Loads all tags off the main thread. On success with a non-empty list it sets the adapter,
     * sizes menu to match tags and shows the first tag's fragment. An empty list leaves the tag
     * list without an adapter.
     */
    class TagTask extends AsyncTask<Void, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Void... params) {
            return UCContacterClient.getInstance().queryAllTag();
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result.isSuccessFul()) {
                tags = (List<HighLevelTag>) result.body;
                if (tags != null && !tags.isEmpty()) {
                    listView.setAdapter(adapter = new TagAdapter());
                    // menu must be sized before setSelectedMenu, which indexes it by position.
                    menu = new BaseTagFragment[tags.size()];
                    setSelectedMenu();
                }
            } else {
                PromptUtil.showToastMessage(getString(R.string.common_query_fail), false);
            }
        }
    }

    /**
     * Draws the tag names. The row at selectedPosition shows its line and blue text and the others
     * hide the line, so notifyDataSetChanged moves the highlight.
     */
    class TagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tags != null ? tags.size() : 0;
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
            ViewHolder viewHolder;
            // Rows are recycled, with their child views kept in a ViewHolder set as the row's tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.high_level_tag_item, null);
                viewHolder.line = convertView.findViewById(R.id.line);
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HighLevelTag tag = tags.get(position);
            viewHolder.content.setText(tag.name);
            if (selectedPosition == position) {
                viewHolder.line.setVisibility(View.VISIBLE);
                viewHolder.content.setTextColor(getResources().getColor(R.color.soft_blue));
            } else {
                viewHolder.line.setVisibility(View.GONE);
                viewHolder.content.setTextColor(getResources().getColor(R.color.common_msg_content_color));
            }
            return convertView;
        }

        class ViewHolder {
            View line;

            TextView content;
        }
    }

    /**
     * Called by a tag fragment after its selection changes, so the host can query members for the
     * whole selection.
     */
    public interface QueryMemberWithTag {
        List<Contacter> queryMember();
    }
}
