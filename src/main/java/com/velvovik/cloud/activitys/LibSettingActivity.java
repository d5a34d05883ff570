/*
 * Shows one mounted library's settings, picked by the "mount_id" extra, and lets the user change
 * its logo or name, pin or unpin it, view its role and members, or quit or delete it. Views are
 * first filled from the mount cached in MountDataBaseManager. A server reload then stores a fresh
 * mount there, and refreshView rereads it. Clicks either open child activities, whose logo and
 * name results come back through onActivityResult, or start requests whose replies reach
 * onReceivedData because this activity is their DataListener. isTop, isOwner and compareMount are
 * shared by these paths, and finish notifies LibraryFragment whenever needRefresh is set.
 */
package com.velvovik.cloud.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.LibLogoData;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.QuitLibData;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.ImageLoadAble;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.transinterface.IMethodManager;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 库设置页面
 */
@NBSInstrumented
public class LibSettingActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener {
    /**
     * Request codes for startActivityForResult. ORG_NAME and CLOUD_LOGO are the ones onClick
     * passes and onActivityResult matches.
     */
    public static final int REQEUSTCODE_LIB_CHANGE_ORG_NAME = 0;
    public static final int REQEUSTCODE_LIB_CHANGE_CLOUD_DESC = 1;
    public static final int REQEUSTCODE_LIB_CHANGE_CLOUD_LOGO = 2;
    public static final int REQEUSTCODE_LIB_CHANGE_CLOUD_SPACE = 3;

    public NBSTraceUnit _nbs_trace;

    /**
     * Current logo URL. It is set from the mount in initData and replaced when a new logo index
     * comes back from LibIconActivity.
     */
    private String mCloudLogoUrl;
    /**
     * Library name shown in both the title and the name row. It is updated from the mount and from
     * LibNameModifyActivity's result.
     */
    private String mCloudName;
    private String mRoleName;
    /**
     * Permission data of the mount. When it is null, isEntOrg stays false and the logo and name
     * rows cannot be edited. It is also handed to LibPermissionActivity as "role_permission".
     */
    private PropertyData mLibPermission;

    /**
     * Snapshot of the mount that every init method reads. It is replaced by the background role
     * task, by getLibInfo and by refreshView, which always builds a new one from the database.
     */
    private CompareMount compareMount;

    private ImageView libAvatar;
    private TextView libName;
    private TextView usageDescription;
    private LinearLayout mLibIconBtn;
    private LinearLayout mLibNameBtn;
    private RelativeLayout quitBtn;
    private RelativeLayout mLibTopBtn;
    private TextView mTopBtnName;
    private LinearLayout mLibRoleBtn;
    private TextView mLibRole;

    private TextView mTv_Exit;//退出或解散库按钮

    private TextView mTv_MemberAndGroup;

    private TextView mTv_Owner;

    private LinearLayout mLibRole_ll;

    private LinearLayout mLibOwner_ll;

    private LinearLayout mLibMemberBtn;//成员按钮

    private LinearLayout mLibSpaceBtn;//库空间按钮

    /**
     * Stays empty until initData runs. onActivityResult bounds-checks the index returned by
     * LibIconActivity against logoUrls for that reason.
     */
    private ArrayList<String> logoUrls;

    private ArrayList<String> logoValues;


    /**
     * mMountId comes from the intent, defaulting to 0. mOrgId comes from the mount and is used for
     * deleteMountDataByOrgId and is passed to the logo and name editors.
     */
    private int mMountId;
    private int mOrgId;
    private boolean isOwner;//标识自己是否是库的拥有者--创建者

    /**
     * True when the mount is pinned as a shortcut. It picks pin or unpin in onClick and decides
     * whether a successful quit also removes the shortcut.
     */
    private boolean isTop;
    /**
     * Enables the logo and name rows and shows their arrows.
     */
    private boolean isEntOrg;
    private int mType;

    /**
     * Handles of running requests, kept only so onDestroy can cancel them.
     */
    private AsyncTask mQuitTask;
    private AsyncTask mAddShortTask;
    private AsyncTask mDelShortTask;
    private AsyncTask mLibInfoTask;
    private AsyncTask mRoleDataTask;

