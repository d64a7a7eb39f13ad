package com.telnetia.telnetia_discovery.model;

import java.util.ArrayList;

/**
 * A named device holding at most four services, one per service type.
 */
public class Device {
    private String name;
    private ArrayList<Service> services;

    @Override
    public String toString() {
        return (name != null) ? name : "No name!";
    }

    public Device(String name) {
        services = new ArrayList<Service>(4);
        this.name = name;
    }

    /**
     * The device takes its name from the service, matching how DeviceList keys devices by service
     * name.
     */
    public Device(Service service) {
        services = new ArrayList<Service>();
        services.add(service);
        name = service.getName();
    }

    public String getName() {
        return name;
    }

    /**
     * Both the four-service limit and a duplicate type make this silently ignore the service.
     */
    public void addService(Service service) {
        if ((services.size() < 4) && (getService(service.getType()) == null))
            services.add(service);
    }

    /**
     * Matches by type only, so any service of that type is removed whatever its name or address.
     */
    public void removeService(Service svc) {
        // Lookup the full service that matches the given service type.
        Service full = getService(svc.getType());
        if (full != null)
            services.remove(full);
    }

    /**
     * Replaces the service of the same type in place and returns true; for every non-matching
     * entry it tries addService, which adds at most once because of the duplicate-type check.
     * A null service changes nothing.
     */
    public boolean update(Service service) {
        boolean updated = false;
        if (service == null)
            return updated;
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getType() == service.getType()) {
                services.remove(i);
                services.add(i, service);
                updated = true;
            }
            else
                addService(service);
        }

        return updated;
    }

    /**
     * A type the other device lacks comes as null, which update(Service) skips.
     */
    public void update(Device device) {
        // Check each service for an update.  If there is one, add that to this device, removing
        // the existing service.
        update(device.getService(ServiceType.HTTP));
        update(device.getService(ServiceType.TCP));
        update(device.getService(ServiceType.UDP));
        update(device.getService(ServiceType.REMTERM));
    }

    public boolean isEmpty() {
        return services.isEmpty();
    }

    public boolean isHTTPServiceOnly() {
        return ((services.size() == 1) && (services.get(0).getType() == ServiceType.HTTP));
    }

    public Service getService(ServiceType type) {
        for (int i = 0; i < services.size(); i++) {
            Service service = services.get(i);
            if (service.getType() == type)
                return service;
        }

        return null;
    }

    /**
     * Returns services in insertion order, so the earliest-added unresolved one comes first.
     */
    public Service getNextUnresolvedService() {
        for (int i = 0; i < services.size(); i++) {
            Service service = services.get(i);
            if (!service.isResolved())
                return service;
        }

        return null;
    }

    /**
     * Returns an empty string when the device has no service of that type.
     */
    public String getInfoString(ServiceType type) {
        Service svc;
        String infoString = "";

        if ((svc = getService(type)) != null) {
            infoString += String.format("Service Name: %s\n", svc.getName());
            infoString += String.format("Host: %s\n", svc.getHost());
            infoString += String.format("Port: %d\n", svc.getPort());
        }
        return infoString;
    }
}
