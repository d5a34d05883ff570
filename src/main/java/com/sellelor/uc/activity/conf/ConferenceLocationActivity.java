/*
 * Lets the user pick a meeting place, either by typing a name and an optional address or by
 * tapping an entry in a list of places used before, and returns it to the caller as a ConfAddress
 * under the extra "extra_conf_address". onCreate fills the fields from any address passed in and
 * starts HistoryLoadTask, which reads the stored places in the background and fills the adapter.
 * Both ways out go through setResultAndFinish. A new place is written by SaveTask, and a picked
 * place has its use count updated. Neither write is awaited, so the activity finishes before they
 * complete.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.HistoryAddressAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 会议地点：输入地点或从使用过的地点中选择，结果以extra_conf_address返回。
 * conf_location_remind_action为true时用于选择出差提醒的出发地点。
 */
public class ConferenceLocationActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private EditText nameET;
    private EditText addressET;
    private ListView historyLV;
    /**
     * Starts empty; its rows appear only after HistoryLoadTask's onPostExecute passes in the
     * loaded list.
     */
    private HistoryAddressAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_location_activity);

        nameET = (EditText) findViewById(R.id.conf_location_name_et);
        addressET = (EditText) findViewById(R.id.conf_location_address_et);
        historyLV = (ListView) findViewById(R.id.conf_location_history_lv);
        findViewById(R.id.common_back_btn).setOnClickListener(this);
        findViewById(R.id.common_complete_btn).setOnClickListener(this);

        // Pre-fills from the address the caller passed in, under the same key this activity
        // returns, and puts the cursor at the end of the name.
        ConfAddress old = (ConfAddress) getIntent().getSerializableExtra("extra_conf_address");
        if (old != null) {
            nameET.setText(old.name);
            addressET.setText(old.address);
            nameET.setSelection(nameET.getText().length());
        }
        // Remind mode changes only the name hint; saving and returning work the same way.
        if (getIntent().getBooleanExtra("conf_location_remind_action", false)) {
            nameET.setHint(R.string.conf_location_origin_hint);
        }

        adapter = new HistoryAddressAdapter(this, R.layout.conf_history_address_item);
        historyLV.setAdapter(adapter);
        historyLV.setOnItemClickListener(this);

        // Runs the database query on the shared pool rather than the UI thread; the list stays
        // empty until it returns.
        new HistoryLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            hideInputMethodPanel();
            finish();
        } else if (id == R.id.common_complete_btn) {
            // The name is required and the address is optional; both are trimmed, so a name of
            // only spaces counts as empty.
            String name = nameET.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                PromptUtil.showToastMessage(getString(R.string.conf_location_empty_msg), false);
                return;
            }
            ConfAddress address = new ConfAddress();
            address.name = name;
            address.address = addressET.getText().toString().trim();
            // An empty address marks the place as in-company, and any address marks it as outside.
            // For example, name "Room 3" with no address gives TYPE_IN_COMPANY.
            address.type = TextUtils.isEmpty(address.address) ? ConfAddress.TYPE_IN_COMPANY : ConfAddress.TYPE_OUTSIDE;
            address.updTime = System.currentTimeMillis();
            // A newly typed place starts with a use count of 1 and the current time.
            address.usedCount = 1;
            // The save is fire-and-forget: setResultAndFinish runs right away without waiting for
            // the database write.
            new SaveTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, address);
            setResultAndFinish(address);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked item comes straight from the adapter, so the object returned to the caller
        // keeps its old usedCount.
        final ConfAddress address = (ConfAddress) adapter.getItem(position);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Writes usedCount plus one for this id; an item with usedCount 4 is stored as 5.
                // This runs in the background after the activity has finished.
                AppFactory.getConferenceDAO().updateHistoryAddressById(address.id, address.usedCount + 1);
                return null;
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        setResultAndFinish(address);
    }

    /**
     * Shared exit path for both typed and picked places: hides the keyboard, returns RESULT_OK
     * with the address under "extra_conf_address", and closes.
     */
    private void setResultAndFinish(ConfAddress address) {
        hideInputMethodPanel();
        Intent data = new Intent();
        data.putExtra("extra_conf_address", address);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * 读取使用过的地点：公司内的在前，外部地点在后
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Void... params) {
            return AppFactory.getConferenceDAO().queryHistoryAddrList();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // A null result, a failed result, or a body that is not a map leaves the list empty,
            // with no message to the user.
            if (rm == null || !rm.isSuccessFul() || !(rm.body instanceof Map)) {
                return;
            }
            Map<String, Object> map = (Map<String, Object>) rm.body;
            // Builds one list with in-company places first and outside places after; a missing key
            // just adds nothing.
            List<ConfAddress> list = new ArrayList<ConfAddress>();
            List<ConfAddress> inCompany = (List<ConfAddress>) map.get("in_company");
            List<ConfAddress> outside = (List<ConfAddress>) map.get("outside");
            if (inCompany != null) {
                list.addAll(inCompany);
            }
            if (outside != null) {
                list.addAll(outside);
            }
            adapter.setData(list);
        }
    }

    /**
     * Static, so it holds no reference to the activity, which has usually finished by the time the
     * write runs.
     */
    private static class SaveTask extends AsyncTask<ConfAddress, Void, Void> {
        @Override
        protected Void doInBackground(ConfAddress... params) {
            AppFactory.getConferenceDAO().saveHistoryAddress(params[0]);
            return null;
        }
    }
}
