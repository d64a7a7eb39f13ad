/*
 * Callbacks through which the scan model reports to the view: setup, discovery start and stop,
 * services appearing or disappearing, failures as Error codes, and resolved devices.
 */
package com.telnetia.telnetia_discovery.view;

import com.telnetia.telnetia_discovery.model.Device;

public interface ScanViewAPI {

    public enum Error {
        INIT_FAILED,
        START_DISC_FAILED,
        STOP_DISC_FAILED,
        RESOLVE_FAILED,
        NO_DEVICE,
        UNEXPECTED
    }

    public void onInitComplete();

    public void onDiscoveryStarted();
    public void onDiscoveryStopped();

    public void onServiceFound(String name);
    public void onServiceLost(String name);

    public void onError(Error e);

    void onServicesResolved(Device device);
}
