/*
 * Shows a welcome page with a checkbox that turns it off for later launches, a button that
 * continues to the scan screen and closes this one, and a company link. The splash screen calls
 * shouldShowWelcome to decide whether to come here.
 */
package com.telnetia.telnetia_discovery.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnetia.telnetia_discovery.R;

public class WelcomeScreen extends Activity {

    /**
     * The file name and key are shared by the writer below and by shouldShowWelcome. Renaming
     * either makes the stored choice unreadable, so the welcome shows again.
     */
    private static String prefsName = "WelcomeScreenPrefs";
    private static String showWelcomeKey = "showWelcome";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences settings = getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = settings.edit();
                // Stores the inverse of the box: checking it writes false, so the next launch
                // skips this page, and unchecking writes true again. commit writes synchronously.
                edit.putBoolean(showWelcomeKey, !isChecked);
                edit.commit();
            }
        });

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeScreen.this, ScanActivity.class);
                startActivity(intent);
                finish();
            }
        });

        TextView companyLinkTV = (TextView) findViewById(R.id.company_link);
        companyLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_company)));
                startActivity(browserIntent);
            }
        });
    }

    public static boolean shouldShowWelcome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to true when nothing was stored, so the first launch shows the welcome.
        return settings.getBoolean(showWelcomeKey, true);
    }
}
