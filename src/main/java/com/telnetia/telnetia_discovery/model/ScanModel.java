/*
 * Connects the discovery handler to the view, grouping resolved services into devices by name. A
 * lost service is not dropped at once but placed in the cooldown list, and a found event for it
 * before the count runs out takes it back off. When the count runs out on the cooldown thread, the
 * service leaves its device, and the view is told only if that emptied the device.
 */
package com.telnetia.telnetia_discovery.model;

import android.content.Context;
import android.os.Handler;

import com.telnetia.telnetia_discovery.model.handler.DiscoveryHandlerCallbacks;
import com.telnetia.telnetia_discovery.model.handler.DiscoveryHandlerInterface;
import com.telnetia.telnetia_discovery.model.handler.JmDNSDiscoveryHandler;
import com.telnetia.telnetia_discovery.view.ScanViewAPI;

import java.net.InetAddress;

public class ScanModel implements ScanModelAPI, DiscoveryHandlerCallbacks {
    private static final String TAG = ScanModel.class.getSimpleName();
    private ScanViewAPI view;
    private DiscoveryHandlerInterface discoveryHandler;
    private DeviceList devices;
    private CooldownServiceList cooldownList;
    private Handler handler;
    private CooldownServiceList.CooldownListener cooldownListener;

    public ScanModel(ScanViewAPI view) {
        this.handler = new Handler();
        this.view = view;
        this.discoveryHandler = new JmDNSDiscoveryHandler(this);
        this.devices = new DeviceList();

        cooldownListener = new CooldownServiceList.CooldownListener() {
            @Override
            public void onCooldownExpired(Service svc) {
                // DeviceList.remove drops the device with its last service, and only then is the
                // view told.
                devices.remove(svc);
                // Checked after removal, so a device that still holds other service types stays in
                // the view.
                if (devices.get(svc.getName()) == null)
                    view.onServiceLost(svc.getName());
            }
        };
        // 100 ms per tick; with the count of 100 set in onServiceLost, a lost service waits about
        // 100 × 100 ms = 10 s before removal.
        this.cooldownList = new CooldownServiceList(cooldownListener, 100);
    }

    /**
     * Initialize the Model and it's discovery handler with the given context.
     */
    @Override
    public void init(Context context, InetAddress interfaceAddress) {
        // Emptying the cooldown list first means a pending timer tick finds nothing to expire and
        // stops re-arming.
        cooldownList.clear();
        devices.clear();
        discoveryHandler.init(context, interfaceAddress);
    }

    /**
     * Deinitialize the Model.
     */
    @Override
    public void deinit() {
        discoveryHandler.deinit();
    }

    /**
     * Start discovery on the Model's discovery handler.
     */
    @Override
    public void startDiscovery() {
        discoveryHandler.startDiscovery();
    }

    /**
     * Stop discovery on the Model's discovery handler.
     */
    @Override
    public void stopDiscovery() {
        discoveryHandler.stopDiscovery();
    }

    /**
     * Resolve the device with the given name.  If the device is found, pass it to the view,
     * otherwise report a NO_DEVICE error.
     */
    @Override
    public void resolve(String deviceName) {
        Device dev = devices.get(deviceName);
        if (dev != null)
            view.onServicesResolved(dev);
        else
            view.onError(ScanViewAPI.Error.NO_DEVICE);
    }

    //////////////////////////
    // DiscoveryHandlerCallbacks Implementation

    @Override
    public void onInitComplete() {
        view.onInitComplete();
    }

    @Override
    public void onDiscoveryStarted() {
        view.onDiscoveryStarted();
    }

    @Override
    public void onDiscoveryStopped() {
        view.onDiscoveryStopped();
    }

    @Override
    public void onServiceFound(Service service) {
        CooldownService cSvc;
        // Check for service in cooldown list.
        cSvc = cooldownList.get(service);
        // A service that comes back during its cooldown is taken off the list, so it is never
        // reported lost; the found event itself adds nothing, since devices are built only from
        // resolved services.
        if (cSvc != null) {
            // Service was in cooldown list, remove it.
            cooldownList.remove(cSvc);
        }
    }

    @Override
    public void onServiceLost(Service service) {
        // If the service is already cooling down, add keeps the old count, so a repeated loss does
        // not restart the wait; startCooldownTimer does nothing while the timer is pending.
        cooldownList.add(new CooldownService(service, 100));
        cooldownList.startCooldownTimer();
    }

    @Override
    public void onServiceResolved(Service registeredService) {
        String name = registeredService.getName();
        // Checked before update so the view hears of a name only once, on its first resolved
        // service.
        if (devices.get(name) == null)
            view.onServiceFound(name);
        devices.update(registeredService);
    }

    @Override
    public void onError(DiscoveryHandlerCallbacks.Error error, String description) {
        // Stays UNEXPECTED for any error code without a case below.
        ScanViewAPI.Error viewError = ScanViewAPI.Error.UNEXPECTED;
        switch (error) {
            case INIT_FAILED:
                viewError = ScanViewAPI.Error.INIT_FAILED;
                break;
            case START_DISC_FAILED:
                viewError = ScanViewAPI.Error.START_DISC_FAILED;
                break;
            case STOP_DISC_FAILED:
                viewError = ScanViewAPI.Error.STOP_DISC_FAILED;
                break;
            case RESOLVE_FAILED:
                viewError = ScanViewAPI.Error.RESOLVE_FAILED;
                break;
            case NO_DEVICE:
                viewError = ScanViewAPI.Error.NO_DEVICE;
                break;
        }
        view.onError(viewError);
    }
}
