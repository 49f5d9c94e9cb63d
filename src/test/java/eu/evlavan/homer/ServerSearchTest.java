/*
 * Drives the app in Robolectric through finding a home server on the local network, checking its
 * password, saving it as a connection and opening its panels, against a HomeServer on the loopback
 * address and an Announcer that advertises it. Each test first lets a search run with nothing
 * announced and checks how the app reports that, then starts the announcer and searches again. A
 * separate ConnectionManager reads back what the app saved, and waitFor keeps the app's looper
 * running until an expected dialog, toast or server request appears.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.fif.fhomeradio.R;

import homeserver.Announcer;
import homeserver.HomeServer;
import host.Phone;
import host.StartApp;

import java.util.function.BooleanSupplier;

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
 * Jobs 2 and 22 against the home server's stand-in on 127.0.0.1 (ports 443 and 80, as a server
 * found by UPnP is reached on them) and its announcer, in the test JVM's own network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {

    private final HomeServer server = new HomeServer();
    /**
     * Not started in setUp: each test begins with nothing announced and starts it only after the
     * empty search has been checked.
     */
    private final Announcer announcer = new Announcer(server, "127.0.0.1");
    /**
     * Reads the app's saved connections from outside the app; reload() is called before each check
     * so it sees what the app wrote in the meantime.
     */
    private ConnectionManager stored;

    @Before
    public void startServer() throws Exception {
        server.start("127.0.0.1", 443, 80);
        stored = new ConnectionManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        announcer.stop();
        server.stop();
    }

    @Test
    public void searchFromTheStartListsTheServerChecksItsPasswordAndOpensIt() throws Exception {
        Phone.wifi("HomeWiFi");
        // With no connection given, PanelsActivity opens with a search, whose progress dialog
        // shows at once.
        Activity panels = StartApp.startFollowing(StartApp.intentFor("PanelsActivity", null));
        assertTrue(Phone.dialog() instanceof ProgressDialog);
        // The search is over when a dialog other than the progress dialog is shown; here its
        // message is the search timeout text.
        waitFor(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog));
        assertEquals(panels.getString(R.string.homerSearchTimeout), shadowOf((AlertDialog) Phone.dialog()).getMessage().toString());

        announcer.start();
        // The negative button of the timeout dialog searches again, this time with the server
        // announced.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog));
        assertArrayEquals(new CharSequence[]{"Villa"}, shadowOf((AlertDialog) Phone.dialog()).getItems());
        Phone.tapItem(0);
        Phone.type(R.id.passwordText, "wrong");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // A wrong password brings a toast and leaves the password dialog open for another try.
        waitFor(() -> ShadowToast.showedToast("Wrong password"));
        assertEquals("Enter server password", shadowOf((AlertDialog) Phone.dialog()).getTitle().toString());
        Phone.type(R.id.passwordText, server.password);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // A request for panel status shows the panels were opened on the new connection.
        waitFor(() -> server.count("/api/panelstatus") > 0);

        stored.reload();
        // Exactly one connection is saved, under the announced name and the address the server was
        // found on.
        assertEquals(1, stored.getConnections().size());
        Connection villa = stored.getConnection(server.uuid);
        assertEquals("Villa", villa.name);
        assertEquals("127.0.0.1", villa.lanAddress);
    }

    @Test
    public void searchFromTheListUpdatesTheKnownServerAndOpensIt() throws Exception {
        Connection villa = connection("Villa", "127.0.0.9", server.uuid, "HomeWiFi");
        Phone.wifi("HomeWiFi");
        Activity list = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        // Tapping row 3 of the list starts a search, shown by its progress dialog.
        Phone.tapRow(list, R.id.connectionList2, 3, R.id.connectionRow);
        assertTrue(Phone.dialog() instanceof ProgressDialog);
        // Without an announcement this search ends with a toast rather than a dialog.
        waitFor(() -> ShadowToast.showedToast("No servers found"));

        announcer.start();
        Phone.tapRow(list, R.id.connectionList2, 3, R.id.connectionRow);
        waitFor(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog));
        Phone.tapItem(0);
        Phone.type(R.id.passwordText, server.password);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // The server choice and password dialogs carry no message, so the wait ends at the dialog
        // that reports the update.
        waitFor(() -> Phone.dialog() != null && shadowOf((AlertDialog) Phone.dialog()).getMessage() != null);
        assertEquals("Connection Villa updated", shadowOf((AlertDialog) Phone.dialog()).getMessage().toString());
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // Confirming that dialog starts the panels for the existing connection's id; -1 would mean
        // the extra is missing.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(villa.id, open.getLongExtra("connectionId", -1));
        StartApp.startFollowing(open);
        waitFor(() -> server.count("/api/panelstatus") > 0);
        stored.reload();
        assertEquals(1, stored.getConnections().size());
        // The known connection is updated in place rather than a second one added.
        assertEquals("127.0.0.1", stored.getConnection(villa.id).lanAddress);
    }

    @Test
    public void wifiConnectSwitchesToItsServerWhoseLostAddressIsSearchedAgain() throws Exception {
        // Office has no UUID, so only Villa can be found by a search.
        Connection office = connection("Office", "127.0.0.7", "", "OfficeWiFi");
        Connection villa = connection("Villa", "127.0.0.9", server.uuid, "HomeWiFi");
        Phone.wifi("OfficeWiFi");
        ActivityController<PanelsActivity> panels = Robolectric.buildActivity(PanelsActivity.class,
                StartApp.intentFor("PanelsActivity", String.valueOf(office.id))).setup();

        // Joining HomeWiFi makes the app switch to Villa, the connection tied to that network.
        wifiConnects("HomeWiFi");
        // Villa's stored address does not answer: after more than three errors the app searches
        // for its UUID, and with nothing announced says so.
        waitFor(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog));
        assertEquals("Reconnecting failed.", shadowOf((AlertDialog) Phone.dialog()).getMessage().toString());

        announcer.start();
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button here retries the search, which now finds Villa and opens it.
        waitFor(() -> server.count("/api/panelstatus") > 0);
        stored.reload();
        assertEquals("127.0.0.1", stored.getConnection(villa.id).lanAddress);

        // Found again, Villa keeps its Wi-Fi: away and back, the app returns to it.
        assertEquals("HomeWiFi", stored.getConnection(villa.id).associatedWiFi);
        wifiConnects("OfficeWiFi");
        // Two seconds on the office network, then the poll count is taken so a later rise proves
        // the app went back to Villa.
        Phone.settle(2000);
        int polls = server.count("/api/panelstatus");
        wifiConnects("HomeWiFi");
        waitFor(() -> server.count("/api/panelstatus") > polls);

        // The user opens the connection list, removes both and comes back: found servers are listed.
        shadowOf(panels.get()).clickMenuItem(R.id.menuConnectionList);
        // Pausing lets both connections be removed under the activity; on resume with none stored,
        // the app searches and lists what it finds.
        panels.pause();
        stored.remove(stored.getConnection(office.id));
        stored.remove(stored.getConnection(villa.id));
        panels.resume();
        waitFor(() -> Phone.dialog() != null && !(Phone.dialog() instanceof ProgressDialog));
        assertArrayEquals(new CharSequence[]{"Villa"}, shadowOf((AlertDialog) Phone.dialog()).getItems());
        panels.pause().stop().destroy();
    }

    private static void wifiConnects(String ssid) {
        Phone.wifi(ssid);
        // Sets the SSID first so the broadcast, which says the supplicant connected, is handled on
        // the new network.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
    }

    /** A stored connection with the server's password, auto-connected on the Wi-Fi ssid. */
    private Connection connection(String name, String lanAddress, String uuid, String ssid) {
        Connection connection = new Connection();
        connection.name = name;
        connection.lanAddress = lanAddress;
        connection.deviceUUID = uuid;
        connection.password = server.password;
        connection.associatedWiFi = ssid;
        connection.autoConnect = true;
        stored.addConnection(connection, true);
        return connection;
    }

    /** Lets the app run until condition holds (at most two minutes of a busy machine). */
    private static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 300 ms of app time give at most two minutes; the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Phone.settle(300);
        assertTrue(condition.getAsBoolean());
    }
}
