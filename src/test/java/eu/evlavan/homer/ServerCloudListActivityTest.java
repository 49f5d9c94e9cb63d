/*
 * Checks picking a home server from a cloud account. The fake CloudServer holds the account and
 * its registered servers, and the HomeServer is the device to connect to. The first test goes from
 * the connection list to ServerCloudListActivity, logs in and reads each server's state colour. It
 * then picks one, answers its password prompt, and reads the stored connection back through the id
 * in the result intent. The second test holds the cloud's lock while it logs in and turns the
 * phone, so the list is filled only after recreation.
 */
package eu.evlavan.homer;

import static eu.evlavan.homer.ServerCloudSettingActivityTest.await;
import static eu.evlavan.homer.ServerCloudSettingActivityTest.turn;
import static eu.evlavan.homer.ServerCloudSettingActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.fif.fhomeradio.R;

import cloud.CloudServer;
import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import homeserver.HomeServer;
import host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerCloudListActivityTest {

    private final HomeServer home = new HomeServer();
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // The home server listens on a fixed address and ports, the same address the cloud entries
        // are registered with.
        home.start("127.0.0.4", 443, 80);
        cloud = new CloudServer().start();
    }

    @After
    public void tearDown() {
        cloud.stop();
        home.stop();
    }

    @Test
    public void aServerPickedFromTheAccountIsStoredWithItsProxy() throws Exception {
        CloudServer.Account anna = cloud.addAccount("anna@example.com", "Secret123", true);
        // Only the server that gets a VPN and is set active shows green; the second server, merely
        // registered, shows red.
        cloud.createVpn(cloud.register(anna, "Villa", home.uuid, "127.0.0.4"));
        cloud.servers.get(home.uuid).active = true;
        cloud.register(anna, "Cottage", "0b7e6c52-1111-4a2b-8c3d-9e8f7a6b5c4d", "127.0.0.7");
        Phone.wifi("HomeWiFi");
        Activity connections = Robolectric.buildActivity(ConnectionListActivity.class).setup().get();
        // Row 1 of the connection list and then item 1 start the screen that adds a server from
        // the cloud; its intent is reused to build that screen.
        Phone.tapRow(connections, R.id.connectionList2, 1, R.id.connectionRow);
        Phone.tapItem(1);
        Intent add = shadowOf(connections).getNextStartedActivity();
        final Activity list = Robolectric.buildActivity(ServerCloudListActivity.class, add).setup().get();
        type(list, 0, "anna@example.com");
        type(list, 1, "Secret123");
        // Row 2 holds the login button, below the email and password rows.
        Phone.tapRow(list, R.id.serverConfigurationItems, 2, R.id.configurationItemButton);
        // Five rows are the three fixed ones plus one for each server in the account.
        await(() -> ((ListView) list.findViewById(R.id.serverConfigurationItems)).getAdapter().getCount() == 5);
        assertEquals(Color.GREEN, state(list, 3));
        assertEquals(Color.RED, state(list, 4));

        Phone.tapRow(list, R.id.serverConfigurationItems, 3, R.id.configurationItemRow2);
        await(() -> Phone.dialog() != null && Phone.dialog().findViewById(R.id.passwordText) != null);
        Phone.type(R.id.passwordText, "secret");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Answering the prompt stores the connection and finishes the list screen.
        await(list::isFinishing);

        // The result intent carries the new connection's id under connectionId, with -1 as the
        // default when the extra is absent.
        Connection stored = new ConnectionManager(list).getConnection(shadowOf(list).getResultIntent().getLongExtra("connectionId", -1));
        assertEquals("Villa", stored.name);
        assertEquals("secret", stored.password);
        // The picked server is stored for cloud access, together with the proxy url and the
        // account's alias and password.
        assertEquals(ServerRemoteAccessMode.CLOUD, stored.remoteAccessMode);
        assertEquals("127.0.0.4", stored.proxySetting.url);
        assertEquals(anna.alias, stored.proxySetting.proxyAlias);
        assertEquals("Secret123", stored.proxySetting.proxyPassword);
    }

    @Test
    public void serversListedWhileThePhoneTurnsAreShown() throws Exception {
        CloudServer.Account anna = cloud.addAccount("anna@example.com", "Secret123", true);
        cloud.register(anna, "Villa", home.uuid, "127.0.0.4");
        Phone.wifi("HomeWiFi");
        ActivityController<ServerCloudListActivity> list = Robolectric.buildActivity(ServerCloudListActivity.class).setup();
        type(list.get(), 0, "anna@example.com");
        type(list.get(), 1, "Secret123");
        synchronized (cloud) {
            Phone.tapRow(list.get(), R.id.serverConfigurationItems, 2, R.id.configurationItemButton);
            turn(list);
        }
        // Four rows are the three fixed ones plus the single registered server, which shows red
        // because it has no VPN and is not active.
        await(() -> ((ListView) list.get().findViewById(R.id.serverConfigurationItems)).getAdapter().getCount() == 4);
        assertEquals(Color.RED, state(list.get(), 3));
    }

    private static int state(Activity list, int position) {
        ListView view = list.findViewById(R.id.serverConfigurationItems);
        View row = view.getAdapter().getView(position, null, view);
        // A row's state is the background colour of its second icon.
        return ((ColorDrawable) row.findViewById(R.id.itemIcon2).getBackground()).getColor();
    }
}
