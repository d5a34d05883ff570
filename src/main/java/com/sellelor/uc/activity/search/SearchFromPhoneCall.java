/*
 * Search source for the call screen whose default scope mixes organization contacts, call records
 * and phone book entries, searched locally unless the three-argument constructor enables the
 * server. When headers are enabled, a dial bar calls the typed digits and a contact bar opens a
 * new SearchActivity running a server-only organization search for the same keyword.
 * onHeaderBarCreate builds both bars and must run before onKeywordChange, which shows, hides and
 * attaches them as the keyword changes. Tapping a contact, call record or phone-book entry starts
 * an asynchronous call or detail task on the common thread pool.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.call.ContacterCallTask;
import com.sellelor.uc.activity.call.UserCallMenu;
import com.sellelor.uc.activity.contact.GetMobileDetailTask;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallManager;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.PBXCallUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * This class is search contacter from record table
 * 
 */
public class SearchFromPhoneCall extends SearchFrom {

    /**
     * The call record category shows at most three rows before "more".
     */
    private static final int SEARCH_RECORDS_MAX_COUNT = 3;

    private static final int SEARCH_RECORDS_PAGE_COUNT = 3;

    /**
     * Count passed to the combined record and phone address search in searchLocal.
     */
    private static final int SEARCH_PHONEBOOK_PAGE_COUNT = 30;

    private static final int SEARCH_PHONEBOOK_MAX_COUNT = Integer.MAX_VALUE;

    /**
     * Returned by getPageSize whatever the scope.
     */
    private static final int SEARCH_CONTACTER_PAGE_COUNT = 15;

    private static final int SEARCH_CONTACTER_MAX_COUNT = Integer.MAX_VALUE;

    private static final String TAG = "SearchFromPhoneCall";

    private static final long serialVersionUID = -8315604991530482578L;

    /**
     * Transient, so the views are not kept when this object is serialized, for example as the
     * extra_search_from extra. They exist only after onHeaderBarCreate runs.
     */
    private transient SearchHeaderBar headerBar;

    private transient SearchHeaderBar contactBar;

    /**
     * Defaults for the no-argument constructor: local search on, server search off.
     */
    private boolean canSearchLocal = true;

    private boolean canSearchServer = false;

