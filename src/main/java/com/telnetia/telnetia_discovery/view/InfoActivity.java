/*
 * Shows the service details that the launching screen put into the intent as an expandable list,
 * with one expanded group per non-empty extra. Each group holds that text as its single child.
 * When HTTP details are present, a button appears. Pressing it returns RESULT_OK with the
 * open-webpage flag to the caller and closes this screen, leaving the caller to open the page.
 */
package com.telnetia.telnetia_discovery.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.telnetia.telnetia_discovery.R;

public class InfoActivity extends AppCompatActivity {

    private ExpandableListView infoList = null;
    private DeviceInfoAdapter infoAdapter = null;
    private Button webPageButton = null;

    private String deviceName = null;
    private String httpInfo = null;
    private String tcpInfo = null;
    private String udpInfo = null;
    private String telnetInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the button
        webPageButton = (Button) findViewById(R.id.webPageButton);
        webPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Uses the same test that makes the button visible below, so a press does nothing
                // when there are no HTTP details.
                if (httpInfo != null && !httpInfo.contentEquals("")) {
                    Intent result = new Intent();
                    result.putExtra(ScanActivity.OPEN_WEBPAGE_TAG, true);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });

        // Create the list
        infoList = (ExpandableListView) findViewById(R.id.infoListView);
        infoAdapter = new DeviceInfoAdapter();
        // The adapter is attached while still empty, but it is filled below within onCreate,
        // before the list first draws.
        infoList.setAdapter(infoAdapter);

        // Grab info from the intent
        Intent intent = getIntent();
        deviceName = intent.getStringExtra("NAME");
        httpInfo = intent.getStringExtra("HTTP");
        tcpInfo = intent.getStringExtra("TCP");
        udpInfo = intent.getStringExtra("UDP");
        telnetInfo = intent.getStringExtra("TELNET");

        // Populate the list
        int i;
        // Groups are added in a fixed order of HTTP, TCP, UDP, Telnet, so positions follow that
        // order: with only TCP and Telnet present, they get 0 and 1. Each new group gets its child
        // at once, which keeps first children in group order and gives every group the child its
        // count needs.
        if (httpInfo != null && !httpInfo.contentEquals("")) {
            i = infoAdapter.addGroup("HTTP");
            infoAdapter.addChild(i, httpInfo);
            // Starts the group open so its text shows without a tap.
            infoList.expandGroup(i);
            webPageButton.setVisibility(View.VISIBLE);
        }
        if (tcpInfo != null && !tcpInfo.contentEquals("")) {
            i = infoAdapter.addGroup("TCP");
            infoAdapter.addChild(i, tcpInfo);
            infoList.expandGroup(i);
        }
        if (udpInfo != null && !udpInfo.contentEquals("")) {
            i = infoAdapter.addGroup("UDP");
            infoAdapter.addChild(i, udpInfo);
            infoList.expandGroup(i);
        }
        if (telnetInfo != null && !telnetInfo.contentEquals("")) {
            i = infoAdapter.addGroup("Telnet");
            infoAdapter.addChild(i, telnetInfo);
            infoList.expandGroup(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The about item opens the shared about dialog. Any other item is left to the superclass,
        // whose answer is returned.
        switch (item.getItemId()) {
            case R.id.action_about:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.makeAboutDialog(InfoActivity.this);
                    }
                });
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
