/*
 * Keeps devices keyed by device name, creating a device from the first resolved service of a name,
 * adding later services to it, and removing the device when its last service goes.
 */
package com.telnetia.telnetia_discovery.model;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceList {
    ConcurrentHashMap<String, Device> devices;

    public DeviceList() {
        devices = new ConcurrentHashMap<String, Device>();
    }

    /**
     * A device whose name is already present is ignored, not replaced.
     */
    public void add(Device dev) {
        if (get(dev.getName()) == null)
            devices.put(dev.getName(), dev);
    }

    public Device get(String name) {
        return devices.get(name);
    }

    public void remove(String name) {
        if (devices.containsKey(name))
            devices.remove(name);
    }

    /**
     * Removes only the matching service type; the device itself leaves the list with its last
     * service.
     */
    public void remove(Service svc) {
        Device dev = devices.get(svc.getName());
        if (dev != null) {
            dev.removeService(svc);
            if (dev.isEmpty())
                remove(dev.getName());
        }
    }

    /**
     * Services of a known name go through addService, so a type already present or a fifth service
     * is dropped rather than replacing the old one.
     */
    public void update(Service svc) {
        Device device;
        String name = svc.getName();
        if ((device = devices.get(name)) != null) {
            device.addService(svc);
        }
        else {
            // Need to create a new device with this service.
            devices.put(name, new Device(svc));
        }
    }

    public void clear() {
        devices.clear();
    }

    public int size() {
        return devices.size();
    }
}
