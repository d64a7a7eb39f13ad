package com.telnetia.telnetia_discovery.model.handler;

import com.telnetia.telnetia_discovery.model.Service;

/**
 * Events a discovery handler reports back; they may arrive on library or background threads.
 */
public interface DiscoveryHandlerCallbacks {
    enum Error {
        INIT_FAILED,
        START_DISC_FAILED,
        STOP_DISC_FAILED,
        RESOLVE_FAILED,
        NO_DEVICE
    }

    /**
     * Initialization of the DiscoveryHandler is complete, appropriate resources are ready for use.
     */
    void onInitComplete();

    /**
     * Discovery has started and now the DiscoveryHandler is ready to detect all associated services.
     */
    void onDiscoveryStarted();

    /**
     * Discovery has been stopped.  The DiscoveryHandler is paused but not deinitialized.
     */
    void onDiscoveryStopped();

    /**
     * A service has been found but has not been resolved.  This primarily reveals the existence of
     * a service so that resolution (a blocking action which may take an unpredictable amount of
     * time) can occur externally.
     */
    void onServiceFound(Service service);

    /**
     * The given service was lost.
     */
    void onServiceLost(Service service);

    /**
     * A registered service has been resolved.  This means that this service has been discovered
     * and internal resolution that involves a blocking call (with an unpredictable timeout) has
     * been completed.  The given Service contains all relevant information required to establish
     * communication with the service.
     */
    void onServiceResolved(Service registeredService);

    /**
     * An error has occurred.  Pass in a short debug description of the error.
     */
    void onError(Error error, String description);
}
