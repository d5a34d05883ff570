/*
 * Shows a paged list of colleagues for the contact whose id arrives as the "extra_contacter_id"
 * intent extra, fetching twelve entries per page from ContacterMgr on a shared thread pool.
 * initData starts the first GetFellowListTask. After that, the scroll listener starts the next
 * page only when all of these hold: the last row is on screen, scrolling has gone idle, no load is
 * running (curLoadTask) and noDataCanLoad is still false. Each finished page is appended to
 * FellowListAdapter, advances curPage, and adds or removes the footer spinner depending on whether
 * a full page came back. Tapping a row opens ContacterCardActivity for that colleague.
 */
package com.sellelor.uc.activity.contact;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 同事列表
 * 
 */
@NBSInstrumented
@SuppressWarnings("unchecked")
public class FellowListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    static final String TAG = FellowListActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    /**
     * Set in onCreate and nulled in onDestroy; onPostExecute checks it so a load that finishes
     * after destruction touches no views.
     */
    Context instance;
    RelativeLayout loadingLayout;
    ImageView loadingIV;
    AnimationDrawable anim;
    ImageView backBtn;
    TextView titleTV;
    ListView fellowLV;
    /**
     * Non-null while a page load runs: set in onPreExecute, cleared in onPostExecute or
     * onCancelled. The scroll listener starts no new load while it is set, so only one page
     * request is in flight at a time.
     */
    GetFellowListTask curLoadTask;
    /**
     * Written by onScroll: true while the final row of the list, footer included, is visible.
     */
    boolean islastItem;
    FellowListAdapter adapter;
    private LinearLayout listFootView;
    private ImageView loading;

    /**
     * Set once a page comes back empty or with fewer than 12 entries; from then on, scrolling
     * never starts another load.
     */
    boolean noDataCanLoad = false;

    /**
     * 1-based page number sent to the server; advanced only after a page with at least one entry
     * arrives, so a failed page is requested again on the next load.
     */
    int curPage = 1;
    /**
     * Read from the intent in initData; 0 when the extra is absent.
     */
    private int contacterID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_contacter_fellow);
        instance = this;
        // initView must run first, because initData's scroll listener and the first task use
        // fellowLV, adapter, anim and the footer views it creates.
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData()
    {
        contacterID = getIntent().getIntExtra("extra_contacter_id", 0);
        setupListScroll();
        new GetFellowListTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

    }

    private void initView()
    {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        fellowLV = (ListView) findViewById(R.id.addressbook_contacter_fellow_list_view);
        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
        loadingIV = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);
        // The cast needs common_progress_bar's background to be an AnimationDrawable; onPreExecute
        // starts this animation and onPostExecute stops it and hides the whole loading area.
        anim = (AnimationDrawable) loadingIV.getBackground();

        // Inflated once and reused: handleResult attaches it after a full page and detaches it
        // when the list ends, and a failed load also detaches it.
        listFootView = (LinearLayout) LayoutInflater.from(instance).inflate(R.layout.addressbook_search_server, null);

        RelativeLayout searchpromptRL = (RelativeLayout) listFootView.findViewById(R.id.search_prompt);
        // The footer shows only its spinner part; the search prompt section stays hidden.
        searchpromptRL.setVisibility(View.GONE);

        RelativeLayout loadingRL = (RelativeLayout) listFootView.findViewById(R.id.search_ing);
        loading = (ImageView) loadingRL.findViewById(R.id.loadProgressBar);
        loadingRL.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        adapter = new FellowListAdapter(instance, R.layout.addressbook_fellow_list_item);
        fellowLV.setAdapter(adapter);
        fellowLV.setOnItemClickListener(this);

    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // Nulling adapter and instance here is what makes onPostExecute of a still-running task
        // skip its UI work.
        if (adapter != null)
        {
            adapter.clear();
            adapter = null;
        }
        fellowLV = null;
        instance = null;
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn)
        {
            // Cancelling makes the task end in onCancelled instead of onPostExecute, so no result
            // is applied to a closing screen.
            if (curLoadTask != null)
            {
                curLoadTask.cancel(true);
            }

            super.onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 修改标题
     * 
     * @param matesCount 同事列表个数
     */
    private void updateTitle(int matesCount)
    {
        // The contact_fellow_count string is a format pattern that takes the colleague count as
        // its argument.
        titleTV.setText(String.format(getString(R.string.contact_fellow_count), matesCount));
    }

    /**
     * 更新列表中数据
     */
    private void notifyAdapterToRefresh()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->view.id = %d, position = %d, id = %d", view.getId(), position, id);

        Intent i = new Intent(instance, ContacterCardActivity.class);
        // The footer is added as not selectable, so clicks arrive only for adapter rows and
        // position maps directly into fellowList.
        Contacter contacter = adapter.getItem(position);
        i.putExtra("extra_contacter_id", contacter.userID);
        i.putExtra("extra_cardversion", contacter.cardVersion);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LogUtil.d(TAG, "userID=%d.cardVersion=%d ", contacter.userID, contacter.cardVersion);
        startActivity(i);

        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * 滚动
     */
    private void setupListScroll()
    {
        fellowLV.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Any scroll-state change while at the bottom with more data starts the footer
                // spinner. A request starts only once the state is idle, e.g. lifting the finger
                // after a fling lands on idle and loads the next page.
                if (islastItem && !noDataCanLoad)
                {
                    AnimationDrawable anim = (AnimationDrawable) loading.getBackground();
                    anim.start();
                    if (scrollState == SCROLL_STATE_IDLE)
                    {
                        if (curLoadTask == null)
                        {
                            Log.i(TAG, "开始加载..");
                            new GetFellowListTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount)
            {
                // Example: firstVisible 5 with visibleCount 8 and totalCount 13 means rows 5 to 12
                // are shown, the last one included. The totalCount != 0 check keeps an empty list
                // from counting as "at the end".
                if ((firstVisible + visibleCount) == totalCount && totalCount != 0)
                {// 如果最后一个可见的项= 总项数
                    islastItem = true;
                }
                else
                {
                    islastItem = false;
                }
            }
        });
    }

    class GetFellowListTask extends AsyncTask<Integer, Void, ReturnMessage>
    {

        @Override
        protected ReturnMessage doInBackground(Integer... params)
        {
            // Page size 12 must match the 12 that handleResult compares against to decide whether
            // more pages may exist.
            return ContacterMgr.getInstance().getFellowsFromServer(contacterID, curPage, 12);
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            if (instance != null && adapter != null)
            {
                curLoadTask = null;
                anim.stop();
                loadingLayout.setVisibility(View.GONE);
                LogUtil.d(TAG, "onPostExecute");
                if (result.isSuccessFul())
                {
                    handleResult(result.body);
                }
                else
                {
                    // On failure the footer is detached so no spinner is left at the end of the
                    // list.
                    int count = fellowLV.getFooterViewsCount();
                    if (count > 0)
                    {
                        fellowLV.removeFooterView(listFootView);
                    }
                    DialogInterface.OnDismissListener listener = null;
                    // Only a failed first page passes ErrorHandler a dismiss listener that
                    // finishes the activity. A later failure keeps the loaded rows, curPage and
                    // noDataCanLoad, so an idle scroll at the bottom asks for the same page again.
                    if (curPage == 1)
                    {
                        listener = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                LogUtil.i(TAG, "onPostExecute->onDismiss");
                                FellowListActivity.this.finish();
                            }
                        };
                    }
                    ErrorHandler.handleErrorCode(instance, result.errorCode, listener);
                }
                super.onPostExecute(result);
            }
            else
                LogUtil.e(TAG, "This Acitvity has been destroyed ~ ");
        }

        @Override
        protected void onPreExecute()
        {
            LogUtil.d(TAG, "onPreExecute");
            // Runs on the UI thread before doInBackground, so curLoadTask is set before any scroll
            // event can check it.
            curLoadTask = this;
            anim.start();
            super.onPreExecute();
        }

        @Override
        protected void onCancelled()
        {
            LogUtil.d(TAG, "onCancelled");
            curLoadTask = null;
            super.onCancelled();
        }

        /**
         * 处理加载到的数据
         * 
         * @param result 加载到的数据
         */
        private void handleResult(Object result)
        {

            // The body is expected to be a map carrying "colleague_count" and "colleague"; either
            // key may be missing.
            Map<String, Object> resultMap = (Map<String, Object>) result;
            if (resultMap.containsKey("colleague_count"))
            {
                int matesCount = (Integer) resultMap.get("colleague_count");
                // A count of 0 or below leaves the title as it was.
                if (matesCount > 0)// 说明拉取到了有效的数据
                {
                    updateTitle(matesCount);
                }
            }

            List<Contacter> fellows = null;
            if (resultMap.containsKey("colleague"))
            {
                fellows = (List<Contacter>) resultMap.get("colleague");
            }

            if (!VerifyUtil.isNullOrEmpty(fellows))
            {
                // Example: 12 entries move curPage from 1 to 2 and attach the footer. 7 entries
                // also advance curPage, but set noDataCanLoad and detach the footer.
                curPage++;
                if (fellows.size() >= 12)
                {
                    int count = fellowLV.getFooterViewsCount();
                    if (count < 1)
                    {
                        fellowLV.addFooterView(listFootView, null, false);
                        // Setting the same adapter again after adding the footer lets the ListView
                        // wrap it with the footer. Rows are kept because fellowList lives in this
                        // adapter instance.
                        fellowLV.setAdapter(adapter);
                    }
                }
                else
                {
                    noDataCanLoad = true;
                    int count = fellowLV.getFooterViewsCount();
                    if (count > 0)
                    {
                        fellowLV.removeFooterView(listFootView);
                    }
                }
                // Appends after the footer change and triggers a redraw through
                // notifyDataSetChanged inside addAll.
                adapter.addAll(fellows);
            }
            else
            {
                noDataCanLoad = true;
                int count = fellowLV.getFooterViewsCount();
                if (count > 0)
                {
                    fellowLV.removeFooterView(listFootView);
                }
            }
            LogUtil.d("tag", "getCount()=%d", adapter.getCount());
        }
    }

    /**
     * Keeps rows in its own fellowList rather than ArrayAdapter's storage. getCount, getItem and
     * getView all read fellowList, so rows appear only through addAll(List<Contacter>).
     */
    public class FellowListAdapter extends ArrayAdapter<Object> implements SectionIndexer
    {
        private List<Contacter> fellowList;
        private int mTextViewResourceID = 0;
        private Context mContext;

        @Override
        public int getCount()
        {
            // fellowList stays null until the first addAll, which reads as an empty list.
            return fellowList != null ? fellowList.size() : 0;
        }

        public FellowListAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            mContext = context;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Returning false makes the ListView ask isEnabled per position instead of treating
            // every row as enabled.
            return false;
        }

        public void addAll(List<Contacter> contacters)
        {
            if (fellowList == null)
                fellowList = new ArrayList<Contacter>();

            // A null argument adds nothing but still creates the list and notifies observers.
            fellowList.addAll(contacters != null ? contacters : new ArrayList<Contacter>(0));
            notifyDataSetChanged();
        }

        @Override
        public Contacter getItem(int position)
        {
            // Positions outside 0..getCount()-1 yield null instead of throwing.
            return (position >= 0 && position < getCount()) ? fellowList.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            AddViewHolder holder = null;
            // The holder is stored under the R.id.tag_add key, so a recycled row reuses its
            // looked-up views instead of calling findViewById again.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
                holder = new AddViewHolder();
                holder.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
                holder.nameTV = (TextView) convertView.findViewById(R.id.contact_add_item_name_tv);
                holder.signTV = (TextView) convertView.findViewById(R.id.contact_add_item_post_tv);
                convertView.setTag(R.id.tag_add, holder);
            }
            else
            {
                holder = (AddViewHolder) convertView.getTag(R.id.tag_add);
            }
            Contacter contacter = fellowList.get(position);

            AvatarUtil.setContacterAvatar(holder.portraitIV, null, contacter.avatarUrl);
            holder.nameTV.setText(contacter.realName);

            // Example: dept "Sales" and position "Manager" give "Sales  Manager"; with no dept,
            // the result is "  Manager" with two leading spaces; with neither, it is an empty
            // string.
            String signature = "";
            if (!TextUtils.isEmpty(contacter.deptName))
            {
                signature += contacter.deptName;
            }
            if (!TextUtils.isEmpty(contacter.position))
            {
                signature = signature + "  " + contacter.position;
            }

            holder.signTV.setText(signature);
            return convertView;
        }

        @Override
        public int getPositionForSection(int section)
        {
            // No sections exist: no section maps to a position, every position reports section 0,
            // and there is no section list.
            return -1;
        }

        @Override
        public int getSectionForPosition(int position)
        {
            return 0;
        }

        @Override
        public Object[] getSections()
        {
            return null;
        }
    }

    /**
     * Caches a row's views; getView fills portraitIV, nameTV and signTV.
     */
    public static class AddViewHolder
    {
        public ImageView portraitIV;
        public TextView nameTV;
        public TextView signTV;
        public TextView catalogTV;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reports the key press to the tracing hooks, then leaves handling to the default
        // behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 绑定生命周期
     */
    @Override
    protected void onRestart()
    {
        // Each lifecycle override wraps the superclass call in begin and end tracing hooks so the
        // step's timing is recorded.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
