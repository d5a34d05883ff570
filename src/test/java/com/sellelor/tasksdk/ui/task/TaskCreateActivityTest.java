/*
 * Checks task creation from a list against a stub server whose batch sync can refuse task uploads.
 * setUp wraps TaskStore so that, while refuseTasks is set, task jobs come back as failures and
 * other jobs go through. It then logs in and waits for the list to sync. The tests create tasks
 * through the create button and the keyboard's next action, and check server records. The last
 * test checks that refused tasks stay queued, that a sync down still runs meanwhile, and that the
 * tasks upload once refusals stop.
 */
package com.sellelor.tasksdk.ui.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.service.ISyncService;
import com.sellelor.tasksdk.testing.TaskSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class TaskCreateActivityTest {
    private static final long USER = 216;
    private TaskServer server;
    private long serverMfId;
    /** while set, the server refuses every task job (1020, which the client keeps for a later try) */
    private volatile boolean refuseTasks;
    /**
     * Data ids of refused task jobs. It is filled on server threads and read by the test thread,
     * hence the concurrent set; duplicates collapse, so its size counts distinct tasks.
     */
    private final Set<Long> refusedTaskIds = ConcurrentHashMap.newKeySet();

    private static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    @Before
    public void setUp() throws Exception {
        // The override is synchronized like the method it wraps, so refusals and normal handling
        // do not interleave for parallel requests.
        server = new TaskServer(new TaskStore() {
            @Override
            public synchronized Result batchSync(long userId, JsonNode req) {
                if (!refuseTasks) {
                    return super.batchSync(userId, req);
                }
                // The deep copy keeps the request's other fields, and putArray replaces its
                // data_list with an empty array to be refilled with the non-task jobs only.
                ObjectNode others = req.deepCopy();
                ArrayNode othersList = others.putArray("data_list");
                ArrayNode refused = others.arrayNode();
                for (JsonNode job : req.path("data_list")) {
                    if (job.path("data_type").asInt() != TaskStore.TASK) {
                        othersList.add(job);
                        continue;
                    }
                    // Each refusal echoes job_id, data_type, action and data_id from the job, sets
                    // old_data_id to the same data_id, and sets the no-permission code. For
                    // example, data_id 42 gives old_data_id 42.
                    ObjectNode resp = refused.addObject();
                    for (String key : new String[] {"job_id", "data_type", "action", "data_id"}) {
                        resp.set(key, job.path(key));
                    }
                    resp.put("old_data_id", job.path("data_id").asLong());
                    resp.put("code", TaskStore.CODE_NO_PERMISSION);
                    refusedTaskIds.add(job.path("data_id").asLong());
                }
                // The parent handles only the remaining jobs; with a request holding just task
                // jobs, it sees an empty data_list.
                Result result = super.batchSync(userId, others);
                ((ArrayNode) result.extra.get("failed_data")).addAll(refused);
                return result;
            }
        });
        server.start(0);
        server.getStore().addUser(USER, "create", "建任务");
        serverMfId = server.getStore().createManifest(USER, "迭代计划");
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(USER), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        // The intent needs the local Manifest object, so setup waits until the list exists in the
        // local database.
        assertTrue(loop(() -> localManifest("迭代计划") != null));
    }

    @After
    public void tearDown() throws Exception {
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TaskAPI.getInstance().logout();
        server.stop();
    }

    /**
     * Returns the first local list with this name, or null if none has synced yet.
     */
    private Manifest localManifest(String name) {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(USER, false).getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    /**
     * Matches both the task name and the server id of the list, so a same-named task in another
     * list does not count.
     */
    private boolean serverHasTask(String name) {
        for (ObjectNode task : server.getStore().getRecords(TaskStore.TASK, USER)) {
            if (name.equals(task.path("task_name").asText()) && task.path("mf_id").asLong() == serverMfId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void taskCreatedInAListReachesServer() throws Exception {
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 2)
                .putExtra("extra_manifest", localManifest("迭代计划"));
        TaskCreateActivity activity = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.ts_common_input_et)).setText("更新接口文档");
        // The create button must be enabled once a name is entered, before it is clicked.
        assertTrue(activity.findViewById(R.id.tv_create).isEnabled());
        activity.findViewById(R.id.tv_create).performClick();

        assertTrue(loop(() -> serverHasTask("更新接口文档")));
    }

    @Test
    public void createNextEmptiesTheNameField() throws Exception {
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 2)
                .putExtra("extra_manifest", localManifest("迭代计划"));
        TaskCreateActivity activity = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.ts_common_input_et);
        name.setText("整理需求");
        // The next action saves the task and readies the form for another one.
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);

        assertTrue(loop(() -> serverHasTask("整理需求")));
        // This is checked after the server has the task, by which time the field must have been
        // emptied for the next entry.
        assertEquals("", name.getText().toString());
    }

    @Test
    public void tasksTheServerRefusesStayForALaterSyncAndDoNotStopTheSync() throws Exception {
        // Set before any task is made, so every upload during the loop is refused.
        refuseTasks = true;
        Intent intent = new Intent()
                .putExtra("extra_task_create_type", 2)
                .putExtra("extra_manifest", localManifest("迭代计划"));
        TaskCreateActivity activity = Robolectric.buildActivity(TaskCreateActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.ts_common_input_et);
        ISyncService sync = ServiceFactory.instance().getSyncService();
        // each upload ends before the next task is made; the last one finds a full page of refused tasks
        for (int i = 1; i <= 20; i++) {
            name.setText("待办" + i);
            name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            // 本地保存偶尔失败（提示超时，名字留在框里），像用户一样再点一次
            assertTrue(loop(() -> {
                // A toast while text remains in the field means the local save failed. The toast
                // is cleared and next is pressed again, so the same name is retried instead of
                // being skipped.
                if (ShadowToast.getLatestToast() != null && name.getText().length() > 0) {
                    ShadowToast.reset();
                    name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
                }
                // A round is done only when the field is empty and the sync service's private
                // isSyncingUp field, read by reflection, is false. This keeps one upload from
                // overlapping the next task.
                return name.getText().length() == 0 && !(boolean) ReflectionHelpers.getField(sync, "isSyncingUp");
            }));
        }
        // All 20 tasks reached the server and were refused, each under its own data id.
        assertEquals(20, refusedTaskIds.size());

        // the refused tasks must not keep the sync busy: the next sync down still runs
        server.getStore().createTask(USER, serverMfId, "网页上建的任务");
        // The task created directly in the store can only reach the client through this sync down,
        // so its arrival shows the sync was not blocked.
        sync.syncDown();
        assertTrue(loop(() -> TaskSession.task(USER, "迭代计划", "网页上建的任务") != null));

        // With refusals off, the next upload also carries the tasks kept from earlier, so the
        // first, the last and the new task must all be on the server.
        refuseTasks = false;
        name.setText("待办21");
        name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(loop(() -> serverHasTask("待办1") && serverHasTask("待办20") && serverHasTask("待办21")));
    }
}
