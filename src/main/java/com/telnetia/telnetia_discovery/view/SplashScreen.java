/*
 * Shows the app version and two website links. Three seconds after each start, it moves on to the
 * welcome screen or straight to the scan screen, depending on the stored welcome setting. It then
 * finishes itself so Back does not return here.
 */
package com.telnetia.telnetia_discovery.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.telnetia.telnetia_discovery.R;

public class SplashScreen extends Activity {

    private Handler handler;
    private Runnable launchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        TextView versionTV = (TextView) findViewById(R.id.version);
        versionTV.setText(String.format("Version %s", Util.getAppVersion(this)));

        // Created on the main thread, so the delayed launch runs on the UI thread.
        handler = new Handler();
        launchRunnable = new Runnable() {
            @Override
            public void run() {
                if (WelcomeScreen.shouldShowWelcome(getApplicationContext())) {
                    startActivity(new Intent(SplashScreen.this, WelcomeScreen.class));
                    finish();
                } else {
                    startActivity(new Intent(SplashScreen.this, ScanActivity.class));
                    finish();
                }
            }
        };

        TextView companyLinkTV = (TextView) findViewById(R.id.company_link);
        companyLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_company)));
                startActivity(browserIntent);
            }
        });
        TextView docLinkTV = (TextView) findViewById(R.id.docs_link);
        docLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_docs_link)));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The delay is in milliseconds. It is posted anew on every start, so the full three
        // seconds count again after returning.
        handler.postDelayed(launchRunnable, 3000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending launch while hidden, for example after a link opens the browser, so
        // no screen is started in the background. onStart posts it again.
        handler.removeCallbacks(launchRunnable);
    }
}
