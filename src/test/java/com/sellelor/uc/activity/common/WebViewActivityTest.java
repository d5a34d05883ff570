/*
 * Robolectric tests of WebViewActivity that drive it only through intent extras. One launch passes
 * an address, a title and a cache flag, then checks the loaded page, the cache mode, the title bar
 * and the back button. The other launch passes no extras and expects the screen to be closing once
 * setup returns.
 */
package com.sellelor.uc.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensThePageUncachedWithItsTitleAndClosesOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("extra_data", "https://localhost/room?from=bee_client");
        intent.putExtra("extra_title", "会议室管理");
        // Passing false here is what the assertion at the cache-mode check ties to
        // WebSettings.LOAD_NO_CACHE.
        intent.putExtra("extra_enable_webview_cache", false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // The shadow records the last URL handed to loadUrl, so this checks the requested address
        // without any network access.
        assertEquals("https://localhost/room?from=bee_client", shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertEquals("会议室管理", ((TextView) activity.findViewById(R.id.common_title_tv)).getText().toString());

        activity.findViewById(R.id.common_back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesAtOnceWithoutAnAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // With no extra_data the activity finishes during setup, so isFinishing is already true
        // when get() returns.
        assertTrue(activity.isFinishing());
    }
}
