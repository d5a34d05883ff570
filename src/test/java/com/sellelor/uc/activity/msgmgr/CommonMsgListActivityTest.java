/*
 * Checks that the common message list shows notices that were put into the local store the way the
 * app receives them. Each test first calls loggedIn to set a current user and prepare that user's
 * database. It then creates a notice: the first test uses the welcome generator, and the second
 * builds an organisation message and runs it through serialize, deserialize and processMessage.
 * Next it starts the list from a bare caller activity through ChatSessionHelper and builds the
 * list activity from the intent that was recorded. Finally it polls the view tree until the
 * expected text appears and asserts on the collected visible text.
 */
package com.sellelor.uc.activity.msgmgr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.mq.msgparser.MessageSerializer;
import com.sellelor.uc.mq.msgprocessor.MessageProcessor;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.DeptTransferConfirmContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.OrganizeProtoMessageId;
import com.sellelor.uc.thrift.OrganizeProtoMessageType;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system notice list shows the welcome notice a new user gets; the organisation notice list
 * shows a rejected transfer as rejected.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonMsgListActivityTest {

    @Test
    public void showsTheWelcomeNotice() throws Exception {
        // loggedIn must run before the notice is generated, because it sets the current user and
        // the user parameter cache that the rest of the test relies on.
        loggedIn();
        MessageSender.generateSystemWelcomeMsg(RuntimeEnvironment.getApplication());

        // The bare Activity exists only as a caller for startCommonChat. Robolectric records the
        // intent it starts instead of launching it, and getNextStartedActivity reads that intent
        // back.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The session id joins the system session type with the welcome message type value, so it
        // points at the welcome notice's session.
        ChatSessionHelper.startCommonChat(caller, Message.getChatSessionID(Constants.SESSION_TYPE_SYSTEM,
                SystemProtoMessageType.SystemWelcome.getValue()), "系统消息", 1);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Building from the captured intent gives the list activity exactly the extras that
        // startCommonChat put in.
        CommonMsgListActivity activity = Robolectric.buildActivity(CommonMsgListActivity.class, intent).setup().get();

        String title = activity.getString(R.string.msg_system_welcome_title);
        View root = activity.getWindow().getDecorView();
        // The loop runs at most 600 rounds with a 50 ms sleep each, about 30 seconds, and stops
        // early once the title is visible. Each round runs pending main-looper tasks, then
        // measures and lays out at 720x1280. Without a layout pass the list would create no row
        // views, and shown could never find the text.
        for (int i = 0; i < 600 && !shown(root).contains(title); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            // The real sleep gives work on other threads time to finish between looper drains.
            Thread.sleep(50);
        }
        // The failure message is the whole visible text, so a timeout shows what was actually on
        // screen.
        assertTrue(shown(root), shown(root).contains(title));
    }

    @Test
    public void showsARejectedTransferAsRejected() throws Exception {
        loggedIn();
        // the organisation notice that 张三 turned down the transfer, as the message channel brings it
        UcMessageHead head = new UcMessageHead();
        // The head fields are set one by one. appid, protocoltype and protocolid together select
        // the department-transfer-reject organisation message.
        head.version = 256;
        head.setId(1);
        head.setSeq(1);
        head.appid = (short) AppId.AppOrganization.getValue();
        head.pri = (byte) PriType.thrift_type.getValue();
        head.protocoltype = (byte) OrganizeProtoMessageType.OrganizeType.getValue();
        head.protocolid = (short) OrganizeProtoMessageId.DeptTransferReject.getValue();
        head.from = new JID(1, 1, 0);
        // The recipient JID starts with 100 and 1, matching userID 100 and siteID 1 that loggedIn
        // sets, so the message is addressed to the current user.
        head.to = new JID(100, 1, 0);
        // The timestamp is taken at run time, so the message always carries the current time.
        head.timestamp = System.currentTimeMillis();
        head.controlPri = MessageBuilder.getControlPri(true, true, false, false);
        UcMessageBody body = new UcMessageBody();
        body.setDeptConfirm(new DeptTransferConfirmContent("张三"));
        // A serialize and deserialize round trip hands processMessage the same decoded form that a
        // received message would have.
        MessageProcessor.processMessage(MessageDeserializer.deserialize(MessageSerializer.serialize(head, body)));

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The organisation session id uses 0 as its second part, where the welcome test uses a
        // message type value.
        ChatSessionHelper.startCommonChat(caller, Message.getChatSessionID(Constants.SESSION_TYPE_ORGANIZE, 0), "组织架构", 1);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CommonMsgListActivity activity = Robolectric.buildActivity(CommonMsgListActivity.class, intent).setup().get();

        // The expected string is the rejection resource formatted with the name "张三".
        String rejected = activity.getString(R.string.msg_org_employee_transfer_reject, "张三");
        View root = activity.getWindow().getDecorView();
        // Polling stops as soon as the name shows. The assertion after the loop then checks the
        // full formatted rejection text, so a row that shows the name in other wording still
        // fails.
        for (int i = 0; i < 600 && !shown(root).contains("张三"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Thread.sleep(50);
        }
        assertTrue(shown(root), shown(root).contains(rejected));
    }

    /** What UserMgr.login does with the profile of a successful login. */
    private static void loggedIn() {
        // userAccount, userID and siteID are set before setUser, because the DB and pref names
        // below come from this object.
        UserInfo user = new UserInfo();
        user.userID = 100;
        user.siteID = 1;
        user.userAccount = "me@test";
        MyApplication.getInstance().setUser(user);
        // initUserParamCache takes the DB and pref names derived from the user just set, so
        // setUser has to come first.
        UserMgr.getInstance().initUserParamCache(user.getUserDBName(), user.getUserPrefName(), System.currentTimeMillis());
        // initDB also takes the user's DB name, so it too depends on the user set above.
        SystemInit.initDB(user.getUserDBName(), 59, R.raw.uc);
    }

    /**
     * Returns every visible TextView text in the tree, one per line, for use both in checks and in
     * failure messages.
     */
    private static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children, so text under a
        // GONE or INVISIBLE parent is never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextView subclasses, so their text is collected as well.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // The walk is depth-first and in child order, so the text keeps the on-screen tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
