package com.Rallavio.BeautyyPaarl;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of a link clicked in SecondActivity, passed in the extra "abc".
 */
public class DetailActivitty extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("abc"));
    }
}
