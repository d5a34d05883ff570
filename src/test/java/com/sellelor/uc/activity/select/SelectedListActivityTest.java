/*
 * Robolectric tests of the selected-items list, with selections put straight into
 * SelectedDataStore instead of made through picker screens. setUp clears the store after login so
 * that no selection carries over from another test. One test checks that a picked contact's name
 * appears. The other taps a picked tag value with raw touch events, confirms the dialog, and
 * checks that the value left the store. findText searches the view tree for exact text.
 */
package com.sellelor.uc.activity.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.uc.UcServer;

/**
 * 已选列表页：列出选中的联系人和标签，点标签可删除。
 */
@RunWith(RobolectricTestRunner.class)
public class SelectedListActivityTest {

    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@uc.local", "secret", "Me");
        peer = server.addUser("peer@uc.local", "secret", "Peer Wang");
        UcSession.logInThroughSdk(server, "me@uc.local");
        // The store is reached through a static accessor, so its contents outlive activities and
        // must be cleared before each test.
        SelectedDataStore.getIntance().clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsThePickedContact() throws Exception {
        Contacter picked = new Contacter();
        picked.userID = peer;
        picked.realName = "Peer Wang";
        // Only userID and realName are set; the assertion looks for that realName in the window.
        SelectedDataStore.getIntance().addCheckedUIData(picked);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectedListActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(SelectedListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!a.isFinishing());
        assertNotNull(findText(a.getWindow().getDecorView(), "Peer Wang"));
    }

    @Test
    public void tappingAPickedTagAsksAndRemovesIt() throws Exception {
        HighLevelTag tag = new HighLevelTag();
        tag.id = 7;
        tag.name = "职位";
        // Value is an inner class of HighLevelTag, so it is created from the tag instance; the
        // value is then added to the collection the store returns for that tag.
        HighLevelTag.Value value = tag.new Value();
        value.id = 70;
        value.value = "经理";
        tag.valueList = new ArrayList<HighLevelTag.Value>();
        tag.valueList.add(value);
        SelectedDataStore.getIntance().getHighLevelTag(tag).add(value);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectedListActivity.class);
        intent.putExtra("extra_select_from", new SelectFromStartChat());
        Activity a = Robolectric.buildActivity(SelectedListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView tagTV = (TextView) a.findViewById(R.id.tag_value_tv);
        // Sends a raw down/up pair 50 ms apart at a point 2 px inside the text's padding, so any
        // handler that reads the touch position on the text gets a tap inside it.
        long now = SystemClock.uptimeMillis();
        float x = tagTV.getTotalPaddingLeft() + 2, y = tagTV.getTotalPaddingTop() + 2;
        tagTV.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tagTV.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog message is uc_selected_tag_delete filled in with the value name, 经理.
        assertNotNull(findText(dialog.getWindow().getDecorView(), a.getString(R.string.uc_selected_tag_delete, "经理")));
        findText(dialog.getWindow().getDecorView(), a.getString(R.string.setting_base_status_confirm)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirm click, the store holds no values for the tag.
        assertEquals(0, SelectedDataStore.getIntance().getHighLevelTag(tag).size());
    }

    /**
     * Depth-first search that checks a view before its children and returns the first TextView
     * whose text equals the given text exactly, or null if there is none.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
