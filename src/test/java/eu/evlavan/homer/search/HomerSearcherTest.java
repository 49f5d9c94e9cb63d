/*
 * Runs HomerSearcher's search with a faked Wi-Fi signal strength and drives the main looper by
 * hand to check when and what it reports. search() sets the network and RSSI, clears found and
 * starts a search whose callback stores the reported list; connections are then fed in directly
 * through the searcher's found and removed callbacks. The looper's virtual clock decides when a
 * search ends, so the waits below are exact millisecond amounts.
 */
package eu.evlavan.homer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import eu.evlavan.homer.Connection;

import host.Phone;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HomerSearcherTest {

    /**
     * Null until the search reports, which tells a result not yet reported apart from an empty
     * one.
     */
    private ArrayList<Connection> found;

    private void search(int rssi) {
        Phone.wifi("HomeWiFi");
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        // Installs the RSSI as the Wi-Fi manager's current connection info before the search
        // starts.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        found = null;
        HomerSearcher.INSTANCE.searchForHomer(connections -> found = connections, context, null);
    }

    private static Connection connection(String name, String uuid, boolean mdns) {
        Connection connection = new Connection();
        connection.name = name;
        connection.deviceUUID = uuid;
        connection.lanAddress = "192.0.2.1";
        connection.mdnsConnection = mdns;
        return connection;
    }

    @Test
    public void mergesWhatBothClientsFindByUuid() {
        search(-60);
        HomerSearcher searcher = HomerSearcher.INSTANCE;
        // Five finds and one removal: a MAC-like name, Villa three times from both clients, and
        // Garage found then removed.
        searcher.onConnectionFound(connection("00:1a:2B:3c:4D:5e", "mac", false));
        searcher.onConnectionFound(connection("Villa", "villa", false));
        searcher.onConnectionFound(connection("Villa", "villa", true));
        searcher.onConnectionFound(connection("Villa", "villa", false));
        searcher.onConnectionFound(connection("Garage", "garage", true));
        searcher.onConnectionRemoved(connection("Garage", "garage", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Only Villa remains: the MAC-named entry is not listed, Garage's removal cancels its
        // find, and Villa's repeats merge into one entry that keeps the mDNS flag although a later
        // non-mDNS find came in.
        assertEquals(1, found.size());
        assertEquals("villa", found.get(0).deviceUUID);
        assertTrue(found.get(0).mdnsConnection);
    }

    @Test
    public void aFinishedSearchLeavesNothingScheduled() {
        search(-60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(0, found.size());
        // ZERO means no task is left queued on the main looper once the result is out.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void searchesLongerOnAWeakerSignal() {
        search(-60);
        // At -60 the result arrives exactly at 10 s: nothing after 9.9 s, an empty list after 100
        // ms more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(found);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, found.size());

        // At -90 the search warns with a toast and runs 25 s before reporting.
        search(-90);
        assertEquals("Weak Wi-Fi signal", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(24900));
        assertNull(found);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, found.size());
    }
}
