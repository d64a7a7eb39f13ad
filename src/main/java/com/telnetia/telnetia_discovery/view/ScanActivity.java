package com.telnetia.telnetia_discovery.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telnetia.telnetia_discovery.R;
import com.telnetia.telnetia_discovery.model.Device;
import com.telnetia.telnetia_discovery.model.ScanModel;
import com.telnetia.telnetia_discovery.model.ScanModelAPI;
import com.telnetia.telnetia_discovery.model.Service;
import com.telnetia.telnetia_discovery.model.ServiceType;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Lists discovered services, resolves the chosen one, and either opens its web page or shows
 * InfoActivity.
 */
public class ScanActivity extends AppCompatActivity implements ScanViewAPI {

    public static final String TAG = ScanActivity.class.getSimpleName();

    NetworkInterface wifiInterface = null;
    ArrayList<NetworkInterface> wifiInterfaces;
    InetAddress localAddress;
    ArrayList<InetAddress> ipAddresses;

    ScanModelAPI scanModel;
    private SmoothProgressBar progressBar;

    ArrayAdapter<String> serviceAdapter;
    ArrayList<String> serviceNames;

    // Report back the state of that webpage button
    public static final String OPEN_WEBPAGE_TAG = "OPEN_WEBPAGE";
    public static final int OPEN_WEB_PAGE_REQUEST = 1;

    // Saved instance constants & stuff for the http info for opening a web page.
    private String httpHost = null;
    private int httpPort = 0;
    private static final String HTTP_URL_KEY = "HTTP_URL_KEY";
    private static final String HTTP_PORT_KEY = "HTTP_PORT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = (SmoothProgressBar) findViewById(R.id.progressBar);
        ListView listView = (ListView) findViewById(R.id.listView);

        // Set up list view for new devices
        serviceNames = new ArrayList<String>();
        serviceAdapter = new ArrayAdapter<String>(this, R.layout.list_item, serviceNames);
        listView.setAdapter(serviceAdapter);

