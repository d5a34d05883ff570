/*
 * Tests MainHttp's environment selection and base URL, then runs MainHttp's meeting requests
 * against a local MeetingServer. Replies arrive through MainHttpBusiness sinks, so a dynamic proxy
 * that implements IHttpsBroadcastListener collects every single CbHttpBase argument into a
 * thread-safe list. reply() then waits for the first reply of a wanted type and removes it. Most
 * requests are made once with valid data and once with a wrong id or code, checking the data and
 * then the error code. The environment and login user id are static, so tearDown and the finally
 * blocks restore them for later tests.
 */
package com.cydelix.tangnetwork.http;

import static com.sellelor.uc.testing.UcSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cydelix.tangnetwork.broadcast.IHttpsBroadcastListener;
import com.cydelix.tangnetwork.callbackBean.CbGetConfCallstring;
import com.cydelix.tangnetwork.callbackBean.CbGetConfInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetConfSummaryList;
import com.cydelix.tangnetwork.callbackBean.CbGetSpaceList;
import com.cydelix.tangnetwork.callbackBean.CbGetUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbHttpBase;
import com.cydelix.tangnetwork.httpwrapper.MainHttpBusiness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.meeting.MeetingServer;
import stubserver.meeting.MeetingStore;

@RunWith(RobolectricTestRunner.class)
public class MainHttpTest {

    @After
    public void tearDown() {
        // The environment lives in static state, so resetting it to ENV_ONLINE_E keeps a value set
        // here from leaking into other tests.
        MainHttp.setENV(MainHttp.ENV_ONLINE_E);
    }

    @Test
    public void environmentsSelectTheirQueryAndUnknownOnesFallBackToE() {
        // Input is lowercased: "B" is stored as "b" and yields the query "?yhy_p=b".
        MainHttp.setENV("B");
        assertEquals("b", MainHttp.getENV());
        assertEquals("?yhy_p=b", MainHttp.getENVValue());

        MainHttp.setENV(MainHttp.ENV_SZ_A);
        // ENV_SZ_A maps to an empty query, so URLs built for it carry no parameter.
        assertEquals("", MainHttp.getENVValue());

        // Both an unknown name and null fall back to ENV_ONLINE_E, whose query is "?yhy_p=e".
        MainHttp.setENV("no_such_env");
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENV());
        assertEquals("?yhy_p=e", MainHttp.getENVValue());

