/*
 * Robolectric test that launches MainActivity with a launcher intent and checks that a fresh
 * install forwards to LoginActivity. It then builds that screen from the forwarded intent and
 * prints the texts it shows. describe walks the decor view tree depth first and records each
 * visible text view's text, or its hint when the text is empty.
 */
package cn.com.pelvoto.oa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher, as Android does, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aFreshInstallOpensTheLoginScreen() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The first intent MainActivity starts must target LoginActivity; its extras carry into
        // the login screen built below.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Runs work posted to the main looper during setup, so the printed views reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        describe(login.getWindow().getDecorView(), shown);
        System.out.println("First screen (" + login.getClass().getSimpleName() + "):\n" + shown);
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children, so gone or
        // invisible sections print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so an empty input field with a hint prints the
            // hint; views with neither are left out.
            CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) {
                // Each entry reads like "  EditText: value", one per line.
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
