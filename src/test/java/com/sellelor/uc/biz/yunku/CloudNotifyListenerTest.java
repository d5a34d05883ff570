/*
 * Logs in, creates a cloud library group bound to MOUNT_ID on the UcServer, and hands the cloud
 * file manager's notify listener to the embedded cloud's listener manager. Tests push file events
 * through INotifyManager and read what the server received for that group. An add event of kind
 * "file" becomes a CloudFileCreate message with the file name and size. An update sent with kind
 * "FILE" becomes CloudFileUpdate, and an event of kind "mount" is not sent.
 */
package com.sellelor.uc.biz.yunku;

import static org.junit.Assert.*;

import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.velvovik.library.transinterface.INotifyManager;
import com.velvovik.yunku.embed.manager.NotifyListenerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.uc.ReceivedMessage;
import stubserver.uc.UcServer;

/**
 * 网盘文件变化经通知监听转成库群里的云文件消息。
 */
@RunWith(RobolectricTestRunner.class)
public class CloudNotifyListenerTest {
    /**
     * Mount id shared by the group and every file event; it is what ties an event to the group.
     */
    private static final int MOUNT_ID = 1001;
    private UcServer server;
    private int group;

    @Before
    public void logIn() throws Exception {
        server = UcSession.startServer();
        int me = server.addUser("me@test", "secret", "Me");
        int peer = server.addUser("peer@test", "secret", "Peer");
        UcSession.logInWithChannel("me@test");
        // Created after login, with the peer as the group's other member.
        group = server.addCloudGroup(me, "项目资料", MOUNT_ID, peer);
        // 授权成功后交给网盘的通知监听
        NotifyListenerManager.getInstance().setNotifyListener(CloudFileManager.getInstance().getNotifyListener());
    }

    @After
    public void stop() {
        UcSession.stop(server);
    }

    /**
     * Copies received messages, keeping only group messages addressed to this test's group.
     */
    private List<ReceivedMessage> sentToGroup() {
        List<ReceivedMessage> list = new ArrayList<>(server.received());
        list.removeIf(m -> !m.group || m.toId != group);
        return list;
    }

    /**
     * Builds the JSON a file notification carries; only type and filename vary, and filesize 12 is
     * what the size assertion expects.
     */
    private static String fileEvent(String type, String filename) throws Exception {
        JSONObject json = new JSONObject();
        json.put("mount_id", MOUNT_ID);
        json.put("hash", "h1");
        json.put("filename", filename);
        json.put("filename_to", "");
        json.put("filehash", "fh1");
        json.put("filesize", 12);
        json.put("dir", 0);
        json.put("check_permission", "1");
        json.put("type", type);
        return json.toString();
    }

    @Test
    public void uploadedFileIsAnnouncedInLibraryGroup() throws Exception {
        INotifyManager.getInstance().notify("file", fileEvent("add", "报告.txt"));

        UcSession.waitFor(() -> !sentToGroup().isEmpty());
        ReceivedMessage msg = sentToGroup().get(0);
        // An add event maps to the CloudFileCreate protocol id.
        assertEquals(CloudFileMessageId.CloudFileCreate.getValue(), msg.protocolId);
        CloudFileContent content = (CloudFileContent) MessageDeserializer.deserialize(msg.record).content;
        assertEquals("报告.txt", content.fileName);
        assertEquals(12, content.size);
    }

    @Test
    public void updateIsAnnouncedAndOtherKindsAreDropped() throws Exception {
        INotifyManager.getInstance().notify("mount", fileEvent("add", "忽略.txt"));
        // The kind is given in upper case and is still taken as a file event.
        INotifyManager.getInstance().notify("FILE", fileEvent("update", "报告.txt"));

        UcSession.waitFor(() -> !sentToGroup().isEmpty());
        // The extra 300 ms gives a forwarded mount event time to arrive, so a count of 1 shows it
        // was dropped.
        Thread.sleep(300);
        assertEquals(1, sentToGroup().size());
        assertEquals(CloudFileMessageId.CloudFileUpdate.getValue(), sentToGroup().get(0).protocolId);
    }
}
