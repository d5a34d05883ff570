/*
 * Drives the manifest settings screen under Robolectric against a stub task server. setUp seeds an
 * owner, a second user and one manifest, logs in, and waits for that manifest to reach the local
 * store. Each test opens settings, waits for its progress view to go away, and then checks the
 * result either on the server, through serverHasMember or the manifest record, or on screen by
 * text. The first test goes from the task list title to settings, adds a member from a picker
 * result, and hands management to that member through MFTransferManagerActivity. The chooser's
 * result intent is fed back to settings by hand.
 */
package com.sellelor.tasksdk.ui.tasklist;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.testing.TaskSession;
import com.sellelor.tasksdk.ui.mf.MFTransferManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.task.TaskServer;
import stubserver.task.TaskStore;

@RunWith(RobolectricTestRunner.class)
public class MFSettingActivityTest {
    /**
     * USER owns the manifest; PEER is added as a member and later made manager. Both must match
     * users added to the stub store.
     */
    private static final long USER = 281;
    private static final long PEER = 282;
    private TaskServer server;
    /**
     * Server-side id returned by createManifest. It filters member rows and locates the record
     * whose manager_id is read back.
     */
    private long serverMfId;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "owner", "清单主人");
        server.getStore().addUser(PEER, "heir", "接班人");
        serverMfId = server.getStore().createManifest(USER, "交接");
        TaskSession.logIn(server, USER);
        // Every test builds its intent from TaskSession.manifest, so the local copy must exist
        // before any test runs.
        assertTrue(loop(() -> TaskSession.manifest(USER, "交接") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    /**
     * True only for a member row of this manifest and user with is_deleted 0, so a soft-deleted
     * member counts as absent. path returns a missing node for an absent field, and asLong then
     * gives 0 instead of throwing.
     */
    private boolean serverHasMember(long userId) {
        for (ObjectNode row : server.getStore().getRecords(TaskStore.MF_MEM, USER)) {
            if (row.path("mf_id").asLong() == serverMfId && row.path("member_id").asLong() == userId
                    && row.path("is_deleted").asInt() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the position of the first Member item with this user id, or -1. Rows of other types
     * are skipped, and a null adapter also yields -1 while the list is still loading.
     */
    private static int positionOf(ListView list, long userId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Member && ((Member) item).userId == userId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addMemberThenHandOverTheList() throws Exception {
        Intent listIntent = new Intent().putExtra("extra_manifest", TaskSession.manifest(USER, "交接"));
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class, listIntent).setup().get();
        // Clicking the title only records the started intent, so the test builds the settings
        // activity from that intent itself.
        list.findViewById(R.id.ts_common_title_lv).performClick();
        Intent settingIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MFSettingActivity.class.getName(), settingIntent.getComponent().getClassName());
        MFSettingActivity setting = Robolectric.buildActivity(MFSettingActivity.class, settingIntent).setup().get();
        // Settings loads asynchronously, so the test waits for the progress view to be GONE before
        // clicking any controls.
        assertTrue(loop(() -> setting.findViewById(R.id.progress).getVisibility() == View.GONE));

        // members come from the organisation picker of the chat app
        setting.findViewById(R.id.ts_task_setting_add_member).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals("com.sellelor.uc.action.selectContacter", pick.intent.getAction());
        assertNotNull(setting.getPackageManager().resolveActivity(pick.intent, 0));
        // Stands in for the picker's reply choosing PEER. The ids travel as an int array, so the
        // long id is narrowed, which keeps its value for ids this small.
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_userid_list", new int[]{(int) PEER}));
        // The add is checked on the server, so it must have been uploaded and not just stored
        // locally.
        assertTrue(loop(() -> serverHasMember(PEER)));

        setting.findViewById(R.id.ts_mf_transfer_manager_btn).performClick();
        ShadowActivity.IntentForResult transfer = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(MFTransferManagerActivity.class.getName(), transfer.intent.getComponent().getClassName());
        MFTransferManagerActivity choose = Robolectric.buildActivity(MFTransferManagerActivity.class, transfer.intent).setup().get();
        ListView members = choose.findViewById(R.id.ts_common_list_view);
        // The chooser fills its list asynchronously, and positionOf returns -1 until PEER arrives.
        assertTrue(loop(() -> positionOf(members, PEER) >= 0));
        members.performItemClick(null, positionOf(members, PEER), 0);
        // Picking a row opens a confirm dialog, and the test expects RESULT_OK only after its
        // positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.ts_task_transfer_manager_positive_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());

        // The chooser's result is passed to settings by hand, and that result is what makes
        // settings send the manager change.
        shadowOf(setting).receiveResult(transfer.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        assertTrue(loop(() -> server.getStore().getRecord(TaskStore.MANIFEST, serverMfId).path("manager_id").asLong() == PEER));
    }

    @Test
    public void keepsOpenWhenAnotherListIsDeleted() throws Exception {
        Intent intent = new Intent().putExtra("extra_manifest", TaskSession.manifest(USER, "交接"));
        MFSettingActivity setting = Robolectric.buildActivity(MFSettingActivity.class, intent).setup().get();
        assertTrue(loop(() -> setting.findViewById(R.id.progress).getVisibility() == View.GONE));

        // Created through the service layer rather than the stub store, so it exists locally first
        // and then goes to the server.
        Manifest other = new Manifest();
        other.mfName = "杂项";
        ServiceFactory.instance().getMfService().createMf(other, null);
        assertTrue(loop(() -> TaskSession.manifest(USER, "杂项") != null));
        ServiceFactory.instance().getMfService().deleteMf(TaskSession.manifest(USER, "杂项").uid);
        assertTrue(loop(() -> TaskSession.manifest(USER, "杂项") == null));
        TaskSession.letSyncsEnd();
        // Deleting a manifest other than the open one must leave settings running.
        assertFalse(setting.isFinishing());

        // Deleting the open manifest itself is expected to finish settings.
        ServiceFactory.instance().getMfService().deleteMf(TaskSession.manifest(USER, "交接").uid);
        assertTrue(loop(setting::isFinishing));
    }

    @Test
    public void memberWithoutAvatarIsListed() throws Exception {
        // The stored user is changed before settings opens, so the member data later fetched for
        // PEER has no avatar.
        server.getStore().getUser(PEER).avatar = null;
        Intent intent = new Intent().putExtra("extra_manifest", TaskSession.manifest(USER, "交接"));
        MFSettingActivity setting = Robolectric.buildActivity(MFSettingActivity.class, intent).setup().get();
        assertTrue(loop(() -> setting.findViewById(R.id.progress).getVisibility() == View.GONE));

        setting.findViewById(R.id.ts_task_setting_add_member).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("extra_userid_list", new int[]{(int) PEER}));
        // Passes once PEER's display name shows under the member list, meaning the missing avatar
        // did not drop the row.
        assertTrue(loop(() -> TaskSession.findText(setting.findViewById(R.id.listview), "接班人") != null));
    }
}
