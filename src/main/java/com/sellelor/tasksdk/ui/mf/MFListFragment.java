/*
 * Shows the user's manifests, folders and smart lists in a draggable expandable list, with a
 * second non-draggable list of archived manifests below it. Loads are started through
 * ServiceFactory services and come back as event callbacks; callbacks that carry a call id are
 * matched against the id saved when the request was made. The main list supports drag-to-reorder,
 * dropping a manifest into or out of a folder, and dropping one manifest onto another to create a
 * folder. Listeners are registered in onAttach and removed in onDetach. Login state drives a
 * header bar on the main list that shows progress, or a failure message with a reload action.
 */
package com.sellelor.tasksdk.ui.mf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.base.widget.DialogMenuAdapter;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.event.AttentionEvent;
import com.sellelor.tasksdk.core.event.FolderEvent;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.tasklist.TaskSmartListActivity;
import com.sellelor.tasksdk.ui.user.InboxRuleSettingActivity;
import com.sellelor.tasksdk.ui.user.SettingActivity;
import com.sellelor.tasksdk.ui.view.LoadingClickBar;
import com.sellelor.tasksdk.ui.view.MainListBottomCreateDialog;
import com.sellelor.tasksdk.ui.view.UserConfirmDialog;
import com.sellelor.tasksdk.ui.view.UserFirstUseDialog;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.expand.DragExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Use the {@link MFListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
@NBSInstrumented
public class MFListFragment extends Fragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, View.OnClickListener, MFListAdapter.OnMenuBtnClickListener,
        ManifestEvent.IManifestCreateEvent, ManifestEvent.IMainListLoadEvent, SyncEvent.ISyncDownEvent,
        TaskListEvent.ITaskNumStatEvent, ManifestEvent.IMFPersonalPropertyEvent,
        ManifestEvent.IManifestUpdateEvent, FolderEvent.IFolderUpdateEvent, FolderEvent.IFolderDeleteEvent,
        AdapterView.OnItemLongClickListener, DragExpandableListView.OnDragListener, FolderEvent.ISingleFolderQueryEvent,
        FolderEvent.IFolderCreateEvent, TaskEvent.ITaskUpdateEvent, TaskEvent.ITaskBatchOperateEvent,
        TaskEvent.ITaskCopyOperateEvent, TaskEvent.ITaskArchiveEvent, TaskEvent.ITaskCreateEvent, TaskListenerAPI.ILoginListener,
        ManifestEvent.IManifestListLoadEvent, ManifestEvent.IManifestDeleteEvent, ManifestEvent.IManifestMemEvent,
        ManifestEvent.IFolderManifestOrderUpdateEvent, UserEvent.IUpdateSettingEvent, AttentionEvent.IAttentionUpdateEvent {
    private static final String TAG = MFListFragment.class.getSimpleName();
    /**
     * Child-count threshold for the one-time inbox guide: a folder of type 1 needs more than this
     * many children, so 6 shows the guide and 5 does not.
     */
    private static final int FOLDER_NEED_FILTER_GUIDE_MF_NUM = 5;
    /**
     * Context used for adapters, dialogs, intents and resources; set in onAttach and onCreate, and
     * cleared to null in onDetach.
     */
    private Context instance;

    private ScrollView mScrollView;
    /**
     * Main list: manifests, smart manifests and folders, with drag sorting and per-group menu
     * buttons.
     */
    private DragExpandableListView mListView;
    /**
     * Archived manifests only, with drag turned off and no child-click handling.
     */
    private DragExpandableListView archiveListView;
    private MFListAdapter mAdapter;
    private MFListAdapter archiveAdapter;

    /**
     * Ids returned by the services for pending requests; numStatCallId and archiveListCallId are
     * compared with the callback id, so older replies to those requests are dropped.
     */
    private int mainLoadCallId;
    private int archiveListCallId;
    private int numStatCallId;

    /**
     * Fixed group indexes in the main adapter where onUpdateSettingReturn expects the two smart
     * manifests whose order type a setting can change.
     */
    private static final int SMARTMF_EXECUTOR_ME_POS = 0;
    private static final int SMARTMF_ATTENTION_ME_POS = 1;

    /**
     * Ids of pending folder requests; only folderQueryCallId and folderCreateCallId are checked
     * when their callbacks arrive.
     */
    private int folderUpdateCallId;
    private int folderQueryCallId;
    private int folderCreateCallId;
    private int mfFolderUpdateCallId;
    private int folderDeleteCallId;

    /**
     * Uid of a manifest waiting to move into a folder that was not yet in the list; written in
     * onMfUpdateFolder and read when onSingleFolderQuery answers.
     */
    private String toMoveMfUid;
    /**
     * Whether the archive list is expanded; flipped only by showArchiveList and hideArchiveList,
     * and used by the toggle button and updateArchiveShowing.
     */
    private boolean isArchiveShowing;

    private RelativeLayout archiveShowBtn;
    private ImageView archiveShowIV;
    private RelativeLayout mfCreateBar;

    /**
     * Header view added to the main list while the user is not logged in.
     */
    private LoadingClickBar loadingBar;
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MFListFragment.
     */
    public static MFListFragment newInstance() {
        // The arguments Bundle is empty; the fragment reads no arguments.
        MFListFragment fragment = new MFListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing calls wrap the lifecycle work here and in the other lifecycle methods; they do
        // not change the fragment's behaviour.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        instance = getActivity();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.tasksdk.ui.mf.MFListFragment");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ts_mf_list, container, false);
        // The main list and the archive list both sit inside this ScrollView, so revealing
        // archived items is done by scrolling it.
        mScrollView = (ScrollView) view.findViewById(R.id.ts_task_detail_scrollView);
        mListView = (DragExpandableListView) view.findViewById(R.id.ts_common_list_view);
        archiveListView = (DragExpandableListView) view.findViewById(R.id.ts_mf_archived_list_view);
        archiveShowBtn = (RelativeLayout) view.findViewById(R.id.ts_common_load_more_btn);
        archiveShowIV = (ImageView) view.findViewById(R.id.ts_common_item_show_btn);

        // Both adapters must exist before initData runs, because the load callbacks write into
        // them.
        initMfListView();
        initArchiveListView();

        archiveShowBtn.setOnClickListener(this);

        // Its reload button calls UserUtil.retryLogin; the result arrives through onLoginStart and
        // onLoginResult, which switch the bar's message.
        loadingBar = new LoadingClickBar(getContext());
        loadingBar.setReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.i(TAG, "reload btn clicked, start retry login...");
                UserUtil.retryLogin();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mfCreateBar = (RelativeLayout) view.findViewById(R.id.ts_common_create_area);
        mfCreateBar.setOnClickListener(this);

        // Starts the main list load and the task count load; results come back through
        // onMainListLoad and onNumStatLoad.
        initData();

        LogUtil.i(TAG, "onCreateView");
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.sellelor.tasksdk.ui.mf.MFListFragment");
        return view;
    }

    private void initMfListView() {
        // A null group indicator removes the default arrow; expansion state is shown by the item
        // background and the show/hide image set in this class.
        mListView.setGroupIndicator(null);
        mListView.setOnGroupClickListener(this);
        mListView.setOnChildClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setCanWrapContent(true);
        mAdapter = new MFListAdapter(instance);
        // Drag is on only for the main adapter; the drag callbacks below act on mAdapter.
        mAdapter.setSupportDrag(true);
        mAdapter.setMenuBtnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setRawAdapter(mAdapter);
        mListView.setOnDragListener(this);
    }

    /**
     * The archive list gets its own group click handler, so a tap on an archived manifest opens it
     * and other item types do nothing.
     */
    private void initArchiveListView() {
        archiveListView.setGroupIndicator(null);
        archiveListView.setCanWrapContent(true);
        archiveListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Object item = archiveAdapter.getGroup(groupPosition);
                if (item instanceof Manifest) {
                    onManifestItemClick((Manifest) item);
                }
                // Always consumes the click, so tapping never expands or collapses an archived
                // group.
                return true;
            }
        });
        archiveAdapter = new MFListAdapter(instance);
        archiveAdapter.setSupportDrag(false);
        archiveListView.setAdapter(archiveAdapter);
        archiveListView.setRawAdapter(archiveAdapter);
    }

    private void updateLoadingBarShowing(boolean visible, boolean showLoadingText) {
        // Adds the header only when the list has no header yet, so repeated calls do not stack
        // copies of the bar.
        if (visible) {
            if (mListView.getHeaderViewsCount() <= 0) {
                mListView.addHeaderView(loadingBar);
            }

            if (showLoadingText) {
                loadingBar.showLoadingMsg();
            } else {
                // Passing null leaves the failure text to the bar itself.
                loadingBar.showLoadFailMsg(null);
            }
        } else {
            // Hiding takes the bar off the list instead of changing its visibility.
            mListView.removeHeaderView(loadingBar);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Event listeners are registered here, before the view exists, and removed in onDetach;
        // any callback in between can reach this fragment.
        super.onAttach(activity);
        instance = activity;
        registerEventListener();
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        LogUtil.d(TAG, "view.uid = %d", view.getId());
        int viewId = view.getId();

        // The load-more button toggles the archive section; the create area opens a dialog
        // offering a new empty folder or a new manifest.
        if (viewId == R.id.ts_common_load_more_btn) {
            if (!isArchiveShowing) {
                showArchiveList();
            } else {
                hideArchiveList();
            }
        } else if (viewId == R.id.ts_common_create_area) {
            MainListBottomCreateDialog dialog = new MainListBottomCreateDialog(instance, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    showFolderCreateEmptyDialog();
                    NBSActionInstrumentation.onClickEventExit();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Opens manifest creation with the after-create action value 2, the same value
                    // the folder menu sends, though the folder menu also passes the folder.
                    Intent intent = new Intent(instance, MFCreateActivity.class);
                    intent.putExtra("extra_action_after_create", 2);
                    startActivity(intent);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            dialog.show();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void initData() {
        // The two loads are separate requests; their call ids are saved in fields so the matching
        // callbacks can be identified.
        loadMainList();
        loadNumStat();

        LogUtil.i(TAG, "initData->mainloadCallId = %d, numStatCallId", mainLoadCallId, numStatCallId);
    }

    private void refreshData() {
        // Same two requests as initData; called after creations, membership changes, syncs that
        // report changes and other events that can change list content.
        loadMainList();
        loadNumStat();

        LogUtil.i(TAG, "refreshData->mainloadCallId = %d, numStatCallId", mainLoadCallId, numStatCallId);
    }

    private int loadMainList() {
        // Saves the call id so a later reply can be matched; onMainListLoad itself does not
        // compare it.
        mainLoadCallId = ServiceFactory.instance().getManifestService().loadMainList();
        return mainLoadCallId;
    }

    private int loadNumStat() {
        // Counts are reloaded after most task events; only the reply whose id equals the latest
        // numStatCallId is applied in onNumStatLoad.
        numStatCallId = ServiceFactory.instance().getTaskListService().queryNumStat();
        return numStatCallId;
    }

    private void updateArchiveShowing() {
        // Keeps the toggle button in step with the archive adapter: when it has groups the
        // button's background and icon follow isArchiveShowing; when it is empty the button and
        // the list are both hidden.
        if (archiveAdapter.getGroupCount() > 0) {
            archiveShowBtn.setVisibility(View.VISIBLE);
            if (isArchiveShowing) {
                archiveShowBtn.setBackgroundColor(getResources().getColor(R.color.ts_mf_item_expand_bg));
                archiveShowIV.setImageResource(R.mipmap.ts_common_hide_btn);
            } else {
                archiveShowBtn.setBackgroundColor(getResources().getColor(R.color.white));
                archiveShowIV.setImageResource(R.mipmap.ts_common_show_btn);
            }
        } else {
            archiveShowBtn.setVisibility(View.GONE);
            // Hiding also resets isArchiveShowing, so the section starts collapsed when archived
            // items return.
            hideArchiveList();
        }
    }

    private void loadArchiveList() {
        // The result is applied in onMfListLoad only when its call id matches this one.
        archiveListCallId = ServiceFactory.instance().getManifestService().queryMfList();
    }

    private void showArchiveList() {
        // Sets the flag before the button look so a following updateArchiveShowing call shows the
        // matching state.
        isArchiveShowing = true;
        archiveShowBtn.setBackgroundColor(getResources().getColor(R.color.ts_mf_item_expand_bg));
        archiveShowIV.setImageResource(R.mipmap.ts_common_hide_btn);
        archiveListView.setVisibility(View.VISIBLE);
        // Runs after 100 ms, so the list can become visible and laid out before the ScrollView
        // moves down by 60 dp, about one row.
        TimerUtil.executeOnUI(new Runnable() {
                          @Override
                          public void run() {
                              int itemHight = DimenUtil.dip2px(getContext(), 60);
                              mScrollView.scrollBy(0, itemHight);
                          }
                      }
                , 100);
    }

    private void hideArchiveList() {
        // Only hides the list; the archive adapter keeps its data.
        isArchiveShowing = false;
        archiveShowBtn.setBackgroundColor(getResources().getColor(R.color.white));
        archiveShowIV.setImageResource(R.mipmap.ts_common_show_btn);
        archiveListView.setVisibility(View.GONE);
    }

    private void registerEventListener() {
        // Registers with eight event sources, the same ones unregisterEventListener removes, so
        // the two lists must be kept in step.
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
        ServiceFactory.instance().getTaskListListener().registerEvent(this);
        ServiceFactory.instance().getFolderListener().registerEvent(this);
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getUserListener().registerEvent(this);
        TaskListenerAPI.instance().registerListener(this);
        ServiceFactory.instance().getAttenListener().registerEvent(this);
    }

    private void unregisterEventListener() {
        // Must list every source from registerEventListener, or the detached fragment would still
        // get callbacks.
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
        ServiceFactory.instance().getFolderListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getUserListener().unregisterEvent(this);
        TaskListenerAPI.instance().unregisterListener(this);
        ServiceFactory.instance().getAttenListener().unregisterEvent(this);
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.tasksdk.ui.mf.MFListFragment");
        // Sets the header from the login state on each resume: logged in removes it, logging in
        // shows loading text, and not logged in and not logging in shows the failure message.
        boolean isLogined = ServiceFactory.instance().getUserService().isLogined();
        boolean isLogining = ServiceFactory.instance().getUserService().isLogining();
        updateLoadingBarShowing(!isLogined, isLogining);
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.mf.MFListFragment");
    }

    @Override
    public void onDetach() {
        LogUtil.i(TAG, "onDetach");
        super.onDetach();
        // Listeners are removed before instance is cleared, and callbacks use instance for
        // resources and intents.
        unregisterEventListener();
        instance = null;
        mListener = null;
    }

    @Override
    public void onMainListLoad(int callId, ReturnData<List<ILocal>> result) {
        LogUtil.i(TAG, "onMainListLoad->callId = %d, result = %s", callId, result);
        // Data index 0 is the main list and index 1 the archived list; both adapters are replaced
        // in full on success, and a failed load leaves the current data shown.
        if (result.isOK()) {
            mAdapter.setDataSet(result.getData());

            // The button is made visible first; updateArchiveShowing then hides it again if the
            // archived list is empty.
            archiveShowBtn.setVisibility(View.VISIBLE);
            archiveAdapter.setDataSet(result.getData(1));
            updateArchiveShowing();
        } else {
            LogUtil.e(TAG, "onMainListLoad->invalid load result.code : %d", result.getCode());
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.i(TAG, "onSyncDown->callId = %d, result: %s", callId, result);
        // Reloads only when the sync succeeded and returned a positive number; zero or a failed
        // sync leaves the list as is.
        if (result.isOK() && result.getData() > 0) {
            refreshData();
        }
    }

    @Override
    public void onUpdateSettingReturn(int callId, ReturnData<UserSetting> result) {
        LogUtil.i(TAG, "onSyncDown->callId = %d, result: %s", callId, result);
        if (result.isOK()) {
            UserSetting userSetting = result.getData();
            if (userSetting != null) {
                // The setting key and value arrive as strings and are parsed to int; a non-numeric
                // string throws NumberFormatException.
                int keyName = Integer.valueOf(userSetting.keyName);
                int keyValue = Integer.valueOf(userSetting.keyValue);
                Object item = null;
                // Key 6 maps to group 0 and key 7 to group 1; any other key leaves item null and
                // only logs.
                switch (keyName) {
                    case 6:
                        item = mAdapter.getGroup(SMARTMF_EXECUTOR_ME_POS);
                        break;
                    case 7:
                        item = mAdapter.getGroup(SMARTMF_ATTENTION_ME_POS);
                        break;
                    default:
                        break;
                }

                // The group at that position must be a SmartManifest; the new order type is stored
                // on the object in place, and the adapter is told with the true flag.
                if (item != null && item instanceof SmartManifest) {
                    SmartManifest smartMf = (SmartManifest) item;
                    smartMf.orderByType = keyValue;
                    mAdapter.notifyDataSetChanged(true);
                } else {
                    LogUtil.i(TAG, "invalid item type: %s", item);
                }
            }
        }
    }

    @Override
    public void onNumStatLoad(int callId, ReturnData<Map<String, Integer>> rs) {
        LogUtil.i(TAG, "callId = %d, rs.code = %d", callId, rs.getCode());
        // Replies to earlier count requests are ignored, so only the latest loadNumStat result is
        // shown.
        if (callId == numStatCallId) {
            if (!rs.isOK()) {
                LogUtil.e(TAG, "numStatLoad failed: callId = %d, errCode = %d", callId, rs.getCode());
            } else {
                // Index 0 is the map of total counts and index 1 the map of expired counts; both
                // adapters get the same maps, so archived rows show counts too.
                Map<String, Integer> totalNumMap = rs.getData(0);
                Map<String, Integer> expireNumMap = rs.getData(1);

                mAdapter.setNumMapData(totalNumMap, expireNumMap);
                archiveAdapter.setNumMapData(totalNumMap, expireNumMap);
            }
        }
    }

    @Override
    public void onLoginStart() {
        // A login in progress shows the bar with loading text.
        updateLoadingBarShowing(true, true);
    }

    @Override
    public void onLoginResult(int resultCode, boolean isManualLogin) {
        LogUtil.i(TAG, "onLoginResult->resultCode: %d", resultCode);
        // Result code 0 removes the bar; any other code keeps it with the failure message and its
        // reload button.
        if (resultCode == 0) {
            updateLoadingBarShowing(false, false);
        } else {
            updateLoadingBarShowing(true, false);
        }
    }

    @Override
    public void onMfListLoad(int callId, ReturnData<List<ILocal>> result) {
        // Only the reply to loadArchiveList is used; it replaces the archive adapter's data.
        if (callId == archiveListCallId && result.isOK()) {
            LogUtil.d(TAG, "on archive list load: %d", result.getData().size());
            archiveAdapter.setDataSet(result.getData());

            // Scrolls only when there is at least one archived group to bring into view.
            if (archiveAdapter.getGroupCount() > 0) {
                // Scroll down by one item height
                TimerUtil.executeOnUI(new Runnable() {
                                          @Override
                                          public void run() {
                                              int itemHight = DimenUtil.dip2px(getContext(), 60);
                                              mScrollView.scrollBy(0, itemHight);
                                          }
                                      }
                        , 100);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        LogUtil.d(TAG, "onChildClick->groupPosition: %d, uid = %d", groupPosition, id);
        // Clicks within 1000 ms of the last one are dropped; returning false leaves the event
        // unconsumed.
        if (ViewUtil.isFastClick(1000)) {
            LogUtil.i(TAG, "onChildClick->click too fast!!!, childPosition: %d", childPosition);
            return false;
        }
        // Only Manifest children open a screen; other child types are logged.
        Object item = mAdapter.getChild(groupPosition, childPosition);
        if (item instanceof Manifest) {
            onManifestItemClick((Manifest) item);
        } else {
            LogUtil.w(TAG, "onChildClick->unknown item: %s", item);
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        LogUtil.d(TAG, "onGroupClick->groupPosition: %d, uid = %d", groupPosition, id);
        // A second click within 1000 ms is consumed without any action, so the group is not
        // toggled.
        if (ViewUtil.isFastClick(1000)) {
            LogUtil.i(TAG, "onGroupClick->click too fast!!!, groupPosition: %d", groupPosition);
            return true;
        }

        // The group type chooses the action: a manifest opens its task list, a smart manifest
        // opens the smart list, and a folder expands or collapses.
        Object item = mAdapter.getGroup(groupPosition);
        if (item instanceof Manifest) {
            onManifestItemClick((Manifest) item);
        } else if (item instanceof SmartManifest) {
            onSmartManifestItemClick((SmartManifest) item);
        } else if (item instanceof Folder) {
            // Folders are expanded and collapsed here by hand, because returning true stops the
            // list's own toggle.
            onGroupShowBtnClick(v, groupPosition, (Folder) item);
        } else {
            LogUtil.w(TAG, "onGroupClick->unknown item: %s", item);
        }
        return true;
    }

    private void onManifestItemClick(Manifest item) {
        // The manifest is passed as the "extra_manifest" extra; the smart variant below uses
        // "extra_smart_manifest".
        Intent intent = new Intent(getActivity(), TaskListActivity.class);
        intent.putExtra("extra_manifest", item);
        getActivity().startActivity(intent);
    }

    private void onSmartManifestItemClick(SmartManifest item) {
        Intent intent = new Intent(getActivity(), TaskSmartListActivity.class);
        intent.putExtra("extra_smart_manifest", item);
        getActivity().startActivity(intent);
    }

    private void onGroupShowBtnClick(View itemView, int groupPosition, Folder folder) {
        // Reads the current state, then flips it and changes the row background and the show/hide
        // image to match.
        boolean isExpanded = mListView.isGroupExpanded(groupPosition);
        ImageView showBtn = (ImageView) itemView.findViewById(R.id.ts_common_item_show_btn);

        // Collapsing gives the row the common background and the "show" image; expanding gives it
        // the expanded background and the "hide" image.
        if (isExpanded) {
            mListView.collapseGroup(groupPosition);
            itemView.setBackgroundColor(instance.getResources().getColor(R.color.ts_common_bg_color));
            showBtn.setImageResource(R.mipmap.ts_common_show_btn);
        } else {
            // Show the inbox guide once, when an inbox folder holds many manifests
            if (folder.folderType == 1L
                    && folder.getChildCount() > MFListFragment.FOLDER_NEED_FILTER_GUIDE_MF_NUM
                    && !CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_inbox")
                    ) {
                // Both dialog buttons only record tracing, so any button closes the guide with no
                // other effect.
                UserFirstUseDialog dialog = new UserFirstUseDialog(getContext(), R.mipmap.ts_firstuse_inbox_more_than_five_bg,
                        getString(R.string.ts_inbox_firstuse_title), getString(R.string.ts_inbox_firstuse_msg), getString(R.string.ts_common_got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                dialog.show();
                // The flag is saved right after showing, so the guide appears at most once even if
                // the user never taps a button.
                CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_inbox", true);
            }

            // Expansion happens whether or not the guide was shown.
            mListView.expandGroup(groupPosition);
            itemView.setBackgroundColor(instance.getResources().getColor(R.color.ts_mf_item_expand_bg));
            showBtn.setImageResource(R.mipmap.ts_common_hide_btn);
        }
    }

    @Override
    public void onGroupMenuBtnClick(View v, int groupPosition) {
        LogUtil.d(TAG, "groupPosition: %d", groupPosition);
        // Only folders have a menu; any other group type is logged and ignored.
        Object item = mAdapter.getGroup(groupPosition);
        if (!(item instanceof Folder)) {
            LogUtil.e(TAG, "invalid item type: %s", item);
            return;
        }

        Folder folder = (Folder) item;
        if (v.getId() == R.id.ts_common_item_more_btn) {
            showFolderMenuDialog(folder);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        //根据坐标拿到整个View的pos值
        int flatPosition = mListView.pointToPosition((int) view.getX(), (int) view.getY());
        //根据pos拿到ExpandableListView的打包pos值
        long pos = mListView.getExpandableListPosition(flatPosition);
        // Splits the packed position into a group index and a child index; the adapter decides
        // from this pair whether the row can be dragged.
        int groupPos = DragExpandableListView.getPackedPositionGroup(pos);
        int childPos = DragExpandableListView.getPackedPositionChild(pos);

        int[] expandPos = new int[]{groupPos, childPos};
        // When the row can be dragged, the list and the adapter both get the same start position.
        if (mAdapter.isSupportDragSort(expandPos)) {
            mListView.setDragPosition(expandPos, true);
            mAdapter.setDragPosition(expandPos);
            LogUtil.i(TAG, "start drag position: %s", StrUtil.parseIntArrayToStr(expandPos));
            return true;
        }
        // The long click is consumed in both branches, so a row that cannot be dragged gets no
        // other long-click handling.
        return true;
    }

    @Override
    public void onDragViewStart(int[] position) {
        LogUtil.d(TAG, "onDragViewStart: %s", StrUtil.parseIntArrayToStr(position));
        // The adapter's drag position is the single source for which item is moving;
        // onDragViewDown reads it back.
        mAdapter.setDragPosition(position);

        //To update dragging item UI state by adapter, hide the drag item temporarily
        int flatPosition = mListView.getFlatPosition(position);
        // The flat position minus the first visible position gives the view's index among the
        // list's children; for example flat 7 with first visible 3 gives child 4. A row scrolled
        // out of view gives null.
        View itemView = mListView.getChildAt(flatPosition - mListView.getFirstVisiblePosition());
        if (itemView != null) {
            mAdapter.hideItem(itemView);
        } else {
            LogUtil.w(TAG, "not found item view by drag position: %s", StrUtil.parseIntArrayToStr(position));
        }
    }

    @Override
    public void onDragViewMoving(int[] position, int y) {
        LogUtil.d(TAG, "onDragViewMoving: %s", StrUtil.parseIntArrayToStr(position));
        // Keeps the adapter's drag position equal to the current hover slot while moving.
        mAdapter.setDragPosition(position);
    }

    @Override
    public void onDragViewDown(int[] position, int y) {
        LogUtil.d(TAG, "onDragViewDown: %s", StrUtil.parseIntArrayToStr(position));
        // The stored position is read before it is cleared, so the dropped item can still be
        // found.
        int[] dragPosition = mAdapter.getDragPosition();
        mAdapter.setDragPosition(null);
        // Null means the adapter has nothing at the stored position; then no order or folder
        // change is sent.
        ILocal item = mAdapter.get(dragPosition);
        if (item == null) {
            LogUtil.w(TAG, "not found item by dragPosition: %s", StrUtil.parseIntArrayToStr(dragPosition));
            return;
        }
        // A value of 0 or less falls back to the item's current orderNum; for example, 0 for a
        // folder whose orderNum is 500 sends 500.
        long orderNum = mAdapter.calculateOrderNum(position);
        LogUtil.i(TAG, "onDragViewDown, orderNum: %s item: %s", orderNum, item);
        if (item instanceof Folder) {
            if (orderNum <= 0) orderNum = ((Folder) item).orderNum;
            ServiceFactory.instance().getFolderService().updateFolderOrder(item.getLocalID(), orderNum);
        } else if (item instanceof SmartManifest) {
            if (orderNum <= 0) orderNum = ((SmartManifest)item).orderNum;
        } else {
            if (orderNum <= 0) orderNum = ((Manifest) item).orderNum;
            // For a manifest the order update is sent first, then the folder membership is worked
            // out from the drop slot and the manifest's current folderUid.
            ServiceFactory.instance().getManifestService().updateMfOrderNum(item.getLocalID(), orderNum);
            Manifest mf = (Manifest) item;

            Folder oldParent = null;
            Folder newParent = null;

            // A child index of 0 or more means the drop landed inside a group; the new parent is
            // set only when that group is a Folder.
            if (position[1] >= 0) { // 移动到folder子菜单内
                Object temp = mAdapter.getGroup(position[0]);
                if (temp instanceof Folder) {
                    newParent = (Folder) temp;
                }
            }

            // The old parent comes from the manifest's folderUid looked up among the adapter's
            // groups; an empty uid means the manifest had no folder.
            if (!TextUtils.isEmpty(mf.folderUid)) {
                ILocal temp = mAdapter.getGroupItemById(mf.folderUid);
                if (temp instanceof Folder) {
                    oldParent = (Folder) temp;
                }
            }

            LogUtil.i(TAG, "old parent: %s, new parent: %s", oldParent, newParent);

            // 新旧父菜单均为null，不会有父菜单变化
            if (oldParent == null && newParent == null) {
                // do nothing
            } else if (oldParent == null && newParent != null) { // 加入新的父菜单
                mfFolderUpdateCallId = ServiceFactory.instance().getManifestService().updateMfFolder(mf.uid, newParent.uid);
                LogUtil.i(TAG, "update mf folder, mfUid = %s, folderUid: %s", mf.uid, newParent.uid);
            } else if (newParent == null && oldParent != null) { // 离开旧的父菜单
                // 离开旧的父菜单，若未读标签改成已读
                if (mf.isNewFlag) {
                    ServiceFactory.instance().getManifestService().updateMfNewFlag(mf.uid, false);
                }
                // Sending null as the folder uid moves the manifest out of its folder;
                // onMfUpdateFolder then moves it in the adapter.
                mfFolderUpdateCallId = ServiceFactory.instance().getManifestService().updateMfFolder(mf.uid, null);
                if (oldParent.getChildCount() <= 0) {
                }
                LogUtil.i(TAG, "clear mf folder, mfUid = %s", mf.uid);
            } else if (newParent != null && oldParent != null && !oldParent.equals(newParent)) {
                // 跨父菜单移动
                mfFolderUpdateCallId = ServiceFactory.instance().getManifestService().updateMfFolder(mf.uid, newParent.uid);
                LogUtil.i(TAG, "update mf folder, mfUid = %s, folderUid: %s", mf.uid, newParent.uid);
                if (oldParent.getChildCount() <= 0) {
                }
            } else { //同一父菜单内，拖动无此父菜单变化
            }
        }
    }

    @Override
    public void onDragViewEnd(int[] position, int y) {
        LogUtil.d(TAG, "onDragViewEnd: %s", StrUtil.parseIntArrayToStr(position));
        // Clearing the drag position ends the adapter's drag state; drop handling itself is in
        // onDragViewDown.
        mAdapter.setDragPosition(null);
    }

    @Override
    public void onItemsCombine(int[] fromPos, int[] twoPos) {
        LogUtil.d(TAG, "onItemsCombine->from: %s, target: %s", StrUtil.parseIntArrayToStr(fromPos), StrUtil.parseIntArrayToStr(twoPos));
        // The drag state is cleared first, before the validity checks can return early.
        mAdapter.setDragPosition(null);
        ILocal fromObj = mAdapter.get(fromPos);
        ILocal toObj = mAdapter.get(twoPos);

        // Only a manifest can be dropped onto another item; folders and smart manifests as the
        // source are logged and ignored.
        if (!(fromObj instanceof Manifest)) {
            LogUtil.w(TAG, "invalid object from adapter, one:%s, two: %s", fromObj, toObj);
            return;
        }

        if (toObj instanceof Manifest) {
            Manifest fromMf = (Manifest) fromObj;
            Manifest toMf = (Manifest) toObj;

            if (!TextUtils.isEmpty(fromMf.folderUid)) {
                ILocal temp = mAdapter.getGroupItemById(fromMf.folderUid);
                if (temp instanceof Folder && ((Folder) temp).getChildCount() <= 0) {
                }
            }
            // Dropping onto another manifest asks for a folder name; onFolderCreate later moves
            // both manifests into the new folder.
            showFolderCreateDialog(fromMf, toMf);
        } else if (toObj instanceof Folder) {
            Manifest fromMf = (Manifest) fromObj;
            Folder toFolder = (Folder) toObj;
            // Dropping onto a folder moves the manifest there; onMfUpdateFolder updates the
            // adapter when the service replies.
            mfFolderUpdateCallId = ServiceFactory.instance().getManifestService().updateMfFolder(fromMf.uid, toFolder.uid);
            LogUtil.i(TAG, "update mf folder, mfUid = %s, folderUid: %s", fromMf.uid, toFolder.uid);

        }
    }

    @Override
    public void onExpandItem(int[] position) {
        LogUtil.i(TAG, "onExpandItem: %s, groupCount: %d", StrUtil.parseIntArrayToStr(position), mAdapter.getGroupCount());
        // Needs a group and child pair; null or shorter arrays do nothing.
        if (position == null || position.length < 2) {
            return;
        }

        int flatPosition = mListView.getFlatPosition(position);
        // Only a visible row can be expanded here; if its view is off screen the method returns
        // before expanding.
        View itemView = mListView.getChildAt(flatPosition - mListView.getFirstVisiblePosition());
        boolean isExpanded = mListView.isGroupExpanded(position[0]);
        // An already expanded group is left alone, so calling this twice is harmless.
        if (!isExpanded) {
            if (itemView == null) {
                LogUtil.w(TAG, "not found item by flatPosition:%d, firstVisiblePos: %d",
                        flatPosition, mListView.getFirstVisiblePosition());
                return;
            }
            mListView.expandGroup(position[0]);
            itemView.setBackgroundColor(instance.getResources().getColor(R.color.ts_mf_item_expand_bg));

            ImageView showBtn = (ImageView) itemView.findViewById(R.id.ts_common_item_show_btn);
            if (showBtn != null) {
                showBtn.setImageResource(R.mipmap.ts_common_hide_btn);
            } else {
                LogUtil.w(TAG, "unexpected showBtn null at position:%s", StrUtil.parseIntArrayToStr(position));
            }
            LogUtil.i(TAG, "expand group position: %d", position[0]);
        }
    }

    @Override
    public void onMfUpdateFolder(int callId, ReturnData<UpdateReturnValue> result) {
        // Updates the list only after the service confirms; returnVal.uid is the manifest and
        // returnVal.value the target folder uid, null or empty when leaving a folder.
        if (result.isOK()) {
            LogUtil.i(TAG, "callId = %d, returnVal = %s", callId, result.getData());

            UpdateReturnValue<String> returnVal = result.getData();
            ILocal fromItem = mAdapter.getItemById(returnVal.uid);
            if (fromItem == null) {
                LogUtil.w(TAG, "not found manifest by uid: %s", returnVal.uid);
            } else {
                Manifest mf = (Manifest) fromItem;
                // String.valueOf turns a null folderUid into "null", so a null old folder and a
                // null target do not match and the manifest is still moved with a null target.
                if (String.valueOf(mf.folderUid).equals(returnVal.value)) {
                    LogUtil.i(TAG, "from.folderUid(%s) is same toFolder.uid:%s", mf.folderUid, returnVal.value);
                } else {
                    // An empty target moves the manifest out of any folder without a lookup.
                    if (TextUtils.isEmpty(returnVal.value)) {
                        mAdapter.moveItem(returnVal.uid, returnVal.value);
                    } else {
                        ILocal groupItem = mAdapter.getGroupItemById(returnVal.value);
                        if (groupItem != null) {
                            mAdapter.moveItem(returnVal.uid, returnVal.value);
                        } else {
                            // Target folder not in the list yet, query it before moving
                            toMoveMfUid = returnVal.uid;
                            // The target folder is not among the groups, so it is fetched first;
                            // onSingleFolderQuery adds it and then moves the manifest saved in
                            // toMoveMfUid.
                            folderQueryCallId = ServiceFactory.instance().getFolderService().queryFolder(returnVal.value);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMfUpdateOrder(int callId, ReturnData<UpdateReturnValue> result) {
        if (result.isOK()) {
            // The service confirms the new order number; it is copied onto the cached manifest and
            // the adapter is notified with the true flag.
            UpdateReturnValue<Long> returnVal = result.getData();
            ILocal item = mAdapter.getItemById(returnVal.uid);
            if (!(item instanceof Manifest)) {
                LogUtil.i(TAG, "invalid item type: %s", item);
                return;
            }
            Manifest mf = (Manifest) item;
            mf.orderNum = returnVal.value;
            mAdapter.notifyDataSetChanged(true);
        }
    }

    @Override
    public void onMfUpdateDisturb(int callId, ReturnData<UpdateReturnValue> result) {

    }

    @Override
    public void onMfPropUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        if (result.isOK()) {
            UpdateReturnValue returnVal = result.getData();
            // The action code chooses the property: 3 is the name, 20 the archived flag, 22 the
            // manager id, and 2 triggers a full reload.
            if (returnVal.action == 3) {
                ILocal item = mAdapter.getItemById(returnVal.uid);
                if (!(item instanceof Manifest)) {
                    LogUtil.i(TAG, "invalid item type: %s", item);
                    return;
                }
                Manifest mf = (Manifest) item;
                mf.mfName = (String) returnVal.value;
                mAdapter.notifyDataSetChanged();
                LogUtil.i(TAG, "update mf name, mfUid: %s, mfName: %s", returnVal.uid, returnVal.value);

            } else if (returnVal.action == 20) {
                // value is cast to Boolean; true moves the manifest from the main list to the
                // archive and false moves it back.
                boolean isArchived = (Boolean) returnVal.value;
                if (isArchived) {
                    onMfArchived(returnVal.uid);
                } else {
                    onMfUnArchived(returnVal.uid);
                }
                LogUtil.i(TAG, "update mf archived, mfUid: %s, archived: %s", returnVal.uid, returnVal.value);
            } else if (returnVal.action == 22) {
                ILocal item = mAdapter.getItemById(returnVal.uid);
                if (!(item instanceof Manifest)) {
                    LogUtil.i(TAG, "invalid item type: %s", item);
                    return;
                }
                Manifest mf = (Manifest) item;
                // value is cast to Long; a value of another type throws ClassCastException here.
                mf.managerId = (Long) returnVal.value;
                mAdapter.notifyDataSetChanged();
                LogUtil.i(TAG, "update mf manager, mfUid: %s, managerId: %s", returnVal.uid, returnVal.value);
            } else if (returnVal.action == 2) {
                ILocal item = mAdapter.getItemById(returnVal.uid);
                if (!(item instanceof Manifest)) {
                    LogUtil.i(TAG, "invalid item type: %s", item);
                    return;
                }

                // Reloads the whole list and the counts only when the manifest is in the main
                // adapter.
                refreshData();
            }
        }
    }

    @Override
    public void onFolderManifestOrderUpdate(int callId, ReturnData<List<Manifest>> result) {
        if (result.isOK()) {
            // After a folder's manifests are re-sorted the whole list and the counts are reloaded
            // instead of patched.
            refreshData();
            LogUtil.i(TAG, "on folder manifest order num update->folder: %s", result.getData());
        }
    }

    private void onMfArchived(String mfUid) {
        // Removes from the main adapter first; a missing uid or a non-Manifest result stops here
        // with nothing added to the archive.
        ILocal item = mAdapter.remove(mfUid);
        if (!(item instanceof Manifest)) {
            LogUtil.i(TAG, "remove unknown item type[%s] by mfUid: %s", item, mfUid);
            return;
        }

        Manifest mf = (Manifest) item;
        mf.isArchived = true;

        // The folder uid is saved before it is cleared, so the old folder can still be looked up
        // after the manifest moves to the archive.
        String folderUid = mf.folderUid;
        mf.folderUid = null;
        archiveAdapter.add(mf);
        updateArchiveShowing();

        // The old folder is looked up in the main adapter only.
        if (!TxtUtil.isEmpty(folderUid)) {
            ILocal parent = mAdapter.getGroupItemById(folderUid);
            if (parent instanceof Folder) {
                Folder folder = (Folder) parent;
                if (folder.isChildEmpty()) {

                }
            }
        }
    }

    private void onMfUnArchived(String mfUid) {
        // Reverse of onMfArchived: removed from the archive adapter, flagged unarchived, added to
        // the main list, then the archive toggle is updated in case it is now empty.
        ILocal item = archiveAdapter.remove(mfUid);
        if (!(item instanceof Manifest)) {
            LogUtil.i(TAG, "remove unknown item type[%s] by mfUid: %s", item, mfUid);
            return;
        }

        Manifest mf = (Manifest) item;
        mf.isArchived = false;
        mAdapter.add(mf);
        updateArchiveShowing();
    }

    @Override
    public void onMfUpdate(int callId, ReturnData<Manifest> result) {
        if (result.isOK()) {
            processMfUpdate(result.getData());
            LogUtil.i(TAG, "on manifest update-> manifest: %s", result.getData());
        }
    }

    @Override
    public void onManifestCreate(int callId, ReturnData<Manifest> result) {
        if (result.isOK()) {
            refreshData();
            LogUtil.i(TAG, "on manifest create->manifest: %s", result.getData());
        }
    }

    private void processMfUpdate(Manifest mf) {
        // A null manifest is logged and skipped.
        if (mf == null) {
            LogUtil.w(TAG, "unexpected param of mf null");
            return;
        }

        // The archived flag decides which adapter receives the manifest.
        if (mf.isArchived) {
            archiveAdapter.add(mf);
        } else {
            mAdapter.add(mf);
        }
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
        if (result.isOK()) {
            // Tries the main list first and the archive list only if the uid was not found there.
            ILocal item = mAdapter.remove(result.getData());
            if (item != null) {
                LogUtil.i(TAG, "remove mf from mf list by uid = %s success", result.getData());
            } else {
                item = archiveAdapter.remove(result.getData());
                if (item != null) {
                    LogUtil.i(TAG, "remove mf from archivelist by uid = %s success", result.getData());
                } else {
                    LogUtil.w(TAG, "not found mf by uid = %s", result.getData());
                }
            }
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
        LogUtil.d(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            MfMemRelation mfMem = result.getData();
            // Only the current user leaving removes the manifest from view; another member leaving
            // changes nothing here.
            if (mfMem.memberId == CacheManager.instance().getUserId()) {
                ILocal item = mAdapter.remove(mfMem.mfUid);
                if (item != null) {
                    LogUtil.i(TAG, "remove mf from mf list by uid = %s success", mfMem.mfUid);
                } else {
                    item = archiveAdapter.remove(mfMem.mfUid);
                    if (item != null) {
                        LogUtil.i(TAG, "remove mf from archivelist by uid = %s success", mfMem.mfUid);
                    } else {
                        LogUtil.w(TAG, "not found mf by uid = %s", result.getData());
                    }
                }
            }
        }
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {
        if (result.isOK()) {
            // Member changes reload everything instead of patching single rows.
            refreshData();
        }
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> result) {
        if (result.isOK()) {
            refreshData();
        }
    }

    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, rs: %s", callId, rs);
        if (rs.isOK()) {
            // Batch and copy operations reload task counts only on success.
            loadNumStat();
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, rs: %s", callId, rs);
        if (rs.isOK()) {
            loadNumStat();
        }
    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs) {
        // Archive, update, undo-complete and create events reload counts without checking the
        // result code.
        loadNumStat();
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> rs) {

    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        loadNumStat();
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        loadNumStat();
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        loadNumStat();
    }

    @Override
    public void onFolderDelete(int callId, ReturnData<String> rs) {
        if (rs.isOK()) {
            String folderUid = rs.getData();
            // Folders are removed from the main adapter only; the archive list never holds
            // folders.
            ILocal item = mAdapter.remove(folderUid);
            LogUtil.i(TAG, "remove folder by uid[%s] result: %b", folderUid, (item != null));
        }
    }

    @Override
    public void onFolderNameUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        if (result.isOK()) {
            UpdateReturnValue returnVal = result.getData();
            // Action 3 carries the new folder name in value; other action codes are ignored here.
            if (returnVal.action == 3) {
                ILocal item = mAdapter.getItemById(returnVal.uid);
                if (!(item instanceof Folder)) {
                    LogUtil.i(TAG, "invalid item type: %s", item);
                    return;
                }
                Folder folder = (Folder) item;
                folder.folderName = (String) returnVal.value;
                mAdapter.notifyDataSetChanged();
                LogUtil.i(TAG, "update folder name, fUid: %s, fName: %s", returnVal.uid, returnVal.value);
            }
        }
    }

    @Override
    public void onFolderOrderUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        if (result.isOK()) {
            UpdateReturnValue<Long> returnVal = result.getData();
            ILocal item = mAdapter.getItemById(returnVal.uid);
            if (!(item instanceof Folder)) {
                LogUtil.i(TAG, "invalid item type: %s", item);
                return;
            }
            Folder folder = (Folder) item;
            // The confirmed order number is written onto the cached folder, then the adapter is
            // notified with the true flag, as for manifests.
            folder.orderNum = returnVal.value;
            mAdapter.notifyDataSetChanged(true);
        }
    }

    @Override
    public void onSingleFolderQuery(int callId, ReturnData<Folder> rs) {
        // Only the reply to the query made in onMfUpdateFolder is used.
        if (callId == folderQueryCallId) {
            if (!rs.isOK()) {
                LogUtil.w(TAG, "query folder failed, callId = %d, errCode = %d", callId, rs.getCode());
            } else {
                mAdapter.add(rs.getData());
                // The folder is added before the move, so moveItem can find its target group.
                mAdapter.moveItem(toMoveMfUid, rs.getData().uid);
            }
        }
    }

    @Override
    public void onFolderCreate(int callId, ReturnData<Object> rs) {
        // Only the reply to the latest createFolder call is handled; others are ignored.
        if (callId == folderCreateCallId) {
            if (!rs.isOK()) {
                LogUtil.w(TAG, "create folder failed, callId = %d, errCode = %d", callId, rs.getCode());
            } else {
                // Data index 0 is the new folder and index 1 the uids of the manifests to put in
                // it.
                Folder folder = (Folder)rs.getData(0);
                String[] mfIds = (String[]) rs.getData(1);

                if (folder == null) {
                    LogUtil.w(TAG, "invalid return result, folder = %s", folder);
                } else {
                    mAdapter.add(folder);

                    // Folders made from two dropped manifests get both moved in and are then
                    // expanded; an empty folder gets no moves and stays collapsed.
                    if (mfIds != null && mfIds.length > 0) {
                        for (String mfId : mfIds) {
                            mAdapter.moveItem(mfId, folder.uid);
                        }

                        // onExpandItem only expands when the folder's row is visible on screen.
                        int[] groupPos = mAdapter.getPosition(folder);
                        if (groupPos == null) {
                            LogUtil.w(TAG, "not found position for folder: %s", folder);
                        } else {
                            onExpandItem(groupPos);
                        }
                    }
                }
            }
        }
    }

    private void showFolderMenuDialog(final Folder folder) {
        // Folders of type 1 get the two rule entries, type 2 gets none, and other types get
        // delete, edit and create; all types then get the two sort entries, so the menu has 4, 2
        // or 5 items.
        List<Integer> menuList = new ArrayList<>(2);
        if (folder.folderType == 1L) {
            menuList.add(R.string.ts_folder_menu_create_rule);
            menuList.add(R.string.ts_folder_menu_show_rule);
        } else if (folder.folderType != 2L) {
            menuList.add(R.string.ts_folder_menu_delete_title);
            menuList.add(R.string.ts_folder_menu_edit_title);
            menuList.add(R.string.ts_mf_create_btn_title);
        }
        menuList.add(R.string.ts_folder_menu_sort_by_manager);
        menuList.add(R.string.ts_folder_menu_by_mf_create_time);
        DialogUtil.showMenuDialog(null, menuList, instance, new DialogMenuAdapter.OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                // Menu items are identified by their string resource ids, so which matches the ids
                // added above.
                if (which == R.string.ts_folder_menu_create_rule) {
                    Intent intent = new Intent(instance, InboxRuleSettingActivity.class);
                    startActivity(intent);
                } else if (which == R.string.ts_folder_menu_show_rule) {
                    Intent intent = new Intent(instance, SettingActivity.class);
                    startActivity(intent);
                } else if (which == R.string.ts_folder_menu_edit_title) {
                    showFolderEditDialog(folder);
                } else if (which == R.string.ts_folder_menu_delete_title) {
                    showFolderDeleteConfirmDialog(folder);
                } else if (which == R.string.ts_mf_create_btn_title) {
                    Intent intent = new Intent(instance, MFCreateActivity.class);
                    intent.putExtra("extra_action_after_create", 2);
                    intent.putExtra("extra_folder", folder);
                    startActivity(intent);
                } else if (which == R.string.ts_folder_menu_sort_by_manager) {
                    sortMf(folder, 1);
                } else if (which == R.string.ts_folder_menu_by_mf_create_time) {
                    sortMf(folder, 2);
                }
                // The dialog is dismissed after any choice, including the dialogs and screens it
                // opens.
                dialog.dismiss();
            }
        });
    }

    private void showFolderEditDialog(final Folder folder) {
        // The error message shows 20, while the input is limited to twice that, 40, and then cut
        // to 40 by TxtUtil.subStringChinese before it is sent.
        final int maxLength = 20;
        String lengthLimitMsg = instance.getString(R.string.ts_folder_name_too_long_error, maxLength);
        DialogUtil.showInputDialog(instance, getString(R.string.ts_folder_name_label), folder.folderName,
                getString(R.string.ts_folder_name_notnull_msg), false, maxLength * 2, lengthLimitMsg, new DialogUtil.OnInputOverListener() {
                    @Override
                    public void onInputOver(String text) {
                        // The cut text is sent as the new name; the list changes only when
                        // onFolderNameUpdate reports success.
                        String s = TxtUtil.subStringChinese(text, maxLength * 2);
                        folderUpdateCallId = ServiceFactory.instance().getFolderService().updateFolderName(folder.uid, s);
                    }
                }
        );
    }

    private void showFolderDeleteConfirmDialog(final Folder folder) {
        InboxRule inboxRule = folder.inboxRule;
        // Asks for confirmation only when the folder has an inbox rule that targets this folder,
        // and then deletes it together with the rule; other folders are deleted at once without
        // asking.
        if (inboxRule != null && inboxRule.targetFolderUid.equals(folder.uid)) {
            UserConfirmDialog dialog = new UserConfirmDialog(instance, getString(R.string.ts_folder_inbox_rule_delete_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    folderDeleteCallId = ServiceFactory.instance().getFolderService().deleteFolder(folder.uid, folder.inboxRule);
                    NBSActionInstrumentation.onClickEventExit();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            dialog.show();
        } else {
            // The list is updated later, in onFolderDelete, when the service confirms.
            folderDeleteCallId = ServiceFactory.instance().getFolderService().deleteFolder(folder.uid);
        }
    }

    private void showFolderCreateDialog(Manifest one, Manifest two) {
        // The dragged manifest comes first and the drop target second; onFolderCreate moves both
        // into the new folder.
        final String[] mfIds = new String[]{one.uid, two.uid};
        final int maxLength = 20;
        String lengthLimitMsg = instance.getString(R.string.ts_folder_name_too_long_error, maxLength);
        DialogUtil.showInputDialog(instance, getString(R.string.ts_folder_name_label), "",
                getString(R.string.ts_folder_name_notnull_msg), false, maxLength * 2, lengthLimitMsg, new DialogUtil.OnInputOverListener() {
                    @Override
                    public void onInputOver(String text) {
                        String s = TxtUtil.subStringChinese(text, maxLength * 2);
                        Folder folder = new Folder();
                        folder.folderName = s;
                        // The call id is saved so onFolderCreate can match the reply.
                        folderCreateCallId = ServiceFactory.instance().getFolderService().createFolder(folder, mfIds);
                    }
                }
        );
    }

    private void showFolderCreateEmptyDialog() {
        // An empty uid array creates a folder with no manifests, so onFolderCreate skips moving
        // and expanding.
        final String[] mfIds = new String[]{};

        final int maxLenth = 20;
        String lengthLimitMsg = instance.getString(R.string.ts_folder_name_too_long_error, maxLenth);
        DialogUtil.showInputDialog(instance, getString(R.string.ts_folder_name_label), "",
                getString(R.string.ts_folder_name_notnull_msg), false, maxLenth * 2, lengthLimitMsg, new DialogUtil.OnInputOverListener() {
                    @Override
                    public void onInputOver(String text) {
                        String s = TxtUtil.subStringChinese(text, maxLenth * 2);
                        Folder folder = new Folder();
                        folder.folderName = s;
                        folderCreateCallId = ServiceFactory.instance().getFolderService().createFolder(folder, mfIds);
                    }
                }
        );
    }

    private void sortMf(Folder folder, int sortType) {
        // The sort type is 1 from the manager menu item and 2 from the create-time item; the
        // result arrives through onFolderManifestOrderUpdate, which reloads the list.
        folderDeleteCallId = ServiceFactory.instance().getManifestService().updateFolderMfOrderNum(folder.uid, sortType);
    }

    @Override
    public void onAttenMemUpdateEvent(int callId, ReturnData result) {
        if(result.isOK()) {
            // Attention member changes reload task counts on success.
            loadNumStat();
        }
    }

    public void setEmptyText(CharSequence emptyText) {
        // The text is set only when the empty view is a TextView; otherwise the call has no
        // effect.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Checked in onAttach; the host activity must implement this.
         */
        void onFragmentInteraction(String id);
    }
    public NBSTraceUnit _nbs_trace;

    @Override
    public void onPause() {
        // Tracing records the pause with the fragment's visibility before super.onPause runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        // Tracing start and end calls wrap super.onStart.
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.mf.MFListFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.mf.MFListFragment");
    }
}
