/*
 * Tests ChatBaseFragment through HostChat, a minimal subclass, added to a plain Activity's content
 * view. Each listener (message send, message show, data query) is set before attach, because the
 * fragment starts working once it is added. The tests then drive the fragment's own views: typed
 * and emoji text reach onTextSend, and the media panel's photo entry starts AlbumsActivity for a
 * result. They also check that an unsent own file shows a resend button, that fed history fills
 * the data cache and list, and that a video result without data starts nothing.
 */
package com.sellelor.library.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.library.im.R;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.data.TextData;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnDataQueryListener;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.sellelor.library.im.media.AlbumsActivity;
import com.sellelor.library.im.widget.ChatMediaPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatBaseFragmentTest {

    /** A host chat as the task chat subclasses it. */
    public static class HostChat extends ChatBaseFragment {
        @Override
        public String getChatSessionID() {
            return "task-1";
        }

        @Override
        public void updateEarphoneMode(boolean earphoneMode) {
        }

        void showHistory(List<BaseData> messages) {
            onHistoryLoadResult(messages);
        }
    }

    /**
     * Records only text messages, in send order; every other send is ignored and
     * isValidCreateCallId always answers false.
     */
    private static class Sent implements OnMessageSendListener {
        final List<TextData> texts = new ArrayList<TextData>();

        public void onTextSend(TextData content) {
            texts.add(content);
        }

        public void onImageSend(ImageData content) {
        }

        public void onVideoSend(VideoData content) {
        }

        public void onVoiceSend(VoiceData content) {
        }

        public void onEmojiSend(DyEmojiData content) {
        }

        public void onCloudFileSend(CloudFileData content) {
        }

        public boolean isValidCreateCallId(int createCallId) {
            return false;
        }
    }

    /**
     * Adds the fragment with commitNow so its view exists when this returns, then idles the main
     * looper so work posted during creation also runs.
     */
    private static HostChat attach(HostChat chat) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    @Test
    public void typedTextGoesToTheHostsSenderAndTheInputIsCleared() {
        HostChat chat = new HostChat();
        Sent sent = new Sent();
        chat.setMsgSendListener(sent);
        attach(chat);
        EditText input = chat.getView().findViewById(R.id.chat_text_tv);

        // Text that is only spaces is not sent at all.
        input.setText("   ");
        chat.getView().findViewById(R.id.common_send_btn).performClick();
        assertTrue(sent.texts.isEmpty());

        // Surrounding spaces are trimmed, so "  明天十点开会 " arrives as "明天十点开会", and the input is
        // emptied after sending.
        input.setText("  明天十点开会 ");
        chat.getView().findViewById(R.id.common_send_btn).performClick();

        assertEquals(1, sent.texts.size());
        assertEquals("明天十点开会", sent.texts.get(0).msgContent.toString());
        assertEquals("", input.getText().toString());
    }

    /**
     * Depth-first search for the first GridView whose adapter holds more than one item, returning
     * null if none is found; grids with zero or one item are passed over.
     */
    private static GridView firstGrid(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() != null
                && ((GridView) view).getAdapter().getCount() > 1) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = firstGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    public void anEmojiPickedInTheSmileyPanelIsTypedAndSentWithTheText() {
        HostChat chat = new HostChat();
        Sent sent = new Sent();
        chat.setMsgSendListener(sent);
        attach(chat);
        EditText input = chat.getView().findViewById(R.id.chat_text_tv);
        input.setText("好的");
        // Puts the cursor after the two existing characters so the emoji is inserted at the end.
        input.setSelection(2);

        chat.getView().findViewById(R.id.chat_smiley_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView emojis = firstGrid(chat.getView().findViewById(R.id.chat_smiley_panel));
        // Clicks the first emoji cell; getView builds the cell view that the item click is
        // reported with.
        emojis.performItemClick(emojis.getAdapter().getView(0, null, emojis), 0, 0);
        String typed = input.getText().toString();
        // The emoji is typed into the input after "好的", so the text grows past two characters;
        // sending then delivers exactly that text.
        assertTrue(typed.startsWith("好的") && typed.length() > 2);

        chat.getView().findViewById(R.id.common_send_btn).performClick();
        assertEquals(1, sent.texts.size());
        assertEquals(typed, sent.texts.get(0).msgContent.toString());
    }

    @Test
    public void thePhotoEntryOfTheMediaPanelOpensTheAlbumForAResult() {
        // External storage is reported as mounted for this test only, before the media panel is
        // used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HostChat chat = attach(new HostChat());
        chat.getView().findViewById(R.id.chat_media_btn).performClick();
        GridView panel = chat.getView().findViewById(R.id.gridView);
        // The photo entry is found by its label string id, not a fixed position, so panel order
        // can change; if the label appeared twice, the last match would win.
        int photo = -1;
        for (int i = 0; i < panel.getAdapter().getCount(); i++) {
            if (((ChatMediaPanel.MediaMenu) panel.getAdapter().getItem(i)).txtId == R.string.im_chat_media_photo_label) {
                photo = i;
            }
        }
        assertTrue(photo >= 0);

        panel.performItemClick(panel.getAdapter().getView(photo, null, panel), photo, photo);

        ShadowActivity.IntentForResult started = shadowOf(chat.getActivity()).getNextStartedActivityForResult();
        assertEquals(AlbumsActivity.class.getName(), started.intent.getComponent().getClassName());
        // Expects request code 18 and a limit of 8 picked items in the started album intent.
        assertEquals(18, started.requestCode);
        assertEquals(8, started.intent.getIntExtra("extra_media_max_count", 0));
    }

    /** The host's view of sending: nothing is in flight. */
    private static class NothingSending implements OnMsgShowListener {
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
    }

    @Test
    public void anOwnCloudFileThatIsNotSentShowsTheResendButton() {
        HostChat chat = new HostChat();
        chat.setMsgShowListener(new NothingSending());
        attach(chat);
        CloudFileData file = new CloudFileData();
        file.isFromMe = true;
        // An own message with msgState 0 that the listener says is not sending is drawn with the
        // resend button visible and the progress bar gone.
        file.msgState = 0;
        file.localId = "f1";
        file.timestamp = 1700000000000L;
        file.fileName = "计划.doc";
        file.fileSize = 2048;
        List<BaseData> history = new ArrayList<BaseData>();
        history.add(file);
        chat.showHistory(history);

        ListView list = chat.getView().findViewById(R.id.chat_room_list_view);
        // Skips the list's header views to get the row of the first history message.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_resend_btn).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_msg_progress_bar).getVisibility());
    }

    @Test
    public void theHostsQueryRunsOnOpenAndLoadedHistoryIsListedOldestFirst() {
        HostChat chat = new HostChat();
        final long[] queried = new long[1];
        // A one-element array lets the anonymous listener count calls from inside the callback.
        chat.setDataQueryListener(new OnDataQueryListener() {
            public int onDataQueryInit(long startTime, long endTime) {
                queried[0]++;
                return 0;
            }

            public int onDataQueryRefresh() {
                return 0;
            }

            public int onDataQueryHistory(long endTime) {
                return 0;
            }

            public int onDataQueryUpdate(long startTime) {
                return 0;
            }
        });
        attach(chat);
        // Attaching alone triggers onDataQueryInit at least once.
        assertTrue(queried[0] >= 1);

        List<BaseData> history = new ArrayList<BaseData>();
        for (int i = 1; i <= 2; i++) {
            TextData text = new TextData();
            text.seq = i;
            text.localId = "m" + i;
            // Gives timestamps 1700000001000 and 1700000002000, so "第1条" is the oldest and must
            // stay first.
            text.timestamp = 1700000000000L + i * 1000;
            text.msgContent = "第" + i + "条";
            history.add(text);
        }
        chat.showHistory(history);

        IChatDataCache cache = chat.getDataCache();
        assertEquals(2, cache.getDataSet().size());
        assertEquals("第1条", ((TextData) cache.getDataSet().get(0)).msgContent.toString());
        ListView list = chat.getView().findViewById(R.id.chat_room_list_view);
        // ListView.getCount includes header and footer views, so they are added to the 2 messages.
        assertEquals(2 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
    }

    @Test
    public void aPickedVideoWithoutAUriOnAPhoneWithoutVideosOpensNothing() {
        HostChat chat = attach(new HostChat());

        // Request code 22 arrives with an empty intent, which has no data URI, so no activity must
        // be started.
        chat.onActivityResult(22, Activity.RESULT_OK, new Intent());

        assertEquals(null, shadowOf(chat.getActivity()).getNextStartedActivityForResult());
    }
}
