package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.settings.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

/**
 * 关于：版本号、版权、服务协议、版本记录（新的在前）和联系我们。
 */
@RunWith(RobolectricTestRunner.class)
public class AboutGnetActivityTest {

    /**
     * Builds a VersionInfo from a name, a timestamp and a description.
     */
    private static VersionInfo version(String name, long time, String desc) {
        VersionInfo v = new VersionInfo();
        v.versionName = name;
        v.timestamp = time;
        v.description = desc;
        return v;
    }

    @Test
    public void showsVersionCopyrightAgreementAndVersionRecords() throws Exception {
        // The older record (1000) is added before the newer one (2000), so the newest-first order
        // checked at the end is not simply insertion order.
        DeviceUtil.addVersionInfo(version("1.0.0", 1000L, "首个版本"));
        DeviceUtil.addVersionInfo(version("1.1.0", 2000L, "修复问题"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.aboutgnet).performClick();
        AboutGnetActivity about = Robolectric.buildActivity(AboutGnetActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The label is the setting_base_about_cydelix_version format string filled with
        // app_version.
        assertEquals(about.getString(R.string.setting_base_about_cydelix_version, about.getString(R.string.app_version)),
                ((TextView) about.findViewById(R.id.version_number)).getText().toString());

        about.findViewById(R.id.copyright).performClick();
        CopyrightAndPrivacyActivity copyright = Robolectric.buildActivity(CopyrightAndPrivacyActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) copyright.findViewById(R.id.version)).getText().toString()
                .contains(about.getString(R.string.app_version)));

        about.findViewById(R.id.privacy).performClick();
        CopyrightAndPrivacyActivity privacy = Robolectric.buildActivity(CopyrightAndPrivacyActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        WebView page = (WebView) privacy.findViewById(R.id.show);
        // The privacy screen loads the bundled asset gnet.htm; the first byte read must be
        // positive, which shows the asset exists and is not empty.
        assertEquals("file:///android_asset/gnet.htm", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = privacy.getAssets().open("gnet.htm")) {
            assertTrue(in.read() > 0);
        }

        about.findViewById(R.id.common_option_tv).performClick();
        VersionRecordActivity records = Robolectric.buildActivity(VersionRecordActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.chat_bbs_listview)).getRefreshableView();
        // Data rows start after the header views: the first is 1.1.0 (timestamp 2000), then 1.0.0
        // (timestamp 1000).
        assertEquals("1.1.0", ((VersionInfo) list.getAdapter().getItem(list.getHeaderViewsCount())).versionName);
        assertEquals("1.0.0", ((VersionInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + 1)).versionName);
    }

    @Test
    public void contactUsDialsTheServiceNumberAndSaysWhenNoMailAppIsThere() {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        String number = RuntimeEnvironment.getApplication().getString(R.string.setting_base_contact_us_phone_detail);
        // Registering a resolver for this exact tel intent lets the dial intent resolve to an
        // activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), dialer);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.contactus).performClick();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        contact.findViewById(R.id.service_phone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());

        contact.findViewById(R.id.service_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No mail app is registered, so tapping email starts no activity and instead shows a
        // dialog whose common_alert_msg carries setting_no_email_client_found.
        assertEquals(null, shadowOf(contact).getNextStartedActivity());
        TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_msg);
        assertNotNull(msg);
        assertEquals(contact.getString(R.string.setting_no_email_client_found), msg.getText().toString());
    }
}
