/*
 * Checks the SDK's entry points against a local HTTP server that records each request body and
 * answers with whatever JSON the test put in reply. setUp starts the server, then initialises the
 * SDK with the server's address and a callback that returns fixed identity values. With that in
 * place, each test can call open and inspect the activity or toast that results. The page-stack
 * test skips the server and builds WebViewActivity instances directly. It flags one of them so
 * that closeActivityToFlag has a target.
 */
package com.jallerex.attendance.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jallerex.attendance.sdk.activity.WebViewActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WoquSdkTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads reply and writes requestBody while the
     * test thread writes and reads them.
     */
    private volatile String reply;
    private volatile String requestBody;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requestBody = read(exchange.getRequestBody());
                // reply has to be set before the request arrives, since a null reply throws here
                // on the server thread.
                byte[] out = reply.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The declared length matches the body bytes, so the client sees a complete
                // response once the stream is closed.
                exchange.sendResponseHeaders(200, out.length);
                OutputStream os = exchange.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        String host = "http://localhost:" + server.getAddress().getPort();
        WoquSdk.init(app, new WoquConfig("key1", host, "/sdk/auth.htm"), new WoquCallback() {
            public String companyId() {
                return "c1";
            }

            public String employeeId() {
                return "e1";
            }

            public String token() {
                return "t1";
            }

            public Map<String, String> headers() {
                return Collections.emptyMap();
            }

            public Map<String, String> parameters() {
                return Collections.singletonMap("lang", "zh");
            }

            public void errorCallback() {
            }
        });
        WoquSdk.setNeedNewTask(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void openPostsTheAuthAndShowsTheRedirectPage() {
        // The data field arrives URL-encoded, and the test expects it decoded and joined to the
        // host. For example, %2Fattend%2Fclock.htm%3Fa%3D1 becomes host + /attend/clock.htm?a=1.
        reply = "{\"result\":0,\"message\":\"\",\"data\":\"%2Fattend%2Fclock.htm%3Fa%3D1\"}";
        WoquSdk.open(app, "/attend/index.htm");
        Intent intent = waitForActivity();
        assertNotNull(intent);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WoquSdk.getHost() + "/attend/clock.htm?a=1", intent.getStringExtra("url"));
        // The auth body must carry the config key, the callback's employee id and the extra
        // parameter from parameters(), each as a name=value pair.
        assertTrue(requestBody, requestBody.contains("sdkCode=key1") && requestBody.contains("employeeId=e1")
                && requestBody.contains("lang=zh"));

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void refusedAuthShowsTheServerMessage() {
        // A nonzero result is a refusal: no page should start, and the server's message should
        // show as the latest toast.
        reply = "{\"result\":1,\"message\":\"未授权\"}";
        WoquSdk.open(app, "/attend/index.htm");
        assertNull(waitForActivity());
        assertEquals("未授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeToFlagFinishesThePagesAboveTheFlaggedOne() {
        WebViewActivity a = page("/a");
        WebViewActivity b = page("/b");
        WebViewActivity c = page("/c");
        WebViewActivity d = page("/d");
        b.setFlag("list");

        // 保留栈顶和目标页，只关闭中间的页面
        assertTrue(WoquSdk.closeActivityToFlag("list", false, false, false));
        // With the stack a, b, c, d and b flagged, only c finishes here.
        assertTrue(c.isFinishing());
        assertTrue(!d.isFinishing() && !b.isFinishing() && !a.isFinishing());

        // With the first two flags true, the top page d and the flagged page b finish as well,
        // leaving a.
        assertTrue(WoquSdk.closeActivityToFlag("list", true, true, false));
        assertTrue(d.isFinishing() && b.isFinishing());
        assertTrue(!a.isFinishing());
        // Once b is finishing, a repeat of the same call returns false.
        assertTrue(!WoquSdk.closeActivityToFlag("list", true, true, false));
    }

    private WebViewActivity page(String path) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", WoquSdk.getHost() + path);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 600 times with a 50 ms sleep, about 30 seconds in all. Each round it drains the
     * main looper so the posted network result can run. It stops as soon as an activity has
     * started or any toast exists, returning the intent, or null when only a toast appeared or
     * time ran out.
     */
    private Intent waitForActivity() {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null || ShadowToast.getLatestToast() != null) {
                return intent;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        return null;
    }

    /**
     * Copies the stream in 4096-byte chunks until read signals end of stream, then decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
