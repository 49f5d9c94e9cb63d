/*
 * Checks ConnectionManager's storage rules directly on the app's database, with no servers
 * involved. The tests cover which additions are refused as duplicates and how updateConnection
 * merges a found server into a stored one. They also cover when a shared proxy row is dropped, how
 * favourite panels are joined into one string, and how a version-5 schema is upgraded. Managers
 * are reloaded before counts or lookups, so the assertions read stored rows.
 */
package eu.evlavan.homer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.ProxySetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the connection jobs rest on: ConnectionManager's store and DatabaseOpenHelper's upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only name, LAN address and uuid are set, which are the fields the duplicate and merge rules
     * compare.
     */
    private static Connection connection(String name, String lan, String uuid) {
        Connection connection = new Connection();
        connection.name = name;
        connection.lanAddress = lan;
        connection.deviceUUID = uuid;
        return connection;
    }

    @Test
    public void duplicatesAreRefusedByUuidOrByNameAndLanAddress() {
        ConnectionManager manager = new ConnectionManager(app);
        // The second row repeats uuid u1, and the third repeats the name, in another case, with
        // the same LAN address; both are refused. The u3 row shares a name but not an address, so
        // it is kept, leaving two rows.
        manager.addConnection(connection("Villa", "10.0.0.2", "u1"));
        manager.addConnection(connection("Other", "10.0.0.3", "u1"));
        manager.addConnection(connection("VILLA", "10.0.0.2", "u2"));
        manager.addConnection(connection("Villa", "10.0.0.4", "u3"));

        manager.reload();
        assertEquals(2, manager.getConnections().size());
        assertNotNull(manager.getConnection("u3"));
    }

    @Test
    public void updateConnectionMergesByUuidAndKeepsAStoredRemoteMode() {
        ConnectionManager manager = new ConnectionManager(app);
        Connection stored = connection("Villa", "10.0.0.2", "u1");
        stored.remoteAccessMode = ServerRemoteAccessMode.WAN;
        stored.wanAddress = "villa.example.net";
        manager.addConnection(stored, true);

        // The found server shares uuid u1 but has a new name and LAN address. The merge keeps the
        // stored name and WAN mode, takes the new LAN address and leaves the WAN address empty.
        Connection found = connection("Found", "10.0.0.9", "u1");
        found.lastAddressType = AddressType.LAN;
        manager.updateConnection(found);
        Connection merged = manager.getConnection("u1");
        assertEquals("Villa", merged.name);
        assertEquals("10.0.0.9", merged.lanAddress);
        assertEquals("", merged.wanAddress);
        assertEquals(ServerRemoteAccessMode.WAN, merged.remoteAccessMode);

        // An unknown uuid is added rather than merged, giving two rows.
        manager.updateConnection(connection("New", "10.0.0.5", "u2"));
        assertEquals(2, manager.getConnections().size());
    }

    @Test
    public void aSharedProxyRowStaysUntilItsLastConnectionIsRemoved() {
        ConnectionManager manager = new ConnectionManager(app);
        Connection lan = connection("Villa", "10.0.0.2", "u1");
        // Both connections share uuid u1, and only the cloud one has a proxy row written for it.
        Connection cloud = connection("Villa cloud", "", "u1");
        cloud.proxySetting = new ProxySetting();
        cloud.proxySetting.proxyLogin = "me@example.com";
        manager.addConnection(lan, true);
        manager.addConnection(cloud, true);
        manager.createProxySetting(cloud);
        manager.reload();

        // Removing the LAN connection must leave the proxy row, since the cloud connection still
        // refers to it.
        manager.remove(manager.getConnection(lan.id));
        manager.reload();
        assertEquals("me@example.com", manager.getConnection(cloud.id).proxySetting.proxyLogin);

        // Once the last connection with uuid u1 is removed, a new connection with that uuid must
        // find no proxy row.
        manager.remove(manager.getConnection(cloud.id));
        Connection again = connection("Villa", "10.0.0.2", "u1");
        manager.addConnection(again, true);
        manager.reload();
        assertNull(manager.getConnection(again.id).proxySetting);
    }

    @Test
    public void favouritesAreKeptAsACommaJoinedString() {
        Connection connection = connection("Villa", "10.0.0.2", "u1");
        // addFav returns false for a panel already present, and removeFav returns true when it
        // removed one.
        assertTrue(connection.addFav("P1"));
        assertFalse(connection.addFav("P1"));
        connection.addFav("P3");
        assertEquals("P1,P3", connection.getFavPanels());
        assertTrue(connection.removeFav("P1"));
        assertEquals("P3", connection.getFavPanels());
        // Empty entries from leading or doubled commas are dropped, so ",P2,,P4" reads back as
        // "P2,P4".
        connection.setFavPanels(",P2,,P4");
        assertTrue(connection.hasFavPanel("P4"));
        assertEquals("P2,P4", connection.getFavPanels());
    }

    @Test
    public void aVersionFiveDatabaseIsUpgradedAndKeepsItsConnections() {
        // The version-5 tables are written by hand before DatabaseOpenHelper opens the file, so
        // the manager's first open must upgrade them.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("homer.db"), null);
        old.execSQL("CREATE TABLE `connections`(`id` INTEGER PRIMARY KEY,`name` TEXT,`lanAddress` TEXT,`wanAddress` TEXT,`password` TEXT,`color` INTEGER, `lastConnection` INTEGER, `favpanels` TEXT, `upnpEnabled` INTEGER, `lastPanelId` TEXT, `homerVersion` TEXT, `deviceUUID` TEXT, `projectVersion` INTEGER, `associatedWiFi` TEXT, `autoConnect` INTEGER, `workWithFavorites` INTEGER)");
        old.execSQL("CREATE TABLE `resources`(`version` TEXT, `currentCount` INTEGER, `completed` INTEGER)");
        old.execSQL("INSERT INTO `connections` (`name`, `lanAddress`, `wanAddress`, `password`, `color`, `favpanels`, `deviceUUID`, `associatedWiFi`) VALUES ('Villa', '10.0.0.2', '', 'pw', 2, 'P1', 'u1', 'HomeWiFi')");
        old.setVersion(5);
        old.close();

        ConnectionManager manager = new ConnectionManager(app);
        Connection upgraded = manager.getConnection("u1");
        assertEquals("Villa", upgraded.name);
        // A row from before the upgrade must read as DISABLED remote mode with an empty resources
        // version.
        assertEquals(ServerRemoteAccessMode.DISABLED, upgraded.remoteAccessMode);
        assertEquals("", upgraded.resourcesVersion);
        upgraded.proxySetting = new ProxySetting();
        upgraded.proxySetting.proxyAlias = "alias";
        // Storing and reloading a proxy alias shows that the upgraded schema can hold proxy
        // settings.
        manager.createProxySetting(upgraded);
        manager.reload();
        assertEquals("alias", manager.getConnection("u1").proxySetting.proxyAlias);
        try (Cursor cursor = new DatabaseOpenHelper(app).getReadableDatabase().rawQuery("PRAGMA user_version", null)) {
            cursor.moveToFirst();
            assertEquals(10, cursor.getInt(0));
        }
    }
}
