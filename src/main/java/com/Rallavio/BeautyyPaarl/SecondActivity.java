/*
 * Shows a bundled HTML page in a WebView with a native banner ad. Every link the page tries to
 * open goes to DetailActivitty as the extra "abc" instead of loading in place. The options menu
 * adds four entries that AppHelper handles: rate, share, more apps and privacy policy. The launch
 * intent is passed to AppHelper.handleIntent at creation, and a later intent is passed again only
 * when it carries a non-empty notification_message.
 */
package com.Rallavio.BeautyyPaarl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.Rallavio.BeautyyPaarl.helper.AppHelper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;

public class SecondActivity extends AppCompatActivity {

    WebView webView;
    NativeBannerAd nativeBannerAd;
    AppHelper appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_activity);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new LinkWebViewClient());
        // JavaScript is on for the bundled page, which also gets pinch zoom and on-screen zoom
        // controls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/index.html");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        appHelper = new AppHelper(this);
        // The placement id comes from a string resource.
        nativeBannerAd = new NativeBannerAd(SecondActivity.this, getString(R.string.Main_native_banner));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // An invalidated ad is not rendered. Otherwise the 120 dp banner view is appended
                // to the native1 container.
                if (ad.isAdInvalidated()) {
                    return;
                }

                View adView = NativeBannerAdView.render(getApplicationContext(), nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);
                LinearLayout adContainer = findViewById(R.id.native1);

                adContainer.addView(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        nativeBannerAd.loadAd();


        // Runs for every creation intent, including the start from MainActivity, which carries no
        // extras.
        appHelper.handleIntent(getIntent());

    }

    @Override
    protected void onDestroy() {
        // The ad was created with this screen and holds it until destroyed.
        nativeBannerAd.destroy();
        super.onDestroy();
    }

    // Opens every link clicked in the page in the detail screen.
    public class LinkWebViewClient extends WebViewClient {
        /**
         * Returning true tells the WebView the URL was handled, so the page itself never
         * navigates.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Logs each intercepted URL at debug level.
            Log.d("my_url", "alex :"+url);
            webView.getSettings().setJavaScriptEnabled(true);
            // DetailActivitty receives the raw URL under the extra key abc.
            Intent detailIntent=new Intent(getApplicationContext(), DetailActivitty.class);
            detailIntent.putExtra("abc",url);
           startActivity(detailIntent);
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1 to 4 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "Rate App");
        menu.add(Menu.NONE, 2, Menu.NONE, "Share App");
        menu.add(Menu.NONE, 3, Menu.NONE, "More App");
        menu.add(Menu.NONE, 4, Menu.NONE, "Privacy Policy");

        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent.
        setIntent(intent);
        // An intent without a non-empty notification_message is stored but not handled.
        if(getIntent()!=null && getIntent().getStringExtra("notification_message") != null
                && !getIntent().getStringExtra("notification_message").equals("")) {
            appHelper.handleIntent(getIntent());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case delegates to AppHelper, and unknown ids go to the default handling.
        switch (item.getItemId()) {
            case 1:
                appHelper.rateApp();
                break;

            case 2:
                appHelper.shareApp();
                break;

            case 3:
                appHelper.moreApps();
                break;

            case 4:
                appHelper.openPrivacyPolicy();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Handled items also return the default handler's result instead of true.
        return super.onOptionsItemSelected(item);
    }
}
