package com.miravel.socks5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cloud.CloudServer;
import homeserver.HomeServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Socks5SocketTest {

    private final HomeServer home = new HomeServer();
    private final CloudServer cloud = new CloudServer();
    /**
     * Capacity 1: a second result before the poll would make add throw inside the callback.
     */
    private final BlockingQueue<Object> outcome = new ArrayBlockingQueue<>(1);
    private String alias;
    /**
     * Timer threads already alive before the test, left out of the check.
     */
    private Set<Thread> timersBefore;

    @Before
    public void setUp() throws Exception {
        home.start("127.0.0.4", 80);
        // The account's alias is the proxy user name; the login checked below pairs it with the
        // proxy address.
        alias = cloud.addAccount("anna@example.com", "Secret123", true).alias;
        cloud.startProxy("127.0.0.2");
        timersBefore = timers();
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void loggedInSocketReachesTheServerBehindTheProxy() throws Exception {
        Socks5Socket socket = open("Secret123", "127.0.0.4");
        // A writer in the queue means the ready callback fired; the request then goes through the
        // tunnel.
        BufferedWriter writer = (BufferedWriter) outcome.poll(10, TimeUnit.SECONDS);
        writer.write("GET /api/systemstatus HTTP/1.0\r\n\r\n");
        writer.flush();
        String status = new BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
        // the answer starts right after the proxy's reply, its bound address and port read
        assertTrue(status, status.startsWith("HTTP/1.1 200"));
        // The first recorded proxy login is the proxy address followed by the alias.
        assertEquals("127.0.0.2: " + alias, cloud.proxyLogins.get(0));
        assertTimersEnd();
    }

    @Test
    public void wrongPasswordAndUnreachableServerAreReported() throws Exception {
        open("wrong", "127.0.0.4");
        assertEquals(Socks5Interface.ERROR_INVALID_AUTH, outcome.poll(10, TimeUnit.SECONDS));
        open("Secret123", "127.0.0.6");
        assertEquals(Socks5Interface.ERROR_INVALID_DSTCONN, outcome.poll(10, TimeUnit.SECONDS));
        // a name that does not resolve
        open("Secret123", "camera.invalid");
        assertEquals(Socks5Interface.ERROR_INVALID_DSTCONN, outcome.poll(10, TimeUnit.SECONDS));
        assertTimersEnd();
    }

    @Test
    public void aClosedUdpAssociationStopsItsKeepAlive() throws Exception {
        Socks5Connection connection = connection("Secret123", "127.0.0.4");
        // UDP association: success is reported through the relay listener with the relay's address
        // and port; no error listener is given.
        Socks5Socket socket = new Socks5Socket(connection, Socks5Socket.CONN_TYPE_UDP, new Socks5Socket.onUDPRelayReadyListener() {
            public void onUDPRelayReady(java.net.InetAddress relayAddr, int relayPort) {
                outcome.add(relayPort);
            }
        }, null);
        assertNotNull(outcome.poll(10, TimeUnit.SECONDS));
        // Closing the socket ends the association; the timers started for it must then stop.
        socket.close();
        assertTimersEnd();
    }

    private Socks5Socket open(String password, String server) throws Exception {
        // Both callbacks feed the one queue, so the caller waits for whichever outcome comes
        // first.
        return new Socks5Socket(connection(password, server), Socks5Socket.CONN_TYPE_TCP, new Socks5Socket.onSocketReadyListener() {
            public void onSocketReady(Socks5Socket socket, BufferedReader reader, BufferedWriter writer) {
                outcome.add(writer);
            }
        }, new Socks5Socket.onSocketErrorListener() {
            public void onSocketError(int errorCode) {
                outcome.add(errorCode);
            }
        });
    }

    private Socks5Connection connection(String password, String server) {
        Socks5Connection connection = new Socks5Connection();
        connection.setProxyHost("127.0.0.2");
        connection.setProxyPort(1080);
        connection.setProxyUser(alias);
        connection.setProxyPass(password);
        connection.setDstHost(server);
        connection.setDstPort(80);
        return connection;
    }

    private static Set<Thread> timers() {
        // Threads are matched by the "Timer-" prefix java.util.Timer gives its threads by default.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-"))
                .collect(Collectors.toSet());
    }

    /** The sockets' timer threads end once the outcome is told, and none starts after. */
    private void assertTimersEnd() throws InterruptedException {
        Set<Thread> left = null;
        // Waits up to 20 × 100 ms for new timer threads to end; the loop runs at least once, so
        // left is never null after it.
        for (int i = 0; i < 20 && (left == null || !left.isEmpty()); i++) {
            Thread.sleep(100);
            left = timers();
            left.removeAll(timersBefore);
        }
        // After 200 ms more, timer threads are collected again so one started late is caught too.
        Thread.sleep(200);
        left.addAll(timers());
        left.removeAll(timersBefore);
        assertTrue(left.toString(), left.isEmpty());
    }
}
