package com.telnetia.telnetia_discovery.model.handler;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.telnetia.telnetia_discovery.model.Service;
import com.telnetia.telnetia_discovery.model.ServiceType;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Discovery over multicast DNS using JmDNS; init must finish before startDiscovery is used.
 */
public class JmDNSDiscoveryHandler implements DiscoveryHandlerInterface {
    public static final String TAG = JmDNSDiscoveryHandler.class.getSimpleName();
    /**
     * Not used by the code in this class.
     */
    public static final long RESOLVE_TIMEOUT_MS = 10000; // TIMEOUT after ten seconds.
    DiscoveryHandlerCallbacks callbacks;
    private JmDNS jmdns;
    private boolean discovering = false;
    private ServiceListener serviceListener;
    private WifiManager.MulticastLock multicastLock;
    private AsyncTask initTask;

    public JmDNSDiscoveryHandler(DiscoveryHandlerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Initialize the JmDNS client in the background.
     */
    @Override
    public void init(Context context, InetAddress address) {
        discovering = false;

        // Lock to the Wifi subsystem, since JmDNS uses multicast.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("JmDNSMulticastLock");
        // Reference counted, so each init acquires once and each deinit must release once to
        // balance it.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        initTask = new InitTask().execute(new InetAddress[]{address});
    }

    /**
     * Deinitialize the JmDNS client.
     */
    @Override
    public void deinit() {
        // If discovery is happening, stop it.
        stopDiscovery();

        try {
            if (jmdns != null)
                jmdns.close();
        } catch (IOException e) {
            // Don't care about reasons for this failure, at this point.
            e.getMessage();
        }
        jmdns = null;

        // Cancels only a task still running, which then closes what it creates; a finished one
        // has already set jmdns.
        if ((initTask != null) && (initTask.getStatus() == AsyncTask.Status.RUNNING))
        {
            initTask.cancel(true);
        }

        if (multicastLock != null) {
            multicastLock.release();
        }
    }

    /**
     * Start the discovery progress.  You must call init() before this method.
     */
    @Override
    public void startDiscovery() {
        // The flag makes repeated calls harmless; listeners are registered only once per start.
        if (!discovering) {
            discovering = true;
            jmdns.addServiceListener(withLocalSuffix(ServiceType.HTTP.toString()), serviceListener);
            jmdns.addServiceListener(withLocalSuffix(ServiceType.TCP.toString()), serviceListener);
            jmdns.addServiceListener(withLocalSuffix(ServiceType.UDP.toString()), serviceListener);
            jmdns.addServiceListener(withLocalSuffix(ServiceType.REMTERM.toString()), serviceListener);
            callbacks.onDiscoveryStarted();
        }
    }

    /**
     * Stop discovery, but remain initialized.
     */
    @Override
    public void stopDiscovery() {
        // Skips all work when not discovering, so deinit can call this unconditionally.
        if (discovering) {
            discovering = false;
            jmdns.removeServiceListener(withLocalSuffix(ServiceType.HTTP.toString()), serviceListener);
            jmdns.removeServiceListener(withLocalSuffix(ServiceType.TCP.toString()), serviceListener);
            jmdns.removeServiceListener(withLocalSuffix(ServiceType.UDP.toString()), serviceListener);
            jmdns.removeServiceListener(withLocalSuffix(ServiceType.REMTERM.toString()), serviceListener);
            callbacks.onDiscoveryStopped();
        }
    }

    /**
     * Service types used with the JmDNS library include a suffix: ".local.".
     * Append it to the given service type.
     */
    private static String withLocalSuffix(String str) {
        // JmDNS service names always have this extra stuff at the end.
        return str.concat(".local.");
    }

    /**
     * Strip the ".local." suffix
     */
    static String stripLocalSuffix(String localService) {
        if (localService.endsWith(".local."))
            localService = localService.substring(0, localService.length() - 7);
        return localService;
    }

    private final class InitTask extends AsyncTask {
        private String initJmDns(InetAddress... interfaceAddresses) {
            String err = null;
            try
            {
                // Binds to the given interface address and uses its host name as the JmDNS host
                // name.
                jmdns = JmDNS.create(interfaceAddresses[0], interfaceAddresses[0].getHostName());
                if (isCancelled() && (jmdns != null)) {
                    // deinit ran while this was created and found nothing to close.
                    jmdns.close();
                    jmdns = null;
                }
                serviceListener = new ServiceListener() {
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        String serviceName = event.getName();
                        String serviceType = stripLocalSuffix(event.getType());

                        callbacks.onServiceFound(new Service(serviceName, serviceType));
                    }

                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                        callbacks.onServiceLost(new Service(event.getName(), stripLocalSuffix(event.getType())));
                    }

                    @Override
                    public void serviceResolved(ServiceEvent event) {
                        ServiceInfo info = event.getInfo();
                        InetAddress[] addresses = info.getInetAddresses();
                        if (addresses.length == 0) {
                            // The address records went away before the event was handled.
                            callbacks.onError(DiscoveryHandlerCallbacks.Error.RESOLVE_FAILED, event.getName());
                            return;
                        }
                        callbacks.onServiceResolved(new Service(event.getName(),
                                stripLocalSuffix(event.getType()),
                                addresses[0], // Uses the first reported address only.
                                info.getPort()));
                    }
                };
            }
            catch (IOException e)
            {
                err = e.getMessage();
            }
            return err;
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Returns the error message, or null on success, which onPostExecute uses to pick the
            // callback.
            return initJmDns((InetAddress[])params);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            String error = (String)result;
            if (callbacks != null)
            {
                if (error == null)
                {
                    callbacks.onInitComplete();
                }
                else
                {
                    callbacks.onError(DiscoveryHandlerCallbacks.Error.INIT_FAILED, error);
                }
            }
        }
    }
}
