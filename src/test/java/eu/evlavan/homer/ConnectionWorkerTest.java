/*
 * Sends one SYSTEM_STATUS RestOperation at a time through a ConnectionWorker built on a plain
 * activity, and reads the address type of the result. The simulated Wi-Fi is switched between
 * "HomeWiFi" and none. The LAN and WAN addresses both point at the same local HomeServer, and its
 * request counts, looked up by path and query, show which route each request took. Separate tests
 * cover falling back from a refused LAN port to WAN, and the TLS protocol the server sees.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.chilkatsoft.CkHttp;
import com.sun.net.httpserver.HttpsExchange;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.ProxySetting;

import homeserver.HomeServer;
import host.Phone;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Which address ConnectionWorker sends a request to: 1 LAN, 2 WAN, 3 the cloud's proxy, none
 * (a failed result, -1) when the network and remote mode allow no address.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionWorkerTest {

    private final HomeServer server = new HomeServer();
    private String address;
    /**
     * One worker per test; stop() ends its thread before stopping the server.
     */
    private ConnectionWorker worker;

    @Before
    public void start() throws Exception {
        address = "127.0.0.1:" + server.start(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        worker = new ConnectionWorker(activity);
        // The licence check refuses, so the proxied path is reached with a client made here.
        worker.ckHttp = new CkHttp();
    }

    @After
    public void stop() {
        worker.stopThread();
        server.stop();
    }

    @Test
    public void theNetworkAndRemoteModeChooseTheAddress() {
        Phone.wifi("HomeWiFi");
        // On Wi-Fi the LAN address is used even in WAN mode. With an empty LAN address and remote
        // access off, nothing is tried and -1 comes back.
        assertEquals(1, send(connection(address, "", ServerRemoteAccessMode.WAN)));
        assertEquals(-1, send(connection("", address, ServerRemoteAccessMode.DISABLED)));

        // Off Wi-Fi, a WAN request needs both WAN mode and a WAN address. CLOUD mode goes by the
        // proxy with only an empty ProxySetting.
        Phone.wifi(null);
        assertEquals(2, send(connection(address, address, ServerRemoteAccessMode.WAN)));
        assertEquals(-1, send(connection(address, "", ServerRemoteAccessMode.WAN)));
        assertEquals(-1, send(connection(address, address, ServerRemoteAccessMode.DISABLED)));
        Connection cloud = connection(address, "", ServerRemoteAccessMode.CLOUD);
        cloud.proxySetting = new ProxySetting();
        assertEquals(3, send(cloud));
        // Exactly one request reached each of the LAN and WAN routes, so the -1 cases and the
        // cloud case added to neither count.
        assertEquals(1, server.count("/api/systemstatus?address=LAN"));
        assertEquals(1, server.count("/api/systemstatus?address=WAN"));
    }

    @Test
    public void aFailedLanRequestGoesToWanWhichIsKeptForFiveTries() throws Exception {
        Phone.wifi("HomeWiFi");
        // Binding port 0 and closing the socket gives a port with nothing listening, so the first
        // LAN try is refused and the request falls to WAN.
        ServerSocket free = new ServerSocket(0);
        int lanPort = free.getLocalPort();
        free.close();
        Connection connection = connection("127.0.0.1:" + lanPort, address, ServerRemoteAccessMode.WAN);

        assertEquals(2, send(connection));
        // Once a server listens on that port, the next four sends still use WAN and the fifth
        // returns to LAN. So after the failure WAN is kept for five requests in all, giving counts
        // of 5 WAN and 1 LAN.
        HomeServer lan = new HomeServer();
        lan.start(lanPort);
        try {
            for (int i = 0; i < 4; i++)
                assertEquals(2, send(connection));
            assertEquals(1, send(connection));
            assertTrue(lan.count("/api/systemstatus?address=LAN") == 1 && server.count("/api/systemstatus?address=WAN") == 5);
        } finally {
            lan.stop();
        }
    }

    @Test
    public void theHomeServerIsAskedThroughTheSafeClient() {
        String[] protocol = {null};
        // The replaced route reads the negotiated protocol from the HTTPS exchange before
        // answering with "{}".
        server.routes.put("/api/systemstatus", exchange -> {
            protocol[0] = ((HttpsExchange) exchange).getSSLSession().getProtocol();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        Phone.wifi("HomeWiFi");
        assertEquals(1, send(connection(address, "", ServerRemoteAccessMode.DISABLED)));
        // The client the worker uses for the home server must have negotiated TLSv1.2.
        assertEquals("TLSv1.2", protocol[0]);
    }

    /**
     * doOperation returns the result directly, so request counts can be checked right after each
     * call.
     */
    private int send(Connection connection) {
        return worker.doOperation(new RestOperation(null, connection, RestOperationType.SYSTEM_STATUS, "api/systemstatus")).addressType;
    }

    private static Connection connection(String lanAddress, String wanAddress, ServerRemoteAccessMode mode) {
        Connection connection = new Connection();
        connection.lanAddress = lanAddress;
        connection.wanAddress = wanAddress;
        connection.remoteAccessMode = mode;
        return connection;
    }
}
