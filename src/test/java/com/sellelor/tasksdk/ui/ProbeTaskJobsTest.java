package com.sellelor.tasksdk.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.*;
import com.sellelor.tasksdk.core.entity.internal.*;
import com.sellelor.tasksdk.util.DBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class ProbeTaskJobsTest {
    void idle(int n) throws Exception {
        for (int i = 0; i < n; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }

    void probe(String name, Class<? extends Activity> cls, Intent in) {
        try {
            in.setClass(RuntimeEnvironment.getApplication(), cls);
            Activity a = Robolectric.buildActivity(cls, in).setup().get();
            idle(20);
            System.out.println("PROBE OK " + name + " finishing=" + a.isFinishing());
        } catch (Throwable t) {
            Throwable r = t; while (r.getCause() != null) r = r.getCause();
            StringBuilder sb = new StringBuilder("PROBE FAIL " + name + " " + r);
            int k = 0; for (StackTraceElement e : r.getStackTrace()) if (k++ < 14) { sb.append("\n   at ").append(e); }
            System.out.println(sb);
        }
    }

    @Test
    public void probeAll() throws Exception {
        TaskServer server = new TaskServer(); server.start(0);
        server.getStore().addUser(11, "alice", "Alice"); server.getStore().addUser(22, "bob", "Bob");
        com.sellelor.tasksdk.api.TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(11), 1, 1, new java.util.HashMap<String, String>());
        for (int i = 0; i < 200 && !ServiceFactory.instance().getUserService().isLogined(); i++) idle(1);
        System.out.println("PROBE logined " + ServiceFactory.instance().getUserService().isLogined());
        idle(300);
        System.out.println("PROBE members " + DBManager.instance().getUserDAO().queryAllMemberList().getData());
        ManifestInternal mf = new ManifestInternal();
        mf.mfName = "项目A"; mf.internalId = DBUtil.genLocalInternalId(); mf.creatorId = 11; mf.managerId = 11; mf.mfType = 1;
        mf.action = 1; mf.syncState = 1; mf.createTime = System.currentTimeMillis(); mf.updateTime = mf.createTime; mf.isShared = true;
        DBManager.instance().getMfDAO().save(mf);
        DBManager.instance().getMfMemDAO().addMember(mf.internalId, new long[]{11, 22});
        TaskInternal t = new TaskInternal(); t.taskName = "写周报"; t.internalId = DBUtil.genLocalInternalId(); t.internalMfId = mf.internalId;
        t.creatorId = 11; t.executorId = 22; t.action = 1; t.syncState = 1; t.createTime = System.currentTimeMillis(); t.updateTime = t.createTime;
        t.uid = DBUtil.genLocalUID();
        DBManager.instance().getTaskDAO().save(t);
        List<Manifest> mfs = DBManager.instance().getMfDAO().getManifestList(11, false).getData();
        System.out.println("PROBE mfs " + mfs);
        Manifest m = null; for (Manifest x : mfs) if ("项目A".equals(x.mfName)) m = x;
        List<Folder> folders = DBManager.instance().getFolderDAO().getFolderList().getData();
        System.out.println("PROBE folders " + folders);
        List<SmartManifest> smf = DBManager.instance().getSmartMfDAO().getSmartManifestList().getData();
        System.out.println("PROBE smart " + smf);
        Task task = DBManager.instance().getTaskDAO().queryTaskList(mf.internalId).getData().get(0);
        Member bob = DBManager.instance().getUserDAO().queryMember(22).getData();

        probe("Main", com.sellelor.tasksdk.ui.base.MainActivity.class, new Intent());
        probe("Loading", com.sellelor.tasksdk.ui.base.LoadingActivity.class, new Intent().putExtra("extra_intent", new Intent(RuntimeEnvironment.getApplication(), com.sellelor.tasksdk.ui.user.SettingActivity.class)));
        probe("FirstUse", com.sellelor.tasksdk.ui.mf.MfFirstUseGuideActivity.class, new Intent());
        probe("GlobalSearch", com.sellelor.tasksdk.ui.search.GlobalSearchActivity.class, new Intent());
        probe("MFCreate", com.sellelor.tasksdk.ui.mf.MFCreateActivity.class, new Intent());
        probe("FolderSelect", com.sellelor.tasksdk.ui.mf.FolderSelectActivity.class, new Intent());
        probe("TaskList", com.sellelor.tasksdk.ui.tasklist.TaskListActivity.class, new Intent().putExtra("extra_manifest", m));
        if (smf != null && !smf.isEmpty()) probe("SmartList", com.sellelor.tasksdk.ui.tasklist.TaskSmartListActivity.class, new Intent().putExtra("extra_smart_manifest", smf.get(0)));
        probe("TaskCreate", com.sellelor.tasksdk.ui.task.TaskCreateActivity.class, new Intent().putExtra("extra_manifest", m));
        probe("TaskEntry", com.sellelor.tasksdk.ui.base.TaskEntryActivity.class, new Intent().putExtra("extra_task_source_id", 5L).putExtra("extra_task_source_type", 1L).putExtra("extra_task_name", "讨论组"));
        probe("TaskContent", com.sellelor.tasksdk.ui.task.TaskContentActivity.class, new Intent().putExtra("extra_task_uid", task.uid));
        probe("TaskFileList", com.sellelor.tasksdk.ui.task.TaskFileListActivity.class, new Intent().putExtra("extra_task_uid", task.uid));
        probe("TaskCalendar", com.sellelor.tasksdk.ui.task.TaskCalendarListActivity.class, new Intent().putExtra("extra_task", task));
        probe("MemberSelect", com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity.class, new Intent().putExtra("extra_mf_id", m.uid));
        probe("MFSelect", com.sellelor.tasksdk.ui.mf.MFSelectActivity.class, new Intent().putExtra("extra_task_id_array", new String[]{task.uid}).putExtra("extra_manifest", m));
        probe("MFSetting", com.sellelor.tasksdk.ui.tasklist.MFSettingActivity.class, new Intent().putExtra("extra_manifest", m));
        probe("MFMemberList", com.sellelor.tasksdk.ui.tasklist.MFMemberListActivity.class, new Intent().putExtra("extra_manifest", m));
        probe("MFTransfer", com.sellelor.tasksdk.ui.mf.MFTransferManagerActivity.class, new Intent().putExtra("extra_manifest", m));
        probe("Archive", com.sellelor.tasksdk.ui.tasklist.TaskArchiveListActivity.class, new Intent().putExtra("extra_manifest", m));
        probe("Notify", com.sellelor.tasksdk.ui.notify.TaskNotifyActivity.class, new Intent().putExtra("extra_mf_id", 1L).putExtra("extra_mf_name", "项目A"));
        probe("MemList", com.sellelor.tasksdk.ui.contact.TaskMemListActivity.class, new Intent().putExtra("extra_member", bob));
        probe("TimeList", com.sellelor.tasksdk.ui.time.TaskTimeListActivity.class, new Intent().putExtra("extra_start_time", 0L).putExtra("extra_end_time", System.currentTimeMillis() + 86400000L));
        probe("TagList", com.sellelor.tasksdk.ui.tasklist.TaskTagListActivity.class, new Intent().putExtra("extra_manifest", m).putExtra("tag", "重要"));
        probe("Setting", com.sellelor.tasksdk.ui.user.SettingActivity.class, new Intent());
        probe("InboxRule", com.sellelor.tasksdk.ui.user.InboxRuleSettingActivity.class, new Intent());
        probe("SmartMFSetting", com.sellelor.tasksdk.ui.user.SmartMFSettingActivity.class, new Intent().putExtra("extra_mf_type", 2).putExtra("extra_mf_visible_value", 1));
        probe("Achieve", com.sellelor.tasksdk.ui.user.AchieveActivity.class, new Intent().putExtra("extra_member_id", 11L));
        probe("MfEntry", com.sellelor.tasksdk.ui.base.MfEntryActivity.class, new Intent().putExtra("extra_mf_third_third_id", 1001L).putExtra("extra_mf_third_third_type", Long.valueOf(1L)).putExtra("extra_mf_third_third_name", "周会").putExtra("extra_mf_creator_id", 11L).putExtra("extra_member_ids", new long[]{11, 22}));
        probe("ChatAt", com.sellelor.tasksdk.ui.chat.ChatAtMsgActivity.class, new Intent().putExtra("extra_task_uid", task.uid));
        server.stop();
    }
}
