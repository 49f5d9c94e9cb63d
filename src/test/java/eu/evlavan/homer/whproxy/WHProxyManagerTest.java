package eu.evlavan.homer.whproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cloud.CloudServer;
import eu.evlavan.homer.Connection;
import eu.evlavan.homer.listener.ProxyConfigurationListener;
import homeserver.HomeServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WHProxyManagerTest {

    private final HomeServer home = new HomeServer();
    private CloudServer cloud;
    private CloudServer.Account anna;
    private WHProxyManager manager;

    @Before
    public void setUp() throws Exception {
        home.start("127.0.0.4", 80);
        cloud = new CloudServer().start();
        anna = cloud.addAccount("anna@example.com", "Secret123", true);
        manager = new WHProxyManager(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheConfigBecomesAProxySetting() throws Exception {
        cloud.createVpn(cloud.register(anna, "Villa", home.uuid, "127.0.0.4"));
        assertEquals(0, manager.login("anna@example.com", "Secret123"));
        cloud.expireTokens();

        ProxySetting setting = manager.getProxySettingForDevice(home.uuid);

        assertEquals(2, count("GET /api/authentication/generateToken"));
        assertEquals(2, count("GET /api/vpn/getConfig"));
        assertEquals("127.0.0.4", setting.url);
        assertEquals(anna.alias, setting.proxyAlias);
        assertEquals("127.0.0.2", setting.primaryProxyIp);
        assertEquals(1080, setting.primaryProxyPort);
        assertEquals("127.0.0.3", setting.secondaryProxyIp);
        assertEquals(1080, setting.secondaryProxyPort);
    }

    @Test
    public void loginGivesTheCloudsErrorCodes() {
        cloud.addAccount("carl@example.com", "Secret123", false);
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
        assertEquals(1001, register(connection));
        assertEquals(0, count("PUT /api/server/register"));

        connection.password = "secret";
        cloud.register(cloud.addAccount("bob@example.com", "Secret123", true), "Villa", home.uuid, "127.0.0.4");
        assertEquals(33, register(connection));
        assertEquals(0, count("PUT /api/vpn/create"));
        assertEquals(null, connection.proxySetting);
        assertTrue(home.uploadedArchives.isEmpty());
        assertFalse(manager.hasRegisteredDevice(home.uuid));
    }

    private int register(Connection connection) throws InterruptedException {
        final BlockingQueue<Integer> status = new ArrayBlockingQueue<>(1);
        manager.setProxyConfigurationListener(new ProxyConfigurationListener() {
            public void onConfigurationDone(Connection done) {
                status.add(0);
            }

            public void onConfigurationFailed(Connection failed, int code) {
                status.add(code);
            }

            public void onResendActivationResult(int result) {
            }
        });
        manager.runRegistrationProcessForCurrentConnection(connection);
        return status.poll(20, TimeUnit.SECONDS);
    }

    private int count(String request) {
        int count = 0;
        synchronized (cloud.requests) {
            for (String made : cloud.requests)
                if (made.equals(request))
                    count++;
        }
        return count;
    }
}
