/*
 * Checks the first-run gate. With no isFirstRun flag stored, MainActivity finishes and starts
 * PrivacyPolicyActivity. There, Accept stores the flag and starts the main screen, while Cancel
 * asks for confirmation, and its negative button leaves the gate open and the flag unstored.
 */
package com.Rallavio.BeautyyPaarl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    /**
     * Robolectric gives each test fresh preferences, so no flag exists and the main screen
     * finishes at once.
     */
    private PrivacyPolicyActivity firstLaunch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
        // Built from the very intent MainActivity sent, so the policy opens as the gate rather
        // than as the menu's read-only view.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, next).setup().get();
    }

    @Test
    public void firstLaunchShowsPolicyAndAcceptStoresFlag() {
        PrivacyPolicyActivity policy = firstLaunch();
        assertEquals("Privacy Policy", policy.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) policy.findViewById(R.id.policy)).getLastLoadedUrl());

        policy.findViewById(R.id.accept).performClick();

        // The default true is passed, so the assert proves false was actually written.
        assertFalse(policy.getSharedPreferences(policy.getPackageName(), 0)
                .getBoolean("isFirstRun", true));
        Intent main = shadowOf(policy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started as a new task.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With the flag stored, the next launch stays on the main screen.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cancelAsksAndNoStays() {
        PrivacyPolicyActivity policy = firstLaunch();
        policy.findViewById(R.id.cancel).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("To continue, "));
        // The negative button keeps the user on the policy.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the dialog's dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(policy.isFinishing());
        // Still the default true, because Cancel wrote nothing.
        assertTrue(policy.getSharedPreferences(policy.getPackageName(), 0)
                .getBoolean("isFirstRun", true));
    }
}
