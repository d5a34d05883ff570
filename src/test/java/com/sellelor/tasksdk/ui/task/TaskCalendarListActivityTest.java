/*
 * Checks the task calendar screen. setUp seeds a one-off event and a monthly repeating event for a
 * task, then logs in and waits for the task to sync. The test checks event order and the
 * repeat-rule text, then clicks the first event and the add button. Each time it checks the URI,
 * extras and that some registered activity resolves the intent.
 */
package com.sellelor.tasksdk.ui.task;

import static com.sellelor.tasksdk.testing.TaskSession.loop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.EventBean;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.testing.TaskSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.task.TaskServer;

@RunWith(RobolectricTestRunner.class)
public class TaskCalendarListActivityTest {
    private static final long USER = 251;
    private TaskServer server;

    @Before
    public void setUp() throws Exception {
        server = TaskSession.startServer(USER, "cal", "排日程");
        long mfId = server.getStore().createManifest(USER, "会务");
        long taskId = server.getStore().createTask(USER, mfId, "筹备评审");
        // Event times are in seconds, so the millisecond clock is divided by 1000; both events
        // start in the future relative to it.
        long now = System.currentTimeMillis() / 1000;
        ObjectNode event = new ObjectMapper().createObjectNode();
        event.put("event_id", 7001);
        event.put("task_id", taskId);
        event.put("summary", "方案评审会");
        // Starts one hour from now and ends two hours from now, before the monthly event, which
        // runs from three to four hours from now. This order makes it row 0.
        event.put("start_time", now + 3600);
        event.put("end_time", now + 7200);
        event.put("host_id", USER);
        event.putArray("attend_list").addObject().put("user_id", USER);
        server.getStore().addEvent(USER, event);
        ObjectNode monthly = new ObjectMapper().createObjectNode();
        monthly.put("task_id", taskId);
        monthly.put("summary", "月度例会");
        monthly.put("start_time", now + 10800);
        monthly.put("end_time", now + 14400);
        // The rule means every 1 month, on the weekday in byday (Monday) at position 2 in
        // bysetpos; no event_id is given for this event.
        monthly.put("is_recurrent", 1);
        ObjectNode rule = monthly.putObject("recurrent_rule");
        rule.put("frequency", "monthly");
        rule.put("interval", 1);
        rule.putArray("byday").add("MO");
        rule.put("bysetpos", 2);
        server.getStore().addEvent(USER, monthly);
        TaskSession.logIn(server, USER);
        assertTrue(loop(() -> TaskSession.task(USER, "会务", "筹备评审") != null));
    }

    @After
    public void tearDown() throws Exception {
        TaskSession.stop(server);
    }

    @Test
    public void showsTheTaskEventsAndOpensOneInTheCalendar() throws Exception {
        Task task = TaskSession.task(USER, "会务", "筹备评审");
        Intent intent = new Intent().putExtra("extra_task", task)
                .putExtra("extra_member_ids", new long[0]).putExtra("extra_read_only", false);
        TaskCalendarListActivity activity = Robolectric.buildActivity(TaskCalendarListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.ts_common_list_view);
        // Polls until events have loaded and the first item is the one-off event, which proves
        // events are ordered by start time.
        assertTrue(loop(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && "方案评审会".equals(((EventBean) list.getAdapter().getItem(0)).summary)));
        // 按第几个星期几的月度重复日程显示其重复规则
        View monthlyRow = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        // The index is moved past any header views, so it targets the second event row, the
        // monthly one; its date field shows the rule rather than a time.
        assertEquals("每1个月的第2个周一",
                ((TextView) monthlyRow.findViewById(R.id.ts_common_item_date_tv)).getText().toString());

        // Clicking the row right after the headers opens the first event; the click passes no view
        // and id 0.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("gnet://com.sellelor.uc/conference/view/", detail.getDataString());
        assertEquals(7001, detail.getLongExtra("extra_event_id", 0));
        // A non-null ResolveInfo shows that an activity in the test package declares a filter for
        // this URI.
        ResolveInfo target = activity.getPackageManager().resolveActivity(detail, 0);
        assertNotNull(target);

        TaskSession.aMomentLater();
        // The add button starts a new-conference intent that carries the task's name as the
        // conference name.
        activity.findViewById(R.id.ts_common_global_add_btn).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals("gnet://com.sellelor.uc/conference/new/", add.getDataString());
        assertEquals("筹备评审", add.getStringExtra("extra_conf_add_conf_name"));
        assertNotNull(activity.getPackageManager().resolveActivity(add, 0));
    }
}
