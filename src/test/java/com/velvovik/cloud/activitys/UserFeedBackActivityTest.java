/*
 * Checks the two outgoing links of the feedback screen. The feedback row must open a chooser that
 * wraps a mailto SENDTO intent with a non-empty subject, and the help row must open a VIEW intent
 * whose URI ends with /help.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velvovik.cloud.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFeedBackActivityTest {

    @Test
    public void feedbackWritesAMailAndHelpOpensTheHelpPage() {
        UserFeedBackActivity activity = Robolectric.buildActivity(UserFeedBackActivity.class).setup().get();

        activity.findViewById(R.id.feedback_rl).performClick();
        // getNextStartedActivity pops each recorded intent in turn, so the later call sees only
        // the help intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).length() > 0);

        activity.findViewById(R.id.help_center_rl).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getData().toString().endsWith("/help"));
    }
}
