/*
 * Drives the connection jobs through the app's activities against a local HomeServer that is
 * started on a free port before each test. The phone is set to the "HomeWiFi" network throughout.
 * Static helpers store a connection straight into ConnectionManager and read label texts. Each
 * test starts screens through StartApp or builds them with Robolectric, then taps rows and dialogs
 * through Phone. Because requests finish asynchronously, tests poll the server's request counts or
 * the screen's state with a 20000 timeout. After each test, all activities are finished before the
 * server stops.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import cloud.CloudServer;
import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.ProxySetting;
import homeserver.HomeServer;
import host.Phone;
import host.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1, 3, 4 and 5 against the home server's stand-in, through the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    /**
     * Stored connections use this server's uuid as deviceUUID, so lookups by uuid find the right
     * row.
     */
    private final HomeServer server = new HomeServer();
    private String address;

    @Before
    public void startServer() throws Exception {
        address = "127.0.0.1:" + server.start(0);
        Phone.wifi("HomeWiFi");
    }

    @After
    public void stopServer() {
        // Finishing every activity first means no screen started through StartApp outlives the
        // server it talks to.
        StartApp.finishAll();
        server.stop();
    }

    /**
     * Sets only the fields the jobs need and stores the row with addConnection(connection, true).
     * The same instance is returned, and tests read its id afterwards, so the store must have set
     * the id on it.
     */
    static Connection store(String name, String lanAddress, String password, String uuid) {
        Connection connection = new Connection();
        connection.name = name;
        connection.lanAddress = lanAddress;
        connection.password = password;
        connection.deviceUUID = uuid;
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(connection, true);
        return connection;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherConnectsToTheLastUsedServerAndShowsItsPanels() throws Exception {
        store("Villa", address, "secret", server.uuid);

        // The launcher intent carries no connection id, so the app must pick the stored connection
        // itself; the test then checks that the activity it lands on is the panels screen.
        Activity panels = StartApp.startFollowing(StartApp.intentFor("PanelsActivity", null));

        assertTrue(panels instanceof PanelsActivity);
        // Waits for a status request for panel P2, which only arrives once the app has connected
        // and loaded panels.
        assertTrue(Phone.await(() -> server.count("/api/panelstatus?id=P2") > 0, 20000));
        // The two spaces between the name and "(LAN)" are part of the expected status text.
        assertEquals("Villa  (LAN)", statusText(panels));
    }

    /** The status bar's text: the swipe view's page of the current connection. */
    static String statusText(Activity panels) {
        // The swipe view's first child holds the pages, and its first page shows the current
        // connection; these casts fail if that layout changes.
        android.view.ViewGroup pages = (android.view.ViewGroup) ((android.view.ViewGroup) panels.findViewById(R.id.connectionsSwipeView)).getChildAt(0);
        return ((TextView) pages.getChildAt(0)).getText().toString();
    }

    @Test
    public void addingAServerByHandTestsItChecksThePasswordAndOpensIt() throws Exception {
        // As this test uses the edit list, row 0 takes the address, row 2 the password, row 3's
        // button queries the server, row 4 shows the name, and row 8's button saves.
        Activity edit = Robolectric.buildActivity(ConnectionEditActivity.class).setup().get();
        Phone.tapRow(edit, R.id.editItems, 0, R.id.elementRow);
        Phone.type(R.id.dialoganswer, address);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(edit, R.id.editItems, 3, R.id.elementButton);
        // The query on row 3 makes a system status request, and the server's answer fills the name
        // row with "Villa". That row is read after a short settle so the list has been refreshed.
        assertTrue(Phone.await(() -> server.count("/api/systemstatus") > 0, 20000));
        Phone.settle(500);
        assertEquals("Villa", ((TextView) ((android.widget.ListView) edit.findViewById(R.id.editItems)).getAdapter()
                .getView(4, null, null).findViewById(R.id.itemValue)).getText().toString());

        // With a wrong password, saving must not finish the screen. The app shows a badPassword
        // toast and a password prompt, and typing the right password there completes the save.
        Phone.tapRow(edit, R.id.editItems, 2, R.id.elementRow);
        Phone.type(R.id.dialoganswer, "wrong");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(edit, R.id.editItems, 8, R.id.elementButton);
        assertTrue(Phone.await(() -> Phone.dialog() != null && Phone.dialog().findViewById(R.id.passwordText) != null, 20000));
        assertEquals(edit.getString(R.string.badPassword), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        Phone.type(R.id.passwordText, "secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(Phone.await(edit::isFinishing, 20000));
        // Looked up by uuid, the stored row must have the server's name, the typed address and the
        // corrected password. Its id must also be returned to the caller in the "connectionId"
        // extra.
        Connection stored = new ConnectionManager(edit).getConnection(server.uuid);
        assertEquals("Villa", stored.name);
        assertEquals(address, stored.lanAddress);
        assertEquals("secret", stored.password);
        assertEquals(stored.id, shadowOf(edit).getResultIntent().getLongExtra("connectionId", -1));
    }

    @Test
    public void connectionListConnectsConfiguresAndRemovesAfterAsking() throws Exception {
        Connection connection = store("Villa", address, "secret", server.uuid);
        Activity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        // The footer must read "v", some version text, then " (build N)" with a numeric N.
        assertTrue(text(list, R.id.footerText).matches("v.+ \\(build \\d+\\)"));

        // Row 1 of the list is the stored connection; its menu is opened three times for connect
        // (0), configure (1) and remove (2).
        Phone.tapRow(list, R.id.connectionList2, 1, R.id.connectionRow);
        Phone.tapItem(0);
        Intent connect = shadowOf(list).getNextStartedActivity();
        assertEquals(PanelsActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(connection.id, connect.getLongExtra("connectionId", -1));

        Phone.tapRow(list, R.id.connectionList2, 1, R.id.connectionRow);
        Phone.tapItem(1);
        assertEquals(ServerConfigurationActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        Phone.tapRow(list, R.id.connectionList2, 1, R.id.connectionRow);
        Phone.tapItem(2);
        // Removal asks first, and only the positive button deletes; afterwards no connections are
        // left.
        assertEquals(list.getString(R.string.questionRemoveConnection), shadowOf((AlertDialog) Phone.dialog()).getTitle());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.connectionRemoved), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new ConnectionManager(list).getConnections().size());
    }

    @Test
    public void savingTwiceWhileTheFirstCheckRunsStoresTheServerOnce() throws Exception {
        // The first save click starts the server check and opens a dialog, which is cancelled. The
        // second click comes while that check may still run, so the stored count of one shows the
        // two saves made a single row.
        Activity edit = Robolectric.buildActivity(ConnectionEditActivity.class).setup().get();
        Phone.tapRow(edit, R.id.editItems, 0, R.id.elementRow);
        Phone.type(R.id.dialoganswer, address);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(edit, R.id.editItems, 2, R.id.elementRow);
        Phone.type(R.id.dialoganswer, "secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        android.widget.ListView items = edit.findViewById(R.id.editItems);
        items.getAdapter().getView(8, null, items).findViewById(R.id.elementButton).performClick();
        Phone.dialog().cancel();
        items.getAdapter().getView(8, null, items).findViewById(R.id.elementButton).performClick();

        assertTrue(Phone.await(edit::isFinishing, 20000));
        assertEquals(1, new ConnectionManager(edit).getConnections().size());
    }

    @Test
    public void autoCloudOpensCloudSetupOnceAcrossRecreation() throws Exception {
        Connection connection = store("Villa", address, "secret", server.uuid);
        // autoCloud tells the configuration screen to open cloud setup on its own; recreate()
        // rebuilds the activity as a configuration change would.
        Intent intent = StartApp.intentFor("ServerConfigurationActivity", String.valueOf(connection.id)).putExtra("autoCloud", true);
        Robolectric.buildActivity(ServerConfigurationActivity.class, intent).setup().recreate();

        // The first started activity must be cloud setup and nothing may follow it, so the
        // recreated instance did not open it again.
        assertEquals(ServerCloudSettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void cloudAccessChosenBeforeLeavingTheConfigurationIsStoredOnceChecked() throws Exception {
        // This test starts its own cloud server and stops it in finally, so a failed assertion
        // doesn't leave it running.
        CloudServer cloud = new CloudServer().start();
        try {
            // The device is registered under the home server's uuid and the account given to the
            // connection, so the app's cloud check can find it.
            cloud.register(cloud.addAccount("anna@example.com", "Secret123", true), "Villa", server.uuid, "127.0.0.1");
            Connection connection = store("Villa", address, "secret", server.uuid);
            connection.proxySupport = true;
            connection.proxySetting = new ProxySetting();
            connection.proxySetting.proxyLogin = "anna@example.com";
            connection.proxySetting.proxyPassword = "Secret123";
            ConnectionManager manager = new ConnectionManager(RuntimeEnvironment.getApplication());
            // update stores the proxy flag on the row before createProxySetting writes the proxy
            // login and password.
            manager.update(connection);
            manager.createProxySetting(connection);
            ActivityController<ServerConfigurationActivity> configuration = Robolectric.buildActivity(ServerConfigurationActivity.class,
                    StartApp.intentFor("ServerConfigurationActivity", String.valueOf(connection.id))).setup();

            // The row 6 choice and the screen's destruction happen while the test holds the cloud
            // object's monitor. So the screen is gone before any code synchronized on that object
            // can run, and CLOUD must still end up stored afterwards.
            synchronized (cloud) {
                Phone.tapRow(configuration.get(), R.id.serverConfigurationItems, 6, R.id.configurationItemButtonWithText);
                Phone.tapItem(0);
                configuration.pause().stop().destroy();
            }
            // A fresh ConnectionManager is used on each poll so the mode is read from storage.
            assertTrue(Phone.await(() -> new ConnectionManager(RuntimeEnvironment.getApplication())
                    .getConnection(connection.id).remoteAccessMode == ServerRemoteAccessMode.CLOUD, 20000));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void serverConfigurationRenamesRefusesAnEmptyNameAndSetsLanAndWanAccess() throws Exception {
        Connection connection = store("Villa", address, "secret", server.uuid);
        Activity configuration = Robolectric.buildActivity(ServerConfigurationActivity.class,
                StartApp.intentFor("ServerConfigurationActivity", String.valueOf(connection.id))).setup().get();

        // An empty name is refused with toastInvalidName; the header must show only the valid name
        // typed afterwards.
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 1, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(configuration.getString(R.string.toastInvalidName), ShadowToast.getTextOfLatestToast());
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 1, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "Cottage");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Row 2 picks the colour; choosing item 3 must store color 3.
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 2, R.id.configurationItemRow);
        Phone.tapItem(3);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cottage", text(configuration, R.id.serverConfigurationHeader));

        Phone.tapRow(configuration, R.id.serverConfigurationItems, 6, R.id.configurationItemButtonWithText);
        Phone.tapItem(0);
        // Row 7 takes the WAN address, which the stored row must carry at the end.
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 7, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "villa.example.net");
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // Row 4's button requests the LAN settings screen. Its intent is taken from the shadow and
        // the activity is built by hand, since Robolectric only records the start.
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 4, R.id.configurationItemButton);
        Intent lanIntent = shadowOf(configuration).getNextStartedActivity();
        Activity lan = Robolectric.buildActivity(ServerLanSettingActivity.class, lanIntent).setup().get();
        Phone.tapRow(lan, R.id.serverConfigurationItems, 1, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "127.0.0.9");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(lan, R.id.serverConfigurationItems, 2, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "newsecret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Rows 1 to 3 of the LAN screen set the address, password and Wi-Fi name. Row 4 is tapped
        // once and must leave autoConnect true, and row 5's button saves and finishes the screen.
        Phone.tapRow(lan, R.id.serverConfigurationItems, 3, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "HomeWiFi");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(lan, R.id.serverConfigurationItems, 4, R.id.configurationItemRow);
        Phone.tapRow(lan, R.id.serverConfigurationItems, 5, R.id.configurationItemButton);
        assertTrue(lan.isFinishing());

        // Every change from both screens is read back from storage by id, so each assertion below
        // checks what was persisted.
        Connection stored = new ConnectionManager(configuration).getConnection(connection.id);
        assertEquals("Cottage", stored.name);
        assertEquals(3, stored.color);
        assertEquals(eu.evlavan.homer.enums.ServerRemoteAccessMode.WAN, stored.remoteAccessMode);
        assertEquals("villa.example.net", stored.wanAddress);
        assertEquals("127.0.0.9", stored.lanAddress);
        assertEquals("newsecret", stored.password);
        assertEquals("HomeWiFi", stored.associatedWiFi);
        assertTrue(stored.autoConnect);
        assertNotNull(stored);
    }
}
