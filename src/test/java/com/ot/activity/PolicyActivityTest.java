/*
 * Taps the privacy-policy and user-agreement entries of SettingActivity and follows each started
 * intent. page() builds whatever activity the intent names, then checks its title, the asset URL
 * its WebView loaded, and that the asset's HTML has an h2 heading equal to that title.
 */
package com.ot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.ot.ilet.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PolicyActivityTest {

    @Test
    public void settingsOpenThePagesWithTheirAssetHtml() throws Exception {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestData.tap(setting.findViewById(R.id.view_privacy_policy));
        page(shadowOf(setting).getNextStartedActivity(), R.string.text_privacy_policy, "policy.html");
        TestData.tap(setting.findViewById(R.id.view_user_agreement));
        page(shadowOf(setting).getNextStartedActivity(), R.string.text_user_agreement, "agreement.html");
    }

    private static void page(Intent intent, int title, String asset) throws Exception {
        // The class is taken from the intent's component, so the test does not fix which activity
        // shows the pages.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity page = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(page.getString(title), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        WebView webView = page.findViewById(R.id.webView);
        // The shadow WebView records the last URL passed to it, here the Android asset URL scheme
        // plus the asset name.
        assertEquals("file:///android_asset/" + asset, shadowOf(webView).getLastLoadedUrl());
        // try-with-resources closes the asset stream; readAllBytes needs Java 9 or later.
        try (InputStream in = page.getAssets().open(asset)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>" + page.getString(title) + "</h2>"));
        }
    }
}
