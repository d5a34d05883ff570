/*
 * Tests two dialog fragments, AutoMuteDialogFragment and MultiTipsDialogFragment, shown on a plain
 * activity's fragment manager. Each test builds a dialog with a factory method, passing a request
 * code and two texts. It attaches a listener that records clicks as "positive N" or "neutral N"
 * and shows the dialog. After idling the main looper, it checks the texts in the decor view.
 * Finally it clicks one button, then expects exactly one recorded click and the fragment gone.
 */
package com.sellelor.sdk.control.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.sdk.control.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoMuteDialogFragmentTest {
    private Activity activity;
    /**
     * JUnit makes a new test instance for each test, so this list starts empty in both.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void autoMuteConfirmReportsItsRequestCodeAndCloses() {
        // Uses request code 7; the checks below expect the buttons to read "确定" and "取消".
        AutoMuteDialogFragment dialog = AutoMuteDialogFragment.makeConfirmCancel(7, "全场静音", "新入会者将被静音",
                activity, false, 0, R.string.gsdk_control_common_cancel_btn_title);
        dialog.setListener(new AutoMuteDialogFragment.AutoMuteDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                clicks.add("positive " + requestCode);
            }

            @Override
            public void onNeutralButtonClicked(int requestCode) {
                clicks.add("neutral " + requestCode);
            }
        });
        dialog.show(activity.getFragmentManager(), "auto_mute");
        // Idling lets the show transaction commit so the dialog and its views exist.
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals("全场静音", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("新入会者将被静音", ((TextView) root.findViewById(R.id.title_detail)).getText().toString());
        assertEquals("确定", ((Button) root.findViewById(R.id.confirm)).getText().toString());
        assertEquals("取消", ((Button) root.findViewById(R.id.cancel)).getText().toString());

        root.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[positive 7]", clicks.toString());
        // The confirm click both reports the request code and dismisses the dialog, so no fragment
        // is found under the tag.
        assertNull(activity.getFragmentManager().findFragmentByTag("auto_mute"));
    }

    @Test
    public void closeOnlyTipShowsOneButtonReportedAsNeutral() {
        // Here the title lands in title_detail and the message in content_detail, unlike the ids
        // AutoMuteDialogFragment uses.
        MultiTipsDialogFragment dialog = MultiTipsDialogFragment.makeClose(3, "提示", "会议室终端已断开",
                activity, false, R.string.gsdk_control_common_confirm_btn_title);
        dialog.setListener(new MultiTipsDialogFragment.MultiTipsDialogListener() {
            @Override
            public void onPositiveButtonClicked(int requestCode) {
                clicks.add("positive " + requestCode);
            }

            @Override
            public void onNeutralButtonClicked(int requestCode) {
                clicks.add("neutral " + requestCode);
            }
        });
        dialog.show(activity.getFragmentManager(), "tips");
        shadowOf(Looper.getMainLooper()).idle();

        View root = dialog.getDialog().getWindow().getDecorView();
        assertEquals("提示", ((TextView) root.findViewById(R.id.title_detail)).getText().toString());
        assertEquals("会议室终端已断开", ((TextView) root.findViewById(R.id.content_detail)).getText().toString());
        // Only the cancel button stays visible, with confirm and the split line gone, and its
        // click is reported as neutral.
        assertEquals(View.GONE, root.findViewById(R.id.confirm).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_split_line).getVisibility());
        assertTrue(root.findViewById(R.id.cancel).isShown());

        root.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[neutral 3]", clicks.toString());
        assertNull(activity.getFragmentManager().findFragmentByTag("tips"));
    }
}
