/*
 * Checks NasDiscoveryManager with two servers: one on SCAN_HOST:5168 that only a scan reaches, and
 * one on a free port whose address is passed in as the saved one. The saved address is reported
 * when given, cancel right after start must silence every callback, and an empty saved address
 * makes discovery scan the TV's network and report the scanned server.
 */
package com.pelvomex.yidengtv;

import static com.pelvomex.yidengtv.TestNas.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvomex.yidengtv.utils.NasDiscoveryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NasDiscoveryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void savedAddressWinsBeforeScanAndCancelSilencesCallbacks() throws Exception {
        try (TestNas scanned = TestNas.start(temp.newFolder(), true, "127.0.0");
             TestNas saved = TestNas.start(temp.newFolder(), false, "127.0.0")) {
            TestNas.setTvAddress("127.0.0.50");
            List<String> events = new ArrayList<>();
            NasDiscoveryManager discovery = new NasDiscoveryManager(RuntimeEnvironment.getApplication());
            // Status texts are reduced to "status", and a found server is recorded by its address.
            NasDiscoveryManager.Callback recorder = new NasDiscoveryManager.Callback() {
                @Override public void onStatusChanged(String status) { events.add("status"); }
                @Override public void onNasFound(String ipAndPort) { events.add(ipAndPort); }
                @Override public void onNasNotFound() { events.add("none"); }
            };
            discovery.start(saved.address, recorder);
            idleUntil(() -> events.contains(saved.address));

            events.clear();
            discovery.start("", recorder);
            // With 500 ms of real time and 1 s of looper time after cancel, no status, found or
            // not-found event may arrive.
            discovery.cancel();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(events.toString(), events.isEmpty());

            discovery.start("", recorder);
            idleUntil(() -> events.contains(scanned.address));
            assertEquals(TestNas.SCAN_HOST + ":5168", scanned.address);
        }
    }
}
