/*
 * Checks the local-number screen against a local UC server, with a fresh server and a logged-in
 * user for each test. Each test opens the screen as the settings entry does, by clicking that
 * entry and replaying the intent it queued, so whatever the settings screen adds to that intent is
 * part of the test. One test picks another country code through the picker's result path, saves a
 * number, then reopens the screen to see both values restored from the settings store. The other
 * test shows that under the default +86 code a malformed or empty number only raises a toast and
 * saves nothing.
 */
package com.sellelor.uc.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.testing.UcSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.uc.UcServer;

/**
 * 本机号码：保存号码和国家码；+86下格式不对或号码为空时不保存。
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNumberComfirmActivityTest {

    /**
     * Started and logged into in setUp and stopped in tearDown, so no test sees another test's
     * server.
     */
    private UcServer server;

    @Before
    public void setUp() throws Exception {
        server = UcSession.startServer();
        server.addUser("me@x", "secret", "Me");
        UcSession.logIn("me@x");
    }

    @After
    public void tearDown() {
        UcSession.stop(server);
    }

    /**
     * Goes through SettingsActivity instead of building the screen directly, so the intent carries
     * what the settings entry puts in it; getNextStartedActivity returns the intent that the click
     * queued.
     */
    private LocalNumberComfirmActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.local_number).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(LocalNumberComfirmActivity.class, intent).setup().get();
    }

    /**
     * Only the code and the Chinese name are set; this object travels back as the picker's result
     * extra.
     */
    private static CountryCode hongKong() {
        CountryCode code = new CountryCode();
        code.countryCode = "+852";
        code.countryCHName = "中国香港";
        return code;
    }

    @Test
    public void chosenCountryAndNumberAreSaved() {
        LocalNumberComfirmActivity activity = open();
        TextView country = (TextView) activity.findViewById(R.id.country_sel);
        assertEquals("+86", country.getText().toString());
        country.performClick();
        // The country field starts the picker for a result and passes the current code, here +86,
        // under extra_country_code.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CountryCodeSelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("+86", pick.getStringExtra("extra_country_code"));
        // Feeds a result straight back instead of running the picker; the field must then switch
        // from +86 to +852.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_country_code", hongKong()));
        assertEquals("+852", country.getText().toString());

        ((EditText) activity.findViewById(R.id.local_num)).setText("61234567");
        activity.findViewById(R.id.common_complete_btn).performClick();
        assertTrue(activity.isFinishing());
        // The values are read back from the settings DAO right after the click, with no looper
        // idle, so the save must be done by the time the click returns.
        assertEquals("61234567", AppFactory.getSettingDAO().getNumValue("local_number"));
        assertEquals("+852", AppFactory.getSettingDAO().getNumValue("local_countrycode"));

        // A second open must read the stored values back instead of showing the +86 default.
        LocalNumberComfirmActivity again = open();
        assertEquals("+852", ((TextView) again.findViewById(R.id.country_sel)).getText().toString());
        assertEquals("61234567", ((EditText) again.findViewById(R.id.local_num)).getText().toString());
    }

    @Test
    public void badChineseNumberAndEmptyNumberAreNotSaved() {
        LocalNumberComfirmActivity activity = open();
        EditText number = (EditText) activity.findViewById(R.id.local_num);
        // Five digits fail the format check that applies under +86.
        number.setText("12345");
        activity.findViewById(R.id.common_complete_btn).performClick();
        // The looper is idled so any posted toast is shown before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tel_phone_format_error), ShadowToast.getTextOfLatestToast());
        // An empty number gets its own message, which is checked after the format error.
        number.setText("");
        activity.findViewById(R.id.common_complete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tel_phone_length_none), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Neither attempt stored anything under the key, so the DAO returns null.
        assertEquals(null, AppFactory.getSettingDAO().getNumValue("local_number"));
    }
}
