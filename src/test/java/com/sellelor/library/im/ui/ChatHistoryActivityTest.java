/*
 * Tests ChatHistoryActivity through HostHistory, a subclass that logs each data query as a string
 * and answers the first query with three text messages a minute apart. The test opens the screen
 * with a start time, an end time and a keyword. It checks the title, the keyword passed to the
 * adapter and the item count. It then simulates scrolling to the top and to the bottom of the
 * list. At the top it expects a history query using the oldest message's time; at the bottom, an
 * update query using the newest.
 */
package com.sellelor.library.im.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VoiceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryActivityTest {

    /** A history screen as the task chat's @-message screen subclasses it. */
    public static class HostHistory extends ChatHistoryActivity {
        /**
         * Logs each query in call order as "init start-end", "history endTime" or "update
         * startTime"; the test checks entries by index.
         */
        final List<String> queries = new ArrayList<String>();

        @Override
        public int onDataQueryInit(long startTime, long endTime) {
            queries.add("init " + startTime + "-" + endTime);
            List<BaseData> page = new ArrayList<BaseData>();
            for (int i = 1; i <= 3; i++) {
                TextData text = new TextData();
                text.seq = i;
                text.localId = "m" + i;
                // Gives the three messages timestamps of start+60000, start+120000 and
                // start+180000 ms.
                text.timestamp = startTime + i * 60000L;
                text.msgContent = "消息" + i;
                page.add(text);
            }
            // The page goes straight into the inherited adapter, which is the list the scroll
            // handling later reads.
            adapter.setDataSet(page);
            return 0;
        }

        @Override
        public int onDataQueryRefresh() {
            return 0;
        }

        @Override
        public int onDataQueryHistory(long endTime) {
            queries.add("history " + endTime);
            return 0;
        }

        @Override
        public int onDataQueryUpdate(long startTime) {
            queries.add("update " + startTime);
            return 0;
        }

        /**
         * All the display and click callbacks below do nothing; the test checks only queries.
         */
        public boolean isMsgSending(BaseData data) {
            return false;
        }

        public void onMsgShowing(BaseData data) {
        }

        public void onAtMsgFrom(BaseData data) {
        }

        public void onAtTipsClicked(AtData atData) {
        }

        public void onInitUnreadCount(long[] seqList) {
        }

        public void onUserInfoShow(ImageView avatarIV, TextView nameTV, long userId) {
        }

        public void onUserAvatarShow(ImageView avatarIV, String avatarUrl) {
        }

        public void onPlayStart(VoiceData voiceData) {
        }

        public void onPlayFinish(VoiceData voiceData) {
        }

        public void onMsgClick(View v, int position) {
        }

        public void onMsgLongClick(View v, int position) {
        }

        public void onAvatarClick(View v, int position) {
        }

        public void onAvatarLongClick(View v, int position) {
        }

        public void onResendClick(View v, int position) {
        }

        public void onCancelSendClick(View v, int position) {
        }

        public void onUnreadClick(View v, int position) {
        }
    }

    @Test
    public void loadsTheRequestedPeriodAndAsksForOlderOrNewerMessagesAtTheListEnds() {
        long start = 1700000000000L;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostHistory.class);
        intent.putExtra("extra_start_time", start);
        intent.putExtra("extra_end_time", start + 3600000L);
        intent.putExtra("extra_keyword", "消息");
        HostHistory activity = Robolectric.buildActivity(HostHistory.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("init " + start + "-" + (start + 3600000L), activity.queries.get(0));
        assertEquals(activity.getString(R.string.setting_chat_record),
                ((TextView) activity.findViewById(R.id.common_chat_title_tv)).getText().toString());
        assertEquals("消息", activity.adapter.getSearchKeyWord());
        assertEquals(3, activity.adapter.getCount());

        // A first visible item of 0 marks the top of the list. Once scrolling goes idle, older
        // messages are asked for, ending at the oldest loaded time: start+60000.
        activity.onScroll(activity.msgListView, 0, 2, 5);
        activity.onScrollStateChanged(activity.msgListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("history " + (start + 60000L), activity.queries.get(1));

        // First 3 plus 2 visible equals the total of 5, which marks the bottom. Newer messages are
        // then asked for from the newest loaded time: start+180000.
        activity.onScroll(activity.msgListView, 3, 2, 5);
        activity.onScrollStateChanged(activity.msgListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("update " + (start + 180000L), activity.queries.get(2));
    }
}
