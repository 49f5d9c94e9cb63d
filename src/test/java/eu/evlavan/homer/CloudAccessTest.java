/*
 * Runs the panels screen end to end over cloud access. setUp starts a home server and a cloud
 * server with two proxies, then publishes resources. The test registers an account and VPN, stores
 * a cloud-mode connection that lists both proxies, and opens PanelsActivity with Wi-Fi off. It
 * waits for panel status requests and downloaded resources, then stops the primary proxy and waits
 * for the stored connection to move to the secondary. Last, it toggles remote access twice through
 * the connections menu.
 */
package eu.evlavan.homer;

import static eu.evlavan.homer.ServerCloudSettingActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.chilkatsoft.CkHttp;
import com.fif.fhomeradio.R;

import cloud.CloudServer;
import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.ProxySetting;
import homeserver.HomeServer;
import host.Phone;
import host.StartApp;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudAccessTest {

    /**
     * The home server's uuid ties the cloud registration and the stored connection together, so
     * all three must use the same value.
     */
    private final HomeServer home = new HomeServer();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        home.resourcesVersion = "1.0";
        // resourcesVersion is set before start and matches the "1.0" the cloud publishes for this
        // server in the last step of setUp.
        home.start("127.0.0.4", 443, 80);
        cloud = new CloudServer().start();
        // Two proxies give the connection a primary and a secondary, so the test can later stop
        // the first and expect a switch.
        cloud.startProxy("127.0.0.2");
        cloud.startProxy("127.0.0.3");
        cloud.publishResources("1.0", home);
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void panelsComeThroughTheProxiesAndCloudAccessIsSwitchedFromTheMenu() throws Exception {
        // The account's alias is the identity the proxies record in proxyLogins, which the
        // assertions below match.
        CloudServer.Account anna = cloud.addAccount("anna@example.com", "Secret123", true);
        // The VPN is created for the registration of the home server's uuid and LAN address.
        cloud.createVpn(cloud.register(anna, "Villa", home.uuid, "127.0.0.4"));
        final Connection villa = new Connection();
        villa.name = "Villa";
        villa.lanAddress = "127.0.0.4";
        villa.password = "secret";
        villa.deviceUUID = home.uuid;
        villa.remoteAccessMode = ServerRemoteAccessMode.CLOUD;
        villa.proxySupport = true;
        villa.proxySetting = new ProxySetting();
        // Both proxy addresses match those started in setUp, and the login, password and alias are
        // the account's, so a proxy login can be recorded for it.
        villa.proxySetting.url = "127.0.0.4";
        villa.proxySetting.primaryProxyIp = "127.0.0.2";
        villa.proxySetting.primaryProxyPort = 1080;
        villa.proxySetting.secondaryProxyIp = "127.0.0.3";
        villa.proxySetting.secondaryProxyPort = 1080;
        villa.proxySetting.proxyLogin = "anna@example.com";
        villa.proxySetting.proxyPassword = "Secret123";
        villa.proxySetting.proxyAlias = anna.alias;
        // addConnection stores the row first so the connection has an id; createProxySetting then
        // writes its proxy row, and the activity below is started with that id.
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(villa, true);
        new ConnectionManager(RuntimeEnvironment.getApplication()).createProxySetting(villa);
        // With no Wi-Fi the LAN address is not tried, which leaves the cloud route for a
        // CLOUD-mode connection.
        Phone.wifi(null);

        ActivityController<PanelsActivity> controller = Robolectric.buildActivity(PanelsActivity.class,
                StartApp.intentFor("PanelsActivity", String.valueOf(villa.id))).create();
        final PanelsActivity panels = controller.get();
        // behind the licence check
        ((RestClient) ReflectionHelpers.getField(panels, "restClient")).getConnectionWorker().ckHttp = new CkHttp();
        controller.start().resume().visible();
        final File resources = new File(panels.getFilesDir(), "321");
        // Polls until the home server has received a panel status request and a sound resource has
        // been written under the resources directory.
        await(() -> home.count("/api/panelstatus") > 0 && new File(resources, "sounds/chime.wav").exists());
        // proxyLogins entries have the form "<proxy ip>: <alias>", so this shows the first login
        // went through the primary proxy.
        assertTrue(cloud.proxyLogins.contains("127.0.0.2: " + anna.alias));
        assertTrue(new File(resources, "40/1.0.png").exists());

        // The await below passes only once the stored primaryProxyIp has been rewritten to the
        // former secondary. A new ConnectionManager is used for each check so that the value is
        // read from storage.
        cloud.stopProxy("127.0.0.2");
        await(() -> "127.0.0.3".equals(new ConnectionManager(panels).getConnection(villa.id).proxySetting.primaryProxyIp));
        assertTrue(cloud.proxyLogins.contains("127.0.0.3: " + anna.alias));

        // The first menu row toggles remote access: it reads "Disable" while cloud access is on,
        // and tapping item 0 flips the label.
        assertEquals("Disable remote access", connectionsMenu(panels));
        Phone.tapItem(0);
        assertEquals("Enable remote access", connectionsMenu(panels));
        Phone.tapItem(0);
        // The label is checked again only after any dialog opened by re-enabling has closed.
        await(() -> Phone.dialog() == null);
        assertEquals("Disable remote access", connectionsMenu(panels));
        // The activity is wound down before tearDown stops the servers it talks to.
        controller.pause().stop().destroy();
    }

    /**
     * Opens the connections menu and returns the label of its first row, built directly through
     * the list adapter's getView.
     */
    private static String connectionsMenu(PanelsActivity panels) {
        shadowOf(panels).clickMenuItem(R.id.menuShowConnections);
        ListView items = ((AlertDialog) Phone.dialog()).getListView();
        return ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.menuConnectionName)).getText().toString();
    }
}
