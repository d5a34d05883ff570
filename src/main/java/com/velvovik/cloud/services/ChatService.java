/*
 * Runs as a sticky, and from API 26 foreground, service that loads contact data in a background
 * thread whenever started with a bound account. The worker fetches frequent contacts, saves them,
 * then connects the socket manager. Without a network or on a GKException it posts a delayed retry
 * to a main-looper handler, which restarts the service with a check_for_complete extra; that extra
 * lets onStartCommand discard a worker no longer running so a new one starts. The worker field and
 * the isRunning flag are shared between the worker thread and the main thread. The other private
 * loaders page enterprise groups and members in blocks of 500 and load per-library members and
 * groups, each guarded by an init flag.
 */
package com.velvovik.cloud.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.RelativeGroupListData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.websocket.YKSocketIOManager;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChatService extends Service {
    private static final String LOG_TAG = "ChatService";
    /**
     * Retry delay in milliseconds, so forty seconds.
     */
    private static final int PERIOD_TIME = 40000;

    /**
     * Worker thread; its reference is kept after it finishes, which blocks a new worker until a
     * check_for_complete start clears it.
     */
    private Thread mGetOrgMember;
    private static final int MSG_RETRY = 1;
    private MyHandler mHandler;
    /**
     * Set by the worker while it fetches and read on the main thread to decide whether the held
     * worker may be discarded.
     */
    private boolean isRunning;

    public ChatService() {
        // Made in the constructor so the retry handler exists before any start command is handled.
        mHandler = new MyHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Nothing starts unless an account is bound; START_STICKY is still returned.
        if (YKConfig.isAccountBind(this)) {
            // A sticky restart by the system delivers a null intent, so the extra is read only
            // when an intent is present.
            if (intent != null) {
                if (intent.getBooleanExtra("check_for_complete", false)) {
                    DebugFlag.logInfo(LOG_TAG, "check complete");
                    // Retry path: a worker that finished leaves isRunning false, so it is
                    // interrupted and cleared here, letting the check below create a new one.
                    if (!isRunning) {
                        DebugFlag.logInfo(LOG_TAG, " is not running in thread");
                        if (mGetOrgMember != null) {
                            mGetOrgMember.interrupt();
                            mGetOrgMember = null;
                        }
                    }
                }
            }

            // A new worker is made only when none is held, so repeated plain starts do not run
            // fetches in parallel.
            if (mGetOrgMember == null) {
                mGetOrgMember = new Thread() {
                    @Override
                    public void run() {
                        if (Util.isNetworkAvailableEx()) {
                            isRunning = true;
                            try {
                                getCommonMembers();
                                // The socket connects only after contacts are saved; a GKException
                                // from the fetch skips it.
                                YKSocketIOManager.getInstance().connect();
                            } catch (GKException e) {
                                mHandler.removeMessages(MSG_RETRY);
                                // Any pending retry is dropped first so at most one retry message
                                // waits at a time.
                                mHandler.sendEmptyMessageDelayed(MSG_RETRY, PERIOD_TIME);
                                DebugFlag.logException(LOG_TAG, e.getMessage());
                                isRunning = false;
                            }
                            isRunning = false;
                        } else {
                            mHandler.removeMessages(MSG_RETRY);
                            mHandler.sendEmptyMessageDelayed(MSG_RETRY, PERIOD_TIME);
                        }
                    }
                };
                mGetOrgMember.start();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Removing the app's task does not stop the service here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // do nothing
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 the service is started with startForegroundService and must call
        // startForeground soon after, so the channel and notification are set up here.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("com_sellelor_bee_channel_id", "com_sellelor_bee_channel_name", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            Notification chatNotify = new Notification.Builder(getApplicationContext(), "com_sellelor_bee_channel_id").build();
            // startForeground needs a non-zero id; the notification has no title or text set.
            startForeground(666, chatNotify);
        }
        DebugFlag.logInfo(LOG_TAG, "onCreate");
    }

    /**
     * A null response or a code other than 200 throws GKException, which the worker turns into a
     * delayed retry; only a successful list is saved.
     */
    private void getCommonMembers() throws GKException {
        //获取常用联系人数据
        MemberListData memberListData = YKHttpEngine.getInstance().getCommonMembersList(true);
        if (memberListData == null) {
            throw new GKException("getCommonMembers commonContact null");
        } else if (memberListData.getCode() != 200) {
            throw new GKException("getCommonMembers errorcode:" + memberListData.getErrorCode());
        }
        MemberDataManager.getInstance().saveCommonContact(memberListData.getList());
    }

    /**
     * For each enterprise not yet initialised, loads groups, enterprise members and root members
     * in that order and only then sets its init flag; an exception leaves that flag false and
     * stops the loop, so later enterprises wait for another run.
     */
    private void getEntMemberAndGroup(ArrayList<EntData> entList) throws GKException {
        for (EntData entData : entList) {
            int entId = entData.getEntId();
            if (!MountDataBaseManager.getInstance().getMemberInitStatusFromEnt(entId)) {
                getGroup(entData);
                getEntMembers(entData);
                getRootGroupMembers(entData);
                MountDataBaseManager.getInstance().updateEntMemberInitFlag(entId, true);
            }
        }
    }

    private void getGroup(EntData entData) throws GKException {
        //全部结构
        DebugFlag.logInfo(LOG_TAG, "getGroup:" + entData.getEntId());
        // Pages of up to 500 groups are requested by offset: 1200 groups take offsets 0, 500 and
        // 1000, and the 200-row third page ends the loop; an exact multiple such as 1000 costs one
        // more request whose short page ends it.
        ArrayList<GroupData> groupList = new ArrayList<GroupData>();
        int start = 0;
        while (true) {
            GroupListData groupListData = YKHttpEngine.getInstance().getGroupTable(entData.getEntId(), start);
            if (groupListData == null) {
                throw new GKException("getGroup GroupListData null");
            } else if (groupListData.getCode() != 200) {
                throw new GKException("getGroup errorcode" + groupListData.getCode());
            }
            ArrayList<GroupData> datas = groupListData.getList();
            groupList.addAll(datas);
            if (datas.size() < 500) {
                break;
            }
            start += 500;
            try {
                // A short pause between pages; an interrupt is only logged and the loop carries
                // on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Saved only after every page succeeded, so a failure on any page stores nothing for this
        // enterprise.
        MemberDataManager.getInstance().saveGroupTable(entData.getEntId(), groupList);
    }

    private void getRootGroupMembers(EntData entData) throws GKException {
        DebugFlag.logInfo(LOG_TAG, "getRootGroupMembers:" + entData.getEntId());
        int start = 0;
        ArrayList<MemberData> memberList = new ArrayList<MemberData>();
        while (true) {
            // Paging follows getGroup; the collected members are stored through saveMemberInGroup
            // with 0 as its last argument.
            MemberListData memberListData = YKHttpEngine.getInstance().getMemberFromGroup(entData.getEntId(), 0, start, 0, "", 0);
            if (memberListData == null) {
                throw new GKException("getRootGroupMembers MemberListData null");
            } else if (memberListData.getCode() != 200) {
                throw new GKException("getRootGroupMembers errorcode:" + memberListData.getErrorCode());
            }
            ArrayList<MemberData> datas = memberListData.getList();
            memberList.addAll(datas);
            if (datas.size() < 500) {
                break;
            }
            start += 500;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MemberDataManager.getInstance().saveMemberInGroup(entData.getEntId(), memberList, 0);
    }

    private void getEntMembers(EntData entData) throws GKException {
        DebugFlag.logInfo(LOG_TAG, "getEntMembers:" + entData.getEntId());
        int start = 0;
        ArrayList<MemberData> memberList = new ArrayList<MemberData>();
        while (true) {
            // Same 500-row paging as getGroup, with an empty string as the last request argument.
            MemberListData memberListData = YKHttpEngine.getInstance().getEntMembers(entData.getEntId(), start, "");
            if (memberListData == null) {
                throw new GKException("getEntMembers MemberListData null");
            } else if (memberListData.getCode() != 200) {
                throw new GKException("getEntMembers error code:" + memberListData.getErrorCode());
            }
            ArrayList<MemberData> datas = memberListData.getList();
            memberList.addAll(datas);
            if (datas.size() < 500) {
                break;
            }
            start += 500;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MemberDataManager.getInstance().saveMemberData(entData.getEntId(), memberList);
    }

    /**
     * Requests role data with 0 and discards whatever is returned.
     */
    private void getPersonalRoleData() {
        YKHttpEngine.getInstance().getRolesData(0);
    }

    private void getMembersInLibrary(CompareMount data) throws GKException {
        DebugFlag.logInfo(LOG_TAG, "getMembersInLibrary:" + data.getMountId());
        // Members are looked up by the library's org id but stored under its enterprise id.
        RelativeMemberListData memberListData = YKHttpEngine.getInstance().getMemberRelative(data.getOrgId(), false, false);
        if (memberListData == null) {
            throw new GKException("getMembersInLibrary memberListData null");
        } else if (memberListData.getCode() != 200) {
            throw new GKException("getMembersInLibrary errorcode:" + memberListData.getErrorCode());
        }
        MemberDataManager.getInstance().saveMemberInLibrary(data.getEntId(), memberListData.getList());
    }

    private void getGroupsInLibrary(CompareMount data) throws GKException {
        DebugFlag.logInfo(LOG_TAG, "getGroupsInLibrary:" + data.getMountId());
        // Groups are fetched only when the enterprise id is above 0; otherwise nothing is
        // requested or saved.
        if (data.getEntId() > 0) {
            RelativeGroupListData groupListData = YKHttpEngine.getInstance().getGroupRelative(data.getOrgId(), false);
            if (groupListData == null) {
                throw new GKException("getGroupsInLibrary RelativeGroupListData null");
            } else if (groupListData.getCode() != 200) {
                throw new GKException("getGroupsInLibrary errorcode:" + groupListData.getErrorCode());
            }
            MemberDataManager.getInstance().saveGroupInLibrary(data.getEntId(), groupListData.getList());
        }
    }

    /**
     * For each library not yet initialised, loads members then groups, pauses, marks it
     * initialised and asks the library member screen to refresh for that mount id; an exception
     * stops the loop before the flag is set.
     */
    private void getMemberAndGroupInLibrary(ArrayList<CompareMount> dataList) throws GKException {
        for (CompareMount data : dataList) {
            int mountId = data.getMountId();
            if (!MountDataBaseManager.getInstance().getMemberInitStatusFromMount(mountId)) {
                getMembersInLibrary(data);
                getGroupsInLibrary(data);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MountDataBaseManager.getInstance().updateMountMemberInitFlag(mountId, true);
                LibMemberActivity.notifyRefreshLibMemberOrGroup(mountId, this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugFlag.logInfo(LOG_TAG, "onDestroy");
        // Removing the pending retry keeps the handler from restarting the service after it is
        // destroyed.
        mHandler.removeMessages(MSG_RETRY);
        if (mGetOrgMember != null) {
            mGetOrgMember.interrupt();
            mGetOrgMember = null;
        }
    }

    /**
     * Holds the service only weakly, so a retry waiting forty seconds does not keep a destroyed
     * service reachable; a message arriving after collection is ignored.
     */
    @SuppressLint("HandlerLeak")
    private static class MyHandler extends Handler {
        private final WeakReference<ChatService> mService;

        public MyHandler(ChatService service) {
            // Bound to the main looper, so it can be built on any thread and its messages are
            // handled on the main thread.
            super(Looper.getMainLooper());
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatService activity = mService.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_RETRY:
                        DebugFlag.logInfo(LOG_TAG, "retry");
                        // The retry restarts the service with check_for_complete set, so
                        // onStartCommand can drop a finished worker and spawn a new one.
                        Intent retryIntent = new Intent(activity, ChatService.class);
                        retryIntent.putExtra("check_for_complete", true);
                        // From Android O the foreground start is used, matching the
                        // startForeground call made in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            activity.startForegroundService(retryIntent);
                        } else {
                            activity.startService(retryIntent);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
