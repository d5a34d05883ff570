/*
 * Exercises the page-to-native bridge of the web view activity. Each test sends a JSON message
 * into the Java object registered under WoquNativeBridge, the way a page script would. The message
 * names a handler and may carry data and a callbackId. The test then drains the main looper and
 * checks the effect: a view change, a started activity, a finished page, or the JavaScript
 * evaluated back into the WebView. A reply is matched by its responseId, which echoes the
 * message's callbackId. setUp initialises the SDK with a fixed localhost host and opens one page
 * whose WebView every test drives.
 */
package com.jallerex.attendance.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquCallback;
import com.jallerex.attendance.sdk.WoquConfig;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.utils.Installation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseWebViewActivityTest {
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        WoquSdk.init(app, new WoquConfig("key1", "http://localhost:1", "/sdk/auth.htm"), new WoquCallback() {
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
                // A null extra-parameter map is passed here, unlike the SDK test, which passes one
                // entry.
                return null;
            }

            public void errorCallback() {
            }
        });
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("url", "http://localhost:1/attend/index.htm");
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView's shadow is what holds the bridge object and the last script evaluated into
        // the page.
        webView = (WebView) activity.findViewById(R.id.web_view_container);
    }

    @Test
    public void pageSetsTheTitleAndReadsTheMobileId() throws Exception {
        // The title is padded with spaces, and the header is expected to show it trimmed.
        callFromPage("{\"handlerName\":\"setTitle\",\"data\":{\"title\":\" 考勤打卡 \"}}");
        assertEquals("考勤打卡", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());

        callFromPage("{\"handlerName\":\"getMobileId\",\"data\":{},\"callbackId\":\"cb_1\"}");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply script must carry the callback id cb_1 and the value from Installation.id().
        assertTrue(js, js.contains("\"responseId\":\"cb_1\"") && js.contains(Installation.id()));
    }

    @Test
    public void closingThePageHandsItsDataBack() throws Exception {
        callFromPage("{\"handlerName\":\"closePageWithData\",\"data\":{\"status\":\"ok\"}}");
        // closePageWithData finishes the page with RESULT_OK and returns the data object as a
        // HashMap under result_data.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        HashMap data = (HashMap) shadowOf(activity).getResultIntent().getSerializableExtra("result_data");
        assertEquals("ok", data.get("status"));
    }

    @Test
    public void segmentsOpenAsTabsWithTheActiveOneChecked() throws Exception {
        // actived is a zero-based index, so 1 selects the second segment. In webview mode each
        // segment brings its own url.
        callFromPage("{\"handlerName\":\"openScrollViewContainer\",\"data\":{\"action\":\"webview\",\"actived\":1,"
                + "\"segments\":[{\"title\":\"日\",\"url\":\"http://localhost:1/d\"},"
                + "{\"title\":\"月\",\"url\":\"http://localhost:1/m\"}]}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewPagerActivity.class.getName(), intent.getComponent().getClassName());
        WebViewPagerActivity pager = Robolectric.buildActivity(WebViewPagerActivity.class, intent).setup().get();
        ViewGroup titles = (ViewGroup) pager.findViewById(R.id.title_group);
        // The second title sits at child 2 of the title group; with two segments the callback-mode
        // test below counts three children.
        CheckedTextView second = (CheckedTextView) titles.getChildAt(2);
        assertEquals("月", second.getText().toString());
        assertTrue(second.isChecked());
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.view_pager);
        // webview mode gives one pager page per segment url, and the pager opens on the page that
        // actived names.
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(1, viewPager.getCurrentItem());
    }

    @Test
    public void segmentsInCallbackModeShowTheTabsOverOnePage() throws Exception {
        // In callback mode the segments carry only titles, and a single url serves all of them.
        callFromPage("{\"handlerName\":\"openScrollViewContainer\",\"data\":{\"action\":\"callback\",\"actived\":1,"
                + "\"url\":\"http://localhost:1/list\",\"segments\":[{\"title\":\"日\"},{\"title\":\"月\"}]}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WebViewPagerActivity pager = Robolectric.buildActivity(WebViewPagerActivity.class, intent).setup().get();
        ViewGroup titles = (ViewGroup) pager.findViewById(R.id.title_group);
        assertEquals(3, titles.getChildCount());
        assertTrue(((CheckedTextView) titles.getChildAt(2)).isChecked());
        // Two tabs are shown over a single pager page, and the tab that actived names is still the
        // checked one.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void browsedImagesOpenInTheGalleryAtTheGivenIndex() throws Exception {
        // index 5 lies past the end of the two-image list.
        callFromPage("{\"handlerName\":\"browseImage\",\"data\":{\"index\":5,"
                + "\"woquimage\":[\"http://localhost:1/a.jpg\",\"http://localhost:1/b.jpg\"]}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        ViewPager viewPager = (ViewPager) gallery.findViewById(R.id.view_pager);
        assertEquals(2, viewPager.getAdapter().getCount());
        // 超出范围的下标落在最后一张
        assertEquals(1, viewPager.getCurrentItem());
    }

    @Test
    public void pageOpenedWithDataReadsItAndHandsItsResultToTheOpener() throws Exception {
        // The relative url must come back wrapped in the SDK's auth path, starting with host +
        // /sdk/auth.htm?, and the new page is started for a result.
        callFromPage("{\"handlerName\":\"openPageWithData\",\"data\":{\"url\":\"/attend/detail.htm\",\"title\":\"详情\","
                + "\"data\":{\"day\":\"2026-12-01\"}},\"callbackId\":\"cb_open\"}");
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getStringExtra("url"), started.intent.getStringExtra("url")
                .startsWith("http://localhost:1/sdk/auth.htm?"));

        // The detail page is built from the very intent the opener started, so it sees the data
        // passed at opening.
        WebViewActivity detail = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
        WebView detailView = (WebView) detail.findViewById(R.id.web_view_container);
        // getPageData on the detail page must answer cb_data with the data object given to
        // openPageWithData.
        callFromPage(detailView, "{\"handlerName\":\"getPageData\",\"data\":{},\"callbackId\":\"cb_data\"}");
        String js = shadowOf(detailView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("cb_data") && js.contains("2026-12-01"));
        callFromPage(detailView, "{\"handlerName\":\"closePageWithData\",\"data\":{\"signed\":\"yes\"}}");
        assertTrue(detail.isFinishing());

        // Handing the detail page's result intent to the opener must reply to the opener's
        // original callback cb_open with the closed page's data.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"responseId\":\"cb_open\"") && js.contains("signed"));
    }

    @Test
    public void confirmAnswersWithTheButtonPressedAndLongNamesAreRefused() throws Exception {
        callFromPage("{\"handlerName\":\"confirm\",\"data\":{\"message\":\"确定补卡？\"},\"callbackId\":\"cb_c\"}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String cancelled = shadowOf(webView).getLastEvaluatedJavascript();
        // The negative button answers with result 2.
        assertTrue(cancelled, cancelled.contains("{\"responseId\":\"cb_c\",\"responseData\":{\"result\":2}"));

        callFromPage("{\"handlerName\":\"confirm\",\"data\":{\"message\":\"确定补卡？\"},\"callbackId\":\"cb_d\"}");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String confirmed = shadowOf(webView).getLastEvaluatedJavascript();
        // The positive button answers with result 0.
        assertTrue(confirmed, confirmed.contains("{\"responseId\":\"cb_d\",\"responseData\":{\"result\":0}"));

        // A six-character buttonName is answered at once with the parameter-length error message
        // instead of a normal reply.
        callFromPage("{\"handlerName\":\"alert\",\"data\":{\"message\":\"已打卡\",\"buttonName\":\"我知道了好的\"},"
                + "\"callbackId\":\"cb_e\"}");
        String refused = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(refused, refused.contains("cb_e") && refused.contains(activity.getString(R.string.js_error_parameter_length)));
    }

    @Test
    public void aToastWithoutMessageIsRefused() throws Exception {
        // A toast with empty data gets the generic parameter error as its reply.
        callFromPage("{\"handlerName\":\"toast\",\"data\":{},\"callbackId\":\"cb_t\"}");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("cb_t") && js.contains(activity.getString(R.string.error_parameter)));
    }

    private void callFromPage(String message) throws Exception {
        callFromPage(webView, message);
    }

    /**
     * Finds the bridge by its registered name and calls its public send(String) through
     * reflection, so no compile-time type is needed. setAccessible lets the call go through even
     * when the bridge's class is not public. Idling the main looper afterwards runs whatever the
     * handler posted.
     */
    private void callFromPage(WebView webView, String message) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("WoquNativeBridge");
        Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
