/*
 * Checks the selected-contacts screen built from a list of call records. Tapping a record adds it
 * to or removes it from the shared ContactCollection, and the choose button is enabled only while
 * something is chosen. The count view opens AllSelectedContactsActivity only when the selection is
 * not empty. A second test sets the meeting's joined-user count at the phone limit, so choosing
 * one more invitee shows a dialog instead of finishing. ContactCollection and
 * InvitationFragment.joinUserCount are static shared state, so each test clears the collection
 * first and tearDown resets both.
 */
package com.cydelix.tangmeeting.invitation.selected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.invitation.InvitationFragment;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SelectedContactsActivityTest {

    @After
    public void tearDown() {
        // Reset after each test because the collection singleton and the static count outlive the
        // activity.
        ContactCollection.getInstance().clear();
        InvitationFragment.joinUserCount = 0;
    }

    @Test
    public void tappingARecordTogglesItsInvitationAndOpensTheSelection() {
        // Cleared again here in case contacts were left selected before this test started.
        ContactCollection.getInstance().clear();
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<BeanCollection> records = new ArrayList<>();
        records.add(new BeanCollection("1", "张三", "13800000001", "", ""));
        records.add(new BeanCollection("2", "李四", "13800000002", "", ""));
        // The records travel as a Serializable ArrayList extra under "RecordList".
        Intent intent = new Intent(context, SelectedContactsActivity.class).putExtra("RecordList", records);
        SelectedContactsActivity activity = Robolectric.buildActivity(SelectedContactsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.id_selected_contact_lv);
        assertEquals(2, list.getAdapter().getCount());

        // 没有选中时查看人数不打开
        activity.findViewById(R.id.id_invitation_count_show_tv).performClick();
        // A null next start means the tap did nothing while nothing was selected.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        // Idling lets any UI update posted by the toggle run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ContactCollection.getInstance().getContacts().size());
        // The choose button turns on once the collection holds a contact.
        assertTrue(activity.findViewById(R.id.id_invitation_count_choose_tv).isEnabled());

        activity.findViewById(R.id.id_invitation_count_show_tv).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(AllSelectedContactsActivity.class.getName(), all.getComponent().getClassName());
        AllSelectedContactsActivity allActivity = Robolectric.buildActivity(AllSelectedContactsActivity.class, all)
                .setup().get();
        // The all-selected screen reads the same shared collection and shows its one contact.
        assertEquals(1, ((ListView) allActivity.findViewById(R.id.id_all_selected_contact_lv)).getAdapter().getCount());

        // Tapping the same record again removes it: the count drops back to 0 and the choose
        // button turns off.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ContactCollection.getInstance().getContacts().size());
        assertFalse(activity.findViewById(R.id.id_invitation_count_choose_tv).isEnabled());
    }

    @Test
    public void invitingPastTheMeetingsPhoneScaleShowsTheLimitInstead() {
        ContactCollection.getInstance().clear();
        // 会议已有30人（电话上限30），再选一人
        InvitationFragment.joinUserCount = 30;
        ArrayList<BeanCollection> records = new ArrayList<>();
        records.add(new BeanCollection("1", "张三", "13800000001", "", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectedContactsActivity.class)
                .putExtra("RecordList", records);
        SelectedContactsActivity activity = Robolectric.buildActivity(SelectedContactsActivity.class, intent).setup().get();
        ((ListView) activity.findViewById(R.id.id_selected_contact_lv)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.id_invitation_count_choose_tv).performClick();
        // The screen stays open, and a showing dialog is left in place of the finished invitation.
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