    public SearchFromPhoneCall() {
        super(7, new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION
                , SearchScopeType.SEARCH_SCOPE_CALLRECORD, SearchScopeType.SEARCH_SCOPE_PHONEBOOK));
        canShowHeaderView = true;
    }

    public SearchFromPhoneCall(SearchScope scope, boolean canSearchLocal, boolean canSearchServer) {
        super(7, scope);
        this.canSearchLocal = canSearchLocal;
        this.canSearchServer = canSearchServer;
        
        // Single-item scopes never show headers; for other scopes this constructor leaves the base
        // class's flag as it is.
        if (scope.isSearchSingleItem()) {
            canShowHeaderView = false;
        }
    }

    /**
     * 点击列表第条件
     * 
     * @param context
     * @param item
     */
    @Override
    public void onItemClick(Activity context, Object item) {
        if (item instanceof Contacter) {
            Contacter contacter = (Contacter) item;
            // Calling one's own user ID is refused with a toast.
            if (contacter.userID == MyApplication.getInstance().getAppUserId()) {
                LogUtil.i(TAG, "onItemClick->can't call my number");
                PromptUtil.showToastMessage(context.getString(R.string.uc_call_my_number_msg), false);
                return;
            }
            // Runs the call-menu task on the common pool, passing the contact's user ID as the
            // task argument.
            new ContacterCallTask(ContacterCallTask.TASKTYPE_CALLMENU, true, context, contacter).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
                    contacter.userID);
        } else if (item instanceof CallRecord) {
            CallRecord record = (CallRecord) item;
            startCallRecord(context, record);
        } else if (item instanceof PhoneContacter) {
            PhoneContacter pContacter = (PhoneContacter) item;
            new GetMobileDetailTask(context).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,pContacter);
        }
    }

    private void startCallRecord(Activity context, CallRecord record) {
        // Unknown-number records go to callNumber with the raw number; known ones use the
        // last-number call task.
        if (record.isUnknownNumberRecord()) {
            callNumber(context, record.phoneNumber);
        } else {
            new ContacterCallTask(ContacterCallTask.TASKTYPE_CALL_LASTNUMBER, false, context, record).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * 查找本地数据库
     * 
     * @param keyword
     * @return
     */
    @Override
    public ReturnMessage searchLocal(String keyword) {
        // Uses SEARCH_PHONEBOOK_PAGE_COUNT (30) as the count, so local results are not paged by
        // pageNum.
        return CallManager.getInstance().searchRecordsAndPhoneAddrForMap(keyword, SEARCH_PHONEBOOK_PAGE_COUNT, true, false);
    }

    /**
     * 查找服务器
     * 
     * @param keyword
     * @return
     */
    @Override
    public ReturnMessage searchServer(String keyword,int pageNum,int pageSize) {
        ReturnMessage rm = UCClient.getInstance().requestSearch(keyword, scope, pageNum, pageSize);
        return handleResult(rm);
    }

    /**
     * 处理返回结果
     * 
     * @param rm
     * @return
     */
    @Override
    protected ReturnMessage handleResult(ReturnMessage rm) {
        // Base handling runs only for single-item scopes; mixed results pass through unchanged.
        if (scope.isSearchSingleItem()) {
            return super.handleResult(rm);
        }

        return rm;
    }

    /**
     * 是否支持本地搜索
     * 
     * @return
     */
    @Override
    public boolean canSearchLocal() {
        return canSearchLocal;
    }

    /**
     * 是否支持搜索服务器端
     * 
     * @return
     */
    @Override
    public boolean canSearchServer() {
        return canSearchServer;
    }

    @Override
    public void onKeywordChange(ListView searchLV, String keyword) {
        super.onKeywordChange(searchLV, keyword);
        if (canShowHeaderView) {
            // Empty keyword: clear the dial bar, hide both bars and detach them from the list.
            if (TextUtils.isEmpty(keyword)) {
                headerBar.setText("");
                headerBar.setVisible(false);
                contactBar.setVisible(false);
                searchLV.removeHeaderView(headerBar);
                searchLV.removeHeaderView(contactBar);
            } else if (TextUtils.isDigitsOnly(keyword)) {
                // All-digit keyword: the dial bar shows the number, so "1380" reads 1380, and both
                // bars become visible.
                headerBar.setText(keyword);
                headerBar.setTextVisible(true);
                headerBar.setVisible(true);
                contactBar.setVisible(true);

                // When fewer than two headers are attached, both are removed and added back,
                // headerBar first.
                if (searchLV.getHeaderViewsCount() < 2) {
                    searchLV.removeHeaderView(headerBar);
                    searchLV.removeHeaderView(contactBar);
                    searchLV.addHeaderView(headerBar);
                    searchLV.addHeaderView(contactBar);
                }
            } else {
                // Keyword with other characters, such as "ab12": the dial bar is cleared and
                // detached, and only the contact bar stays. It is re-attached if the list has no
                // header left.
                headerBar.setText("");
                searchLV.removeHeaderView(headerBar);
                contactBar.setVisible(true);
                if (searchLV.getHeaderViewsCount() < 1) {
                    searchLV.addHeaderView(contactBar);
                }
            }
        }
    }

    @Override
    public void onHeaderBarCreate(ListView searchLV) {
        // Builds both bars but attaches only contactBar. headerBar is attached later by
        // onKeywordChange when the keyword is all digits.
        if (canShowHeaderView) {
            Context context = searchLV.getContext();
            // add call header bar layout
            headerBar = new SearchHeaderBar(context);
            headerBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Reads the keyword at click time, not when the bar was built.
                    callHeaderBarText(view.getContext(), getKeyWord());
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            // add search contacter bar layout
            contactBar = new SearchHeaderBar(context);
            contactBar.setTitle(context.getString(R.string.uc_call_search_contact_bar_title));
            contactBar.setIcon(R.drawable.common_search_word_icon);
            contactBar.setTextVisible(false);
            contactBar.setArrowVisible(true);
            contactBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    startSearchContacter(view.getContext());
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            searchLV.addHeaderView(contactBar);
        }
    }

    private void callNumber(Context context, String number) {
    }

    // 支持点击“更多”列出同类别的结果，此方法返回true即可
    @Override
    public boolean isSupportMultiAdapter() {
        return true;
    }

    /**
     * 某类别搜索时，结果显示的最大条数
     * 
     * @param scopeType
     * @return
     */
    @Override
    public int getMultiAdapterMaxCount(SearchScopeType scopeType) {
        // Organization and phone book categories are unlimited and call records are capped at
        // three. Any other type falls back to the base limit.
        if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_ORGANIZATION)) {
            return SEARCH_CONTACTER_MAX_COUNT;
        } else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_CALLRECORD)) {
            return SEARCH_RECORDS_MAX_COUNT;
        } else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_PHONEBOOK)) {
            return SEARCH_PHONEBOOK_MAX_COUNT;
        }

        return super.getMultiAdapterMaxCount(scopeType);
    }

    @Override
    public int getPageSize() {
       return SEARCH_CONTACTER_PAGE_COUNT;
    }

    private void showCallMenu(Activity context, Contacter contacter) {
        // A NullPointerException while building or showing the menu is shown to the user as an
        // empty-number toast; other exceptions are only logged.
        try {
            (new UserCallMenu(context, contacter)).show();
        } catch (NullPointerException ne) {
            PromptUtil.showToastMessage(context.getString(R.string.phone_call_number_empty), false);
            LogUtil.e(TAG, "onItemClick->exception: %s", ne.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "onItemClick->exception: %s", e.getMessage());
        }
    }

    public void startSearchContacter(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // The new source searches only organization contacts, server only with local search off.
        // Its single-item scope keeps its own header bars off.
        intent.putExtra("extra_search_from", new SearchFromPhoneCall(new SearchScope(SearchScopeType.SEARCH_SCOPE_ORGANIZATION), false, true));
        intent.putExtra("extra_keyword", getKeyWord());
        context.startActivity(intent);
    }

    private void callHeaderBarText(Context context, String numberInput) {
        // Only all-digit input is dialed through PBXCallUtil; other text is logged and not called.
        if (TextUtils.isDigitsOnly(numberInput)) {
            PBXCallUtil.callInputNumber(numberInput);
        } else {
            LogUtil.e(TAG, "onHeaderViewClick->invalid phone number: %s", numberInput);
        }
    }
}
