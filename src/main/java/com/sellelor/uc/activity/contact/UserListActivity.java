/*
 * Shows a list of contacters in a ListView and opens a contacter card when a row is tapped. The
 * list comes from one of two sources passed in the starting Intent. One is a serializable
 * IGetUseIdCallback, whose ids UserListTask resolves on a thread pool: first from ContacterMgr's
 * cached contacters, then with one batch request for the ids it lacked. The other, used when the
 * caller class is GroupMsgEditActivity, is a serialized contacter list used directly. Both paths
 * set the shared users field, append the count to the title and refresh UserListAdapter, which
 * reads users for every row; the remaining lifecycle overrides only wrap the base calls with
 * tracing hooks.
 */
package com.sellelor.uc.activity.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.groupsend.GroupMsgEditActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
@NBSInstrumented
public class UserListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    //from Class
    public static final String EXTRA_FROM_CLASS = "extra_from_class";
    public static final String EXTRA_CONTACTER_DATA = "extra_contacter_data";
    static final String TAG = FellowListActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    TextView titleTV; // title textview
    ImageView backBtn; // back button
    ListView listView; // contacter list view
    private List<Contacter> users;// contacter list data
    private UserListAdapter adapter; // contacter list adapter
    private String title;
    private RelativeLayout loadingLayout;
    private IGetUseIdCallback callBack;
    private Class fromClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list);
        // initView must run first, because initData uses titleTV, adapter and loadingLayout, which
        // initView assigns.
        this.initView();
        this.initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /*
     * initialize the data
     */
    private void initData() {
        // A missing title becomes empty so the count suffix can be appended without a null check;
        // for example, no title and 4 users gives "(4)".
        title = getIntent().getStringExtra("extra_title");
        if (title == null) {
            title = "";
        }

        // The callback path takes precedence; the serialized contacter list is only read when no
        // callback was passed.
        callBack = (IGetUseIdCallback) getIntent().getSerializableExtra("extra_getuserids_callback");
        fromClass = (Class) getIntent().getSerializableExtra(EXTRA_FROM_CLASS);
        if (callBack != null) {
            new UserListTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            if (fromClass != null) {
                if (fromClass.equals(GroupMsgEditActivity.class)) {
                    // 将所要显示的联系人数据传给我
                    users = (List<Contacter>) getIntent().getSerializableExtra(EXTRA_CONTACTER_DATA);
                    // No background load runs on this path, so the loading area is hidden at once,
                    // even if the extra holds no list.
                    loadingLayout.setVisibility(View.GONE);
                    if (users != null) {
                        title += "(" + users.size() + ")";
                        titleTV.setText(title);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /*
     * initialize the view
     */
    private void initView() {
        // common title bar
        titleTV = (TextView) findViewById(R.id.common_title_tv); // title
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.contacter_list_view);
        backBtn.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        adapter = new UserListAdapter();
        listView.setAdapter(adapter);
        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    // —————————————implement listener method and judge which item on click——————————
    @Override
    public void onClick(View vw) {
        NBSActionInstrumentation.onClickEventEnter(vw,UserListActivity.this);
        int id = vw.getId();
        if (id == R.id.common_back_btn) {
            super.onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View vw, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(vw,position,UserListActivity.this);
        LogUtil.d(TAG, "onItemClick->view.id = %d, position = %d, id = %d", vw.getId(), position, id);
        // jump to the contacter card
        Intent intent = new Intent(UserListActivity.this, ContacterCardActivity.class);
        // getItemAtPosition goes through UserListAdapter.getItem, so this is the contacter at the
        // same index of users.
        Contacter contacter = (Contacter) listView.getItemAtPosition(position);
        intent.putExtra("extra_contacter_id", contacter.userID);
        intent.putExtra("extra_cardversion", contacter.cardVersion);
        // 如果以前存在这个栈，则不重复启动activity
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        LogUtil.d(TAG, "userID=%d.cardVersion=%d ", contacter.userID, contacter.cardVersion);
        startActivity(intent);
        NBSActionInstrumentation.onItemClickExit();
    }

    // 联系人列表适配器
    public class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reporting zero while users is still null keeps the ListView from calling getItem or
            // getView before data arrives.
            return (users != null) ? users.size() : 0;
        }

        @Override
        public Contacter getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, which is also what onItemClick receives as id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddViewHolder viewHolder = null;
            // Rows are recycled: a new row inflates the layout and stores its holder under
            // R.id.tag_add, and a reused row fetches the holder from the same key, so both
            // branches must use the same tag id.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.user_list_item, null);
                viewHolder = new AddViewHolder();
                viewHolder.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv); // contacter head portrait
                viewHolder.nameTV = (TextView) convertView.findViewById(R.id.contact_add_item_name_tv); // contacter name
                viewHolder.signTV = (TextView) convertView.findViewById(R.id.contact_add_item_post_tv); // department and position
                convertView.setTag(R.id.tag_add, viewHolder);
            } else {
                viewHolder = (AddViewHolder) convertView.getTag(R.id.tag_add);
            }

            // get contacter
            final Contacter contacter = users.get(position);
            AvatarUtil.setContacterAvatar(viewHolder.portraitIV, null, contacter.avatarUrl);
            viewHolder.nameTV.setText(contacter.realName);
            // Department and position are joined with two spaces: "Sales" and "Manager" give
            // "Sales  Manager", position alone gives "  Manager", and neither gives an empty line.
            String info = "";
            if (!TextUtils.isEmpty(contacter.deptName)) {
                info += contacter.deptName;
            }
            if (!TextUtils.isEmpty(contacter.position)) {
                info += "  " + contacter.position;
            }
            viewHolder.signTV.setText(info);

            return convertView;
        }
    }

    // contacter item view holder
    public static class AddViewHolder {
        public ImageView portraitIV; // head portrait
        public TextView nameTV; // name
        public TextView signTV; // department and position
        public TextView catalogTV; // Catalog
    }

    /*
     * use AsyncTask to load user list
     */

    public class UserListTask extends AsyncTask<Void, Void, List<Contacter>> {

        @Override
        protected List<Contacter> doInBackground(Void... arg0) {

            List<Contacter> result = null;
            // The callback's ids may refer to contacters not held locally, so they are split into
            // cached hits and the rest, which are fetched together.
            if (callBack != null) {
                long[] userIds = callBack.queryUserId();
                callBack = null; // 获取一次后，立即将其销毁
                if ((userIds != null) && (userIds.length > 0)) {
                    // The title counts the requested ids, not the contacters actually found.
                    title += "(" + userIds.length + ")";
                    result = new ArrayList<>(userIds.length);
                    int count = 0;
                    int[] rest = new int[userIds.length];
                    Contacter contacter = null;
                    // Ids are narrowed to int for ContacterMgr. Example: ids {5, 9, 12} with only
                    // 9 uncached put 5 and 12 in result, leave rest as [9, 0, 0] with count 1, and
                    // the copy below sends just [9] in one request.
                    for (long id : userIds) {
                        contacter = ContacterMgr.getInstance().getContacter((int) id);
                        if (contacter != null) {
                            result.add(contacter);
                        } else {
                            rest[count++] = (int) id;
                        }
                    }
                    if (rest.length > 0) {
                        ReturnMessage rm = ContacterMgr.getInstance().getContacterList(Arrays.copyOf(rest, count));
                        if ((rm != null) && rm.isSuccessFul()) {
                            // Fetched contacters are appended after the cached ones, so the list
                            // holds cache hits first rather than following the order of userIds.
                            result.addAll((List<Contacter>) rm.body);
                        }
                    }
                }
            }
            // Null means there was no callback, or it returned null or no ids; onPostExecute then
            // leaves users unchanged.
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(List<Contacter> result) {
            // The loading area is hidden whatever the result, so when nothing was loaded the list
            // stays empty.
            loadingLayout.setVisibility(View.GONE);
            if (result != null) {
                // users is replaced here on the main thread, after which the adapter is told to
                // redraw.
                users = result;
                titleTV.setText(title);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 获取userid回调
     */
    public interface IGetUseIdCallback extends Serializable {
        /**
         * The interface extends Serializable because it travels as an Intent extra, so an
         * implementation must be serializable for the activity to receive it.
         */
        public long[] queryUserId();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only reports the key to the tracing agent; handling is left to the base class.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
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
}
