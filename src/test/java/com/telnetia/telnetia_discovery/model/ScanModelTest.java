/*
 * Feeds ScanModel resolved and lost services directly, as the discovery handler would, and checks
 * through a recording view which names it reports. A device is reported found once however many of
 * its services resolve, and reported lost only when every one of its services has stayed lost
 * through the cooldown.
 */
package com.telnetia.telnetia_discovery.model;

import static org.junit.Assert.assertEquals;

import com.telnetia.telnetia_discovery.view.ScanViewAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cooldown rules, fed as the discovery handler feeds the model.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanModelTest {

    /** Records what the model tells the view. */
    private static class RecordingView implements ScanViewAPI {
        /**
         * Copy-on-write lists can be appended from any thread while the assertions read them.
         */
        final List<String> found = new CopyOnWriteArrayList<String>();
        final List<String> lost = new CopyOnWriteArrayList<String>();

        public void onInitComplete() {}
        public void onDiscoveryStarted() {}
        public void onDiscoveryStopped() {}
        public void onServiceFound(String name) { found.add(name); }
        public void onServiceLost(String name) { lost.add(name); }
        public void onError(Error e) {}
        public void onServicesResolved(Device device) {}
    }

    /**
     * A resolved service has an address and port; the losses below use the constructor that takes
     * only a name and a type.
     */
    private static Service resolved(String name, String type) throws Exception {
        return new Service(name, type, InetAddress.getByName("127.0.0.1"), 80);
    }

    @Test
    public void deviceLeavesOnlyOnceAllItsServicesStayLost() throws Exception {
        RecordingView view = new RecordingView();
        ScanModel model = new ScanModel(view);
        model.onServiceResolved(resolved("Tv", "_http._tcp"));
        model.onServiceResolved(resolved("Lamp", "_tcp._tcp"));
        model.onServiceResolved(resolved("Lamp", "_udp._udp"));
        // Lamp appears once although two of its services resolved: found names are per device.
        assertEquals(List.of("Tv", "Lamp"), view.found);

        model.onServiceLost(new Service("Tv", "_http._tcp"));
        model.onServiceLost(new Service("Lamp", "_tcp._tcp"));
        model.onServiceLost(new Service("Lamp", "_udp._udp"));
        // Tv comes back 2 s after being lost, within the cooldown, so it must never be reported
        // lost, while Lamp's two services stay lost for the 10 s that follow.
        Thread.sleep(2000);
        model.onServiceFound(new Service("Tv", "_http._tcp"));
        Thread.sleep(10000);
        assertEquals(List.of("Lamp"), view.lost);
    }
}
