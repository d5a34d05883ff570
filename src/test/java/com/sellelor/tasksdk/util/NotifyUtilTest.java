/*
 * Checks NotifyUtil's parsing helpers: manifest notices read from JSON, manifest and task ids
 * taken from the tail of a slash-separated id, and which state bytes count as read or played.
 */
package com.sellelor.tasksdk.util;

import static org.junit.Assert.*;

import com.sellelor.tasksdk.core.entity.MFNotify;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyUtilTest {

    @Test
    public void mfNotifyTakesTaskNameFromNestedTaskFirst() {
        MFNotify nested = NotifyUtil.parseMfNotify(
                "{\"mf_id\":12,\"mf_name\":\"项目A\",\"mf_is_deleted\":1,\"task_name\":\"外层\",\"task\":{\"task_name\":\"内层\"}}");
        assertEquals(12L, nested.mfId);
        assertEquals("项目A", nested.mfName);
        assertTrue(nested.mfIsDeleted);
        // When task_name appears both at the top level and inside "task", the nested value wins.
        // The flat case below falls back to the top-level one, and mf_is_deleted 1 or 0 maps to
        // true or false.
        assertEquals("内层", nested.taskName);

        MFNotify flat = NotifyUtil.parseMfNotify("{\"mf_id\":12,\"mf_is_deleted\":0,\"task_name\":\"外层\"}");
        assertFalse(flat.mfIsDeleted);
        assertEquals("外层", flat.taskName);

        // Empty input yields null rather than an exception.
        assertNull(NotifyUtil.parseMfNotify(""));
    }

    @Test
    public void toIdEndsWithManifestThenTask() {
        // The last segment is the task id and the one before it is the manifest id. A lone segment
        // gives manifest 0, and a non-numeric task segment gives 0.
        assertEquals(34L, NotifyUtil.getTaskIdFromToId("x/12/34"));
        assertEquals(12L, NotifyUtil.getMfIdFromToId("x/12/34"));
        assertEquals(0L, NotifyUtil.getMfIdFromToId("34"));
        assertEquals(0L, NotifyUtil.getTaskIdFromToId("x/12/abc"));
    }

    @Test
    public void readAndPlayStates() {
        // State 4 counts as both read and played, 3 as read only, and 2 as neither.
        assertTrue(NotifyUtil.isReadState((byte) 3));
        assertTrue(NotifyUtil.isReadState((byte) 4));
        assertFalse(NotifyUtil.isReadState((byte) 2));
        assertTrue(NotifyUtil.isPlayState((byte) 4));
        assertFalse(NotifyUtil.isPlayState((byte) 3));
    }
}
