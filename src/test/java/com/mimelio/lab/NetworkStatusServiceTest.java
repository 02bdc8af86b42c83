/*
 * Checks NetworkStatusService in two ways: its speed against Robolectric's ConnectivityManager
 * shadow, and its reachability against real pings with the answer handed back from another thread.
 */
package com.mimelio.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusServiceTest {
    /**
     * Robolectric gives each test a fresh application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkSpeedIsTheActiveNetworksDownstreamBandwidth() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Capabilities with 12000 kbps downstream, set on the active network, must come back as a
        // speed of 12000.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(12000);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals(12000, NetworkStatusService.instance(app).getNetworkSpeed());

        // With no capabilities for the active network, the speed falls back to 0.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertEquals(0, NetworkStatusService.instance(app).getNetworkSpeed());
    }

    @Test
    public void pingReportsWhetherTheAddressAnswered() throws Exception {
        assertTrue(ping("127.0.0.1"));
        // An empty address must still call back, with false.
        assertFalse(ping(""));
    }

    // Needs the line "127.0.0.1 www.google.com" in /etc/hosts (README, setup)
    @Test
    public void pingValueIsZeroWhenTheInternetCheckAnswers() {
        assertEquals(0, NetworkStatusService.instance(app).getPingValue());
    }

    // The callback comes on ping's own thread
    private static boolean ping(String ip) throws InterruptedException {
        // Capacity 1 holds the single answer; poll gives up after 10 s, and assertNotNull then
        // fails the test instead of unboxing null.
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(1);
        NetworkStatusService.ping(ip, 1000, results::add);
        Boolean answered = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(answered);
        return answered;
    }
}
