/*
 * Tests the member detail screen opened with a MemberData built from JSON, the way a search result
 * opens it, against a stub server with a two-member enterprise. setUp signs in and loads account
 * mounts before any activity is built. One test checks the shown name, account and empty phone,
 * and that the screen stays open. The other checks that a name containing a percent sign appears
 * literally in the remove-from-group confirmation.
 */
package com.velvovik.cloud.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.testing.CloudUi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.cloud.CloudServer;
import stubserver.cloud.CloudStore;

@RunWith(RobolectricTestRunner.class)
public class MemberDetailActivityTest {
    private CloudServer server;
    private CloudStore.Member peer;
    private CloudStore.Ent ent;

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start(0);
        CloudStore store = server.getStore();
        CloudStore.Member me = store.addMember("张三", "zs@example.com", "pw", "11");
        peer = store.addMember("李四", "ls@example.com", "pw", "12");
        ent = store.addEnt("测试企业", me.id, peer.id);
        Application app = RuntimeEnvironment.getApplication();
        YKConfig.setServerHost(app, server.getHost(), false);
        YKConfig.release(app, true);
        YKHttpEngine.releaseEngine();
        YKHttpEngine.getInstance().getOauthToken("zs@example.com", "pw");
        // Fetches mount info once during setup, so the client already has it when the detail
        // screen is built.
        YKHttpEngine.getInstance().getAccountMountsInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void memberFoundInSearchShowsNameAccountAndEmptyPhone() throws Exception {
        MemberData member = MemberData.create(new JSONObject().put("member_id", peer.id)
                .put("member_name", "李四").put("member_email", "ls@example.com").put("ent_id", ent.id).put("state", 1));
        // SearchActivity 打开企业成员详情时带的参数
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberDetailActivity.class)
                .putExtra("member_data", member).putExtra("ent_id", member.getEntId());
        MemberDetailActivity activity = Robolectric.buildActivity(MemberDetailActivity.class, intent).setup().get();
        // A 100 ms idle lets posted UI work run before the fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("李四", ((TextView) activity.findViewById(R.id.member_name)).getText().toString());
        assertEquals("ls@example.com", ((TextView) activity.findViewById(R.id.member_accont)).getText().toString());
        // No phone was given, so the phone field shows the empty placeholder and its row is
        // disabled.
        assertEquals(activity.getString(R.string.yk_member_detail_empty_text),
                ((TextView) activity.findViewById(R.id.member_detail_ent_phone_content_tv)).getText().toString());
        assertTrue(!activity.findViewById(R.id.member_detail_ent_phone_rl).isEnabled());
        // Keeps the main looper running for about two seconds (100 rounds of idle plus a 20 ms
        // sleep), so late async results arrive; the screen must still be open afterwards.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void removeFromGroupAsksAboutMemberWithPercentInName() throws Exception {
        // The stored name gets the percent sign too, so the server and the intent agree on the
        // member's name.
        peer.name = "李四%";
        // Puts the member in two groups; the wait below needs the second group's name on screen
        // before the menu is used.
        server.getStore().addGroup(ent.id, 0, "研发部", peer.id);
        server.getStore().addGroup(ent.id, 0, "测试部", peer.id);
        MemberData member = MemberData.create(new JSONObject().put("member_id", peer.id)
                .put("member_name", "李四%").put("member_email", "ls@example.com").put("ent_id", ent.id).put("state", 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberDetailActivity.class)
                .putExtra("member_data", member).putExtra("ent_id", ent.id).putExtra("group_id", 0);
        MemberDetailActivity activity = Robolectric.buildActivity(MemberDetailActivity.class, intent).setup().get();
        assertTrue(CloudUi.waitFor(() -> CloudUi.showsText(activity.getWindow().getDecorView(), "测试部")));

        shadowOf(activity).clickMenuItem(R.id.member_detail_remove_from_group_menu);

        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The percent sign must appear literally in the question; a name used inside a
        // String.format pattern would throw or change the text.
        assertTrue(CloudUi.showsText(dialog.getWindow().getDecorView(), "确定将李四%移出部门测试企业？"));
    }
}
