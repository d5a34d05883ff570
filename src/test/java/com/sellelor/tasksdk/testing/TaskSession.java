package com.sellelor.tasksdk.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.task.TaskServer;

/**
 * Test helper: a task server stand-in on this machine and a task SDK login as the host does it
 * (TaskAPI.initEnv, then authorizeToken), waiting for the first sync.
 */
public final class TaskSession {
    private TaskSession() {
    }

    /** Starts a task server that knows the given user. */
    public static TaskServer startServer(long userId, String account, String name) throws Exception {
        TaskServer server = new TaskServer();
        server.start(0);
        server.getStore().addUser(userId, account, name);
        return server;
    }

    /** Logs the user in through TaskAPI and waits until the first sync has filled the database. */
    public static void logIn(TaskServer server, long userId) throws InterruptedException {
        TaskListenerAPI.instance();
        TaskAPI.getInstance().initEnv(1, server.getBaseUrl());
        TaskAPI.getInstance().authorizeToken(server.getStore().issueToken(userId), 1, 1, new HashMap<String, String>());
        assertTrue(loop(() -> ServiceFactory.instance().getUserService().isLogined()));
        assertTrue(loop(() -> DBManager.instance().getMfDAO().queryToAssignMfId().getCode() == 0));
    }

    /** Lets running syncs end, logs out and stops the server. */
    public static void stop(TaskServer server) throws InterruptedException {
        letSyncsEnd();
        TaskAPI.getInstance().logout();
        server.stop();
    }

    /** Lets running syncs end: the sync down, and an upload's end, which runs on the main looper. */
    public static void letSyncsEnd() throws InterruptedException {
        loop(() -> !ServiceFactory.instance().getSyncService().isSyncDown());
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds, for up to thirty seconds. */
    public static boolean loop(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /**
     * Runs the main looper with its clock moving on (the delayed sync runs come due) until the
     * condition holds, for up to thirty seconds.
     */
    public static boolean loopOnClock(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    /** The local copy of the user's list with this name, or null. */
    public static Manifest manifest(long userId, String name) {
        for (Manifest mf : DBManager.instance().getMfDAO().getManifestList(userId, false).getData()) {
            if (name.equals(mf.mfName)) {
                return mf;
            }
        }
        return null;
    }

    /** The local copy of the task with this name in the named list, or null. */
    public static Task task(long userId, String mfName, String taskName) {
        Manifest mf = manifest(userId, mfName);
        if (mf == null) {
            return null;
        }
        long id = DBManager.instance().getMfDAO().queryInternalIdByUid(mf.uid).getData();
        List<Task> tasks = DBManager.instance().getTaskDAO().queryTaskList(id).getData();
        if (tasks != null) {
            for (Task t : tasks) {
                if (taskName.equals(t.taskName)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The first view under root showing this text, or null. */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the first shown view under root whose text is this text; false when there is none. */
    public static boolean clickText(View root, String text) {
        View view = findText(root, text);
        return view != null && view.performClick();
    }

    /** Clicks the button with this text in the dialog shown last. */
    public static void clickInLatestDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(clickText(dialog.getWindow().getDecorView(), text));
    }

    /** Moves the clock on two seconds, as between two taps of a user (quicker repeat taps are dropped). */
    public static void aMomentLater() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
