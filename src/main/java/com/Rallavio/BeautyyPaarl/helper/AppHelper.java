package com.Rallavio.BeautyyPaarl.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.Rallavio.BeautyyPaarl.PrivacyPolicyActivity;
import com.Rallavio.BeautyyPaarl.R;

/**
 * App ids and keys, store links, sharing, the privacy policy and notification messages, shared
 * by the screens.
 */
public class AppHelper {
    private static final String STORE_PAGE = "http://play.google.com/store/apps/details?id=";
    private Activity activity;

    public AppHelper(Activity activity) {
        this.activity = activity;
    }

    // The package name names the preferences file, the app at the server and its store page.
    public String getAppId() {
        return activity.getPackageName();
    }

    public String getAppKey() {
        return activity.getString(R.string.app_key);
    }

    public String getSecondaryId() {
        return activity.getString(R.string.secondary_id);
    }

    // The market: scheme opens the store app. If no activity handles it, the web page is opened.
    public void openStore(String packageName) {
        openWithFallback("market://details?id=" + packageName,
                STORE_PAGE + packageName);
    }

    public void rateApp() {
        openStore(getAppId());
    }

    public void moreApps() {
        String publisher = activity.getString(R.string.publisher_name);
        openWithFallback("market://search?q=pub:" + publisher,
                "http://play.google.com/store/apps/developer?id=" + publisher);
    }

    private void openWithFallback(String storeUrl, String webUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    public void shareApp() {
        String appName = activity.getString(R.string.app_name);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, appName);
        share.putExtra(Intent.EXTRA_TEXT, appName + "\n" + STORE_PAGE + getAppId());
        activity.startActivity(Intent.createChooser(share, "Share App"));
    }

    // Opens the policy read-only: without the Accept/Cancel card, with an Up arrow.
    public void openPrivacyPolicy() {
        activity.startActivity(new Intent(activity, PrivacyPolicyActivity.class)
                .putExtra("fromMenu", true));
    }

    // Shows a non-empty notification_message extra in a dialog; any other intent does nothing.
    public void handleIntent(Intent intent) {
        String message = intent == null ? null : intent.getStringExtra("notification_message");
        if (message == null || message.equals("")) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