        MainHttp.setENV(null);
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENV());

        // Deployment 2 maps to "b"; 9 has no mapping and falls back to ENV_ONLINE_E.
        assertEquals("b", MainHttp.getENVByDeployment(2));
        assertEquals(MainHttp.ENV_ONLINE_E, MainHttp.getENVByDeployment(9));
    }

    @Test
    public void serverSettingPointsEveryEnvironmentAtIt() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                .putString("uniform_url", "http://localhost:8091/rest/").commit();
        // init reads "uniform_url" from the "gnet_server" preferences, so the value is committed
        // first; getBaseUrl returns it without the trailing slash.
        MainHttpBusiness.getInstance().init(context);
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());

        // Changing the environment after init keeps the configured base URL, and only the query
        // follows the environment: empty for ENV_BJ_385 and "?yhy_p=c" for "c".
        MainHttp.setENV(MainHttp.ENV_BJ_385);
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());
        assertEquals("", MainHttp.getENVValue());
        MainHttp.setENV("c");
        assertEquals("http://localhost:8091/rest", MainHttp.getBaseUrl());
        assertEquals("?yhy_p=c", MainHttp.getENVValue());
    }

    @Test
    public void meetingCallsAnswerFromTheMeetingServerAndWrongIdsGetTheirErrors() throws Exception {
        MeetingServer server = new MeetingServer();
        server.start(0);
        try {
            MeetingStore store = server.getStore();
            store.addUser("22", "张三", 0);
            store.addUser("u1", "李四", 0).mobile = "13800000001";
            // Values set on the returned store objects are read by the server when it answers,
            // which is why attendees are checked on this same object later.
            MeetingStore.Conference weekly = store.addConference("1001", "周会", "22", 1700000000L, 1700003600L, "u1");
            weekly.pcode2 = "5566";
            store.addConference("1002", "月会", "u1", 1700100000L, 1700103600L, "22");
            store.addConference("1003", "评审会", "u1", 1700200000L, 1700203600L);
            store.addSummary("1001", "周会纪要", 1700001000L);
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("gnet_server", Context.MODE_PRIVATE).edit()
                    .putString("uniform_url", server.getUniformUrl()).commit();
            MainHttpBusiness business = MainHttpBusiness.getInstance();
            business.init(context);
            final List<CbHttpBase> replies = new CopyOnWriteArrayList<>();
            // equals answers by identity so that addSink and removeSink can match this same sink
            // object.
            IHttpsBroadcastListener sink = (IHttpsBroadcastListener) Proxy.newProxyInstance(
                    IHttpsBroadcastListener.class.getClassLoader(), new Class[]{IHttpsBroadcastListener.class},
                    (proxy, method, args) -> {
                        // Only calls with exactly one CbHttpBase argument are recorded, which
                        // covers each reply type checked below.
                        if (args != null && args.length == 1 && args[0] instanceof CbHttpBase) {
                            replies.add((CbHttpBase) args[0]);
                        }
                        return method.getName().equals("equals") ? proxy == args[0] : null;
                    });
            business.addSink(sink);
            MainHttp http = business.getHttp();
            try {
                // 盒子以参会码入会：拿到调用串，平台记下参会人
                http.getConfCallString("王五", "5566", "box1");
                CbGetConfCallstring call = reply(replies, CbGetConfCallstring.class);
                assertTrue(call.isSuccess());
                assertEquals("王五", call.getUser_id());
                assertEquals("王五", weekly.attendees.get("王五"));
                http.getConfCallString("王五", "0000", "box1");
                // A code that matches no conference yields error 1004.
                assertEquals(1004, reply(replies, CbGetConfCallstring.class).getErrorCode());

                http.getConfInviteeInfo("1001");
                CbGetConfInviteeInfo invitees = reply(replies, CbGetConfInviteeInfo.class);
                // Two entries for 1001, and the second carries the mobile set on "u1".
                assertEquals(2, invitees.getAttendeeList().size());
                assertEquals("13800000001", invitees.getAttendeeList().get(1).getMobile());
                http.getConfInviteeInfo("9999");
                // An unknown conference id yields 2001 here and in the summary call below.
                assertEquals(2001, reply(replies, CbGetConfInviteeInfo.class).getErrorCode());

                http.getConfSummaryList("22", "1001");
                CbGetConfSummaryList summaries = reply(replies, CbGetConfSummaryList.class);
                assertEquals(1, summaries.getAllList().size());
                // getAllList holds groups that each hold a summary list, so the single summary
                // added for 1001 sits at index 0 of both.
                assertEquals("周会纪要", summaries.getAllList().get(0).getSummaryList().get(0).getName());
                http.getConfSummaryList("22", "9999");
                assertEquals(2001, reply(replies, CbGetConfSummaryList.class).getErrorCode());

                // 会议空间：本人主持或受邀的会议，按标题搜索
                CacheData.setLoginUserId(22);
                http.getSpaceList("会", 0);
                CbGetSpaceList space = reply(replies, CbGetSpaceList.class);
                // All three titles contain the search text, but user 22 hosts 1001 and is invited
                // to 1002 and has no part in 1003, so the total is 2.
                assertEquals(2, space.getTotalNum());
                assertEquals("月会", space.getAllList().get(0).getSpaceList().get(0).getConferenceTitle());
                http.getSpaceList("周", 0);
                // This search text appears only in the title of 1001, leaving one match.
                assertEquals(1, reply(replies, CbGetSpaceList.class).getTotalNum());
                CacheData.setLoginUserId(99);
                http.getSpaceList("", 0);
                // User 99 has no record in the store, so even an empty search yields 2006, the
                // same code getUserInfo gives for an unknown user.
                assertEquals(2006, reply(replies, CbGetSpaceList.class).getErrorCode());

                http.getUserInfo("u1");
                CbGetUserInfo user = reply(replies, CbGetUserInfo.class);
                assertEquals("李四", user.getUserInfo().getUserName());
                assertEquals("13800000001", user.getUserInfo().getMobile());
                http.getUserInfo("nobody");
                assertEquals(2006, reply(replies, CbGetUserInfo.class).getErrorCode());
            } finally {
                business.removeSink(sink);
                CacheData.setLoginUserId(0);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Blocks via waitFor until a reply of the type is present, then removes the first one, so the
     * next call for the same type gets the reply to the next request; replies of other types stay
     * in the list.
     */
    private static <T extends CbHttpBase> T reply(List<CbHttpBase> replies, Class<T> type) throws Exception {
        waitFor(() -> replies.stream().anyMatch(type::isInstance));
        CbHttpBase cb = replies.stream().filter(type::isInstance).findFirst().get();
        replies.remove(cb);
        return type.cast(cb);
    }
}
