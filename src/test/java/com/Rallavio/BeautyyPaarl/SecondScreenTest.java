/*
 * Checks SecondActivity: the asset page whose links open DetailActivitty, the ad banner, and the
 * options menu that rates, shares, lists the publisher's apps and opens the policy read-only. It
 * also checks the notification messages carried by the launching intent or a later one. open()
 * runs the main looper once after setup, so posted work such as the ad load has run before any
 * assert.
 */
package com.Rallavio.BeautyyPaarl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenTest {
    /**
     * Expected both as the Rate fallback and inside the share text.
     */
    private static final String WEB_STORE =
            "http://play.google.com/store/apps/details?id=com.Rallavio.BeautyyPaarl";

    private static SecondActivity open() {
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return second;
    }

    @Test
    public void contentPageLinksOpenTheDetailScreen() throws Exception {
        SecondActivity second = open();
        WebView web = second.findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        String link = "file:///android_asset/skin.html";
        // Delimiter \A matches only at the start of input, so next() returns the whole file,
        // proving the link really is in the page.
        assertTrue(new Scanner(second.getAssets().open("index.html")).useDelimiter("\\A").next()
                .contains("href=\"" + link + "\""));

        // true means the client handles the link itself, by starting the detail screen, instead of
        // loading it in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent detail = shadowOf(second).getNextStartedActivity();
        assertEquals(DetailActivitty.class.getName(), detail.getComponent().getClassName());
        // Built from the started intent, so the link travels in the extra DetailActivitty loads.
        DetailActivitty page = Robolectric.buildActivity(DetailActivitty.class, detail).setup().get();
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        LinearLayout ad = second.findViewById(R.id.native1);
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog()); // no notification message
    }

    @Test
    public void menuRatesSharesListsAppsAndShowsThePolicy() {
        SecondActivity second = open();
        RoboMenu menu = new RoboMenu(second);
        // The menu must be filled before items are clicked by id: 1 Rate, 2 Share, 3 More apps, 4
        // Policy.
        second.onCreateOptionsMenu(menu);
        assertEquals("Privacy Policy", menu.findItem(4).getTitle().toString());
        ShadowActivity shadow = shadowOf(second);

        // Activity checks are off here, so the market: link starts as it is.
        shadow.clickMenuItem(1);
        assertEquals("market://details?id=com.Rallavio.BeautyyPaarl",
                shadow.getNextStartedActivity().getDataString());
        // Where no store app takes market: links, Rate opens the web store page.
        shadowOf(second.getApplication()).checkActivities(true);
        shadowOf(second.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_STORE)), new ResolveInfo());
        shadow.clickMenuItem(1);
        assertEquals(WEB_STORE, shadow.getNextStartedActivity().getDataString());
        // Turned off again so the later items start without registered handlers.
        shadowOf(second.getApplication()).checkActivities(false);

        shadow.clickMenuItem(2);
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Beautyy Paarl\n" + WEB_STORE, share.getStringExtra(Intent.EXTRA_TEXT));

        shadow.clickMenuItem(3);
        assertEquals("market://search?q=pub:Rallavio", shadow.getNextStartedActivity().getDataString());

        shadow.clickMenuItem(4);
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                shadow.getNextStartedActivity()).setup().get();
        // Opened from the menu, the Accept/Cancel controls are hidden.
        assertEquals(View.GONE, policy.findViewById(R.id.controls).getVisibility());
        assertTrue((policy.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Handling the Up item finishes the policy screen.
        assertTrue(policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(policy.isFinishing());
        // Reading the policy from the menu must not write the first-run flag.
        assertFalse(policy.getSharedPreferences(policy.getPackageName(), 0).contains("isFirstRun"));
    }

    @Test
    public void notificationMessageShowsAtLaunchAndOnNewIntent() {
        ActivityController<SecondActivity> controller = Robolectric.buildActivity(
                SecondActivity.class, new Intent().putExtra("notification_message", "Hello")).setup();
        assertEquals("Hello", shownMessage());
        controller.newIntent(new Intent().putExtra("notification_message", ""));
        // An empty message is ignored, so the latest dialog is still the earlier one.
        assertEquals("Hello", shownMessage());
        controller.newIntent(new Intent().putExtra("notification_message", "New tips today"));
        // A non-empty message in a new intent opens a new dialog.
        assertEquals("New tips today", shownMessage());
    }

    private static String shownMessage() {
        // Reads the message text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }
}
