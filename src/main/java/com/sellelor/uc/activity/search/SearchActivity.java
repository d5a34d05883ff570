/*
 * Searches contacts, discussions or messages with a SearchFrom strategy taken from the launching
 * intent, and shows the results in one ListView. Every edit to the search box resets paging. It
 * then either starts a LocalLoadTask or, for server-only strategies, clears the list and attaches
 * a footer. The keyboard search action and footer clicks start a ServerLoadTask for curPage, and
 * its result goes to handleResult4Msg, handleResult4SearchSingle or handleOtherSearch depending on
 * the adapter mode and scope. IDs found locally are kept in two SparseArrays so removeDuplicate
 * can drop them from later server pages. The activity's instance field is nulled in onDestroy, and
 * both tasks check it before touching views.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Handles clicks on the clear and cancel views in onClick, and forwards taps on result rows to
 * searchFrom in onItemClick.
 */
@NBSInstrumented
public class SearchActivity extends BaseActivity implements View.OnClickListener,
    AdapterView.OnItemClickListener
{
    public static final String TAG = "SearchActivity";

    public NBSTraceUnit _nbs_trace;

    /**
     * Set in onCreate and nulled in onDestroy; both task classes read it as
     * SearchActivity.this.instance to detect a destroyed screen.
     */
    Context instance;

    /**
     * Page index handed to the next ServerLoadTask; starts at 1, is reset to 1 by searchData and
     * the clear button, and becomes page + 1 after each server result, e.g. loading page 1 makes
     * the next footer click request page 2.
     */
    int curPage = 1;

    /**
     * Set true after a successful server result and false on each text change or footer click;
     * while it is true the keyboard search action does nothing, so repeating the action on
     * unchanged text does not refetch.
     */
    boolean isGetFromServer; // whether get data from server

    // compared with local data, and remove them from searching result.
    private SparseArray<Contacter> localContactData;

    /**
     * Discussion IDs from the latest local search, used by removeDuplicate like localContactData;
     * cleared on every text change.
     */
    private SparseArray<Discussion> localGroupData;
    
    /**
     * True when the intent supplies a keyword; it selects commonAdapter even for multi-adapter
     * strategies, shows a progress dialog during server loads, and routes server results to
     * handleResult4SearchSingle.
     */
    private boolean isSearchOneItem;

    /**
     * Strategy read from the intent: it runs local and server queries, reports canSearchLocal,
     * canSearchServer and isSupportMultiAdapter, and handles row taps; a null value makes initData
     * finish the activity.
     */
    SearchFrom searchFrom;

    /**
     * Adapter used when searchFrom has no multi adapter or isSearchOneItem is set; initData
     * creates either this or msgAdapter, never both.
     */
    SearchAdapter commonAdapter;

    /**
     * Grouped-results adapter, created only when searchFrom supports a multi adapter and
     * isSearchOneItem is false.
     */
    SearchMsgAdapter msgAdapter;

    ListView searchLV;

    /**
     * Footer built in code, switching between a prompt showing the quoted keyword, a loading bar
     * and a click-for-more bar; clicking it starts a server search for curPage.
     */
    SearchFooterBar footerBar;

    SearchHeaderBar headerBar;

    SearchHeaderBar contactBar;

    LinearLayout searchBar;

    ImageView searchClearBtn;

    TextView searchCancel;

    String keyWord;

    EditText searchET;

    /**
     * Shown in place of searchLV by showNodataView when a search yields nothing.
     */
    private RelativeLayout nonListView; // no search result list view

    /**
     * Order matters: initView binds the views that initData writes to, and initListener runs last
     * so the prefilled keyword set in initData does not fire the text watcher's automatic search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_contacter_search);
        instance = this;
        initView();
        initData();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Marks searchFrom cancelled and nulls instance so running tasks treat the screen as
     * destroyed; once the SparseArrays are null, removeDuplicate keeps every server item apart
     * from the current user.
     */
    @Override
    protected void onDestroy()
    {
        if (commonAdapter != null)
        {
            commonAdapter.clear();
            commonAdapter = null;
        }
        if (localContactData != null)
        {
            localContactData.clear();
            localContactData = null;
        }
        if (localGroupData != null)
        {
            localGroupData.clear();
            localGroupData = null;
        }
        searchLV = null;
        if(searchFrom != null)
        {
            searchFrom.setCancled(true);
            searchFrom = null;
        }
        instance=null;
        super.onDestroy();
    }

    private void initListener()
    {
        searchLV.setOnItemClickListener(this);
        addTextChangeListenerForSearchTV();
    }

    /**
     * Reads the extras "extra_search_from" and "extra_keyword", then picks one adapter; e.g. a
     * keyword with a multi-adapter strategy still gets commonAdapter, because isSearchOneItem
     * overrides the multi case.
     */
    private void initData()
    {
        localContactData = new SparseArray<Contacter>();
        localGroupData = new SparseArray<Discussion>();
        searchFrom = (SearchFrom)getIntent().getSerializableExtra("extra_search_from");
        keyWord = getIntent().getStringExtra("extra_keyword");
        if(!TextUtils.isEmpty(keyWord))
        {
        	isSearchOneItem = true;
        	searchET.setText(keyWord);
            searchET.setSelection(keyWord.length());
            searchClearBtn.setVisibility(View.VISIBLE);
            // Runs with the prefilled keyword only for a known searchFrom, since the activity exits
            // otherwise; isSearchOneItem is already true here, so its result is routed to
            // handleResult4SearchSingle.
            if (searchFrom != null)
                new ServerLoadTask(instance, curPage, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, keyWord);
        }
        // finish() only requests closing, so onCreate still goes on to initListener after this
        // branch.
        if (searchFrom == null)
        {
            LogUtil.e(TAG, "initData->unknown searchFrom, will exit");
            PromptUtil.showToastMessage(getString(R.string.search_unknown_search_from_msg),
                instance,
                false);
            finish();
        }
        else
        {
            // Lets the strategy add its own header views to the list before any adapter is set on
            // it.
            searchFrom.onHeaderBarCreate(searchLV);
			if (searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
            {
                msgAdapter = new SearchMsgAdapter(instance, searchFrom);
                searchLV.setAdapter(msgAdapter);
            }else if (isSearchOneItem) {
            	// Prefilled-keyword mode: the server task started above delivers its result on the
            	// main thread only after onCreate returns, so this adapter is in place by then.
            	commonAdapter = new SearchAdapter(instance, searchFrom);
                searchLV.setAdapter(commonAdapter);
                searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
            }
            else
            {
                commonAdapter = new SearchAdapter(instance, searchFrom);
                searchLV.setAdapter(commonAdapter);
            }
        }
    }

    /**
     * Binds the search bar widgets and wires the footer, keyboard action and list touch handlers;
     * the footer bar is only attached to the list later, by the search paths.
     */
    private void initView()
    {
        searchLV = (ListView)findViewById(R.id.addressbook_contacter_search_list_view);
        footerBar = new SearchFooterBar(instance);
        footerBar.setClickable(true);
        searchBar = (LinearLayout)findViewById(R.id.search_bar);
        searchET = (EditText)searchBar.findViewById(R.id.layer_search_et);
        searchClearBtn = (ImageView)searchBar.findViewById(R.id.common_search_clear_btn);
        searchCancel = (TextView)searchBar.findViewById(R.id.layer_search_cancel);
        nonListView = (RelativeLayout)findViewById(R.id.no_search_layout);
        nonListView.setVisibility(View.GONE);
        searchCancel.setOnClickListener(this);
        searchClearBtn.setOnClickListener(this);
        footerBar.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Phone-call searches append the next page to the rows already shown; other
                // strategies pass false.
                boolean append = searchFrom instanceof SearchFromPhoneCall;
                startSearchFromServer(append);
                // Cleared right after queuing the task so the keyboard search action works again;
                // the task sets it true when a successful result arrives.
                isGetFromServer = false;
                NBSActionInstrumentation.onClickEventExit();
            }

        });

        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the keyboard's search action searches, and only when the current text has
                // not already been fetched; phone-call searches without a prefilled keyword use
                // the strategy's contact search instead of a server page load.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && !isGetFromServer)
                {
                    if(searchFrom instanceof SearchFromPhoneCall && !isSearchOneItem)
                    {
                        ((SearchFromPhoneCall)searchFrom).startSearchContacter(instance);
                    }
                    else
                    {
                        startSearchFromServer(false);
                    }
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });

        searchLV.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                String key = getSearchKeyword();
                int barHeight = searchBar.getMeasuredHeight();
                int y = (int) event.getY();
                // A touch below the search bar's measured height while the whitespace-stripped
                // keyword is empty closes the keyboard and leaves the screen, e.g. a 120 px bar
                // and a touch at y 300 with an empty box exits.
                if (y > barHeight && TextUtils.isEmpty(key))
                {
                    hideInputMethodPanel();
                    onBackPressed();
                }
                // Returns false so the list still scrolls and delivers item clicks.
                return false;
            }
        });
    }

    /**
     * start server search task
     * 
     * @param append whether to append result to adapter.
     */
    private void startSearchFromServer(boolean append)
    {

        // The footer switches to loading before the task is queued, and its more-text is reset to
        // the load-more label for the next click-more bar.
        footerBar.showLoadingBar();
        footerBar.setClickMoreText(instance.getString(R.string.click_to_load_more));
        // Only leading and trailing whitespace is trimmed here, unlike getSearchKeyword, so "a b"
        // is sent to the server as "a b".
        String key = searchET.getText().toString().trim();
        if (key.length() > 0)
        {
            // curPage is captured when the task is built, so the request asks for the page current
            // at click time.
            new ServerLoadTask(instance, curPage, append).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, key);
        }
        else
        {
            PromptUtil.showToastMessage(getString(R.string.search_keyword_not_empty),
            		instance,
                false);
        }
    }

    /**
     * get search keyword.
     * 
     * @return key word
     */
    private String getSearchKeyword()
    {
        // Removes every whitespace character, not just the ends: " a b " yields "ab"; the text
        // watcher, local search and the stale-result check in LocalLoadTask all use this stripped
        // form.
        String key = searchET.getText().toString();
        return key.replaceAll("\\s*", "");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * handle search result for multi groups. such as multi msg
     * 
     * @param result server return message
     * @param page current data page index.
     * @param append whether to append result to adapter.
     */
    public void handleResult4Msg(ReturnMessage result, int page, boolean append)
    {
        // If the box was emptied while the request ran, the result is dropped and the clear
        // button's handler resets the list instead.
        if (TextUtils.isEmpty(searchET.getText().toString()))
        {
            searchClearBtn.performClick();
        }
        else
        {
            // A missing key leaves its count at 0 and the user list null, so a body without
            // "total_count" takes the no-data path when not appending.
            Map<String, Object> data = (Map<String, Object>) result.body;
            int totalCount = 0;
            int curPageCount = 0;
            List<Contacter> userList = null;
            if(data.containsKey("total_count"))
                totalCount = (Integer)data.get("total_count");
            if(data.containsKey("cur_page_count"))
                curPageCount = (Integer)data.get("cur_page_count");
            if(data.containsKey("return_contact"))
                userList = (List<Contacter>)data.get("return_contact");
            
            // Removes the first returned contact whose userID is the signed-in user's, so the user
            // does not see themself; the break stops after one match.
            if(userList!=null){
            	int curUserId = MyApplication.getInstance().getAppUserId();
            	for (int i=0;i<userList.size();i++) {
            		if (userList.get(i).userID==curUserId) {
            			userList.remove(i);
            			break;
					}
				}
            }
            
            if (append)
            {
                // The footer stays only when a full page came back: with a page size of 20, 20
                // rows keep it for another page and 7 rows remove it.
                if (curPageCount >= searchFrom.getPageSize())
                {
                    if (searchLV.getFooterViewsCount() <= 0)
                        searchLV.addFooterView(footerBar);
                }
                else
                    searchLV.removeFooterView(footerBar);
                footerBar.showClickMoreBar();
                msgAdapter.setKeyword(searchET.getText().toString());
                msgAdapter.addAll(data);
            }
            else
            {
                // A fresh search with zero total shows the no-data view; otherwise the grouped
                // data replaces the adapter's content.
                if (totalCount == 0)
                {
                	showNodataView();
                }
                else
                {
                    msgAdapter.setKeyword(searchET.getText().toString());
                    msgAdapter.update(data);
                }
                searchLV.removeFooterView(footerBar);
            }
            // Advances paging so the next footer click asks for the following page.
            curPage = page + 1;
        }
    }

    /**
     * handle search result for single adapter. such as discussion list,contacter list
     * 
     * @param result server return message
     * @param page current data page index.
     */
    public void handleResult4SearchSingle(ReturnMessage result, int page)
    {
        List<Object> objects = (List<Object>)result.body;
        // curPage still being 1 marks the first page of a new search: rows go through update and
        // the adapter is reattached, while later pages go through setData.
        if (curPage == 1)
        {
            int size = objects.size();
            commonAdapter.setKeyWord(searchFrom.getKeyWord());
			
            if (size == 0)
            {
                searchLV.removeFooterView(footerBar);
                showNodataView();
            }
            else if (size < 12)
            {
                // Fewer than 12 rows is handled as the last page and the footer is removed; 12 or
                // more keeps a click-more footer.
                searchLV.removeFooterView(footerBar);
                commonAdapter.update(removeDuplicate(objects));
            }
            else
            {
                if (searchLV.getFooterViewsCount() < 1)
                    searchLV.addFooterView(footerBar);
                footerBar.showClickMoreBar();
                commonAdapter.update(removeDuplicate(objects));
            }
            // Reattaching the adapter makes the list reflect the footer change made just above.
            searchLV.setAdapter(commonAdapter);
            curPage = page + 1;
        }
        else
        {
            commonAdapter.setKeyWord(searchFrom.getKeyWord());
            int size = objects.size();
            if (size == 0)
            {
                searchLV.removeFooterView(footerBar);
                PromptUtil.showToastMessage(instance.getString(R.string.common_load_empty_msg),
                		instance,
                    false);
            }
            else if (size < 12)
            {
                searchLV.removeFooterView(footerBar);
                commonAdapter.setData(removeDuplicate(objects));
            }
            else
            {
                // A full later page does not re-add the footer; it stays only if the first page
                // attached it.
                footerBar.showClickMoreBar();
                commonAdapter.setData(removeDuplicate(objects));
            }
            curPage = page + 1;
        }
        // Position and region tag scopes never keep the footer, whatever the number of rows.
        if(searchFrom.scope.isSearchTagPosition() || searchFrom.scope.isSearchTagRegion())
            searchLV.removeFooterView(footerBar);
    }
    
    /**
     * Handles server results not routed to the msg or single handlers: an empty page shows a toast
     * if rows already exist, otherwise the no-data view; session and address-book strategies use
     * update, others setData, with the same 12-row footer threshold.
     */
    public void handleOtherSearch(ReturnMessage result, int page){
    	List<Object> objects = (List<Object>)result.body;
        int size = objects.size();
        commonAdapter.setKeyWord(searchFrom.getKeyWord());
        
        if (size == 0)
        {
            searchLV.removeFooterView(footerBar);
            if (commonAdapter.getCount() > 0)
            {
                PromptUtil.showToastMessage(getString(R.string.common_load_empty_msg), false);
            }
            else
            {
                showNodataView();
            }
            
        }
        else if (size < 12)
        {
            searchLV.removeFooterView(footerBar);
            if(searchFrom instanceof SearchFromSession || searchFrom instanceof SearchFromAddressBook){
                commonAdapter.update(removeDuplicate(objects));
            }else{
                commonAdapter.setData(removeDuplicate(objects));
            }
        }
        else{
            
            searchLV.removeHeaderView(nonListView);
            footerBar.showClickMoreBar();
            if(searchFrom instanceof SearchFromSession || searchFrom instanceof SearchFromAddressBook){
                commonAdapter.update(removeDuplicate(objects));
            }else{
                commonAdapter.setData(removeDuplicate(objects));
            }
        }
        
        // Advances paging so the next footer click asks for the following page.
        curPage = page + 1;
    }

    /**
     * reset search layout
     */
    private void configSearchLayout()
    {
        // Restores the footer after a failed server load: prompt bar before any page has loaded,
        // click-more bar after.
        if (curPage == 1)
            footerBar.showPromptBar();
        else
            footerBar.showClickMoreBar();
    }

    /**
     * remove duplicate if local data exist,just only then add data to adapter.
     * 
     * @param data server return list data.
     * @return List<Object> the list data that will be add to adapter finally.
     */
    public List<Object> removeDuplicate(List<Object> data)
    {
        // Example with local search on: local results held userID 7 and discussion 3; a server
        // page of contacters 5, 7 and the current user plus discussions 3 and 4 yields contacter 5
        // and discussion 4.
        int curUserId = MyApplication.getInstance().getAppUserId();
        List<Object> newDatas = new ArrayList<Object>();
        for (Object object : data)
        {
            if (object instanceof Contacter)
            {
                Contacter con = (Contacter)object;
                if (searchFrom.canSearchLocal())
                {
                    // Null only after onDestroy; then every contacter except the current user is
                    // kept.
                    if (localContactData == null)
                    {
                        LogUtil.i(TAG, "removeDuplicate->there is no contacter data from DB, so add all server data");
                        if (con.userID != curUserId)
                            newDatas.add(object);
                        continue;
                    }
                    if (localContactData.get(con.userID) == null)
                    {
                        if (con.userID != curUserId)
                            newDatas.add(object);
                    }
                }
                else
                {
                    if (con.userID != curUserId)
                        newDatas.add(object);
                }
            }
            else if (object instanceof Discussion && searchFrom.canSearchLocal())
            {
                Discussion discussion = (Discussion)object;
                if (localGroupData == null)
                {
                    LogUtil.i(TAG, "removeDuplicate->there is no group data from DB, so add all server data");
                    newDatas.add(object);
                    continue;
                }
                if (localGroupData.get(discussion.ID) == null)
                {
                    newDatas.add(object);
                }
                else
                {
                    LogUtil.w(TAG,
                        "removeDuplicate->this group alreay exist in local, so drop server data, ID:%d, name:%s,",
                        discussion.ID,
                        discussion.name);
                }
            }
            else
            {
                // Reached by other object types and by discussions when the strategy does not
                // search locally; these are kept as they are.
                newDatas.add(object);
            }
        }
        return newDatas;
    }

    /**
     * add text change listener to search text view for auto search.
     */
    private void addTextChangeListenerForSearchTV()
    {

        searchET.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Every edit restarts the search: it clears the local ID maps so stale IDs do not
            // filter the next server page, sets the footer prompt to the quoted raw text (typing
            // ab shows "ab" with quotes), and passes the stripped keyword on.
            @Override
            public void afterTextChanged(Editable s)
            {
                LogUtil.d(TAG, "afterTextChanged->keyword = %s", s.toString());
                footerBar.setClickable(true);
                // Strategies without local search show the list at once; local strategies leave
                // that to LocalLoadTask.
                if(!searchFrom.canSearchLocal()) {
                	hiddenNodataView();
                }
                
                String keyword = getSearchKeyword();
                isGetFromServer = false;
                if (localContactData != null)
                    localContactData.clear();
                if (localGroupData != null)
                    localGroupData.clear();
                footerBar.setPromptKeywordText("\"" + s + "\"");

                // Empty after stripping hides the clear button; the middle branch covers text
                // still counted blank by StringUtils after the regex strip, which keeps the button
                // visible but searches nothing.
                if (StringUtils.isEmpty(keyword))
                {
                    searchClearBtn.setVisibility(View.GONE);
                    searchData(null);
                }
                else if (StringUtils.isBlank(keyword))
                {
                    searchClearBtn.setVisibility(View.VISIBLE);
                    searchData(null);
                }
                else
                {
                    searchClearBtn.setVisibility(View.VISIBLE);
                    searchData(keyword);
                }
               
                // The strategy is told of the stripped keyword, possibly empty, after the list has
                // been reset.
                searchFrom.onKeywordChange(searchLV, keyword);
            }

        });
    }

    /**
     * search data based on searchfrom .
     * 
     * @param keyword search key word
     */
    private void searchData(String keyword)
    {
        // Resets paging, then takes one route: an empty keyword clears results, a local-capable
        // strategy starts LocalLoadTask, and a server-only strategy clears old rows and attaches
        // the footer so the user can start the server search.
        curPage = 1;
        if (searchFrom instanceof SearchFromPhoneCall && !isSearchOneItem)
        {
            footerBar.setVisibility(View.GONE);
        }
        footerBar.showPromptBar();
        if (TextUtils.isEmpty(keyword))
        {
            // The footer is removed only if one is attached.
            if (searchLV.getFooterViewsCount() > 0)
                searchLV.removeFooterView(footerBar);
            searchLV.removeHeaderView(nonListView);
            if (searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
            {
                msgAdapter.setNoneResult();
            }
            else
            {
                commonAdapter.setNoneResult();
            }
            // In prefilled-keyword mode the list keeps the background set in initData.
            if(!isSearchOneItem)
            	searchLV.setBackgroundDrawable(null);

        }
        else if (searchFrom.canSearchLocal())
        {
            new LocalLoadTask(instance, curPage).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, keyword);
        }
        else if (searchFrom.canSearchServer())
        {
            if(msgAdapter != null){
                msgAdapter.setNoneResult();
                msgAdapter.setKeyword(keyword);
            }
            if(commonAdapter!=null)
                commonAdapter.setNoneResult();
              
            if (searchLV.getFooterViewsCount() < 1)
            {
                // The false flag makes the footer row non-selectable as a list item, so taps reach
                // only the footer's own click listener, not onItemClick.
                searchLV.addFooterView(footerBar, null, false);
            }
            // The adapter is set again after the footer is attached so the list shows the cleared
            // adapter with the footer.
            if (searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
            {
                searchLV.setAdapter(msgAdapter);
            }
            else
            {
                searchLV.setAdapter(commonAdapter);
            }
        }
        else
        {
            LogUtil.e(TAG, "searchData->invalid searchFrom: %d", searchFrom);
        }
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.id=%s", v.getId());
        switch (v.getId())
        {
            // setText fires the text watcher, which already runs searchData(null) on the empty
            // text; the steps after it make sure the footer is detached and paging starts at 1.
            case R.id.common_search_clear_btn:
                footerBar.setClickable(true);
                searchClearBtn.setVisibility(View.GONE);
                searchET.setText("");
                searchData(null);
                isGetFromServer = false;
                configSearchLayout();
                searchLV.removeFooterView(footerBar);
                curPage = 1;
                break;
            case R.id.layer_search_cancel:
                // The keyboard is hidden before finishing so it does not stay on screen over the
                // previous activity.
                hideInputMethodPanel();
                finish();
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick--> view.id=%d  position=%d  id=%d", view.getId(), position, id);
        // The row id, not the position, indexes commonAdapter; for adapter rows in a list with
        // header or footer views, ListView reports the wrapped adapter's own item id.
        int realPosition = (int)id;
        hideInputMethodPanel();
        // Rows of the grouped adapter are not forwarded to searchFrom.
        if (searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
        {
            LogUtil.i(TAG, "onItemClick->multi adapter not support onItemClick event");
        }
        else
        {
            searchFrom.onItemClick(this, commonAdapter.getItem(realPosition));
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Runs searchFrom.searchServer off the main thread for one page and routes the result on the
     * main thread; page and append are fixed at creation, and the keyword is the first argument to
     * execute.
     */
    class ServerLoadTask extends AsyncTask<String, Integer, ReturnMessage>
    {

        /**
         * Shadows the activity's field of the same name; it is used for toasts and dialogs and
         * cleared at the end of onPostExecute, while the activity's field is reached as
         * SearchActivity.this.instance.
         */
        private Context instance;

        private int page;

        /**
         * Created only in prefilled-keyword mode, by onPreExecute.
         */
        private Dialog dialog;
        
        private String keyword;
        
        private boolean append;

        public ServerLoadTask(Context instance, int page, boolean append)
        {
            this.instance = instance;
            this.page = page;
            this.append = append;
        }

        @Override
        protected ReturnMessage doInBackground(String... params)
        {
            ReturnMessage rm = new ReturnMessage();
            keyword = params[0];
            // Read once into a local so the liveness check and the search call use the same
            // strategy object even if onDestroy nulls the field.
            SearchFrom from = searchFrom;
            if (SearchActivity.this.instance == null || from == null)
            {
                LogUtil.w(TAG, "doInBackground->activity has been destroyed");
                rm = new ReturnMessage(-1);
            }
            else
            {
                rm = from.searchServer(keyword, page, from.getPageSize());
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            LogUtil.d(TAG, "dataLoad->onPostExecute");
            // The screen was destroyed while loading, so no view is touched.
            if (SearchActivity.this.instance == null)
            {
                LogUtil.w(TAG, "handleResult->activity has been destroyed");
                return;
            }
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
                dialog = null;
            }
            footerBar.setClickable(true);
            if (result.isSuccessFul())
            {
                // Stored before routing because the handlers pass searchFrom.getKeyWord() to
                // commonAdapter.
                searchFrom.setKeyWord(keyword);
                if(isSearchOneItem)
                	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                else
                	hideSoftInputPanel(searchET);
				// Blocks the keyboard search action from refetching the same text.
				isGetFromServer = true;
				// Grouped results go to handleResult4Msg, prefilled-keyword and single-item
				// organization searches (other than contact selection and phone call) to
				// handleResult4SearchSingle, everything else to handleOtherSearch.
				if (searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
                {
                    handleResult4Msg(result, page, append);
                }
				else if (isSearchOneItem)
                {
					handleResult4SearchSingle(result, page);
                }
                else if(searchFrom.scope.isSearchOrganization() && searchFrom.scope.isSearchSingleItem() && !(searchFrom instanceof SearchFromSelectContacter) && !(searchFrom instanceof SearchFromPhoneCall))
                {
                	handleResult4SearchSingle(result, page);
                }else
                {
                	handleOtherSearch(result , page);
                }
            }
            else if(result.errorCode==170){
				// Error code 170 gets a network error toast; any other failure shows the no-result
				// toast when server search is supported; both restore the footer via
				// configSearchLayout.
				PromptUtil.showToastMessage(instance.getString(R.string.common_network_error_msg), instance, false);
				configSearchLayout();
				
			}
            else
            {
                if (searchFrom.canSearchServer())
                    PromptUtil.showToastMessage(instance.getString(R.string.contact_search_none),
                        instance,
                        false);
                configSearchLayout();
            }
            // Clears only the task's own context reference, not the activity's field.
            instance = null;
            // The final choice between list and no-data view depends only on how many rows the
            // active adapter now holds.
            if(searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
                if (msgAdapter.getCount() > 0)
                {
                    hiddenNodataView();
                    searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
                }
                else
                {
                    showNodataView();
                }
			else{
				if (commonAdapter.getCount()>0) {
                    hiddenNodataView();
                    searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
				}
				else{
					showNodataView();
				}
			}
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the thread that called executeOnExecutor, before doInBackground, so the
            // dialog shows before the request starts.
            if(isSearchOneItem){
            	dialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_search_ing),
                        instance,
                        null);
            }
        }
        
    }

    /**
     * Runs searchFrom.searchLocal for the stripped keyword; its results fill the list and, when
     * server search is also possible, record the IDs that removeDuplicate later drops from server
     * pages.
     */
    class LocalLoadTask extends AsyncTask<String, Integer, ReturnMessage>
    {

        private Context instance;

        private int page;

        private String keyword;

        public LocalLoadTask(Context instance, int page)
        {
            this.instance = instance;
            this.page = page;
        }

        @Override
        protected ReturnMessage doInBackground(String... params)
        {
            ReturnMessage rm;
            String key = params[0];
            keyword = key;
            // Read once into a local so the liveness check and the search call use the same
            // strategy object.
            SearchFrom from = searchFrom;
            if (SearchActivity.this.instance == null || from == null)
            {
                LogUtil.w(TAG, "doInBackground->activity has been destroyed");
                rm = new ReturnMessage(-1);
            }
            else
            {
                rm = from.searchLocal(key);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            if (SearchActivity.this.instance == null)
            {
                LogUtil.w(TAG, "handleResult->activity has been destroyed");
                return;
            }
            LogUtil.d(TAG, "dataLoad->onPostExecute");
            // Results for text that has changed since are dropped; a newer task covers the current text.
            if (!TextUtils.equals(keyword, getSearchKeyword()))
                return;

            // The grouped adapter's branch: on success the map body replaces the adapter content
            // and the footer is removed until the end of this branch.
            if(searchFrom.isSupportMultiAdapter() && !isSearchOneItem)
            {
                if (result.isSuccessFul())
                {
                    searchLV.removeFooterView(footerBar);
                    Map<String, Object> data = (Map<String, Object>)result.body;
                    msgAdapter.setKeyword(getSearchKeyword());
                    msgAdapter.update(data);

                    if (msgAdapter.getCount() > 0)
                    {
                        hiddenNodataView();
                        searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
                    }
                    else
                    {
                        showNodataView();
                    }

                }
                else
                {
                    // Error code 158 clears the grouped adapter; other failures keep the rows
                    // already shown.
                    if (result.errorCode == 158)
                    {
                        msgAdapter.setNoneResult();
                    }
                    if (msgAdapter.getCount() > 0)
                    {
                        searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
                    }
                    else
                    {
                    	showNodataView();
                    }
                }
                // The footer then shows the keyword prompt and, if the strategy also searches the
                // server, is attached so a tap continues the search online.
                footerBar.showPromptBar();
                if (searchLV.getFooterViewsCount() <= 0 && searchFrom.canSearchServer())
                    searchLV.addFooterView(footerBar);
            }
            else
            {

                if (result.isSuccessFul())
                {
                    hiddenNodataView();
                    if (searchLV.getFooterViewsCount() < 1 && searchFrom.canSearchServer())
                        searchLV.addFooterView(footerBar, null, false);
                    List<Object> objects = (List<Object>)result.body;
                    // A null body leaves the adapter untouched and only shows the footer prompt.
                    if (objects == null)
                    {
                        footerBar.showPromptBar();
                    }
                    else
                    {
                        // depends on the current search
                        // whether to save the data to the map
                        if (searchFrom.canSearchServer() && localGroupData != null && localContactData != null)
                        {
                            for (Object object : objects)
                            {
                                if (object instanceof Discussion)
                                {
                                    Discussion discussion = (Discussion)object;
                                    localGroupData.put(discussion.ID, discussion);
                                }
                                else if (object instanceof Contacter)
                                {
                                    Contacter contacter = (Contacter)object;
                                    localContactData.put(contacter.userID, contacter);
                                }
                            }
                        }
                        searchLV.removeHeaderView(nonListView);
                        commonAdapter.setKeyWord(getSearchKeyword());
                        commonAdapter.update(objects);
                    }
                    // curPage stays at the task's page, normally 1 since searchData reset it, so
                    // the first footer click requests page 1 from the server.
                    curPage = page;
                }
                else
                {
                    // Single-item discussion searches show the no-data view at once on a failed
                    // local search.
                    if(searchFrom.scope.isSearchDiscussion() && searchFrom.scope.isSearchSingleItem()){
                    	showNodataView();
                    }
                 
                    commonAdapter.setNoneResult();
                    if (searchLV.getFooterViewsCount() < 1 && searchFrom.canSearchServer())
                        searchLV.addFooterView(footerBar, null, false);
                }
                // The final choice between list and no-data view depends on the adapter's row
                // count after the steps above.
                if (commonAdapter.getCount() > 0)
                {
                    searchLV.setBackgroundColor(getResources().getColor(R.color.common_listbg_color));
                }
                else
                {
                	showNodataView();
                }
                instance = null;
                // The adapter is set again so a footer added above appears with the current rows.
                searchLV.setAdapter(commonAdapter);
            }

            super.onPostExecute(result);
        }

    }
    
    @Override
    protected void setStatusBarBg(Activity activity)
    {
        // Colors the status bar with the action bar color.
        ViewUtil.setStatusBarBg(activity, R.color.action_bar_bg);
    }
    
    /**
     * 显示”无结果“提示
     */
    private void showNodataView() {
        // Swaps the list for the no-result view; hiddenNodataView reverses both visibilities.
        nonListView.setVisibility(View.VISIBLE);
        nonListView.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_grey));
        searchLV.setVisibility(View.GONE);
    }
    
    /**
     * 显示搜索结果
     */
    private void hiddenNodataView() {
        nonListView.setVisibility(View.GONE);
        searchLV.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Reports the key to instrumentation, then keeps the default key handling.
    	NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Each lifecycle override from here on only wraps the super call with instrumentation
        // begin and end hooks.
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
