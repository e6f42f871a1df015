/*
 * Covers the consent dialog WelActivity shows while the "AGREE" flag in the "file" preferences is
 * unset. The prompt links to PolicyActivity. Agreeing stores the flag, starts
 * BluetoothMainActivity and finishes, and a second launch skips the dialog. The disagree test
 * installs a SecurityManager that turns System.exit into a SecurityException so the JVM running
 * the tests keeps going.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class WelActivityTest {

    @Test
    public void consentIsAskedOnceThenTheMainScreenOpensDirectly() {
        WelActivity wel = Robolectric.buildActivity(WelActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The link is the word "policy" of the prompt and opens the policy page.
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Takes the first ClickableSpan in the prompt text; the next line pins which word it
        // covers.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("policy", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The span's onClick is called directly instead of through a touch on the TextView.
        link.onClick(content);
        assertEquals(PolicyActivity.class.getName(), next(wel));

        TestData.tap(dialog.findViewById(R.id.btn_agree));
        assertFalse(dialog.isShowing());
        assertTrue(wel.getSharedPreferences("file", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        assertEquals(BluetoothMainActivity.class.getName(), next(wel));
        assertTrue(wel.isFinishing());

        // Next start: no dialog, straight on.
        WelActivity again = Robolectric.buildActivity(WelActivity.class).setup().get();
        assertEquals(BluetoothMainActivity.class.getName(), next(again));
        assertTrue(again.isFinishing());
        // The same dialog is still the latest, so the second launch created none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeEndsTheApp() {
        Robolectric.buildActivity(WelActivity.class).setup();
        // The previous manager is kept so finally can restore it; otherwise every later
        // System.exit in the JVM would throw too.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other check pass, including the
            // setSecurityManager call in finally.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The message carries the exit status, so the catch can check that exit was called
                // with 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
            // Reached only if the click returned without calling System.exit.
            fail("the app went on");
        } catch (IllegalStateException e) {
            // android:onClick wraps what the handler throws
            assertEquals("exit 0", e.getCause().getCause().getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    private static String next(Activity activity) {
        // getNextStartedActivity consumes the intent it returns, so each call sees the next
        // started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
