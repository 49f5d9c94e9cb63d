/*
 * Checks the cloud setting screen against a fake CloudServer and a HomeServer, and holds the
 * static helpers that the other cloud screen tests import. type, row and message work on the
 * shared serverConfigurationItems list and the visible AlertDialog. await fails the test after 30
 * seconds, and turn switches an activity to landscape. A test that turns holds the cloud's lock
 * around the submit and the turn, so the request is answered only after the turn.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListView;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import cloud.CloudServer;
import eu.evlavan.homer.whproxy.ProxySetting;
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

@RunWith(RobolectricTestRunner.class)
public class ServerCloudSettingActivityTest {

    /**
     * The home server plays the device being registered; its uuid and uploadedArchives are checked
     * after login.
     */
    private final HomeServer home = new HomeServer();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        home.start("127.0.0.4", 443, 80);
        cloud = new CloudServer().start();
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void loggingInFromTheConfigurationRegistersTheServerAndStoresItsProxy() throws Exception {
        CloudServer.Account anna = cloud.addAccount("anna@example.com", "Secret123", true);
        Phone.wifi("HomeWiFi");
        Connection lan = new Connection();
        lan.name = "Villa";
        lan.lanAddress = "127.0.0.4";
        home.password = "my secret&1";
        lan.password = home.password;
        lan.deviceUUID = home.uuid;
        lan.proxySupport = true;
        new ConnectionManager(RuntimeEnvironment.getApplication()).addConnection(lan, true);

        final Activity configuration = StartApp.startFollowing(StartApp.intentFor("ServerConfigurationActivity", String.valueOf(lan.id)));
        // Row 6's button opens a choice, and item 0 starts the cloud setting screen only after
        // some delay, hence the wait.
        Phone.tapRow(configuration, R.id.serverConfigurationItems, 6, R.id.configurationItemButtonWithText);
        Phone.tapItem(0);
        await(() -> shadowOf(configuration).peekNextStartedActivity() != null);
        Intent started = shadowOf(configuration).getNextStartedActivity();
        final Activity setting = Robolectric.buildActivity(ServerCloudSettingActivity.class, started).setup().get();
        // The screen first asks the cloud and shows that the server is not registered yet.
        await(() -> row(setting, 1).equals("Server not registered yet"));
        type(setting, 3, "anna@example.com");
        type(setting, 4, "Secret123");
        // Row 5 logs in with the email and password typed on rows 3 and 4.
        Phone.tapRow(setting, R.id.serverConfigurationItems, 5, R.id.configurationItemButton);
        await(() -> message().equals("Configuration complete."));
        // The negative button closes the completion dialog, and the screen finishes.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(setting.isFinishing());
        ProxySetting stored = new ConnectionManager(setting).getConnection(lan.id).proxySetting;
        assertEquals("127.0.0.4", stored.url);
        // The stored proxy settings take the server's url, the two proxy addresses given by the
        // cloud, the login and the account alias.
        assertEquals("127.0.0.2", stored.primaryProxyIp);
        assertEquals("127.0.0.3", stored.secondaryProxyIp);
        assertEquals("anna@example.com", stored.proxyLogin);
        assertEquals(anna.alias, stored.proxyAlias);
        assertEquals(anna, cloud.servers.get(home.uuid).owner);
        // Configuration also sends exactly one archive to the home server.
        assertEquals(1, home.uploadedArchives.size());
        // The proxy preferences keep no password entry.
        assertFalse(setting.getSharedPreferences("proxy", 0).contains("password"));
    }

    @Test
    public void aLoginRunningWhileThePhoneTurnsEndsOnTheScreen() throws Exception {
        CloudServer.Account anna = cloud.addAccount("anna@example.com", "Secret123", true);
        cloud.register(anna, "Villa", home.uuid, "127.0.0.4");
        Connection villa = new Connection();
        villa.name = "Villa";
        villa.lanAddress = "127.0.0.4";
        villa.deviceUUID = home.uuid;
        villa.proxySetting = new ProxySetting();
        ConnectionManager connections = new ConnectionManager(RuntimeEnvironment.getApplication());
        connections.addConnection(villa, true);
        // The connection has a proxy setting before the screen opens, and the server is already
        // registered to the account.
        connections.createProxySetting(villa);

        ActivityController<ServerCloudSettingActivity> setting = Robolectric.buildActivity(ServerCloudSettingActivity.class,
                StartApp.intentFor("ServerCloudSettingActivity", String.valueOf(villa.id))).setup();
        // Here the screen finds the server already registered.
        await(() -> row(setting.get(), 1).equals("Server registered"));
        type(setting.get(), 3, "anna@example.com");
        type(setting.get(), 4, "Secret123");
        synchronized (cloud) {
            Phone.tapRow(setting.get(), R.id.serverConfigurationItems, 5, R.id.configurationItemButton);
            turn(setting);
        }
        // Logging in to an already registered server ends with this message on the screen after
        // the turn, and its OK finishes that screen with RESULT_OK.
        await(() -> message().equals("Server registered."));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(setting.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting.get()).getResultCode());
        assertEquals("anna@example.com", new ConnectionManager(setting.get()).getConnection(villa.id).proxySetting.proxyLogin);
    }

    /** Turns the phone to landscape; the caller holds the cloud's lock so its request waits meanwhile. */
    static void turn(ActivityController<?> controller) {
        // Copies the current configuration so that only orientation and size change.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height in dp are swapped; the next line reads the old width from the unchanged
        // configuration, because the copy's width has just been overwritten.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = controller.get().getResources().getConfiguration().screenWidthDp;
        // Callers read controller.get() afterwards to reach the activity now on screen.
        controller.configurationChange(turned);
    }

    static void type(Activity activity, int row, String text) {
        // Tapping the row opens the text dialog; the text goes into dialoganswer and OK confirms
        // it.
        Phone.tapRow(activity, R.id.serverConfigurationItems, row, R.id.configurationItemRow);
        Phone.type(R.id.dialoganswer, text);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
    }

    static String row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.serverConfigurationItems);
        // Returns the name text of the row view that the adapter builds at that position.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.itemName)).getText().toString();
    }

    static String message() {
        // An empty string when no dialog is showing, so callers can test it with equals or
        // startsWith while waiting.
        return Phone.dialog() == null ? "" : String.valueOf(shadowOf((AlertDialog) Phone.dialog()).getMessage());
    }

    static void await(BooleanSupplier condition) {
        // A 30 second limit; a timeout fails the test.
        assertTrue(Phone.await(condition, 30000));
    }
}
