package com.telnetia.telnetia_discovery.model;

import android.content.Context;

import java.net.InetAddress;

/**
 * Model operations the view drives; results come back through ScanViewAPI callbacks.
 */
public interface ScanModelAPI {
    /**
     * Initialize the ScanModel with the specified context and bind to the network interface associated with the given InetAddress.
     */
    void init(Context context, InetAddress interfaceAddress);
    void deinit();
    void startDiscovery();
    void stopDiscovery();
    void resolve(String name);
}
