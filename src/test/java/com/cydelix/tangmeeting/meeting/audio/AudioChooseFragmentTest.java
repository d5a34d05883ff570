/*
 * Drives AudioChooseFragment inside a bare Robolectric activity and checks the title, the
 * disabled-VoIP marking and the three click callbacks. The setters run before the fragment is
 * attached, so the view built on attach must pick them up. Each callback appends a tag to one
 * shared list, so the final list also proves the order in which the callbacks fired.
 */
package com.cydelix.tangmeeting.meeting.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelix.tangmeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioChooseFragmentTest {

    @Test
    public void choicesReachTheMeetingScreenAndDisabledVoipIsMarked() {
        // Final so the anonymous listener can append to it; the order of entries mirrors the order
        // of the clicks below.
        final List<String> chosen = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AudioChooseFragment fragment = AudioChooseFragment.newInstance();
        fragment.setTitleText("请选择音频");
        fragment.setNeedUpdateTitle(true);
        fragment.setVoipEnabled(false);
        fragment.setActionListener(new AudioChooseFragment.AudioChooseActionListener() {
            public void onVoipClicked() {
                chosen.add("voip");
            }

            public void onPstnClicked() {
                chosen.add("pstn");
            }

            public void onMaskViewClicked() {
                chosen.add("mask");
            }
        });
        // The commit is asynchronous, so the fragment has no view until the main looper is idled
        // on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        View view = fragment.getView();

        assertEquals("请选择音频", ((TextView) view.findViewById(R.id.audio_choose_title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.audio_choose_voip_disabled).getVisibility());
        // Child index 2 of the VoIP button layout is taken as its label, so reordering that
        // layout's children breaks this lookup.
        TextView voipLabel = (TextView) ((RelativeLayout) view.findViewById(R.id.audio_choose_voip_btn)).getChildAt(2);
        assertEquals(host.getString(R.string.gnet_audio_voip_disabled), voipLabel.getText().toString());

        // Clicked in the order pstn, voip, mask, which must match the list string asserted
        // afterwards.
        view.findViewById(R.id.audio_choose_pstn_btn).performClick();
        view.findViewById(R.id.audio_choose_voip_btn).performClick();
        view.findViewById(R.id.mask_view).performClick();
        assertEquals("[pstn, voip, mask]", chosen.toString());
    }
}
