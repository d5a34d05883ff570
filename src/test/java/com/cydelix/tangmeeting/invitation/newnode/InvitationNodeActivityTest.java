/*
 * Opens InvitationNodeActivity for the top node of a small tree on a stub meeting server that
 * holds one sub-department and one person. The list fills asynchronously, so the test polls until
 * it holds two entries. It then tells the department from the person by item type, checks the
 * person's name, and taps the department. That must start another InvitationNodeActivity for a
 * result, carrying the child node's id and name.
 */
package com.cydelix.tangmeeting.invitation.newnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.bean.BeanInvitation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.meeting.MeetingServer;

@RunWith(RobolectricTestRunner.class)
public class InvitationNodeActivityTest {
    private MeetingServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MeetingServer();
        server.start(0);
        server.getStore().addNode(1, 0, "总部");
        // Node 2 is placed under node 1 and the user is in node 1, so node 1 lists one department
        // and one person.
        server.getStore().addNode(2, 1, "研发部");
        server.getStore().addUser("u1", "张三", 1);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getServerUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void nodeListsItsDepartmentsAndPeopleAndOpensASubDepartment() throws Exception {
        Intent intent = new Intent(context, InvitationNodeActivity.class).putExtra("node_id", 1).putExtra("node_name", "总部");
        InvitationNodeActivity activity = Robolectric.buildActivity(InvitationNodeActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Idles the main looper and sleeps 50 ms per round, up to 600 rounds, until both rows
        // arrive.
        for (int i = 0; i < 600 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(2, list.getAdapter().getCount());

        int department = -1;
        boolean person = false;
        // Type 1 marks a department and any other type is read as a person, so the test does not
        // rely on the order of the two rows.
        for (int i = 0; i < 2; i++) {
            BeanInvitation item = (BeanInvitation) list.getAdapter().getItem(i);
            if (item.getType() == 1) {
                department = i;
            } else {
                person = "张三".equals(item.getmContact().getName());
            }
        }
        assertTrue(person);
        // Tapping the department opens the next tree level for a result rather than finishing this
        // screen.
        list.performItemClick(null, department, 0);
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InvitationNodeActivity.class.getName(), next.intent.getComponent().getClassName());
        // The child's id and name travel as the same extras this screen was opened with.
        assertEquals(2, next.intent.getIntExtra("node_id", 0));
        assertEquals("研发部", next.intent.getStringExtra("node_name"));
    }
}
