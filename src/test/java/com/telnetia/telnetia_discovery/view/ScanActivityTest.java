/*
 * Runs ScanActivity against a JmDNS responder the test opens on the loopback address and checks
 * the list rows, the intents the screen starts and the errors the user sees. Each test announces
 * or withdraws services on that responder, then lets real time pass with await or pass while the
 * main looper runs, so discovery results from JmDNS threads are handled on the main looper. setUp
 * creates the responder before building the activity, and tearDown closes the activity before the
 * responder.
 */
package com.telnetia.telnetia_discovery.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telnetia.telnetia_discovery.R;
import com.telnetia.telnetia_discovery.model.ScanModel;
import com.telnetia.telnetia_discovery.model.handler.DiscoveryHandlerCallbacks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The scan screen on the Wi-Fi stand-in (wlan0), with devices announced by JmDNS from the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private JmDNS network;
    private ActivityController<ScanActivity> scan;

    @Before
    public void setUp() throws IOException {
        // The progress bar animates while discovering: frames wait on the looper instead of
        // moving the clock on by themselves.
        ShadowChoreographer.setPaused(true);
        network = JmDNS.create(InetAddress.getByName("127.0.0.1"), "devices");
        scan = Robolectric.buildActivity(ScanActivity.class).setup();
    }

    @After
    public void tearDown() throws IOException {
        scan.pause().stop().destroy();
        network.close();
    }

    private ServiceInfo announce(String type, int port, String name) throws IOException {
        // Types come without the domain, as ServiceType gives them, and are registered under the
        // local domain.
        ServiceInfo info = ServiceInfo.create(type + ".local.", name, port, "");
        network.registerService(info);
        return info;
    }

    /** Real time passes with the main looper running, until the condition holds or 30 s. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        // 600 rounds of 50 ms make the 30 s limit; each round sleeps for real and then advances
        // the looper by the same time, so both posted results and delayed tasks run.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Evaluated once more so a timeout returns false and a late success still counts.
        return condition.call();
    }

    /**
     * Unlike Thread.sleep alone, this keeps the main looper running for the whole time.
     */
    private static void pass(long ms) throws Exception {
        final long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() >= end);
    }

    private ListView listView() {
        return (ListView) scan.get().findViewById(R.id.listView);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < listView().getCount(); i++) {
            rows.add((String) listView().getItemAtPosition(i));
        }
        return rows;
    }

    private Intent tap(String row) {
        // Returns the next intent the activity started, which is null if the click started none.
        shadowOf(listView()).performItemClick(rows().indexOf(row));
        return shadowOf(scan.get()).getNextStartedActivity();
    }

    @Test
    public void deviceWithSeveralServicesIsListedOnceAndOpensTheInfoScreen() throws Exception {
        announce("_http._tcp", 8081, "NAS");
        announce("_telnet._tcp", 2323, "NAS");
        assertTrue(await(() -> rows().contains("NAS")));
        // The extra 2 s give a second row time to appear for the second service before the list is
        // compared.
        pass(2000);
        assertEquals(List.of("NAS"), rows());

        Intent info = tap("NAS");
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getStringExtra("HTTP").matches("Service Name: NAS\nHost: .*127.0.0.1\nPort: 8081\n"));
        assertTrue(info.getStringExtra("TELNET").contains("Port: 2323"));
        // Service types the device lacks are passed as empty strings rather than left out.
        assertEquals("", info.getStringExtra("UDP"));

        // The info screen's web-page button: its result opens the saved address.
        shadowOf(scan.get()).receiveResult(info, android.app.Activity.RESULT_OK,
                new Intent().putExtra(ScanActivity.OPEN_WEBPAGE_TAG, true));
        assertEquals("http://127.0.0.1:8081", shadowOf(scan.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void httpOnlyDeviceOpensTheBrowser() throws Exception {
        announce("_http._tcp", 8080, "Printer");
        assertTrue(await(() -> rows().contains("Printer")));
        Intent browser = tap("Printer");
        // A device with only an HTTP service skips the info screen.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080", browser.getDataString());
    }

    @Test
    public void deviceLeavesAfterItsLastServiceCoolsDown() throws Exception {
        ServiceInfo lamp = announce("_tcp._tcp", 8083, "Lamp");
        announce("_http._tcp", 8082, "Camera");
        ServiceInfo cameraUdp = announce("_udp._udp", 9002, "Camera");
        assertTrue(await(() -> rows().containsAll(List.of("Lamp", "Camera"))));
        pass(1000);

        network.unregisterService(lamp);
        network.unregisterService(cameraUdp);
        // JmDNS reports a withdrawn service within about 11 s, then the cooldown takes 10 s.
        pass(5000);
        // After 5 s Lamp is still listed, since the loss report and the cooldown together take
        // longer.
        assertTrue(rows().contains("Lamp"));
        assertTrue(await(() -> !rows().contains("Lamp")));
        // Camera stays, left with its web page only once its UDP service has cooled down too.
        assertTrue(await(() -> "http://127.0.0.1:8082".equals(tap("Camera").getDataString())));
        // Camera keeps its row throughout because its HTTP service was never withdrawn.
        assertTrue(rows().contains("Camera"));
    }

    @Test
    public void modelErrorsReachTheUser() throws Exception {
        // Calls the view callback directly for a name the model never resolved, so the row exists
        // with no device behind it.
        scan.get().onServiceFound("Ghost");
        shadowOf(Looper.getMainLooper()).idle();
        tap("Ghost");
        shadowOf(Looper.getMainLooper()).idle();
        // A missing device is only a toast; the screen stays open.
        assertEquals("Discovery error: NO_DEVICE", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.get().isFinishing());

        ((ScanModel) scan.get().scanModel).onError(DiscoveryHandlerCallbacks.Error.INIT_FAILED, "bind failed");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(scan.get().getString(R.string.init_failed_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click is handled once the pending frame has run.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        assertTrue(scan.get().isFinishing());
    }

    @Test
    public void comingBackListsAfresh() throws Exception {
        ServiceInfo speaker = announce("_http._tcp", 8085, "Speaker");
        assertTrue(await(() -> rows().contains("Speaker")));

        // While stopped, one service is withdrawn and another announced; after coming back only
        // the new one is listed, so rows are not kept across the stop.
        scan.pause().stop();
        network.unregisterService(speaker);
        announce("_http._tcp", 8086, "Phone");
        scan.restart().resume();
        assertTrue(await(() -> rows().contains("Phone")));
        assertFalse(rows().contains("Speaker"));
    }
}
