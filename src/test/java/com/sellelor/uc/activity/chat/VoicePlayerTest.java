/*
 * Robolectric tests for playing a received voice message. The helper tapReceivedVoice has the peer
 * send an audio message with a given URL, opens the chat and taps the voice row. In the first test
 * the file exists, so playback must start on the loudspeaker, and picking the earphone entry from
 * the long-press menu must turn the speakerphone off and set in-call mode. In the second test the
 * URL points at no stored file, so a download-failure toast must appear and the row must not be
 * left playing.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.UcMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * A voice message tapped in a chat is fetched from the file server and played on the loudspeaker,
 * and the long-press menu switches it to the earphone.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePlayerTest {
    private UcServer server;
    private int me;
    private int peer;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        me = server.addUser("me@test", "secret", "Me");
        peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // the device's player takes any sound file of one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    @Test
    public void playsTheVoiceThenSwitchesToTheEarphone() throws Exception {
        String url = server.addFile(peer, "voice.amr", new byte[] {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        Application app = RuntimeEnvironment.getApplication();
        ChatRoomActivity chat = tapReceivedVoice(url);

        // The wait covers each step of the tap taking effect: a player exists, it has its audio
        // manager, the row is marked playing, and the file has been downloaded.
        UcSession.waitFor(() -> chat.chatOperation.getVoicePlayer() != null
                && chat.chatOperation.getVoicePlayer().getAudioManager() != null
                && playing(chat));
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(am.isSpeakerphoneOn());

        // The same row is long-pressed, and the earphone title is picked from the menu that opens.
        chat.adapter.getView(voiceRow(chat), null, chat.chatMsgLV).findViewById(R.id.chat_msg_content_area)
                .performLongClick();
        ChatOperationTest.pick(R.string.msg_earphone_menu_title);
        assertFalse(am.isSpeakerphoneOn());
        // On the earphone the audio manager is switched to in-call mode.
        assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
    }

    @Test
    public void aVoiceTheServerNoLongerHasIsNoLongerPlayingAfterItFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fid the server never registered, so the download fails.
        ChatRoomActivity chat = tapReceivedVoice("https://" + server.getServerDomain() + "/download?fid=gone");

        String failed = app.getString(R.string.chat_voice_downfail_msg);
        // The looper is idled on each poll so the failure toast, posted to the main thread, gets
        // shown.
        UcSession.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return failed.equals(ShadowToast.getTextOfLatestToast());
        });
        assertFalse(VoicePlayer.isPlaying(chat.adapter.getItem(voiceRow(chat))));
    }

    /**
     * True only when the row is flagged as playing and the downloaded file exists at the local
     * path VoiceUtil derives from the message's download URL.
     */
    private static boolean playing(ChatRoomActivity chat) {
        return VoicePlayer.isPlaying(chat.adapter.getItem(voiceRow(chat)))
                && com.sellelor.uc.base.util.FileUtil.fileExists(
                        com.sellelor.uc.base.util.VoiceUtil.getVoiceLocalPath(
                                ((MediaContent) chat.adapter.getItem(voiceRow(chat)).getChatContent()).media_down_url));
    }

    /** The peer sends a voice message at url; its chat opens and the voice row is tapped. */
    private ChatRoomActivity tapReceivedVoice(String url) throws Exception {
        MediaContent voice = new MediaContent(9, ChatMediaType.MediaTypeAudio, url);
        voice.setMedia_duration(1);
        UcMessageBody body = new UcMessageBody();
        body.setMedia(voice);
        server.sendChat(peer, me, ChatMessageId.MediaContent, body);

        Application app = RuntimeEnvironment.getApplication();
        ChatSessionHelper.startSingleChat(app, peer, "Peer", 0, 0, null);
        ChatRoomActivity chat = Robolectric.buildActivity(ChatRoomActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        UcSession.waitFor(() -> voiceRow(chat) >= 0);
        chat.adapter.getView(voiceRow(chat), null, chat.chatMsgLV).findViewById(R.id.chat_msg_content_area)
                .performClick();
        return chat;
    }

    /**
     * Returns the first row holding a MediaContent, or -1 before the message arrives, which the
     * waits treat as not ready.
     */
    private static int voiceRow(ChatRoomActivity chat) {
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            if (chat.adapter.getItem(i).getChatContent() instanceof MediaContent) {
                return i;
            }
        }
        return -1;
    }
}
