package eu.evlavan.homer.whproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cloud.CloudServer;
import eu.evlavan.homer.Connection;
import eu.evlavan.homer.listener.ProxyConfigurationListener;
import homeserver.HomeServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WHProxyManagerTest {

    /**
     * Its uuid identifies the device at the cloud, and its uploadedArchives shows whether anything
     * was sent to it.
     */
    private final HomeServer home = new HomeServer();
    private CloudServer cloud;
    private CloudServer.Account anna;
    private WHProxyManager manager;

    @Before
    public void setUp() throws Exception {
        home.start("127.0.0.4", 80);
        cloud = new CloudServer().start();
        anna = cloud.addAccount("anna@example.com", "Secret123", true);
        // get() without setup() gives the activity instance without running its lifecycle.
        manager = new WHProxyManager(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheConfigBecomesAProxySetting() throws Exception {
        // Registers Villa for anna and creates its VPN, so a config exists to fetch.
        cloud.createVpn(cloud.register(anna, "Villa", home.uuid, "127.0.0.4"));
        // login answers 0 on success.
        assertEquals(0, manager.login("anna@example.com", "Secret123"));
        // Tokens expire so the next cloud call meets a rejection.
        cloud.expireTokens();

        ProxySetting setting = manager.getProxySettingForDevice(home.uuid);

        // Two of each request: the expired token is renewed once and the config request is made
        // again with the new token.
        assertEquals(2, count("GET /api/authentication/generateToken"));
        assertEquals(2, count("GET /api/vpn/getConfig"));
        // The setting takes the device's LAN address as url, anna's alias and both proxies from
        // the config, each at port 1080.
        assertEquals("127.0.0.4", setting.url);
        assertEquals(anna.alias, setting.proxyAlias);
        assertEquals("127.0.0.2", setting.primaryProxyIp);
        assertEquals(1080, setting.primaryProxyPort);
        assertEquals("127.0.0.3", setting.secondaryProxyIp);
        assertEquals(1080, setting.secondaryProxyPort);
        // The token, read by reflection from the client's static field, must appear in no logged
        // message.
        String token = ReflectionHelpers.getStaticField(WHProxyClient.class, "token");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(String.valueOf(item.msg).contains(token));
    }

    @Test
    public void anExpiredTokenThatCannotBeRenewedFailsTheCall() throws Exception {
        cloud.createVpn(cloud.register(anna, "Villa", home.uuid, "127.0.0.4"));
        assertEquals(0, manager.login("anna@example.com", "Secret123"));
        // With anna's password changed, renewing the expired token fails.
        anna.password = "Changed123";
        cloud.expireTokens();

        // The call gives null instead of a setting; within20s fails the test if it keeps retrying
        // past 20 s.
        assertNull(within20s(() -> manager.getProxySettingForDevice(home.uuid)));
        // a client whose login data were never set
        WHProxyClient client = new WHProxyClient(RuntimeEnvironment.getApplication());
        // A client without login data cannot get a config, so it reports
        // STATUS_DOWNLOAD_CONFIG_FAILED and uploads nothing to the home server.
        assertEquals(WHProxyManager.STATUS_DOWNLOAD_CONFIG_FAILED,
                (int) within20s(() -> client.runVPNOnServerWithTar("127.0.0.4", "secret", home.uuid, anna.id)));
        assertTrue(home.uploadedArchives.isEmpty());
    }

    @Test
    public void aConfigStillMissingOnceTheVpnRunsIsAFailure() throws Exception {
        cloud.register(anna, "Villa", home.uuid, "127.0.0.4");
        // The device is registered but has no VPN and configs are held back, so no config can be
        // fetched.
        cloud.configsWithheld = true;
        Connection connection = new Connection();
        connection.name = "Villa";
        connection.deviceUUID = home.uuid;
        connection.lanAddress = "127.0.0.4";
        connection.password = "secret";
        assertEquals(0, manager.login("anna@example.com", "Secret123"));

        // Registration already fails at the config download.
        assertEquals(WHProxyManager.STATUS_DOWNLOAD_CONFIG_FAILED, register(connection));
        BlockingQueue<Integer> status = listen();
        // updateConfigForDevice runs on its own thread; the listener must then report the failure
        // within a second, and no proxy setting is attached.
        within20s(() -> {
            manager.updateConfigForDevice(connection);
            return null;
        });
        assertEquals(WHProxyManager.STATUS_DOWNLOAD_CONFIG_FAILED, (int) status.poll(1, TimeUnit.SECONDS));
        assertNull(connection.proxySetting);
    }

    /** Runs call on a thread of its own and gives its result, failing when it takes over 20 s. */
    private static <T> T within20s(Callable<T> call) throws Exception {
        // When get times out it throws TimeoutException, failing the test; shutdownNow in finally
        // interrupts the call still running.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get(20, TimeUnit.SECONDS);
        } finally {
            thread.shutdownNow();
        }
    }

    @Test
    public void loginGivesTheCloudsErrorCodes() {
        cloud.addAccount("carl@example.com", "Secret123", false);
        // Error codes: 602 for a wrong password, 607 for carl, whose account was added with false;
        // after three wrong passwords in a row anna's right one gets 605; with the cloud stopped
        // the manager gives 1010.
        assertEquals(602, manager.login("anna@example.com", "wrong"));
        assertEquals(607, manager.login("carl@example.com", "Secret123"));
        manager.login("anna@example.com", "wrong");
        manager.login("anna@example.com", "wrong");
        assertEquals(605, manager.login("anna@example.com", "Secret123"));
        cloud.stop();
        assertEquals(1010, manager.login("anna@example.com", "Secret123"));
    }

    @Test
    public void registrationStopsAtTheFirstFailedStep() throws Exception {
        Connection connection = new Connection();
        connection.name = "Villa";
        connection.deviceUUID = home.uuid;
        connection.lanAddress = "127.0.0.4";
        connection.password = "wrong";
        assertEquals(0, manager.login("anna@example.com", "Secret123"));
        // The wrong device password stops registration with 1001 before any registration request
        // reaches the cloud.
        assertEquals(1001, register(connection));
        assertEquals(0, count("PUT /api/server/register"));

        connection.password = "secret";
        // Bob registers the same UUID first, so anna's registration stops with 33 before a VPN is
        // created: no proxy setting, no archive uploaded, and the device not counted as
        // registered.
        cloud.register(cloud.addAccount("bob@example.com", "Secret123", true), "Villa", home.uuid, "127.0.0.4");
        assertEquals(33, register(connection));
        assertEquals(0, count("PUT /api/vpn/create"));
        assertEquals(null, connection.proxySetting);
        assertTrue(home.uploadedArchives.isEmpty());
        assertFalse(manager.hasRegisteredDevice(home.uuid));
    }

    private int register(Connection connection) throws InterruptedException {
        BlockingQueue<Integer> status = listen();
        manager.runRegistrationProcessForCurrentConnection(connection);
        // Waits up to 20 s for the first code the listener gives.
        return status.poll(20, TimeUnit.SECONDS);
    }

    /** The codes the manager reports to its listener (0 when done). */
    private BlockingQueue<Integer> listen() {
        // Holds one code; each call makes a fresh queue and replaces the manager's listener, so
        // only the latest listen() receives reports.
        final BlockingQueue<Integer> status = new ArrayBlockingQueue<>(1);
        manager.setProxyConfigurationListener(new ProxyConfigurationListener() {
            public void onConfigurationDone(Connection done) {
                status.add(0);
            }

            public void onConfigurationFailed(Connection failed, int code) {
                status.add(code);
            }

            // Activation resend results are not needed by these tests.
            public void onResendActivationResult(int result) {
            }
        });
        return status;
    }

    private int count(String request) {
        int count = 0;
        // The list is iterated under its own lock, as the cloud's request handling may still be
        // adding entries.
        synchronized (cloud.requests) {
            for (String made : cloud.requests)
                if (made.equals(request))
                    count++;
        }
        return count;
    }
}
