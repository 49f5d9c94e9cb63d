/*
 * Drives the app in Robolectric against a local HomeServer to check password prompting, persisted
 * user settings, boot autostart and the password change screen. Each test stores a connection
 * through ConnectionJobsTest.store and launches an activity through StartApp or Robolectric. It
 * then works the dialogs with the Phone helpers and asserts on the requests the server counted, on
 * toasts, or on what ConnectionManager and UserSettings read back. Setup must reset the settings
 * singletons and start the server before any test stores a connection, because the stored address
 * carries the port the server returns.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 13 (passwords), 20 (user settings), 21 (autostart) and 24 (password change screen).
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndSettingsJobsTest {

    /**
     * A fresh server for each test instance; its password, uuid, request log and counts are what
     * the tests set and check.
     */
    private final HomeServer server = new HomeServer();
    /**
     * Host and port of the running server, filled in by startServer and stored as the connection's
     * LAN address.
     */
    private String address;

    @Before
    public void startServer() throws Exception {
        // the settings singletons keep the first context they see: each test starts them anew
        ReflectionHelpers.setStaticField(UserSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        // Port 0 lets the server pick a free port, and the port it returns completes the address.
        address = "127.0.0.1:" + server.start(0);
        // Tests begin on a named Wi-Fi network so that LAN access applies; the WAN and no-Wi-Fi
        // cases switch it off with Phone.wifi(null).
        Phone.wifi("HomeWiFi");
    }

    @After
    public void stopServer() {
        // Every started activity is finished before the server stops, so nothing still running
        // keeps calling a closed port.
        StartApp.finishAll();
        server.stop();
    }

    private Activity launch() throws Exception {
        // Opens PanelsActivity and returns whichever activity it leads to, which is how the
        // no-Wi-Fi case ends on ConnectionListActivity.
        return StartApp.startFollowing(StartApp.intentFor("PanelsActivity", null));
    }

    private static boolean passwordAsked() {
        // Polls for up to 20 seconds until the visible dialog contains the password field; it
        // returns false on timeout, so callers wrap it in assertTrue.
        return Phone.await(() -> Phone.dialog() != null && Phone.dialog().findViewById(R.id.passwordText) != null, 20000);
    }

    @Test
    public void noStoredPasswordIsAskedAndAnEmptyEntryUsesTheDefault() throws Exception {
        server.password = Configuration.DEFAULT_PASSWORD;
        // The stored password is empty, so the app has nothing to send and must prompt.
        ConnectionJobsTest.store("Villa", address, "", server.uuid);

        Activity panels = launch();
        assertTrue(passwordAsked());
        Phone.type(R.id.passwordText, "");
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // The blank entry is replaced by the default: the panel status request carries it in the
        // query, and the stored connection keeps DEFAULT_PASSWORD.
        assertTrue(Phone.await(() -> server.count("/api/panelstatus?id=P2&password=homer123") > 0, 20000));
        assertEquals(Configuration.DEFAULT_PASSWORD, new ConnectionManager(panels).getConnection(server.uuid).password);
    }

    @Test
    public void aRejectedPasswordIsAskedAgain() throws Exception {
        ConnectionJobsTest.store("Villa", address, "old", server.uuid);

        Activity panels = launch();
        assertTrue(passwordAsked());
        // The stored password was sent first over LAN and rejected, and that rejection is what
        // brings up the prompt.
        assertTrue(server.requests.contains("/api/allpanels?password=old&address=LAN"));
        Phone.type(R.id.passwordText, "secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(Phone.await(() -> server.count("/api/panelstatus?id=P2&password=secret") > 0, 20000));
        // Once the new password is accepted, the status line shows the name and then LAN, with two
        // spaces between them.
        assertEquals("Villa  (LAN)", ConnectionJobsTest.statusText(panels));
    }

    @Test
    public void onWanTheStoredPasswordIsAskedForWhenSoSet() throws Exception {
        Connection connection = ConnectionJobsTest.store("Villa", "", "secret", server.uuid);
        connection.wanAddress = address;
        connection.remoteAccessMode = ServerRemoteAccessMode.WAN;
        new ConnectionManager(RuntimeEnvironment.getApplication()).update(connection);
        // Switching on the user setting at index 5 makes this WAN-only connection prompt instead
        // of using its stored password.
        UserSettings.getInstance(RuntimeEnvironment.getApplication()).getItems().get(5).setBoolean(true);
        Phone.wifi(null);

        launch();

        assertTrue(passwordAsked());
        // The prompt comes before any panel list request, so the server saw none.
        assertEquals(0, server.count("/api/allpanels"));
    }

    @Test
    public void userSettingsAreKeptAndTakeEffect() throws Exception {
        ConnectionJobsTest.store("Villa", address, "secret", server.uuid);
        Activity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsList);
        // Rows 1, 3 and 8 are the check rows toggled on; the assertions later read vibrating,
        // Wi-Fi only and system bar back as true.
        for (int boolRow : new int[]{1, 3, 8}) {
            CheckedTextView row = list.getAdapter().getView(boolRow, null, list).findViewById(android.R.id.text1);
            row.performClick();
        }
        Phone.tapRow(settings, R.id.settingsList, 4, 0);
        // A seek bar at 0 is stored as a refresh time of 1000, as checked below.
        shadowOf((AlertDialog) Phone.dialog()).getView().<android.widget.SeekBar>findViewById(R.id.seekBar).setProgress(0);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(settings, R.id.settingsList, 7, 0);
        // The device name typed here is sent URL-encoded as the user parameter, with its space
        // turned into "+".
        Phone.type(R.id.dialoganswer, "Kitchen tablet");
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        // Clearing the singleton forces getInstance to reread the stored values instead of
        // returning the ones held in memory.
        ReflectionHelpers.setStaticField(UserSettings.class, "instance", null);
        UserSettings stored = UserSettings.getInstance(settings);
        assertTrue(stored.getBoolean(UserSettings.SETTING_VIBRATING));
        assertTrue(stored.getBoolean(UserSettings.SETTING_WIFIONLY));
        assertTrue(stored.getBoolean(UserSettings.SETTING_SYSTEMBAR));
        assertEquals(1000, stored.getLong(UserSettings.SETTING_REFRESHTIME));

        Activity panels = launch();
        assertTrue(Phone.await(() -> server.count("/api/panelstatus?id=P2&password=secret&user=Kitchen+tablet") > 0, 20000));
        // The full screen flag on the panels window comes from the settings toggled above.
        assertTrue((panels.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Phone.wifi(null);
        Activity withoutWifi = launch();
        // With Wi-Fi only on and no Wi-Fi, launching shows the toast and ends on the connection
        // list.
        assertEquals(settings.getString(R.string.toastWifiRequired), ShadowToast.getTextOfLatestToast());
        assertTrue(withoutWifi instanceof ConnectionListActivity);
    }

    @Test
    public void bootStartsThePanelsOnlyWithAutostartOn() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before checking which
        // activities started.
        shadowOf(Looper.getMainLooper()).idle();
        // Autostart is off by default, so the first boot starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Turning on the item at index 6 is what lets the second boot start PanelsActivity.
        UserSettings.getInstance(app).getItems().get(6).setBoolean(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PanelsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void passwordChangeScreenSaysItIsUnavailable() {
        Connection connection = ConnectionJobsTest.store("Villa", address, "secret", server.uuid);
        Activity change = Robolectric.buildActivity(ServerLanPasswordChangeActivity.class,
                StartApp.intentFor("ServerLanPasswordChangeActivity", String.valueOf(connection.id))).setup().get();
        // Rows 2 and 3 take the new password and its repeat, and row 4 holds the button that
        // submits.
        Phone.tapRow(change, R.id.serverConfigurationItems, 2, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "n3w-Secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(change, R.id.serverConfigurationItems, 3, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, "n3w-Secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.tapRow(change, R.id.serverConfigurationItems, 4, R.id.configurationItemButton);

        assertEquals(change.getString(R.string.currentlyUnavailable), ShadowToast.getTextOfLatestToast());
        // The screen refuses the change, so the stored password stays the old one.
        assertEquals("secret", new ConnectionManager(change).getConnection(connection.id).password);
    }
}