    /**
     * Row arrows. Each is hidden when its row is not editable, or for the owner row when the
     * current member is the owner.
     */
    private ImageView libIconArrow;
    private ImageView libNameArrow;
    private ImageView libSpaceArrow;
    private ImageView libOwnerArrow;

    /**用于刷新库列表*/
    private boolean needRefresh = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        // Progress must be enabled before super.onCreate so setProgressVisible can be used later
        // by getLibInfo and the role task.
        enableProgress();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_detail_layout);
        initView();
        // initData is posted to run after onCreate returns. Every click listener is attached
        // inside it, so no click can reach the handlers before the mount data is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initData();
            }
        }, 50);
        // Paired with unregisterScreenReceiver in onDestroy.
        registerScreenReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        libAvatar = (ImageView) findViewById(R.id.iv_lib_setting_pic);
        libName = (TextView) findViewById(R.id.tv_lib_setting_name);
        usageDescription = (TextView) findViewById(R.id.tv_lib_setting_space);
        mLibIconBtn = (LinearLayout) findViewById(R.id.ll_lib_setting_pic);
        mLibNameBtn = (LinearLayout) findViewById(R.id.ll_lib_setting_name);
        quitBtn = (RelativeLayout) findViewById(R.id.rl_lib_setting_exit);
        mLibTopBtn = (RelativeLayout) findViewById(R.id.rl_lib_setting_top);
        mTopBtnName = (TextView) findViewById(R.id.tv_lib_setting_top);
        mLibRoleBtn = (LinearLayout) findViewById(R.id.lib_setting_role_ll);
        mLibRole = (TextView) findViewById(R.id.tv_lib_setting_role);
        mLibMemberBtn = (LinearLayout) findViewById(R.id.ll_lib_setting_member);
        mLibSpaceBtn = (LinearLayout) findViewById(R.id.ll_lib_setting_space);
        mTv_MemberAndGroup = (TextView) findViewById(R.id.tv_lib_setting_member);
        mTv_Owner = (TextView) findViewById(R.id.tv_lib_setting_owner);
        mLibRole_ll = (LinearLayout) findViewById(R.id.ll_lib_setting_role);
        mLibOwner_ll = (LinearLayout) findViewById(R.id.ll_lib_setting_owner);
        mTv_Exit = (TextView) findViewById(R.id.tv_lib_setting_exit);
        libIconArrow = (ImageView) findViewById(R.id.iv_lib_setting_pic_arrow);
        libNameArrow = (ImageView) findViewById(R.id.iv_lib_setting_name_arrow);
        libSpaceArrow = (ImageView) findViewById(R.id.iv_lib_setting_space_arrow);
        libOwnerArrow = (ImageView) findViewById(R.id.iv_lib_setting_owner_arrow);
        // The role row and the quit row start hidden. initCreator shows the quit row once
        // ownership or permissions are known.
        mLibRole_ll.setVisibility(View.GONE);
        quitBtn.setVisibility(View.GONE);
    }

    private void initData() {
        // A missing extra yields mount id 0, and every lookup below then uses 0.
        mMountId = getIntent().getIntExtra("mount_id", 0);
        isTop = MountDataBaseManager.getInstance().isTopMount(mMountId);
        compareMount = new CompareMount();
        // getMount fills the CompareMount passed in rather than returning one, so the fields below
        // are read from that object.
        MountDataBaseManager.getInstance().getMount(mMountId, compareMount);
        mOrgId = compareMount.getOrgId();
        mType = compareMount.getType();
        mLibPermission = compareMount.getPropertyData();
        mCloudName = compareMount.getOrgName();
        // Without permission data, isEntOrg keeps its default of false.
        if (mLibPermission != null) {
            isEntOrg = mLibPermission.isEntOrg();
        }

        logoUrls = new ArrayList<>();
        logoValues = new ArrayList<>();
        LibLogoListData libLogoListData = YKUtilOffline.getCacheLibLogo();
        if (libLogoListData!=null && !libLogoListData.getList().isEmpty()){
            ArrayList<LibLogoData> list = libLogoListData.getList();
            // logoUrls and logoValues are parallel: index i in both comes from the same
            // LibLogoData. LibIconActivity returns an index into them. An empty cache loads the
            // list from the server and fills them when it arrives.
            for (LibLogoData libLogoData : list) {
                logoUrls.add(libLogoData.getUrl());
                logoValues.add(libLogoData.getValue());
            }
        }else {
            // When the cache is empty, the logo list is fetched in the background. A GKException
            // is only printed. onPostExecute reads the cache again and gives up if it is still
            // missing, so LibIconActivity may then receive empty lists.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        YKHttpEngine.getInstance().initLibLogList();
                    } catch (GKException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    LibLogoListData cachedLogos = YKUtilOffline.getCacheLibLogo();
                    if (cachedLogos == null || cachedLogos.getList() == null) {
                        return;
                    }
                    for (LibLogoData libLogoData : cachedLogos.getList()) {
                        logoUrls.add(libLogoData.getUrl());
                        logoValues.add(libLogoData.getValue());
                    }
                }
            }.execute();
        }

        // The label shows the action a tap performs: unpin when pinned, pin otherwise.
        if (isTop) {
            mTopBtnName.setText(R.string.lib_setting_to_top_cancel);
        } else {
            mTopBtnName.setText(R.string.lib_setting_to_top);
        }

        mCloudLogoUrl = compareMount.getOrgLogUrl();
        (ImageLoader.getInstance()).loadImageWithUrl(this, ImageLoadAble.ImageType.LIBRARY, mCloudLogoUrl, libAvatar);

        // First draw from the cached mount. A server reload started at the end of this method
        // redraws through refreshView.
        initName();
        initUsage();
        initMemberGroupCount();
        initRole();

        mLibIconBtn.setEnabled(isEntOrg);
        mLibNameBtn.setEnabled(isEntOrg);
        libIconArrow.setVisibility(isEntOrg ? View.VISIBLE : View.GONE);
        libNameArrow.setVisibility(isEntOrg ? View.VISIBLE : View.GONE);

        // The space row is always disabled and has no arrow, though it still gets this activity as
        // its click listener.
        mLibSpaceBtn.setEnabled(false);
        libSpaceArrow.setVisibility(View.GONE);

        mLibIconBtn.setOnClickListener(this);
        mLibNameBtn.setOnClickListener(this);
        mLibTopBtn.setOnClickListener(this);
        mLibRoleBtn.setOnClickListener(this);
        mLibMemberBtn.setOnClickListener(this);
        mLibSpaceBtn.setOnClickListener(this);

        // Decides the exit label, isOwner and whether the quit row is visible. It has to run after
        // compareMount is loaded above.
        initCreator();

        // A mount with enterprise id 0 and no cached role list needs both lib info and the role
        // list, so a combined task runs. In every other case only getLibInfo is called.
        if (compareMount.getEntId() == 0) {
            EntRoleListData entRoleListData = YKUtilOffline.getCacheEntRoleDataList();
            if (entRoleListData == null) {
                setProgressVisible(true);
                mRoleDataTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        // A successful lib info reply is written to the database because
                        // refreshView rereads the mount from there. A failed lib info reply is
                        // ignored, and only the role list result decides which toast appears.
                        CompareMount compareMount = YKHttpEngine.getInstance().getLibInfo(mMountId, 0);
                        if (compareMount != null && compareMount.getCode() == 200) {
                            MountDataBaseManager.getInstance().addMountData(compareMount);
                            LibSettingActivity.this.compareMount = compareMount;
                        }
                        // Role list for id 0. Its result goes to onPostExecute, where a null
                        // result means the server could not be reached.
                        return YKHttpEngine.getInstance().getRolesData(0);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        super.onPostExecute(result);
                        setProgressVisible(false);
                        if (result != null) {
                            EntRoleListData entRoleListData = (EntRoleListData) result;
                            if (entRoleListData.getCode() == 200) {
                                refreshView();
                                // initCreator is run again because on the first pass the role list
                                // cache was null, so it set nothing for this kind of mount.
                                initCreator();
                                needRefresh = true;
                            } else {
                                UtilDialog.showNormalToast(entRoleListData.getErrorMsg());
                            }
                        } else {
                            UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                        }
                    }
                }.execute();
            } else {
                getLibInfo();
            }
        } else {
            getLibInfo();
        }
    }

    private void initName() {
        setTitle(mCloudName);
        libName.setText(mCloudName);
    }

    /**
     * Mounts with an enterprise id show org use and total, and the others show their own use and
     * total. A total of -1 shows the no_limited text; any other total fills format_org_usage with
     * both sizes formatted by Util.formatFileSize.
     */
    private void initUsage() {
        if (compareMount.getEntId() > 0) {
            if (compareMount.getOrgTotal() == -1) {
                usageDescription.setText(getString(R.string.no_limited));
            } else {
                usageDescription.setText(String.format(getString(R.string.format_org_usage), Util.formatFileSize(this,
                        compareMount.getOrgUse()), Util.formatFileSize(this, compareMount.getOrgTotal())));
            }
        } else {
            if (compareMount.getTotal() == -1) {
                usageDescription.setText(getString(R.string.no_limited));
            } else {
                usageDescription.setText(String.format(getString(R.string.format_org_usage), Util.formatFileSize(this,
                        compareMount.getUse()), Util.formatFileSize(this, compareMount.getTotal())));
            }
        }
    }

    private void initCreator() {
        // The mount's type is looked up in the cached role map. An org delete permission sets the
        // delete label and isOwner, and an org quit permission then overrides both, so a role
        // holding both shows quit. If the cache or the role entry is missing, the label, isOwner
        // and the row keep their previous state.
        if (compareMount.getEntId() == 0) {
            EntRoleListData entRoleListData = YKUtilOffline.getCacheEntRoleDataList();
            if (entRoleListData != null && entRoleListData.getList() != null) {
                EntRoleData entRoleData = (EntRoleData) entRoleListData.generateRoleMap().get(compareMount.getType());
                if (entRoleData != null) {
                    if (entRoleData.getPropertyData().isOrgDelete()) {
                        mTv_Exit.setText(R.string.delete_lib);
                        isOwner = true;
                    }
                    if (entRoleData.getPropertyData().isOrgQuit()) {
                        mTv_Exit.setText(R.string.quit_lib);
                        isOwner = false;
                    }
                    if (entRoleData.getPropertyData().isOrgQuit() || entRoleData.getPropertyData().isOrgDelete()) {
                        quitBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // For enterprise mounts, the owner row stays visible only when the owner id equals the
            // current member id. The name written is the current member's, which matches the owner
            // whenever the row is visible. An owner id of 0 or less hides the row.
            int ownerId = compareMount.getOwnerMemerId();
            if (ownerId > 0) {
                mLibOwner_ll.setVisibility(View.VISIBLE);
                if (ownerId == YKHttpEngine.getInstance().getMemberId()) {
                    isOwner = true;
                    mLibOwner_ll.setVisibility(View.VISIBLE);
                    libOwnerArrow.setVisibility(View.GONE);
                } else {
                    isOwner = false;
                    mLibOwner_ll.setVisibility(View.GONE);
                }
                String ownerName = YKHttpEngine.getInstance().getMemberName();
                mTv_Owner.setText(ownerName);
            } else {
                mLibOwner_ll.setVisibility(View.GONE);
                isOwner = false;
            }

            if (isOwner) {
                mTv_Exit.setText(R.string.delete_lib);
            } else {
                mTv_Exit.setText(R.string.quit_lib);
            }
            // Outside the owner case the row is hidden, so the quit label set just above is not
            // seen.
            quitBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        }
        // Runs on every call. Setting the listener again just replaces it with the same one.
        quitBtn.setOnClickListener(this);
    }

    /**
     * Async lib info request with its own listener, so its reply does not reach onReceivedData. On
     * code 200 the mount is stored and refreshView rereads it, which replaces the compareMount
     * just assigned with the database copy. Ownership is not recomputed here.
     */
    private void getLibInfo() {
        setProgressVisible(true);
        mLibInfoTask = YKHttpEngine.getInstance().getLibInfo(mMountId, 0, new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object data, int errorStated) {
                setProgressVisible(false);
                // ERROR_NETWORK_UNAVAILABLE shows the no-network toast and skips the data. Only
                // API_ID_LIB_INFO is handled here.
                if (errorStated == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                    UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                } else {
                    if (apiId == YKHttpEngine.API_ID_LIB_INFO) {
                        if (data != null) {
                            CompareMount compareMount = (CompareMount) data;
                            if (compareMount.getCode() == 200) {
                                MountDataBaseManager.getInstance().addMountData(compareMount);
                                LibSettingActivity.this.compareMount = compareMount;
                                refreshView();
                                needRefresh = true;
                            } else {
                                UtilDialog.showNormalToast(compareMount.getErrorMsg());
                            }
                        } else {
                            UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                        }
                    }
                }
            }
        });
    }

    private void initMemberGroupCount() {
        int count = compareMount.getMemberCount();
        // The member count is inserted into the library_child_member_count format string.
        mTv_MemberAndGroup.setText(String.format(getResources().getString(R.string.library_child_member_count), count));
    }

    @Override
    public void finish() {
        super.finish();
        // needRefresh starts true and is never set to false, so every finish notifies
        // LibraryFragment.
        if(needRefresh){
            LibraryFragment.notifyLibraryFragment(this, true);
        }
    }

    /**
     * 企业库的角色名字从数据库ent表中获取，取第一个非0的角色id对应的名字
     */
    private void initRole() {
        // For mounts with no enterprise id, the name comes from the cached role map keyed by mount
        // type. Without the cache, mRoleName keeps its previous value, which is null on the first
        // call.
        if (compareMount.getEntId() == 0) {
            int type = compareMount.getType();
            EntRoleListData entRoleListData = YKUtilOffline.getCacheEntRoleDataList();
            if (entRoleListData != null && entRoleListData.getList() != null) {
                mRoleName = (String) entRoleListData.generateRoleMapName().get(type);
            }
        } else {
            int entId = compareMount.getEntId();
            SparseArray<String> roleNamesFromEnt = MountDataBaseManager.getInstance()
                    .getRoleNamesFromEnt(entId, this);
            ArrayList<Integer> roles = compareMount.getRoleArr();
            // Example: roles [0, 5, 7] skips 0 and takes the name for 5. If 5 is absent from the
            // SparseArray, get returns null and the role text is cleared.
            if (roles.size() > 0) {
                Iterator<Integer> iterator = roles.iterator();
                while (iterator.hasNext()) {
                    int roleId = iterator.next();
                    if (roleId == 0) {
                        continue;
                    }
                    mRoleName = roleNamesFromEnt.get(roleId);
                    break;
                }
            }
        }
        mLibRole.setText(mRoleName);
    }

    /**
     * Rereads the mount from the database and redraws the name, usage, member count and role. The
     * logo, isTop, isEntOrg and owner state are not touched.
     */
    private void refreshView() {
        compareMount = new CompareMount();
        MountDataBaseManager.getInstance().getMount(mMountId, compareMount);
        mOrgId = compareMount.getOrgId();
        mCloudName = compareMount.getOrgName();
        initName();
        initUsage();
        initMemberGroupCount();
        initRole();
    }


    @Override
    public void onReceivedData(int apiId, Object data, int errorStated) {
        UtilDialog.dismissLoadingDialog(this);
        // The network toast does not stop the switch below, which still handles whatever data
        // arrived.
        if (errorStated == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        }
        switch (apiId) {
            case YKHttpEngine.API_ID_DELETE_LIB:
            case YKHttpEngine.API_ID_QUIT_LIB: {
                UtilDialog.dismissLoadingDialog(LibSettingActivity.this);
                if (data != null) {
                    QuitLibData quitLibData = (QuitLibData) data;
                    if (quitLibData.getCode() == 200) {
                        // A pinned mount also has its shortcut removed. The mount is found through
                        // the org id in the reply, and its mount id becomes the shortcut value.
                        if (isTop) {
                            ShortCutsData shortCutsData = new ShortCutsData();
                            CompareMount compareMount = MountDataBaseManager.getInstance()
                                    .getMountByOrgId(quitLibData.getOrgId());
                            shortCutsData.setValue(compareMount.getMountId());

                            MountDataBaseManager.getInstance().deleteShortCuts(shortCutsData);
                        }

                        // Local rows are deleted by this activity's mOrgId. Then the library list
                        // is notified, any open file list for this mount is closed, and {"act":1}
                        // is sent as JSON through IMethodManager. finish notifies LibraryFragment
                        // once more because needRefresh is true.
                        MountDataBaseManager.getInstance().deleteMountDataByOrgId(mOrgId);
                        LibraryFragment.notifyLibraryFragment(this, true);

                        FileListActivity.notifyLibraryFileListFinish(LibSettingActivity.this,mMountId);
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("act",1);
                        Gson gson = new Gson();
                        IMethodManager.getInstance().notify(NBSGsonInstrumentation.toJson(gson, map), this);
                        finish();
                    } else {
                        UtilDialog.showNormalToast(quitLibData.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
            break;
            case YKHttpEngine.API_ID_ADD_SHORTCUTS: {
                if (data != null) {
                    ShortCutsData shortCutsData = (ShortCutsData) data;
                    if (shortCutsData.getCode() == 200) {
                        // The pin is only recorded locally after code 200. The activity then
                        // closes, so isTop and the label are not updated in place.
                        MountDataBaseManager.getInstance().addShortCuts(shortCutsData);
                        LibraryFragment.notifyLibraryFragment(this, true);

                        UtilDialog.showNormalToast(R.string.lib_setting_to_top_toast);
                        finish();
                    } else {
                        UtilDialog.showNormalToast(shortCutsData.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
            break;
            case YKHttpEngine.API_ID_DEL_SHORTCUTS: {
                if (data != null) {
                    ShortCutsData shortCutsData = (ShortCutsData) data;
                    if (shortCutsData.getCode() == 200) {
                        MountDataBaseManager.getInstance().deleteShortCuts(shortCutsData);
                        LibraryFragment.notifyLibraryFragment(this, true);
                        UtilDialog.showNormalToast(R.string.lib_setting_to_top_cancel_toast);
                        finish();
                    } else {
                        UtilDialog.showNormalToast(shortCutsData.getErrorMsg());
                    }
                } else {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each request handle is cancelled with interruption so no reply touches this activity
        // after it is destroyed.
        if (mQuitTask != null) {
            mQuitTask.cancel(true);
        }
        if (mAddShortTask != null) {
            mAddShortTask.cancel(true);
        }
        if (mDelShortTask != null) {
            mDelShortTask.cancel(true);
        }
        if (mLibInfoTask != null) {
            mLibInfoTask.cancel(true);
        }
        if (mRoleDataTask != null) {
            mRoleDataTask.cancel(true);
        }
        unregisterScreenReceiver();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.rl_lib_setting_exit) {
            // The confirmation text follows isOwner. The positive button sends a delete for owners
            // and a quit for everyone else, both for the current mount's org id. The reply arrives
            // in onReceivedData under API_ID_DELETE_LIB or API_ID_QUIT_LIB.
            String message = isOwner ? getString(R.string.tip_sure_to_delete_cloud_lib) : getString(R.string
                    .tip_sure_to_quit_cloud_lib);
            DialogHelper.build(LibSettingActivity.this)
                    .setTitle(getString(R.string.tip))
                    .setMessage(message)
                    .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            if (isOwner) {
                                mQuitTask = YKHttpEngine.getInstance().deleteLib(LibSettingActivity.this, compareMount.getOrgId());
                            } else {
                                mQuitTask = YKHttpEngine.getInstance().quitLib(LibSettingActivity.this, compareMount.getOrgId());
                            }
                            // The loading dialog is tied to the request task. onReceivedData
                            // dismisses it.
                            UtilDialog.showDialogLoading(
                                    LibSettingActivity.this,
                                    getString(R.string.dialog_loading),
                                    mQuitTask);
                        }
                    }).setOnNegativeListener(null).create().show();
        } else if (viewId == R.id.ll_lib_setting_pic) {
            Intent intent = new Intent(this, LibIconActivity.class);
            // Passes the parallel URL and value lists. The editor answers with an index into them
            // under "lib_logo_URL".
            intent.putExtra("lib_logos", logoUrls);
            intent.putExtra("lib_logo_values", logoValues);
            intent.putExtra("org_id", mOrgId);
            startActivityForResult(intent, REQEUSTCODE_LIB_CHANGE_CLOUD_LOGO);
        } else if (viewId == R.id.ll_lib_setting_name) {
            Intent intent = new Intent(this, LibNameModifyActivity.class);
            intent.putExtra("name", mCloudName);
            intent.putExtra("org_id", mOrgId);
            startActivityForResult(intent, REQEUSTCODE_LIB_CHANGE_ORG_NAME);
        } else if (viewId == R.id.rl_lib_setting_top) {
            if (isTop) {
                // isTop picks the direction. The add and delete replies are handled in
                // onReceivedData under API_ID_ADD_SHORTCUTS and API_ID_DEL_SHORTCUTS.
                mDelShortTask = YKHttpEngine.getInstance().delShortCuts(this, mMountId, 2);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mDelShortTask);
            } else {
                mAddShortTask = YKHttpEngine.getInstance().addShortCuts(this, mMountId, 2);
                UtilDialog.showDialogLoading(this, getString(R.string.lib_setting_dialog_loading), mAddShortTask);
            }
        } else if (viewId == R.id.lib_setting_role_ll) {
            // Opened without a result. It receives the role name and permission data built in
            // initRole and initData.
            Intent intent = new Intent(LibSettingActivity.this, LibPermissionActivity.class);
            intent.putExtra("mount_id", mMountId);
            intent.putExtra("role", mRoleName);
            intent.putExtra("role_permission", mLibPermission);
            startActivity(intent);
        } else if (viewId == R.id.ll_lib_setting_member) {
            Intent intent = new Intent(LibSettingActivity.this, LibMemberActivity.class);
            intent.putExtra("mount_id", mMountId);
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for this activity's caller is built. It is set only when a child returns
        // RESULT_OK, and only the name case carries an extra.
        Intent intent = new Intent();
        switch (requestCode) {
            case REQEUSTCODE_LIB_CHANGE_ORG_NAME: {
                if (resultCode == RESULT_OK) {
                    mCloudName = data.getStringExtra("name");
                    libName.setText(mCloudName);
                    setTitle(mCloudName);
                    intent.putExtra("name", mCloudName);
                    setResult(RESULT_OK, intent);
                }
            }
            break;
            case REQEUSTCODE_LIB_CHANGE_CLOUD_LOGO: {
                if (resultCode == RESULT_OK) {
                    // The default of -1 and the bounds check skip missing or stale indexes. For
                    // example, index 3 with two loaded logos changes nothing.
                    int position = data.getIntExtra("lib_logo_URL", -1);
                    if (position >= 0 && position < logoUrls.size()) {
                        mCloudLogoUrl = logoUrls.get(position);
                        (ImageLoader.getInstance()).loadImageWithUrl(this, ImageLoadAble.ImageType.LIBRARY, mCloudLogoUrl, libAvatar);
                        setResult(RESULT_OK, intent);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Member counts are refreshed by reloading all lib info, which goes through getLibInfo's
     * listener and refreshView.
     */
    private void refreshMemberGroupCount() {
        getLibInfo();
    }

    private BroadcastReceiver mNetReceiver;

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY_SETTING);
        mNetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter holds only this action. The check still guards against any other
                // action that reaches the receiver.
                if (action.equals(UIConstant.ACTION_REFRESH_LIBRARY_SETTING)) {
                    refreshMemberGroupCount();
                }
            }
        };
        registerReceiver(mNetReceiver, intentFilter);
    }

    private void unregisterScreenReceiver() {
        // Setting the field to null makes a second call a no-op, since unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        if (mNetReceiver != null) {
            unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }


    /**
     * This and the lifecycle overrides that follow only add tracing calls around the super call.
     * Their behaviour is otherwise the base class's.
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
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());//监听唤醒与休眠
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());//监听唤醒与休眠
        super.onStop();
    }


}
