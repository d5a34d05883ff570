/*
 * Runs the upgrade check and tryUpgrade on a LoginActivity, then opens the forced upgrade dialog
 * directly and follows it to the manual download. The test clicks "立即升级", waits for a showing
 * dialog with a clickable "确定", clicks it, and reads the ACTION_VIEW intent the login activity
 * started. find walks a dialog's view tree, and click uses it to reach buttons by their text.
 */
package com.sellelor.uc.biz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.testing.UcSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * 升级：本版本的服务器不给版本信息，检查后不提示；服务器要求强制升级时，没有升级包则转到下载页面手动升级。
 */
@RunWith(RobolectricTestRunner.class)
public class SystemInitTest {

    @Test
    public void aForcedUpgradeWithoutAPackageOpensTheDownloadPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        SystemInit.checkUpgrade();
        // With no version info, tryUpgrade must not show any dialog, so getLatestDialog stays
        // null.
        SystemInit.tryUpgrade(login, true);
        assertNull(Constants.vInfo);
        assertNull(ShadowDialog.getLatestDialog());

        SystemInit.showForceUpgradeDialog(login);
        click(ShadowDialog.getLatestDialog(), "立即升级");
        // A one-element array lets the lambda hand the found dialog out, since a lambda can only
        // capture effectively final locals.
        final Dialog[] manual = new Dialog[1];
        UcSession.waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // The latest dialog is taken only while it is showing and holds a clickable "确定";
            // until then the poll goes on.
            if (latest != null && latest.isShowing() && find(latest.getWindow().getDecorView(), "确定") != null) {
                manual[0] = latest;
            }
            return manual[0] != null;
        });
        click(manual[0], "确定");

        Intent browse = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        String url = browse.getData().toString();
        // The url is also the failure message; it must contain the current server and end with the
        // download page path.
        assertTrue(url, url.contains(Constants.UC_CURRENT_ENV_SERVER) && url.endsWith("/bee/client/download-html/download.php"));
    }

    private static void click(Dialog dialog, String text) {
        // Throws NullPointerException when no clickable view with that text exists in the dialog.
        find(dialog.getWindow().getDecorView(), text).performClick();
    }

    private static View find(View view, String text) {
        // A match needs the exact text and a click listener, so plain labels with the same words
        // are passed over; the first match depth first is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
