package com.telnetia.telnetia_discovery.model.handler;

import android.content.Context;

import java.net.InetAddress;

public interface DiscoveryHandlerInterface {
    /**
     * Initialize the DiscoveryHandler.
     */
    void init(Context context, InetAddress interfaceAddress);

    /**
     * Deinitialize the DiscoveryHandler.
     */
    void deinit();

    /**
     * Start discovery of the specified service names.
     */
    void startDiscovery();

    /**
     * Stop discovery, but don't deinit.
     */
    void stopDiscovery();
}