        // Handle selection of a list item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Discovery may not have started if no interface was chosen yet, but scanModel is
                // always set in onCreate before clicks can arrive.
                scanModel.resolve(serviceNames.get(position));
            }
        });

        // Grab our wifi interfaces
        try {
            wifiInterfaces = getWifiInterfaces();
        } catch (IOException e) {
            showErrorDialog(R.string.no_wifi_interface_msg);
        }

        // Prompt for the correct network interface
        if (wifiInterfaces != null) {
            // Multiple interfaces
            if (wifiInterfaces.size() > 1) {
                // With several interfaces the choice is asynchronous; onStart's
                // resolveLocalAddress sees a null wifiInterface and does nothing, so the click
                // handler must resolve the address itself.
                showChooserDialog(R.string.wlan_chooser_title, interfaceNames(wifiInterfaces), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        wifiInterface = wifiInterfaces.get(which);
                        resolveLocalAddress();
                    }
                });
            }
            // Only one interface
            else if (wifiInterfaces.size() == 1) {
                wifiInterface = wifiInterfaces.get(0);
            }
            // No interfaces
            else {
                showErrorDialog(R.string.no_wifi_interface_msg);
            }

        } else {
            showErrorDialog(R.string.no_wifi_interface_msg);
        }

        // Initialize the model
        scanModel = new ScanModel(this);

        // Restore state
        if (savedInstanceState != null) {
            httpHost = savedInstanceState.getString(HTTP_URL_KEY);
            // Defaults to 0 when absent, which onActivityResult treats as no saved port.
            httpPort = savedInstanceState.getInt(HTTP_PORT_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save to support the case where we send the user to the webview.
        // When they come back, we want the results of this save ready to
        // resolve/open the webpage.
        if (httpHost != null) {
            outState.putString(HTTP_URL_KEY, httpHost);
        }
        // Port 0 is never stored, so it stays the "unset" value after restore.
        if (httpPort > 0) {
            outState.putInt(HTTP_PORT_KEY, httpPort);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The list is cleared before resolveLocalAddress so a restart does not show services from the
     * previous run.
     */
    @Override
    protected void onStart() {
        // Clear old discoveries
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                serviceNames.clear();
                serviceAdapter.notifyDataSetChanged();
            }
        });

        // Resolve the local address, which initializes the model
        resolveLocalAddress();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Paired with the init done from onStart; each start re-initializes the model.
        scanModel.deinit();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the menu when the option item widget is touched
     * @param menu The menu to inflate
     * @return boolean indicating whether the menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        return true;
    }

    /**
     * Handles the selection of items in the option menu
     * @param item Currently selected item
     * @return boolean indicating whether the item selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_about:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.makeAboutDialog(ScanActivity.this);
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

    // Handle result from InfoActivity for opening web page
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        if (requestCode == OPEN_WEB_PAGE_REQUEST && resultCode == RESULT_OK) {
            Boolean b = data.getBooleanExtra(OPEN_WEBPAGE_TAG, false);
            if (b) {
                // Uses the host and port saved in onServicesResolved, restored from the bundle if
                // this activity was recreated.
                if (httpHost != null && httpPort != 0) {
                    openWebPage(httpHost, httpPort);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Callbacks from model
    //
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInitComplete() {
        // Discovery starts only after the model reports init done, never straight from init.
        scanModel.startDiscovery();
    }

    @Override
    public void onDiscoveryStarted() {
        updateProgress(true);
    }

    @Override
    public void onDiscoveryStopped() {
        updateProgress(false);
    }


    @Override
    public void onServiceFound(final String serviceName) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                serviceNames.add(serviceName);
                serviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onServiceLost(final String serviceName) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Removes only the first matching name if duplicates were added.
                serviceNames.remove(serviceName);
                serviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onError(final Error e) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (e == Error.INIT_FAILED) {
                    showErrorDialog(R.string.init_failed_msg);
                } else {
                    Toast.makeText(ScanActivity.this, getString(R.string.error_msg, e.name()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onServicesResolved(Device device) {
        // A device offering only HTTP opens straight in the browser;
        // otherwise its services are shown in InfoActivity
        if (device != null) {
            if (device.isHTTPServiceOnly()) {
                Service service = device.getService(ServiceType.HTTP);
                openWebPage(service.getHost().getHostAddress(), service.getPort());
            } else {
                Service http = device.getService(ServiceType.HTTP);
                Intent intent = new Intent(this, InfoActivity.class);

                if (http != null) {
                    // Saved before leaving so the web page can still be opened when InfoActivity
                    // returns.
                    httpHost = http.getHost().getHostAddress();
                    httpPort = http.getPort();
                }

                intent.putExtra("NAME", device.getName());
                intent.putExtra("HTTP", device.getInfoString(ServiceType.HTTP));
                intent.putExtra("TCP", device.getInfoString(ServiceType.TCP));
                intent.putExtra("UDP", device.getInfoString(ServiceType.UDP));
                intent.putExtra("TELNET", device.getInfoString(ServiceType.REMTERM));

                // The request code lets onActivityResult tell this result apart.
                startActivityForResult(intent, ScanActivity.OPEN_WEB_PAGE_REQUEST);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Dialog constructors
    //
    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows an error dialog that asks to exit the app
     * @param resId The resource id of the msg. to display in the error dialog
     */
    private void showErrorDialog(final int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.init_err_dialog_title);
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.exit_button_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Not cancelable, so the user must exit; the activity cannot run without an interface or
        // address.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows an interface/address chooser dialog that handles the list items clicks
     * @param resId The resource id of the dialog title
     * @param entries The list entries that are to be displayed
     * @param listener The listener that handles the list item clicks
     */
    private void showChooserDialog(int resId, String[] entries, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resId);
        builder.setItems(entries, listener);
        // Not cancelable, so a choice is always made and the model gets initialized.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //
    // Helpers
    //
    ///////////////////////////////////////////////////////////////////////////////////

    private static String[] interfaceNames(ArrayList<NetworkInterface> interfaces) {
        String[] strings = new String[interfaces.size()];
        for (int i=0; i<interfaces.size(); i++) {
            strings[i] = interfaces.get(i).getName();
        }
        return strings;
    }

    private static String[] addressStrings(ArrayList<InetAddress> addresses) {
        String[] strings = new String[addresses.size()];
        for (int i=0; i<addresses.size(); i++) {
            strings[i] = addresses.get(i).toString();
        }
        return strings;
    }

    /**
     * Collects the network interfaces whose name contains "wlan"
     */
    private static ArrayList<NetworkInterface> getWifiInterfaces() throws SocketException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        ArrayList<NetworkInterface> wifi = new ArrayList<NetworkInterface>();
        while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            if (iface.getName().contains("wlan")) {
                wifi.add(iface);
            }
        }
        return wifi;
    }

    private void updateProgress(final boolean start) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (start) {
                    progressBar.progressiveStart();
                } else {
                    progressBar.progressiveStop();
                }
            }
        });
    }

    /**
     * Picks an IPv4-looking address of the chosen interface and initializes the model with it,
     * asking the user when there are several
     */
    final void resolveLocalAddress() {
        if (wifiInterface != null) {
            ArrayList<InetAddress> addrs = new ArrayList<InetAddress>();
            Enumeration<InetAddress> ips = wifiInterface.getInetAddresses();
            while (ips.hasMoreElements()) {
                InetAddress addr = ips.nextElement();
                // The dots are unescaped, so any character may separate the four number groups;
                // this still excludes IPv6 text, which uses colons.
                if (addr.getHostAddress().matches("\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}")) {
                    addrs.add(addr);
                }
            }
            ipAddresses = addrs;
            // One address initializes at once; several ask the user; none is fatal.
            if (ipAddresses.size() == 1) {
                localAddress = ipAddresses.get(0);
                scanModel.init(this, localAddress);
            } else if (ipAddresses.size() > 1) {
                showChooserDialog(R.string.ip_chooser_title, addressStrings(ipAddresses), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        localAddress = ipAddresses.get(which);
                        scanModel.init(getApplicationContext(), localAddress);
                    }
                });
            } else {
                showErrorDialog(R.string.no_ip_address_msg);
            }
        }
    }

    private void openWebPage(String host, int port) {
        String url = "http://" + host + ":" + port;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }
}
