/*
 * Robolectric tests of WebViewUi's JavaScript bridge against a stub UC server. Each test starts
 * the server, adds a user, logs in and opens the page through intent extras. jsCall then imitates
 * page-to-native calls by feeding prefixed JSON console messages to the page's WebChromeClient.
 * Native replies come back as JavaScript evaluated on the web view, so the tests read the shadow's
 * last evaluated script. Config calls carry a SHA-1 signature over the server's app ticket, the
 * page URL, the timestamp and the random string. Because that check finishes asynchronously, the
 * tests poll the main looper until the callback id appears.
 */
package com.sellelor.uc.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.google.zxing.CaptureActivity;
import com.sellelor.uc.jsbridge.BridgeWebView;
import com.sellelor.uc.testing.UcSession;
import com.sellelor.uc.thrift.APITextDetailType;

import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stubserver.uc.UcServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewUiTest {
    /**
     * Stays null until a test starts the server, which is why tearDown checks it before stopping.
     */
    private UcServer server;

    @Before
    public void setUp() {
        UcSession.keepJvmOnStrayErrors();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void signedConfigUnlocksTheBridgeAndScanCodeAnswersThePage() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewUi.class);
        intent.putExtra("extra_start_from", false);
        intent.putExtra("extra_app_name", "报销");
        intent.putExtra("extra_app_id", 7);
        intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
        intent.putExtra("extra_detail_content", "https://localhost/expense");
        WebViewUi activity = Robolectric.buildActivity(WebViewUi.class, intent).setup().get();
        BridgeWebView webView = activity.getBridgeWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        // The loaded URL may carry more than the given address, hence startsWith. The config
        // signature below is built over this exact loaded string.
        String url = webView.getUrl();
        assertTrue(url, url.startsWith("https://localhost/expense"));

        // before config every API is refused
        jsCall(chrome, "bee.scanCode", new JSONObject().put("needResult", 1), "cb_0");
        // Sent before any bee.config call, so the reply for cb_0 must carry a fail type.
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("\"type\":\"fail\""));

        // Concatenation order is ticket, URL, timestamp, random string, and the last two match the
        // config payload exactly. A mismatch in any part makes the signature check reject the
        // call.
        String signature = sha1(server.appTicket(7) + url + "1700000000" + "abc");
        jsCall(chrome, "bee.config", new JSONObject().put("timestamp", "1700000000").put("randomStr", "abc")
                .put("signature", signature), "cb_1");
        // Polls at most 600 times at 50 ms, about 30 s. String.valueOf turns a null script into
        // "null" so contains is safe before any reply, and idling the main looper runs reply posts
        // queued from the background.
        for (int i = 0; i < 600 && !String.valueOf(shadowWebView.getLastEvaluatedJavascript()).contains("cb_1"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowWebView.getLastEvaluatedJavascript().contains("\"type\":\"success\""));

        jsCall(chrome, "bee.scanCode", new JSONObject().put("needResult", 1), "cb_2");
        // Once configured, scanCode with needResult 1 starts CaptureActivity for a result instead
        // of being refused.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("default", scan.intent.getStringExtra("capture_action_str"));

        Intent result = new Intent().putExtra("scan_type", "QR_CODE").putExtra("scan_result", "hello");
        // Feeding the scan result back through receiveResult makes the page answer cb_2 with a
        // resultStr that holds the scanned text "hello".
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, result);
        String js = shadowWebView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("cb_2") && js.contains("\"type\":\"success\"") && js.contains("resultStr")
                && js.contains("hello"));
    }

    @Test
    public void bbsPageHandsASubTaskToItsAnswerScreen() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewUi.class);
        // This page uses the app id 10488557 and handler names prefixed "bbs." rather than "bee.".
        intent.putExtra("extra_app_id", 10488557);
        intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
        intent.putExtra("extra_detail_content", "https://localhost/bbs/task/5");
        WebViewUi activity = Robolectric.buildActivity(WebViewUi.class, intent).setup().get();
        ShadowWebView shadowWebView = shadowOf(activity.getBridgeWebView());
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        // Here the timestamp is "1" and the random string is "r". The same values go into the
        // payload so the signature matches.
        String signature = sha1(server.appTicket(10488557) + activity.getBridgeWebView().getUrl() + "1" + "r");
        jsCall(chrome, "bbs.config", new JSONObject().put("timestamp", "1").put("randomStr", "r")
                .put("signature", signature), "cb_1");
        for (int i = 0; i < 600 && !String.valueOf(shadowWebView.getLastEvaluatedJavascript()).contains("cb_1"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // current_sub_task_id 12 points at the image-type entry, which leads to
        // BBSImgTaskActivity. The helper must also hold that sub task, since the title for id 12
        // is looked up from it.
        JSONObject taskInfo = new JSONObject().put("bbs_id", 5).put("current_sub_task_id", 12)
                .put("sub_task_list", new org.json.JSONArray()
                        .put(new JSONObject().put("id", 11).put("title", "检查结果").put("type", "text"))
                        .put(new JSONObject().put("id", 12).put("title", "现场照片").put("type", "image")));
        jsCall(chrome, "bbs.processSubTask", new JSONObject().put("taskInfo", taskInfo), "cb_2");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.sellelor.uc.activity.appcenter.BBSImgTaskActivity.class.getName(),
                started.getComponent().getClassName());
        assertEquals(12L, started.getLongExtra("extra_bbs_sub_task_id", 0));
        assertEquals("现场照片", com.sellelor.uc.biz.appcenter.BBSTaskHelper.getInstance().getSubTaskByUid(12).title);
    }

    @Test
    public void finishedPageShowsTheCloseButton() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewUi.class);
        intent.putExtra("extra_app_name", "报销");
        intent.putExtra("extra_app_id", 7);
        intent.putExtra("extra_detail_type", (byte) APITextDetailType.URLType.getValue());
        intent.putExtra("extra_detail_content", "https://localhost/expense");
        WebViewUi activity = Robolectric.buildActivity(WebViewUi.class, intent).setup().get();
        BridgeWebView webView = activity.getBridgeWebView();
        android.view.View closeBtn = activity.findViewById(com.sellelor.uc.R.id.common_close_btn);
        // The button is hidden first so the visibility check proves onPageFinished turned it on.
        closeBtn.setVisibility(android.view.View.GONE);

        // Calling the WebViewClient directly imitates the page finishing without any real load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());

        assertEquals(android.view.View.VISIBLE, closeBtn.getVisibility());
        closeBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    private static void jsCall(WebChromeClient chrome, String handler, JSONObject data, String callbackId)
            throws Exception {
        String msg = new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", callbackId)
                .toString();
        chrome.onConsoleMessage(new ConsoleMessage("__JS_CALL_NATIVE_MESSAGE_PREFIX__" + msg, "", 0,
                ConsoleMessage.MessageLevel.LOG));
    }

    /**
     * Returns the digest as lowercase hex, two digits per byte. Masking with 0xff keeps signed
     * bytes positive: byte -1 becomes 255 and prints "ff" rather than "ffffffff".
     */
    private static String sha1(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA1").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
