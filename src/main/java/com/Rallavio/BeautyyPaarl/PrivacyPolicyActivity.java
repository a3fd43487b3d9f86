/*
 * Shows the bundled privacy policy page and, on first run, requires it to be accepted before the
 * main screen opens. Accepting stores isFirstRun as false in the preferences file named by the app
 * id, the flag MainActivity checks, and restarts MainActivity in a fresh task. Declining, after a
 * confirmation, ends the process. Opened with fromMenu set, the screen is read-only: the accept
 * and cancel controls are hidden, and an up button acts as back.
 */
package com.Rallavio.BeautyyPaarl;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.Rallavio.BeautyyPaarl.helper.AppHelper;

public class PrivacyPolicyActivity extends AppCompatActivity {
    CardView policyCard;
    Button acceptButton;
    Button cancelButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    AppHelper appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        appHelper = new AppHelper(this);
        // Same file name MainActivity uses, so the flag written here is the one it reads.
        prefs = getSharedPreferences(appHelper.getAppId(), MODE_PRIVATE);
        prefsEditor = prefs.edit();
        WebView policyView = findViewById(R.id.policy);
        policyCard = findViewById(R.id.controls);
        acceptButton = findViewById(R.id.accept);
        cancelButton = findViewById(R.id.cancel);

        getSupportActionBar().setTitle("Privacy Policy");

        // Loads privacy.html from the app assets.
        policyView.loadUrl("file:///android_asset/privacy.html");

        // A missing extra means false, so the first-run launch from MainActivity, which sets none,
        // shows the controls.
        boolean readOnly = getIntent().getBooleanExtra("fromMenu", false);
        if (readOnly) {
            policyCard.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // commit writes synchronously, so the MainActivity started next reads false.
               prefsEditor.putBoolean("isFirstRun", false);
                prefsEditor.commit();
                // CLEAR_TASK together with NEW_TASK removes this screen and everything else in the
                // task before MainActivity starts.
                startActivity(new Intent(getApplicationContext(), MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyPolicyActivity.this);
                builder.setMessage("To continue, You have to accept our Privacy Policy. Do you really want to exit application?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                                // Ends the process after finishing this screen. isFirstRun was
                                // never stored, so the next launch shows this screen again.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                            }
                        });
                builder.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here, and other items get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
