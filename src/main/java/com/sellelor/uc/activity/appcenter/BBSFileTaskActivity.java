/*
 * Lets a user attach cloud files to a board sub-task, list them, preview and remove them, and
 * submit the list as JSON through the base activity's DataLoadTask. The adapter holds the working
 * list. initTaskData fills it from subTask.docList, or from redoList when redoing or when nothing
 * is saved. showApproval copies the adapter into redoList before the base approval flow runs. A
 * picked file arrives in onActivityResult. executeTask decides whether anything must be sent,
 * packParam builds the payload, and handleResult replaces subTask.docList with the server's list.
 * Deleting a file that has a uid switches to delete mode and runs executeTask(-1), which sends
 * only the row at delPosition.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.adapter.BBSFileAdapter;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.view.MyListView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
@NBSInstrumented
public class BBSFileTaskActivity extends BBSBaseActivity implements BBSFileAdapter.OnMoreMenuClickListener,
        AdapterView.OnItemClickListener {

    public NBSTraceUnit _nbs_trace;
    private View emptyView;
    private TextView tvFileNum;
    private MyListView listView;
    private BBSFileAdapter adapter;
    /**
     * Adapter index of the row whose menu was last opened. Outside update mode, deleteFile and
     * packParam both read it, so onMenuClick must set it before either runs.
     */
    private int delPosition;
    /**
     * Snapshot of the adapter's files taken in showApproval. initTaskData shows it instead of
     * subTask.docList when redoing or when no saved files exist.
     */
    private List<DocumentInfo> redoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_file_task);
        TAG = BBSFileTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");
        // Views must exist before listeners are attached and before initData and initTaskData
        // write to tvFileNum and the adapter, so this order is required.
        initView();
        initListener();
        initData();
        initTaskData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void initView() {
        super.initView();
        emptyView = findViewById(R.id.rl_empty);
        tvFileNum = (TextView) findViewById(R.id.tv_file_num);
        listView = (MyListView) findViewById(R.id.listView);
        // The adapter owns the displayed list that later steps read and change: submit, delete,
        // preview and the redo snapshot.
        adapter = new BBSFileAdapter(instance);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(false);
    }

    protected void initListener() {
        super.initListener();
        // Tapping the empty view is how a file gets added; see onClick.
        emptyView.setOnClickListener(this);
        adapter.setOnMoreMenuClickListener(this);
        listView.setOnItemClickListener(this);
    }

    protected void initData() {
        super.initData();
        // Created here, before initTaskData, because initTaskData reads it when redoing or when no
        // saved files exist.
        redoList = new ArrayList<DocumentInfo>();
        // A maxFileNum of zero or below passes no cap to the adapter and hides the counter. A
        // value of 5 gives the adapter a cap of 5 and shows 5 in the tip text.
        if (subTask.maxFileNum <= 0) {
            tvFileNum.setVisibility(View.GONE);
        } else {
            adapter.setMaxNum(subTask.maxFileNum);
            tvFileNum.setVisibility(View.VISIBLE);
            tvFileNum.setText(getString(R.string.bbs_file_task_num_tip, subTask.maxFileNum));
        }
    }

    protected void initTaskData() {
        super.initTaskData();

        // Reloading clears the modified flag, so only changes made after this point count toward a
        // commit.
        isModified = false;
        // Starts visible; showEmptyView may later hide or disable it.
        emptyView.setVisibility(View.VISIBLE);
        adapter.clear();
        // Saved files are shown unless redoing or none exist. Otherwise redoList is shown, which
        // is empty on first load because initData has just created it.
        if (!isRedoing && !VerifyUtil.isNullOrEmpty(subTask.docList)) {
            adapter.clear();
            adapter.addAll(subTask.docList);
        } else {
            adapter.clear();
            adapter.addAll(redoList);
        }

        // Adding through the empty view and the per-row more icon are both enabled only when the
        // task is editable or being redone.
        if (canEdit || isRedoing) {
            emptyView.setEnabled(true);
            adapter.setShowMoreIcon(true);
        } else {
            emptyView.setEnabled(false);
            adapter.setShowMoreIcon(false);
        }
    }

    @Override
    protected void showApproval() {
        // Captures the current list before the base approval flow, so a later initTaskData while
        // redoing shows these files again.
        redoList.clear();
        redoList.addAll(adapter.getData());
        super.showApproval();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.rl_empty:
                UserInfo user = MyApplication.getInstance().getUserInfo();
                // File picking needs a logged-in user whose config allows cloud use. Otherwise
                // only an alert is shown and nothing is added.
                if (user != null && user.getConfig().canUseCloud()) {
                    // 云文件
                    CloudFileManager.getInstance().selectFile((Activity) instance);
                } else {
                    PromptUtil.showCustomAlertMessage(null,
                            getString(R.string.bbs_file_task_no_cloud_permission), getString(R.string.uc_common_ok),
                            null, instance, null, null, true);
                }
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result under request code 1014, which carries the picked file as a JSON string extra
            // that is converted into a DocumentInfo.
            case 1014:
                if (resultCode == RESULT_OK) {
                    String fileJsonString = data.getStringExtra("file_data_jsonstring");
                    CloudFileContent content = CloudFileUtil.getCloudFileContentByFileJson(fileJsonString);
                    DocumentInfo doc = DocumentInfo.fromMsgContent(content);
                    // Files over 20 * 1024 * 1024 = 20971520 bytes are refused with an alert
                    // naming the file. A null title shows as an empty name.
                    if (doc.size > 20 * 1024 * 1024) {
                        PromptUtil.showCustomAlertMessage(null,
                                getString(R.string.bbs_file_oversize, doc.title == null ? "" : doc.title),
                                getString(R.string.uc_common_ok), null, instance, null, null, true);
                    } else {
                        // Added only locally. isModified lets the next executeTask commit it when
                        // editing is allowed.
                        adapter.add(doc);
                        isModified = true;
                        LogUtil.i(TAG, "onActivityResult -> select cloud file success, cloudContent = %s",
                                content.toString());
                    }
                } else {
                    LogUtil.e(TAG, "onActivityResult -> select cloud file failed, resultCode: %d", resultCode);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides whether files must be sent before handing off to BBSTaskHelper.handleIntent with
     * btnId. While a submit is running it only resets to update mode. When redoing, any listed
     * file forces a commit. Otherwise an editable task commits if it was changed or is not in
     * update mode. With nothing to send, the helper gets the button at once.
     */
    @Override
    protected void executeTask(int btnId) {
        if (isSubmiting) {
            setUpdateMode();
            return;
        }
        boolean isNeedCommit;
        if (isRedoing) {
            isNeedCommit = !adapter.getData().isEmpty();
        } else {
            if ((canEdit && isModified) || (canEdit && !isUpdateMode())) {
                isNeedCommit = true;
            } else {
                isNeedCommit = false;
            }
        }

        if (!isNeedCommit) {
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            setUpdateMode();
            return;
        }

        JSONArray invoiceListJson = packParam();

        // Update mode is restored only after packParam has read the current mode, which chose
        // between the whole list and the single row at delPosition.
        setUpdateMode();
        if (invoiceListJson == null)// 没有挂数据
        {
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
        } else// 挂数据了
        {
            // The upload runs on the common thread pool and carries this btnId.
            new DataLoadTask(btnId).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, invoiceListJson);
        }
    }

    /**
     * Builds the payload. In update mode it includes every listed file with the current action;
     * otherwise only the file at delPosition. Each entry carries id (only when the file has a
     * uid), action, file_name, src, size and type cloud. When redoing, each previously saved file
     * is appended with action delete. It returns null when the chosen list is empty, even if saved
     * files exist, and an entry whose put throws is left out.
     */
    @Nullable
    private JSONArray packParam() {
        List<DocumentInfo> docList = new ArrayList<DocumentInfo>();
        if (isUpdateMode()) {
            docList = adapter.getData();
        } else {
            DocumentInfo doc = adapter.getItem(delPosition);
            if (doc != null) {
                docList.add(doc);
            }
        }
        JSONArray jsonArray = null;
        if (!VerifyUtil.isNullOrEmpty(docList)) {
            jsonArray = new JSONArray();
            for (DocumentInfo file : docList) {
                JSONObject obj = new JSONObject();
                try {
                    if (!TextUtils.isEmpty(file.uid)) {
                        obj.put("id", file.uid);
                    }
                    obj.put("action", action);
                    obj.put("file_name", file.title);
                    obj.put("src", file.detailContent);
                    obj.put("size", file.size);
                    obj.put("type", "cloud");
                    jsonArray.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (isRedoing && !VerifyUtil.isNullOrEmpty(subTask.docList)) {
                for (DocumentInfo file : subTask.docList) {
                    JSONObject obj = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(file.uid)) {
                            obj.put("id", file.uid);
                        }
                        obj.put("action", "delete");
                        obj.put("file_name", file.title);
                        obj.put("src", file.detailContent);
                        obj.put("size", file.size);
                        obj.put("type", "cloud");
                        jsonArray.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * On success, subTask.docList is rebuilt from the response's data array, with each element
     * mapping id, file_name, size (0 when absent) and src. The adapter is then reloaded from that
     * list before handing off to handleIntent. On failure the error code goes to ErrorHandler, and
     * the screen closes only when btnId is 0.
     */
    protected void handleResult(ReturnMessage rm, int btnId) {
        if (rm.isSuccessFul()) {
            BBSTaskHelper.getInstance().notifyRefreshWebView();
            // Cleared before parsing, so a response without a data array leaves the task with no
            // files.
            subTask.docList.clear();
            JSONObject json = (JSONObject) rm.body;
            LogUtil.i(TAG, "handleResult-> success, json = ", !(json instanceof JSONObject) ? json.toString()
                    : NBSJSONObjectInstrumentation.toString(json));
            JSONArray array = json.optJSONArray("data");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    DocumentInfo doc = new DocumentInfo();
                    doc.uid = obj.optString("id");
                    doc.title = obj.optString("file_name");
                    doc.size = obj.optLong("size", 0);
                    doc.detailContent = obj.optString("src");
                    subTask.docList.add(doc);
                }
            }
            isModified = true;
            adapter.clear();
            adapter.addAll(subTask.docList);
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            LogUtil.i(TAG, "handleResult -> submit task success");
        } else {
            LogUtil.e(TAG, "handleResult -> failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            if (btnId == 0) {
                finish();
            }
        }
    }

    @Override
    public void onMenuClick(int position) {
        // Stored even when no menu is shown, because deleteFile and packParam read it later.
        delPosition = position;
        if (canEdit || isRedoing) {
            showMenuDialog();
        }
    }

    /**
     * Offers delete and cancel; only delete acts, and the dialog is dismissed either way.
     */
    private void showMenuDialog() {
        List<Integer> menuIdList = new ArrayList<Integer>(2);
        menuIdList.add(R.string.bbs_file_task_delete_file);
        menuIdList.add(R.string.msg_cancel_menu_title);
        OnMenuClickListener menuClickListener = new OnMenuClickListener() {

            @Override
            public void onClick(Dialog dialog, int resId) {
                if (resId == R.string.bbs_file_task_delete_file) {
                    deleteFile();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        PromptUtil.showMsgMenu(null, menuIdList, instance, menuClickListener, false);
    }

    private void deleteFile() {
        // While redoing or when nothing is saved yet, the row is only removed from the adapter;
        // the change goes out with the next submit.
        if (isRedoing || VerifyUtil.isNullOrEmpty(subTask.docList)) {
            adapter.remove(delPosition);
        } else {
            DocumentInfo doc = adapter.getItem(delPosition);
            if (doc != null) {
                // A file without a uid is only removed locally. One with a uid is sent through
                // executeTask with btnId -1, and outside update mode packParam sends only the row
                // at delPosition.
                if (TextUtils.isEmpty(doc.uid)) {
                    adapter.remove(delPosition);
                } else {
                    setDeleteMode();
                    executeTask(-1);
                }
            }
        }
    }

    @Override
    public void showEmptyView(boolean show) {
        if (show) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        if (!subTask.canEdit() && !isRedoing) {
            emptyView.setVisibility(View.GONE);
        }

        if (!subTask.canModify || isPreviewTask) {
            emptyView.setEnabled(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Header rows shift positions, so they are subtracted; a tap on a header gives a negative
        // index and is ignored.
        position = position - listView.getHeaderViewsCount();
        if (position < 0) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        DocumentInfo doc = adapter.getItem(position);
        if (doc == null) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // The preview uses the file's src, which is stored in detailContent.
        previewCloudFile(doc.detailContent);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass call with performance
     * tracing hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
